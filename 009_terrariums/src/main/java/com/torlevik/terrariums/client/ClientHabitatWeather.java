/*
 * Mirrors the habitat weather sent by the server on the client and turns it into rain or snow
 * quads, lightning ribbons, sky flashes and thunder sounds. apply stores the packet's settings and
 * precomputes one vertical WeatherColumn per top member in world coordinates, measured from the
 * habitat origin. tick and submit act only while insideHabitat holds, and tick clears the stored
 * state as soon as it fails. Strike timing comes from HabitatWeather's cycle functions. strike()
 * caches the chosen bolt position per habitat and cycle, so the tick sound and every rendered
 * frame of one strike use the same spot.
 */
package com.torlevik.terrariums.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.client.render.FrameBuffers;
import com.torlevik.terrariums.client.render.HabitatRenderTypes;
import com.torlevik.terrariums.client.render.MultiBufferSource;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.weather.HabitatWeather;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client mirror of the habitat weather sent by the server. It only applies while the player is in
 * the habitat dimension on the connection that received it, and resets otherwise.
 */
public final class ClientHabitatWeather {
    /**
     * Captured in apply and compared by identity in insideHabitat, so weather received on an
     * earlier connection stops applying after reconnecting.
     */
    private static ClientPacketListener connection;
    private static HabitatWeather weather = HabitatWeather.CLEAR;
    private static int lightningSeconds = HabitatWeather.DEFAULT_LIGHTNING_SECONDS;
    private static boolean stormRain = true;
    private static boolean lightningSound = true;
    private static long habitatId = -1L;
    private static int size = 16;
    private static List<Vec3i> members = List.of(Vec3i.ZERO);
    private static List<WeatherColumn> columns = List.of();
    /**
     * The strike cycle whose sound has already been handled; Long.MIN_VALUE means none yet.
     */
    private static long lastSoundedCycle = Long.MIN_VALUE;
    /**
     * Cache key for cachedStrike; both parts must match before the cached strike is reused.
     */
    private static long cachedStrikeHabitat = Long.MIN_VALUE;
    private static long cachedStrikeCycle = Long.MIN_VALUE;
    private static Strike cachedStrike;

    private ClientHabitatWeather() {
    }

    /**
     * Replaces all weather state from one server packet and rebuilds the derived columns. Must run
     * before tick or submit can do anything, because habitatId starts at -1.
     */
    public static void apply(TerrariumsNetwork.HabitatWeatherData data) {
        connection = Minecraft.getInstance().getConnection();
        // A different lightning interval or sound setting counts as a change too, so the
        // sounded-cycle marker is cleared below and the next strike can sound again.
        boolean changedHabitat = habitatId != data.habitatId()
                || lightningSeconds != data.lightningSeconds()
                || lightningSound != data.lightningSound();
        weather = HabitatWeather.byId(data.weather());
        lightningSeconds = HabitatWeather.clampLightningSeconds(data.lightningSeconds());
        stormRain = data.stormRain();
        lightningSound = data.lightningSound();
        habitatId = data.habitatId();
        // Cell size is clamped to 4..16; for example 20 becomes 16 and 2 becomes 4.
        size = Math.max(4, Math.min(16, data.size()));
        List<Vec3i> received = new ArrayList<>();
        for (BlockPos member : data.members()) received.add(new Vec3i(member.getX(), member.getY(), member.getZ()));
        // An empty member list falls back to a single cell at offset zero, so columns and strike
        // selection always have a member to work with.
        members = received.isEmpty() ? List.of(Vec3i.ZERO) : List.copyOf(received);
        List<WeatherColumn> receivedColumns = new ArrayList<>();
        BlockPos origin = HabitatManager.originOf(habitatId);
        // For each top member, walk down while the cell directly below is also a member. Example:
        // size 16, origin y 64, members at y 0 and 1 in the same x,z column: lowest is 0, bottom
        // is 64 and top is 64 + 2*16 = 96.
        for (Vec3i topMember : HabitatWeather.topMembers(members)) {
            int lowest = topMember.getY();
            while (members.contains(new Vec3i(topMember.getX(), lowest - 1, topMember.getZ()))) lowest--;
            receivedColumns.add(new WeatherColumn(
                    origin.getX() + topMember.getX() * size,
                    origin.getZ() + topMember.getZ() * size,
                    origin.getY() + lowest * size,
                    origin.getY() + (topMember.getY() + 1) * size));
        }
        columns = List.copyOf(receivedColumns);
        // Members, size or habitat may have changed, so a cached strike position could now lie
        // outside the habitat.
        cachedStrike = null;
        cachedStrikeHabitat = Long.MIN_VALUE;
        cachedStrikeCycle = Long.MIN_VALUE;
        // Also cleared when there is no thunder, so thunder that starts later sounds on its first
        // cycle.
        if (changedHabitat || !weather.thunders()) lastSoundedCycle = Long.MIN_VALUE;
    }

