package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.habitat.FormMask;
import com.torlevik.terrariums.habitat.FormShape;
import com.torlevik.terrariums.habitat.TankForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The shake toy: after a tank is shaken, a handful of flakes picked by the
 * tank's biome swirl inside its form, fall, settle on what is built there,
 * and fade away.
 */
public final class GlobeFlurry {

    /** Most flakes alive at once. */
    private static final int MOST = 220;
    /** Share of velocity kept per tick. */
    private static final float DRAG = 0.92F;
    /** Death scales the quad out over this many ticks. */
    private static final int FADE = 30;
    /** Longest a flake stays airborne, and how fresh a shake must be to start showing, in ticks. */
    private static final int LONGEST = 320;

    /** What falls, picked by biome. */
    private enum Kind {
        /**
         * Columns: flakes added per shake, full quad width in cells, downward pull per tick, sway
         * strength, whether drawn at full brightness, then the colours each flake picks one from.
         */
        SNOW(90, 0.36F, 0.010F, 0.006F, false, 0xFFFFFF, 0xEEF4FF, 0xF6FAFF),
        PETALS(60, 0.55F, 0.006F, 0.010F, false, 0xF9B8D0, 0xF29AC0, 0xFFD6E6),
        FLOWERS(60, 0.50F, 0.006F, 0.010F, false, 0xF7A8C8, 0xFFE070, 0xFFFFFF, 0xB58CF0, 0xF05A5A),
        SAND(120, 0.22F, 0.035F, 0.0F, false, 0xDCC88E, 0xE8D7A2, 0xC9B27A),
        RED_SAND(120, 0.22F, 0.035F, 0.0F, false, 0xC0662E, 0xD27A3C, 0xA9542A),
        ASH(90, 0.32F, 0.007F, 0.006F, false, 0x5A5656, 0x7A7676, 0x403C3C),
        CRIMSON(70, 0.24F, 0.004F, 0.008F, true, 0xD0302A, 0xF05040, 0xA82020),
        WARPED(70, 0.24F, 0.004F, 0.008F, true, 0x30C0B0, 0x50E0D0, 0x209088),
        SOUL(70, 0.26F, 0.005F, 0.008F, true, 0x9FF3F7, 0xD8FCFF, 0x6CD6DF),
        SPORES(70, 0.26F, 0.004F, 0.008F, false, 0x9C8AA6, 0xB8A6C0, 0x7E6E88),
        END(60, 0.24F, 0.003F, 0.01F, true, 0xE6CCFF, 0xFFFFFF, 0xB98CFF);

        final int count;
        final float size;
        final float gravity;
        final float flutter;
        final boolean glows;
        final int[] colours;

        Kind(int count, float size, float gravity, float flutter, boolean glows, int... colours) {
            this.count = count;
            this.size = size;
            this.gravity = gravity;
            this.flutter = flutter;
            this.glows = glows;
            this.colours = colours;
        }

        boolean tumbles() {
            return this == PETALS || this == FLOWERS;
        }
    }

    /** One flake. Position and velocity advance on the fixed tick; rendering interpolates. */
    private static final class Flake {
        float x, y, z;
        float px, py, pz;
        float vx, vy, vz;
        float spin;
        float spinSpeed;
        float phase;
        float scale;
        int colour;
        int age;
        /** Ticks left to sit where it fell; after that the scale eats it away. */
        int rest;
        /** Counts up once dead, scaling the drawn quad to nothing. */
        int fade;
        boolean landed;
    }

    private static final Identifier FLAKE = Identifier.fromNamespaceAndPath("minecraft", "block/snow");

    private final List<Flake> flakes = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private Kind kind = Kind.SNOW;
    /** The shake count seen so far; a changed one is a new shake. */
    private int seen;
    /** Fixed-tick clock, lazily seeded to the world time of first sight. */
    private long tick = Long.MIN_VALUE;

    private GlobeFlurry() {
    }

