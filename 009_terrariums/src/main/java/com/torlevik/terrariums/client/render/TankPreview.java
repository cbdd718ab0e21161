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

import javax.annotation.Nullable;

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
import net.neoforged.neoforge.model.data.ModelData;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Draws a terrarium tank inside the UI, the way the world draws it: same blocks and the same
 * block entity renderers, fitted into a screen rectangle.
 */
public final class TankPreview {

    private TankPreview() {}

    /**
     * One preview submitted to the GUI: its screen rectangle, scale, clipping and the scene drawer.
     */
    public record State(int x0, int y0, int x1, int y1, float scale,
            @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds,
            BiConsumer<PoseStack, MultiBufferSource> draw) implements PictureInPictureRenderState {
    }

    /**
     * Renders a submitted {@link State} into its off-screen texture.
     */
    public static final class Renderer extends PictureInPictureRenderer<State> {

        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
            pose.scale(1F, 1F, -1F);
            FrameBuffers buffers = new FrameBuffers(collector, new CameraRenderState());
            state.draw().accept(pose, buffers);
            buffers.submit(collector);
        }

        protected float getTranslateY(int height, int guiScale) {
            // This puts the scene's origin at half the texture height, centring the tank
            // vertically.
            return height / 2F;
        }

        protected String getTextureLabel() {
            return "terrariums_tank_preview";
        }
    }

    /**
     * Puts the tank scene described by {@code draw} onto the screen spot from {@code (x0, y0)}
     * to {@code (x1, y1)}, transformed by the current GUI pose and clipped by the current scissor.
     */
    public static void submit(Gfx gfx, int x0, int y0, int x1, int y1,
            BiConsumer<PoseStack, MultiBufferSource> draw) {
        Matrix3x2f matrix = gfx.raw().pose();
        Vector2f first = matrix.transformPosition(x0, y0, new Vector2f());
        Vector2f last = matrix.transformPosition(x1, y1, new Vector2f());
        // The GUI pose's x-axis scale is the length of its first column, so rotation does not
        // change it. A pose scaled by 2 gives m00 = 2 and m01 = 0, so the scale is 2.
        float scale = (float) Math.sqrt(matrix.m00() * matrix.m00() + matrix.m01() * matrix.m01());
        // The pose may mirror the corners, so min and max restore left-top and right-bottom before
        // rounding to whole pixels.
        int left = Math.round(Math.min(first.x, last.x));
        int top = Math.round(Math.min(first.y, last.y));
        int right = Math.round(Math.max(first.x, last.x));
        int bottom = Math.round(Math.max(first.y, last.y));
        ScreenRectangle scissor = gfx.raw().peekScissorStack();
        // A degenerate pose (scale 0 or below) falls back to a scale of 1.
        gfx.raw().submitPictureInPictureRenderState(new State(left, top, right, bottom,
	            scale <= 0F ? 1F : scale, scissor,
                PictureInPictureRenderState.getBounds(left, top, right, bottom, scissor), draw));
    }

    /**
     * Same as {@link #submit(Gfx, int, int, int, int, BiConsumer)}; {@code uiScale} is ignored.
     */
    public static void submit(Gfx gfx, float uiScale, int x0, int y0, int x1, int y1,
                              BiConsumer<PoseStack, MultiBufferSource> draw) {
        submit(gfx, x0, y0, x1, y1, draw);
    }

    /**
     * Draws the terrarium tank at {@code pos} inside the screen spot from (x0, y0) to (x1, y1).
     * {@code yaw}/{@code pitch} turn the tank. Returns {@code false} if no terrarium tank stood
     * here, so the caller can draw something else instead.
     */
    public static boolean draw(Gfx gfx, BlockPos pos, int x0, int y0, int x1, int y1,
            float yaw, float pitch, float zoom, float partialTick) {
        return draw(gfx, pos, x0, y0, x1, y1, yaw, pitch, zoom, partialTick, null);
    }

    /**
     * As {@link #draw(Gfx, BlockPos, int, int, int, int, float, float, float, float)}, but the
     * tank is shown in the look from {@code look}.
     */
    public static boolean draw(Gfx gfx, BlockPos pos, int x0, int y0, int x1, int y1,
            float yaw, float pitch, float zoom, float partialTick,
            @Nullable TerrariumBlockEntity.TryOn look) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof TerrariumBlockEntity)) return false;
        // The tank renders into an off-screen layer, so it is submitted here.
        submit(gfx, x0, y0, x1, y1, (p, b) -> drawTank(p, b, pos, x1 - x0, y1 - y0, yaw, pitch, zoom, partialTick, look));
        return true;
    }

    /**
     * Draws the tank into a box of {@code boxW} by {@code boxH} pixels: the whole build is
     * fitted into it.
     */
    private static void drawTank(PoseStack pose, MultiBufferSource buffers, BlockPos pos,
            int boxW, int boxH, float yaw, float pitch, float zoom, float partialTick,
            @Nullable TerrariumBlockEntity.TryOn look) {
        Minecraft mc = Minecraft.getInstance();
        // The level is checked again because this runs later, when the texture is rendered, and
        // the tank may have gone by then.
        if (mc.level == null || !(mc.level.getBlockEntity(pos) instanceof TerrariumBlockEntity tank)) return;

        // The spots of blocks making up the tank.
        List<BlockPos> blocks = new ArrayList<>();
        // Member offsets are relative to the group origin, and this block sits at its own offset.
        // With own (1,0,0) and member (0,0,0), the member is at pos.offset(-1,0,0).
        Vec3i own = tank.groupOffset();
        for (Vec3i off : tank.memberOffsets()) {
            blocks.add(pos.offset(off.getX() - own.getX(), off.getY() - own.getY(), off.getZ() - own.getZ()));
        }
        // A tank with no members still draws its own block.
        if (blocks.isEmpty()) blocks.add(pos);

	        // Bounding box of the tank's blocks, in world coordinates.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : blocks) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            // The +1 makes the box cover each whole cube, so a single block at x 10 spans 10 to
            // 11.
            maxX = Math.max(maxX, p.getX() + 1);
            maxY = Math.max(maxY, p.getY() + 1);
            maxZ = Math.max(maxZ, p.getZ() + 1);
        }
	        // Centres are relative to pos because every block is drawn translated by its offset
	        // from pos. With blocks at x 10..12 (max 13) and pos x 10, cx = 1.5.
	        float cx = (minX + maxX) / 2F - pos.getX();
	        float cy = (minY + maxY) / 2F - pos.getY();
	        float cz = (minZ + maxZ) / 2F - pos.getZ();

	        // This is the footprint diagonal, the widest the tank can look under any yaw. A 3x2
	        // footprint gives sqrt(13) ≈ 3.61.
	        float span = (float) Math.sqrt(Math.pow(maxX - minX, 2f) + Math.pow(maxZ - minZ, 2f));
	        float height = maxY - minY;
	        // Fit the horizontal diagonal into the width, and the height plus part of the diagonal
	        // (seen from above when tilted) into the box height.
	        float fit = Math.min(boxW / Math.max(1F, span),
	                boxH / Math.max(1F, height + span * 0.45F));
	        // The 0.95 leaves a small margin, and zoom scales on top. In a 100x80 box with a 2x2x3
	        // tank, fit = min(35.3, 80/4.27 = 18.7) = 18.7, so the scale is about 17.8 at zoom 1.
	        float scale = fit * 0.95F * zoom;

	        pose.pushPose();
	        // The y axis is negated because screen y grows downward, while block y grows upward.
	        pose.scale(scale, -scale, scale);
	        pose.rotate(Axis.XP.rotationDegrees(pitch));
	        pose.rotate(Axis.YP.rotationDegrees(yaw));
	        // Translating last centres the tank on the origin, so yaw and pitch turn it about its
	        // middle.
	        pose.translate(-cx, -cy, -cz);

        // Normals are left untransformed by the preview's rotation and scale.
        pose.last().normal().identity();
        // This replaces the ITEMS_3D lighting that renderToTexture set up.
        mc.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
        // Mark the preview pass and apply the look while the tank is drawn.
        TerrariumRenderer.preview = true;
        TerrariumBlockEntity.tryOn(look);
        // Full block light and full sky light, so the preview looks the same wherever the tank
        // stands.
        int light = LightCoordsUtil.pack(15, 15);
        Worn view = new Worn(mc.level);
        // The finally clears both static switches even when drawing throws; otherwise later world
        // draws would still be in preview mode with the look applied.
        try {
            for (BlockPos p : blocks) {
                // The blocks of the look the player put on, where it has one; otherwise the real blocks.
	                BlockState state = look != null && look.rim() != null
	                        ? dressed(mc.level.getBlockState(p), look.rim()) : mc.level.getBlockState(p);
                pose.pushPose();
                pose.translate(p.getX() - pos.getX(), p.getY() - pos.getY(), p.getZ() - pos.getZ());
                BlockEntity part = mc.level.getBlockEntity(p);
	                // Only block entities whose renderer is a LegacyBlockEntityRenderer get drawn
	                // here; the others are skipped.
	                Object renderer = part == null ? null : mc.getBlockEntityRenderDispatcher().getRenderer(part);
	                if (renderer instanceof LegacyBlockEntityRenderer<?> legacyRenderer) {
	                    render(legacyRenderer, part, partialTick, pose, buffers, light);
	                }
                // States that are not MODEL-shaped have no block model to tesselate.
                if (state.getRenderShape() == RenderShape.MODEL) {
                    // Seeding from the state and its position picks the same model variant the
                    // world shows.
                    BlockDraw.tesselate(view, state, BlockDraw.model(state), p, pose, buffers, false, state.getSeed(p));
                }
                pose.popPose();
            }
        } catch (RuntimeException ex) {
            // The preview must never take down the screen.
        } finally {
            TerrariumRenderer.preview = false;
            TerrariumBlockEntity.tryOn(null);
        }
        pose.popPose();
    }

    /**
     * The raw cast is needed because part's type cannot be tied to the renderer's T at compile
     * time.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T extends BlockEntity> void render(
            LegacyBlockEntityRenderer<T> renderer,
            BlockEntity part, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        ((LegacyBlockEntityRenderer) renderer).render(part, partialTick, pose, buffers, light,
                OverlayTexture.NO_OVERLAY);
    }

	    /**
	     * The state a tank block would have in the given rim's look. Returns {@code current} when
	     * the rim has no matching block; otherwise the look's block with {@code current}'s shared
	     * properties carried over, and its style set to the rim where it has one.
	     */
	    public static BlockState dressed(BlockState current, int rim) {
	        Block want = TerrariumBlockEntity.blockForStyle(current, rim);
	        // With no block for this rim, the part keeps its real state.
	        if (want == null) return current;
        // A part already of the look's block keeps its own state; another takes the look's block
	        // with its properties carried over.
	        BlockState shown = current.is(want) ? current : carry(current, want.defaultBlockState());
	        if (shown.hasProperty(TerrariumBlock.STYLE)) {
	            // A rim past the last material is clamped to the last index: with 4 materials, rim
	            // 7 gives style 3.
	            shown = shown.setValue(TerrariumBlock.STYLE, Math.min(rim, TankRims.materialCount() - 1));
	        }
	        return shown;
    }

    /**
     * Carries {@code from}'s property values (say, the glass's facing) onto {@code to}, where the
     * same property is there.
     */
    private static BlockState carry(BlockState from, BlockState to) {
        for (Property<?> prop : from.getProperties()) {
            // Only properties that both blocks have are copied; the rest keep the look block's
            // defaults.
            to = !to.hasProperty(prop) ? to : copyOne(from, to, prop);
        }
        return to;
    }

    /**
     * Binding T lets the value's type match the property's type in setValue.
     */
    private static <T extends Comparable<T>> BlockState copyOne(BlockState from, BlockState to, Property<T> prop) {
        return to.setValue(prop, from.getValue(prop));
    }

    /**
     * The preview's view of the level: the real blocks, fluids and tints, but full brightness
     * everywhere and open sky.
     */
    private record Worn(ClientLevel level) implements BlockAndTintGetter {
        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return level.getFluidState(pos);
        }

        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            return level.getBlockEntity(pos);
        }

        @Override
        public ModelData getModelData(BlockPos pos) {
            // The block entity's own model data where there is one, otherwise the level's.
            var part = level.getBlockEntity(pos);
            return part == null ? level.getModelData(pos) : part.getModelData();
        }

        @Override
        public CardinalLighting cardinalLighting() {
            return level.cardinalLighting();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        /**
         * Brightness is always full and the sky always visible, so model shading ignores the real
         * light around the tank.
         */
        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int ambientDarkening) {
            return 15;
        }

        @Override
        public boolean canSeeSky(BlockPos pos) {
            return true;
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return level.getBlockTint(pos, resolver);
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinY() {
            return level.getMinY();
        }
    }
}