    /**
     * Called each client tick; leaving the habitat dimension or switching connection wipes the
     * state until the next apply.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!insideHabitat(mc)) {
            reset();
            return;
        }
        if (!weather.thunders()) return;
        long time = mc.level.getGameTime();
        // Long.MIN_VALUE signals that no strike cycle is active at this time.
        long cycle = HabitatWeather.activeStrikeCycle(habitatId, time, lightningSeconds);
        if (cycle == Long.MIN_VALUE) return;
        long age = time - HabitatWeather.strikeTime(habitatId, cycle, lightningSeconds);
        if (HabitatWeather.strikeVisible(age)) mc.level.setSkyFlashTime(2);
        // Sound is decided once per cycle. If the cycle is first seen more than one tick after its
        // strike time, it is marked as handled without playing any sound.
        if (cycle == lastSoundedCycle) return;
        lastSoundedCycle = cycle;
        if (age <= 1L && lightningSound) {
            Strike strike = strike(mc, cycle);
            mc.level.playLocalSound(strike.x, strike.groundY, strike.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, 10000.0F, 0.8F + mc.level.getRandom().nextFloat() * 0.2F, false);
            mc.level.playLocalSound(strike.x, strike.groundY, strike.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.WEATHER, 2.0F, 0.5F + mc.level.getRandom().nextFloat() * 0.2F, false);
        }
    }

    /**
     * Collects this frame's weather geometry into fresh buffers and submits them once at the end.
     */
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!insideHabitat(mc)) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        FrameBuffers buffers = new FrameBuffers();
        // A thundering weather only shows rain when stormRain is set.
        if (weather.precipitates() && (!weather.thunders() || stormRain)) {
            renderPrecipitation(mc, camera, partialTick, buffers);
        }
        if (weather.thunders()) renderLightning(mc, camera, partialTick, buffers);
        buffers.submit(event.getSubmitNodeCollector());
    }

    /**
     * Keeps the lightning interval, sound, rain and size settings; apply overwrites all of them
     * anyway.
     */
    private static void reset() {
        connection = null;
        weather = HabitatWeather.CLEAR;
        habitatId = -1L;
        members = List.of(Vec3i.ZERO);
        columns = List.of();
        cachedStrike = null;
        cachedStrikeHabitat = Long.MIN_VALUE;
        cachedStrikeCycle = Long.MIN_VALUE;
        lastSoundedCycle = Long.MIN_VALUE;
    }

    private static boolean insideHabitat(Minecraft mc) {
        return habitatId >= 0L
                && connection == mc.getConnection()
                && mc.level != null
                && mc.player != null
                && mc.level.dimension().equals(TerrariumsMod.HABITAT_DIM);
    }

    /**
     * For each block column within a horizontal radius of 10 around the camera, draws one quad
     * facing the camera. The quad runs from the landing surface, or 10 below the camera, up to the
     * column top or 10 above the camera, whichever is lower.
     */
    private static void renderPrecipitation(Minecraft mc, Vec3 camera, float partialTick, MultiBufferSource buffers) {
        int cx = Mth.floor(camera.x);
        int cy = Mth.floor(camera.y);
        int cz = Mth.floor(camera.z);
        int radius = 10;
        float time = mc.level.getGameTime() + partialTick;
        boolean snow = weather.snows();
        RenderType type = snow ? HabitatRenderTypes.WORLD_SNOW : HabitatRenderTypes.WORLD_RAIN;
        VertexConsumer buffer = buffers.getBuffer(type);
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        for (WeatherColumn column : columns) {
            // Skips whole columns lying entirely above or below the camera's vertical window.
            if (column.top <= cy - radius || column.bottom >= cy + radius) continue;
            for (int z = Math.max(cz - radius, column.z); z <= Math.min(cz + radius, column.z + size - 1); z++) {
                for (int x = Math.max(cx - radius, column.x); x <= Math.min(cx + radius, column.x + size - 1); x++) {
                    double dx = x + 0.5 - camera.x;
                    double dz = z + 0.5 - camera.z;
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // Cells centred almost exactly under the camera are skipped; without this
                    // check the division by distance below would blow up.
                    if (distance > radius || distance < 0.001) continue;
                    int surface = precipitationSurface(mc, column, x, z, lightPos);
                    int bottom = Math.max(cy - radius, surface);
                    int top = Math.min(cy + radius, column.top);
                    if (bottom >= top) continue;
                    // Unit vector perpendicular to the camera direction, scaled by 0.5, which
                    // makes the quad one block wide and always facing the viewer.
                    double sideX = -dz / distance * 0.5;
                    double sideZ = dx / distance * 0.5;
                    float fade = (float) (1.0 - distance / radius);
                    float alpha = (snow ? 0.82F : 0.72F) * (0.35F + fade * 0.65F);
                    // Per-cell seed, so each cell gets a stable drift and scroll speed and
                    // neighbouring cells don't fall in step.
                    long seed = x * 3129871L ^ z * 116129781L;
                    float drift = weatherHash(seed);
                    float u0 = snow ? drift * 0.25F + Mth.sin(time * 0.01F + drift * 6.28F) * 0.02F : 0.0F;
                    float u1 = u0 + 1.0F;
                    float scroll = snow ? -time * (0.004F + drift * 0.004F) : -time * (0.035F + drift * 0.015F);
                    float scale = snow ? 0.16F : 0.28F;
                    float vBottom = bottom * scale + scroll;
                    float vTop = top * scale + scroll;
                    // Light is sampled at the surface or at camera height, whichever is higher.
                    lightPos.set(x, Math.max(surface, cy), z);
                    int light = LightCoordsUtil.getLightCoords(mc.level, lightPos);
                    double x0 = x + 0.5 - camera.x;
                    double z0 = z + 0.5 - camera.z;
                    double y0 = bottom - camera.y;
                    double y1 = top - camera.y;
                    precipitationVertex(buffer, x0 - sideX, y1, z0 - sideZ, u0, vTop, alpha, light);
                    precipitationVertex(buffer, x0 + sideX, y1, z0 + sideZ, u1, vTop, alpha, light);
                    precipitationVertex(buffer, x0 + sideX, y0, z0 + sideZ, u1, vBottom, alpha, light);
                    precipitationVertex(buffer, x0 - sideX, y0, z0 - sideZ, u0, vBottom, alpha, light);
                }
            }
        }
    }

    /**
     * Scans down from just below the column top for the first block with fluid or a collision
     * shape and returns the layer above it. If none is found it returns the column bottom.
     */
    private static int precipitationSurface(Minecraft mc, WeatherColumn column, int x, int z, BlockPos.MutableBlockPos cursor) {
        for (int y = column.top - 1; y >= column.bottom; y--) {
            cursor.set(x, y, z);
            BlockState state = mc.level.getBlockState(cursor);
            if (!state.getFluidState().isEmpty() || !state.getCollisionShape(mc.level, cursor).isEmpty()) {
                return y + 1;
            }
        }
        return column.bottom;
    }

    private record WeatherColumn(int x, int z, int bottom, int top) {
    }

    private static void precipitationVertex(VertexConsumer buffer, double x, double y, double z, float u, float v, float alpha, int light) {
        buffer.addVertex((float) x, (float) y, (float) z).setUv(u, v).setColor(1.0F, 1.0F, 1.0F, alpha).setLight(light);
    }

    /**
     * Uses partialTick in the age so the bolt's visibility window is judged smoothly between
     * ticks.
     */
    private static void renderLightning(Minecraft mc, Vec3 camera, float partialTick, MultiBufferSource buffers) {
        long time = mc.level.getGameTime();
        long cycle = HabitatWeather.activeStrikeCycle(habitatId, time, lightningSeconds);
        if (cycle == Long.MIN_VALUE) return;
        float age = (time + partialTick) - HabitatWeather.strikeTime(habitatId, cycle, lightningSeconds);
        if (!HabitatWeather.strikeVisible(age)) return;
        Strike strike = strike(mc, cycle);
        VertexConsumer buffer = buffers.getBuffer(HabitatRenderTypes.WORLD_LIGHTNING);
        // Bolt branches are kept 0.35 blocks inside the struck cell's horizontal bounds.
        for (LightningGeometry.Segment segment : LightningGeometry.build(habitatId, cycle, size,
                strike.x, strike.z, strike.groundY, strike.topY,
                strike.columnMinX + 0.35, strike.columnMinX + size - 0.35,
                strike.columnMinZ + 0.35, strike.columnMinZ + size - 0.35)) {
            // Each segment is drawn as two crossed ribbons, one offset along X and one along Z, so
            // it stays visible from any horizontal angle.
            lightningRibbon(buffer, camera, segment.x0(), segment.y0(), segment.z0(),
                    segment.x1(), segment.y1(), segment.z1(), segment.width(), true);
            lightningRibbon(buffer, camera, segment.x0(), segment.y0(), segment.z0(),
                    segment.x1(), segment.y1(), segment.z1(), segment.width(), false);
        }
    }

    /**
     * Builds one quad whose edges are offset by width along a single axis. The minus side is
     * tinted bluer and the plus side paler.
     */
    private static void lightningRibbon(VertexConsumer buffer, Vec3 camera,
                                        double x0, double y0, double z0,
                                        double x1, double y1, double z1,
                                        float width, boolean alongX) {
        double dx = alongX ? width : 0.0;
        double dz = alongX ? 0.0 : width;
        buffer.addVertex((float) (x0 - camera.x - dx), (float) (y0 - camera.y), (float) (z0 - camera.z - dz))
                .setColor(0.68F, 0.78F, 1.0F, 1.0F);
        buffer.addVertex((float) (x1 - camera.x - dx), (float) (y1 - camera.y), (float) (z1 - camera.z - dz))
                .setColor(0.68F, 0.78F, 1.0F, 1.0F);
        buffer.addVertex((float) (x1 - camera.x + dx), (float) (y1 - camera.y), (float) (z1 - camera.z + dz))
                .setColor(0.94F, 0.97F, 1.0F, 1.0F);
        buffer.addVertex((float) (x0 - camera.x + dx), (float) (y0 - camera.y), (float) (z0 - camera.z + dz))
                .setColor(0.94F, 0.97F, 1.0F, 1.0F);
    }

    /**
     * Picks the lowest ground point among the inner cells of the strike member's column, from 1 to
     * size-2 on each axis. Ground heights within 0.001 of each other count as ties and are settled
     * by a hash of habitat, cycle and position, so every frame of a cycle agrees.
     */
    private static Strike strike(Minecraft mc, long cycle) {
        if (cachedStrike != null && cachedStrikeHabitat == habitatId && cachedStrikeCycle == cycle) {
            return cachedStrike;
        }
        Vec3i topMember = HabitatWeather.strikeMember(habitatId, cycle, members);
        BlockPos origin = HabitatManager.originOf(habitatId);
        int minMemberY = topMember.getY();
        // Takes the lowest member at or below the top member in the same x,z. Unlike apply, this
        // doesn't require the members in between to be present.
        for (Vec3i member : members) {
            if (member.getX() == topMember.getX() && member.getZ() == topMember.getZ()
                    && member.getY() <= topMember.getY()) {
                minMemberY = Math.min(minMemberY, member.getY());
            }
        }
        int lowest = origin.getY() + minMemberY * size;
        int top = origin.getY() + (topMember.getY() + 1) * size;
        int columnMinX = origin.getX() + topMember.getX() * size;
        int columnMinZ = origin.getZ() + topMember.getZ() * size;
        Strike best = null;
        float bestTie = Float.POSITIVE_INFINITY;
        for (int localX = 1; localX <= size - 2; localX++) {
            for (int localZ = 1; localZ <= size - 2; localZ++) {
                int x = origin.getX() + topMember.getX() * size + localX;
                int z = origin.getZ() + topMember.getZ() * size + localZ;
                double ground = strikeGround(mc, x, z, lowest, top);
                float tie = weatherHash(habitatId ^ cycle * -7046029254386353131L
                        ^ localX * 7146057691288625177L ^ localZ * -7723592293110705685L);
                if (best == null || ground < best.groundY - 0.001
                        || (Math.abs(ground - best.groundY) <= 0.001 && tie < bestTie)) {
                    best = new Strike(x + 0.5, z + 0.5, ground, top - 0.05, columnMinX, columnMinZ);
                    bestTie = tie;
                }
            }
        }
        cachedStrike = best;
        cachedStrikeHabitat = habitatId;
        cachedStrikeCycle = cycle;
        return best;
    }

    /**
     * Returns 1.05 above the first non-air block found scanning downward, or lowest + 0.5 when the
     * whole span is air.
     */
    private static double strikeGround(Minecraft mc, int x, int z, int lowest, int top) {
        double ground = lowest + 0.5;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top - 1; y >= lowest; y--) {
            cursor.set(x, y, z);
            if (!mc.level.getBlockState(cursor).isAir()) {
                ground = y + 1.05;
                break;
            }
        }
        return ground;
    }

    /**
     * Mixes the bits of the value, then keeps the top 24 bits; divided by 16777215 this gives a
     * float from 0 to 1 inclusive.
     */
    private static float weatherHash(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value = value ^ (value >>> 31);
        return (value >>> 40) / 16777215.0F;
    }

    private record Strike(double x, double z, double groundY, double topY, int columnMinX, int columnMinZ) {
    }
}
