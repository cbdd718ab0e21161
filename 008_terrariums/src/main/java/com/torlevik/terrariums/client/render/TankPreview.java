/*
 * Renders a live picture of a terrarium tank into a GUI box through the picture-in-picture system.
 * submit maps the box corners through the current GUI pose, takes the pose's scale and the active
 * scissor, and queues a State carrying a draw callback. Renderer later runs that callback into its
 * texture with a flipped Z axis. draw builds the callback around drawTank, which gathers the tank
 * group's blocks, fits their bounding box to the box, and draws each block at full light. A
 * preview flag and an optional try-on look are set while drawing and cleared afterwards.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.blockgetter.v2.FabricBlockGetter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public final class TankPreview {
    private TankPreview() {}

    /**
     * Snapshot queued by submit: the box in GUI pixels, the pose scale, clipping data, and the
     * callback that does the drawing.
     */
    public record State(int x0, int y0, int x1, int y1, float scale, @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds, BiConsumer<PoseStack, MultiBufferSource> draw) implements PictureInPictureRenderState {
        @Override
        public @Nullable ScreenRectangle scissorArea() {
            return this.scissorArea;
        }

        @Override
        public @Nullable ScreenRectangle bounds() {
            return this.bounds;
        }
    }

    public static final class Renderer extends PictureInPictureRenderer<State> {
        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
            // Item lighting is set here, but drawTank switches to level lighting before it draws
            // any blocks.
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);

            // The Z flip applies to everything the callback draws, combined with the negative Y
            // scale that drawTank adds.
            pose.scale(1.0F, 1.0F, -1.0F);

            // The callback writes into a FrameBuffers built on this collector, and buffers.submit
            // runs only after the callback returns.
            FrameBuffers buffers = new FrameBuffers(collector, new CameraRenderState());

            state.draw().accept(pose, buffers);

            buffers.submit(collector);
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // Centres the picture vertically in the texture, matching drawTank, which centres the
            // tank's bounding box on the origin.
            return height / 2.0F;
        }

        @Override
        protected String getTextureLabel() {
            return "terrariums_tank_preview";
        }
    }

    public static void submit(Gfx gfx, int x0, int y0, int x1, int y1, BiConsumer<PoseStack, MultiBufferSource> draw) {
        Matrix3x2f m = gfx.raw().pose();

        Vector2f a = m.transformPosition(x0, y0, new Vector2f());
        Vector2f b = m.transformPosition(x1, y1, new Vector2f());

        // This is the length of the pose's first column, its horizontal scale; a pose scaled by 2
        // gives 2. A result of zero or less is replaced by 1 in the State.
        float scale = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());

        // Min and max are taken after transforming, so a flipped pose still yields x0 ≤ x1 and y0
        // ≤ y1. Rounding snaps the box to whole GUI pixels.
        int gx0 = Math.round(Math.min(a.x, b.x));
        int gy0 = Math.round(Math.min(a.y, b.y));
        int gx1 = Math.round(Math.max(a.x, b.x));
        int gy1 = Math.round(Math.max(a.y, b.y));

        // The current scissor may be null. When present, it clips the picture and narrows the
        // computed bounds.
        ScreenRectangle scissor = gfx.raw().scissorStack.peek();

        gfx.raw().guiRenderState.addPicturesInPictureState(new State(gx0, gy0, gx1, gy1, scale <= 0.0F ? 1.0F : scale, scissor, PictureInPictureRenderState.getBounds(gx0, gy0, gx1, gy1, scissor), draw));
    }

    public static void submit(Gfx gfx, float uiScale, int x0, int y0, int x1, int y1, BiConsumer<PoseStack, MultiBufferSource> draw) {
        submit(gfx, x0, y0, x1, y1, draw);
    }

    public static boolean draw(Gfx gfx, BlockPos pos, int x0, int y0, int x1, int y1, float yaw, float pitch, float zoom, float partialTick) {
        return draw(gfx, pos, x0, y0, x1, y1, yaw, pitch, zoom, partialTick, null);
    }

    public static boolean draw(Gfx gfx, BlockPos pos, int x0, int y0, int x1, int y1, float yaw, float pitch, float zoom, float partialTick, @Nullable TerrariumBlockEntity.TryOn look) {
        Minecraft mc = Minecraft.getInstance();

        // Returns false without queueing anything when there is no level or no terrarium block
        // entity at pos.
        if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof TerrariumBlockEntity)) {
            return false;
        }

        // The callback runs later, during picture rendering, which is why drawTank checks the
        // level and block entity again.
        submit(gfx, x0, y0, x1, y1, (pose, buffers) -> drawTank(pose, buffers, pos, x1 - x0, y1 - y0, yaw, pitch, zoom, partialTick, look));

        return true;
    }

    private static void drawTank(PoseStack pose, MultiBufferSource buffers, BlockPos pos, int boxW, int boxH, float yaw, float pitch, float zoom, float partialTick, @Nullable TerrariumBlockEntity.TryOn look) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof TerrariumBlockEntity tank)) {
            return;
        }

        List<BlockPos> blocks = new ArrayList<>();

        // Member offsets are relative to the group, so subtracting this block's own offset makes
        // them relative to pos. For example, own (1,0,0) and member (0,0,0) give
        // pos.offset(-1,0,0).
        Vec3i own = tank.groupOffset();

        for (Vec3i member : tank.memberOffsets()) {
            blocks.add(pos.offset(member.getX() - own.getX(), member.getY() - own.getY(), member.getZ() - own.getZ()));
        }

        // A tank with no listed members is drawn as the single block at pos.
        if (blocks.isEmpty()) {
            blocks.add(pos);
        }

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;

        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (BlockPos b : blocks) {
            minX = Math.min(minX, b.getX());
            minY = Math.min(minY, b.getY());
            minZ = Math.min(minZ, b.getZ());
            // Adding 1 makes the box cover whole blocks; a block at x 5 spans 5 to 6.
            maxX = Math.max(maxX, b.getX() + 1);
            maxY = Math.max(maxY, b.getY() + 1);
            maxZ = Math.max(maxZ, b.getZ() + 1);
        }

        // Centre of the bounding box relative to pos, which is the origin for every drawn block.
        float cx = (minX + maxX) / 2f - pos.getX();
        float cy = (minY + maxY) / 2f - pos.getY();
        float cz = (minZ + maxZ) / 2f - pos.getZ();

        // across is the horizontal diagonal, the widest the footprint spans at any yaw.
        float across = (float) Math.sqrt(Math.pow(maxX - minX, 2) + Math.pow(maxZ - minZ, 2));

        float tall = maxY - minY;

        // Pixels per block, limited by width and by height plus 0.45 of across. For a 2x1x1 tank
        // in a 100x60 box: across is 2 and tall is 1, so room = min(100/2, 60/1.9) ≈ 31.6.
        float room = Math.min(boxW / Math.max(1f, across), boxH / Math.max(1f, tall + across * 0.45f));

        float s = room * 0.95f * zoom;

        pose.pushPose();
        // Y is negated because GUI Y grows downward while block Y grows upward. The centre
        // translate is applied last, so the tank turns about its own centre.
        pose.scale(s, -s, s);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-cx, -cy, -cz);
        // The normal matrix is reset so the scale and rotations above do not change the lighting
        // normals.
        pose.last().normal().identity();

        mc.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);

        // This flag and the try-on look are set before any block draws and reset in finally.
        TerrariumRenderer.preview = true;

        TerrariumBlockEntity.tryOn(look);

        // Full block and sky light is used for block entity renderers; tesselated models get full
        // light through the Worn view instead.
        int light = LightCoordsUtil.pack(15, 15);

        BlockAndTintGetter view = new Worn(mc.level);

        try {
            for (
                    BlockPos b : blocks) {
                // With a try-on rim, each block is drawn as dressed would style it, while the
                // level's own state is left unchanged.
                BlockState state = look != null && look.rim() != null
                        ? dressed(mc.level.getBlockState(b), look.rim()) : mc.level.getBlockState(b);

                pose.pushPose();
                pose.translate(b.getX() - pos.getX(), b.getY() - pos.getY(), b.getZ() - pos.getZ());

                BlockEntity be = mc.level.getBlockEntity(b);

                Object renderer = be == null ? null : mc.getBlockEntityRenderDispatcher().getRenderer(be);

                // Only block entities whose renderer is a LegacyBlockEntityRenderer are drawn
                // here.
                if (renderer instanceof LegacyBlockEntityRenderer<?> r) {
                    render(r, be, partialTick, pose, buffers, light);
                }
                // Only MODEL-shaped states get their baked model drawn, reading neighbours and
                // light through the Worn view.
                if (state.getRenderShape() == RenderShape.MODEL) {
                    BlockDraw.tesselate(view, state, BlockDraw.model(state), b, pose, buffers, false, state.getSeed(b));
                }
                pose.popPose();
            }
        } catch (RuntimeException ignored) {
        } finally {
            // This runs whether the loop completes or a runtime exception cuts it short; the
            // exception itself is dropped.
            TerrariumRenderer.preview = false;

            TerrariumBlockEntity.tryOn(null);
        }

        pose.popPose();
    }

    private static <T extends BlockEntity> void render(LegacyBlockEntityRenderer<T> renderer, BlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // The cast lets the wildcard renderer be called with the block entity it was looked up
        // for.
        renderer.render((T) be, partialTick, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Returns the state as it would look with the given rim: the block from blockForStyle, with
     * shared properties copied, and STYLE capped at the last material index. For example, with 4
     * materials a rim of 6 sets STYLE to 3. A null block choice returns current.
     */
    public static BlockState dressed(BlockState current, int rim) {
        Block want = TerrariumBlockEntity.blockForStyle(current, rim);

        if (want == null) {
            return current;
        }

        BlockState shown = current.is(want) ? current : carry(current, want.defaultBlockState());

        if (shown.hasProperty(TerrariumBlock.STYLE)) {
            shown = shown.setValue(TerrariumBlock.STYLE, Math.min(rim, TankRims.materialCount() - 1));
        }

        return shown;
    }

    /**
     * Copies only the properties both states have; any others keep the defaults of to.
     */
    private static BlockState carry(BlockState from, BlockState to) {
        for (Property<?> prop : from.getProperties()) {
            if (to.hasProperty(prop)) {
                to = copyOne(from, to, prop);
            }
        }
        return to;
    }

    /**
     * A typed helper, so the value read from one state can be set on the other under the same
     * property type.
     */
    private static <T extends Comparable<T>> BlockState copyOne(
            BlockState from,
            BlockState to,
            Property<T> prop
    ) { return to.setValue(prop, from.getValue(prop)); }

    // Level view that reports full light everywhere so the preview is evenly lit.
    private record Worn(ClientLevel level) implements BlockAndTintGetter {
        @Override
        public BlockState getBlockState(BlockPos pos) {
            return this.level.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return this.level.getFluidState(pos);
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return this.level.getBlockEntity(pos);
        }

        @Override
        public Object getBlockEntityRenderData(BlockPos pos) {
            BlockEntity be = level.getBlockEntity(pos);

            // When there is no block entity, the render data comes from the level through Fabric's
            // FabricBlockGetter.
            return be == null ? ((FabricBlockGetter) level).getBlockEntityRenderData(pos) : be.getRenderData();
        }

        @Override
        public CardinalLighting cardinalLighting() {
            return this.level.cardinalLighting();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return this.level.getLightEngine();
        }

        /**
         * Both brightness methods return 15 and canSeeSky returns true for any position; the other
         * lookups pass straight through to the level.
         */
        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int darkening) {
            return 15;
        }

        @Override
        public boolean canSeeSky(BlockPos pos) {
            return true;
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return this.level.getBlockTint(pos, resolver);
        }

        @Override
        public int getHeight() {
            return this.level.getHeight();
        }

        @Override
        public int getMinY() {
            return this.level.getMinY();
        }
    }
}