    public static void render(TerrariumBlockEntity be, TankForm form, Direction facing, FormShape.Span span,
            PoseStack pose, MultiBufferSource buffers, int light, float partialTick, Minecraft mc) {
        // The flurry lives on the block entity between frames; a missing or foreign value there
        // counts as none.
        GlobeFlurry flurry = be.clientFlurry instanceof GlobeFlurry f ? f : null;
        long now = mc.level.getGameTime();
        if (flurry == null) {
            // Only start watching for a shake that is still fresh; an old one
            // has nothing left to show.
            if (be.shakes == 0 || now - be.shakenAt > LONGEST) {
                return;
            }
            flurry = new GlobeFlurry();
            be.clientFlurry = flurry;
        }

        // Tank-local collision: inside the form, and not inside anything built.
        int size = be.size();
        int[] blocks = be.clientBlocks;
        // Cell index is x + size * (z + size * y), so with size 8 the cell (1, 2, 3) reads
        // blocks[153]. With no block array, or one of the wrong length, only the form bounds the
        // flakes.
        Cells cells = (x, y, z) ->
                x >= 0 && y >= 0 && z >= 0 && x < size && y < size && z < size
                        && FormMask.inside(form, facing, span, x, y, z, size)
                        && (blocks == null || blocks.length != size * size * size
                        || Block.stateById(blocks[x + size * (z + size * y)]).isAir());

        // A shake is noticed once, by the counter changing, however many frames see it.
        if (flurry.seen != be.shakes) {
            flurry.seen = be.shakes;
            flurry.shake(be, cells, size);
        }
        if (flurry.tick == Long.MIN_VALUE || now - flurry.tick > LONGEST) {
            // First sight of this globe, or time ran off in the night:
            // snap to now instead of simulating the missed seconds.
            flurry.tick = now;
        }
        // One simulation step per elapsed game tick. The snap above keeps this to at most LONGEST
        // steps in one frame.
        while (flurry.tick < now) {
            flurry.step(cells);
            flurry.tick++;
        }
        // The flurry is kept while the shake is fresh even with no flakes left. Dropping it then
        // would make a new one with seen at 0 and replay the same shake.
        if (flurry.flakes.isEmpty()) {
            if (now - be.shakenAt > LONGEST) {
                be.clientFlurry = null;
            }
            return;
        }
        // 0xF000F0 is block and sky light both at 15.
        flurry.draw(pose, buffers, flurry.kind.glows ? 0xF000F0 : light, partialTick, mc);
    }

    /** Where a flake may be, in tank-local cells. */
    private interface Cells {
        /** Inside the form, and nothing built at this cell. */
        boolean free(int x, int y, int z);

        /** Whether the cell holding this point is free: {@code floor} of each coordinate. */
        default boolean at(float x, float y, float z) {
            // floor, not an int cast: a cast rounds -0.4 to cell 0, which would let a flake sink
            // just past the lowest layer.
            return free((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
    }

    /** Resets everything loose and drifts a fresh load from there. */
    private void shake(TerrariumBlockEntity be, Cells cells, int size) {
        // The kind is picked anew on every shake. Flakes already loose keep their colour but move
        // by the new kind's gravity and flutter.
        this.kind = kindFor(be.biomeId());
        float c = size * 0.5F;
        for (Flake f : flakes) {
            if (f.fade > 0) {
                continue; // dead flakes simply leave
            }
            f.landed = false;
            f.age = 0;
            stir(f, c);
        }
        // Never more than MOST in total. Since only this loop adds flakes, add is never negative.
        int add = Math.min(kind.count, MOST - flakes.size());
        int made = 0;
        int tries = 0;
        // At most 40 tries per wanted flake, so a form with little free room up high ends with
        // fewer flakes instead of looping forever.
        while (made < add && tries++ < add * 40) {
            float x = random.nextFloat() * size;
            float z = random.nextFloat() * size;
            // Between 35% and 95% of the height: with size 8, y runs from 2.8 to 7.6.
            float y = size * (0.35F + random.nextFloat() * 0.6F); // upper part of the tank
            if (!cells.at(x, y, z)) {
                continue;
            }
            Flake f = new Flake();
            // Previous equals current so the first interpolated frame does not streak from the
            // origin.
            f.px = x;
            f.x = x;
            f.py = y;
            f.y = y;
            f.pz = z;
            f.z = z;
            f.spin = random.nextFloat() * (float) (Math.PI * 2);
            f.spinSpeed = (random.nextFloat() - 0.5F) * 0.35F;
            f.phase = random.nextFloat() * 100.0F;
            f.scale = 0.75F + random.nextFloat() * 0.5F;
            f.colour = kind.colours[random.nextInt(kind.colours.length)];
            stir(f, c);
            flakes.add(f);
            made++;
        }
    }

    /** Samples a swirl around the centre and a lift -- a globe-stirring, not a collapse. */
    private void stir(Flake f, float c) {
        float dx = f.x - c;
        float dz = f.z - c;
        // The +0.5 keeps the division finite for a flake right at the centre. Dividing by r makes
        // the tangential push about swirl at any distance: at 3 cells out, r = 3.5 and the push is
        // 3/3.5 of swirl.
        float r = (float) Math.sqrt(dx * dx + dz * dz) + 0.5F;
        float swirl = 0.25F + random.nextFloat() * 0.35F; // cells per tick
        f.vx = -dz / r * swirl + (random.nextFloat() - 0.5F) * 0.3F;
        f.vz = dx / r * swirl + (random.nextFloat() - 0.5F) * 0.3F;
        f.vy = random.nextFloat() * 0.35F; // some rise before they figure gravity out
    }

    private void step(Cells cells) {
        // Walks backwards so remove(i) does not skip the next flake.
        for (int i = flakes.size() - 1; i >= 0; i--) {
            Flake f = flakes.get(i);
            // Previous position is saved before any branch, so landed and fading flakes
            // interpolate to no motion.
            f.px = f.x;
            f.py = f.y;
            f.pz = f.z;
            f.age++;
            if (f.fade > 0) {
                // Removed on the tick after fade passes FADE, by which time draw has already
                // scaled it to nothing.
                if (++f.fade > FADE) {
                    flakes.remove(i);
                }
                continue;
            }
            if (f.landed) {
                if (--f.rest <= 0) {
                    f.fade = 1; // nothing is allowed to stay forever
                }
                continue;
            }
            // Only airborne flakes time out here; landed ones end through rest instead.
            if (f.age > LONGEST) {
                f.fade = 1;
                continue;
            }
            f.spin += f.spinSpeed;
            f.vx *= DRAG;
            f.vy *= DRAG;
            f.vz *= DRAG;
            // Gravity is applied after drag, so fall speed levels off at gravity / (1 - DRAG):
            // 0.125 cells per tick for SNOW, 0.4375 for SAND.
            f.vy -= kind.gravity;
            // Held up by the air: a gentle sway on top of the fall.
            float t = f.age + f.phase;
            f.vx += (float) Math.sin(t * 0.21F) * kind.flutter;
            f.vz += (float) Math.cos(t * 0.17F) * kind.flutter;

            // Axis by axis: a wall blocks only that axis.
            float nx = f.x + f.vx;
            if (cells.at(nx, f.y, f.z)) {
                f.x = nx;
            } else {
                // A blocked flake bounces back at 30% of its speed on that axis.
                f.vx *= -0.3F;
            }
            float nz = f.z + f.vz;
            if (cells.at(f.x, f.y, nz)) {
                f.z = nz;
            } else {
                f.vz *= -0.3F;
            }
            float ny = f.y + f.vy;
            if (cells.at(f.x, ny, f.z)) {
                f.y = ny;
            } else if (f.vy < 0.0F) {
                // Touched down: settle on top of whatever stands under it.
                f.y = (float) Math.floor(ny) + 1.0F;
                f.landed = true;
                // Rests between 60 and 159 ticks before fading.
                f.rest = 60 + random.nextInt(100);
                f.vx = f.vy = f.vz = 0.0F;
            } else {
                // Blocked while rising: it stops climbing but keeps any sideways motion.
                f.vy = 0.0F;
            }
        }
    }

    private void draw(PoseStack pose, MultiBufferSource buffers, int light, float partialTick, Minecraft mc) {
        TextureAtlasSprite sprite = Sprites.block(FLAKE);
        // Only the middle of the snow texture is sampled.
        float u0 = sprite.getU(0.375F);
        float u1 = sprite.getU(0.625F);
        float v0 = sprite.getV(0.375F);
        float v1 = sprite.getV(0.625F);
        VertexConsumer buf = buffers.getBuffer(Layers.cutoutBlockSheet());
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose nrm = pose.last();
        // Camera basis: billboards are square on screen.
        Camera camera = mc.gameRenderer.mainCamera();
        Vector3f left = new Vector3f(camera.leftVector());
        Vector3f up = new Vector3f(camera.upVector());

        for (Flake f : flakes) {
            float x = f.px + (f.x - f.px) * partialTick;
            float y = f.py + (f.y - f.py) * partialTick;
            float z = f.pz + (f.z - f.pz) * partialTick;
            float half = kind.size * f.scale * 0.5F;
            if (f.fade > 0) {
                // Shrinks linearly over FADE ticks: at fade 15 with partialTick 0 the flake is
                // drawn at half size. The clamp stops a negative size once fade passes FADE.
                half *= Math.max(0.0F, 1.0F - (f.fade + partialTick) / FADE);
            }
            if (half <= 0.0F) {
                continue;
            }
            float a = 1.0F;
            float r = ((f.colour >> 16) & 0xFF) / 255.0F;
            float g = ((f.colour >> 8) & 0xFF) / 255.0F;
            float b = (f.colour & 0xFF) / 255.0F;
            if (f.landed) {
                // On the ground it stops billboarding: flat, turned by hand.
                float cs = (float) Math.cos(f.spin) * half;
                float sn = (float) Math.sin(f.spin) * half;
                // Lifted slightly above the surface it rests on so the two do not flicker against
                // each other.
                float ly = y + 0.02F;
                // Corners are the square's half-diagonals turned by spin in the horizontal plane.
                // The normal points straight up.
                vertex(buf, mat, nrm, x - cs - sn, ly, z - sn + cs, u0, v0, r, g, b, a, light, 0, 1, 0);
                vertex(buf, mat, nrm, x + cs - sn, ly, z + sn + cs, u0, v1, r, g, b, a, light, 0, 1, 0);
                vertex(buf, mat, nrm, x + cs + sn, ly, z + sn - cs, u1, v1, r, g, b, a, light, 0, 1, 0);
                vertex(buf, mat, nrm, x - cs + sn, ly, z - sn - cs, u1, v0, r, g, b, a, light, 0, 1, 0);
                continue;
            }
            // In the air a flake is face-on to the camera, plus any tumble --
            // which must ride the interpolated spin, or it lurches at 20 Hz.
            float cs = 1.0F;
            float sn = 0.0F;
            if (kind.tumbles()) {
                float s = f.spin + f.spinSpeed * partialTick;
                cs = (float) Math.cos(s);
                sn = (float) Math.sin(s);
            }
            // a and b are the quad's two perpendicular half-axes, both turned by the same angle
            // within the camera plane.
            float ax = (left.x * cs + up.x * sn) * half;
            float ay = (left.y * cs + up.y * sn) * half;
            float az = (left.z * cs + up.z * sn) * half;
            float bx = (up.x * cs - left.x * sn) * half;
            float by = (up.y * cs - left.y * sn) * half;
            float bz = (up.z * cs - left.z * sn) * half;
            vertex(buf, mat, nrm, x - ax - bx, y - ay - by, z - az - bz, u0, v1, r, g, b, a, light, 0, 1, 0);
            vertex(buf, mat, nrm, x - ax + bx, y - ay + by, z - az + bz, u0, v0, r, g, b, a, light, 0, 1, 0);
            vertex(buf, mat, nrm, x + ax + bx, y + ay + by, z + az + bz, u1, v0, r, g, b, a, light, 0, 1, 0);
            vertex(buf, mat, nrm, x + ax - bx, y + ay - by, z + az - bz, u1, v1, r, g, b, a, light, 0, 1, 0);
        }
    }

    private static void vertex(
            VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            float x, float y, float z, float u, float v, float r, float g, float b, float a,
            int light, float nx, float ny, float nz) {
        buf.addVertex(mat, x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nrm, nx, ny, nz);
    }

    /**
     * The first match wins, so the order of the tests decides overlaps. No match, or a null biome,
     * gives SNOW.
     */
    private static Kind kindFor(String biome) {
        String b = biome == null ? "" : biome.toLowerCase(Locale.ROOT);
        // The namespace is dropped, so "minecraft:cherry_grove" is tested as "cherry_grove".
        String path = b.indexOf(':') >= 0 ? b.substring(b.indexOf(':') + 1) : b;
        if (path.contains("cherry")) {
            return Kind.PETALS;
        }
        if (path.contains("flower") || path.contains("meadow") || path.contains("sunflower")) {
            return Kind.FLOWERS;
        }
        if (path.contains("badlands") || path.contains("mesa")) {
            return Kind.RED_SAND;
        }
        if (path.contains("desert") || path.contains("beach") || path.contains("dune")) {
            return Kind.SAND;
        }
        if (path.contains("crimson")) {
            return Kind.CRIMSON;
        }
        if (path.contains("warped")) {
            return Kind.WARPED;
        }
        if (path.contains("soul")) {
            return Kind.SOUL;
        }
        if (path.contains("basalt") || path.contains("nether") || path.contains("ash")
                || path.contains("volcan")) {
            return Kind.ASH;
        }
        // Matches "end" only as a whole underscore-separated word, so a path that merely contains
        // those three letters elsewhere is not taken as END.
        if (path.equals("the_end") || path.startsWith("end_") || path.contains("_end_") || path.endsWith("_end")
                || path.equals("the_void")) {
            return Kind.END;
        }
        if (path.contains("mushroom")) {
            return Kind.SPORES;
        }
        return Kind.SNOW;
    }
}
