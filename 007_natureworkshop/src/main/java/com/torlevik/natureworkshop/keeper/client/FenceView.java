/*
 * Draws three things while the player holds an invisible fence item in either hand: a translucent
 * wash over every enclosed ground column, an outline around each enclosure, and a square showing
 * the item's brush around the looked-at block. KeeperClient passes "enclosures" payloads to
 * enclosures, which replaces the shown list. onRender reads that list each frame, builds fill and
 * line geometry in camera-relative space through quad, vertex and line, and submits it all at the
 * end.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.natureworkshop.keeper.Enclosures;
import com.torlevik.natureworkshop.keeper.InvisibleFenceItem;
import com.torlevik.terrariums.client.render.FrameBuffers;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Shimmer over the enclosed ground, drawn only while an invisible fence item is held. The
 * enclosure set comes from the server.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class FenceView {
    private FenceView() {
    }

    /**
     * Each map keys a packed column, read back with Enclosures.colX and colZ, to the ground height
     * used as the draw y.
     */
    private static List<Long2IntOpenHashMap> shown = List.of();

    static void enclosures(CompoundTag data) {
        List<Long2IntOpenHashMap> out = new ArrayList<>();
        ListTag list = data.getListOrEmpty("All");
        for (int i = 0; i < list.size(); i++) {
            out.add(Enclosures.Enclosure.load(list.getCompoundOrEmpty(i)).ground());
        }
        // The list is swapped in one assignment and never edited, so a frame still looping over
        // the old list is not disturbed. An empty or missing "All" leaves nothing to draw.
        shown = out;
    }

    @SubscribeEvent
    public static void onRender(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        // Only while a fence item is in either hand.
        ItemStack rope = player.getMainHandItem().getItem()
                instanceof InvisibleFenceItem
                ? player.getMainHandItem()
                : player.getOffhandItem().getItem()
                        instanceof InvisibleFenceItem
                        ? player.getOffhandItem() : null;
        // When both hands hold a fence item the main hand wins, so its brush size is the one
        // outlined.
        if (rope == null) return;

        // Only a block hit counts. Looking at air or at an entity leaves looked null, which turns
        // off both the highlight and the brush square.
        BlockPos looked = mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos() : null;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = new PoseStack();
        // Shifting by minus the camera position makes the world coordinates used below
        // camera-relative.
        pose.translate(-cam.x, -cam.y, -cam.z);

        FrameBuffers buffers = new FrameBuffers();

        // Ground wash, stronger on the enclosure being pointed at. Columns beyond 96 blocks are skipped.
        VertexConsumer fill = buffers.getBuffer(RenderTypes.debugQuads());
        for (Long2IntOpenHashMap area : shown) {
            // An area is pointed at when the looked-at block's column is one of its keys.
            boolean pointed = looked != null && area.containsKey(
                    Enclosures.col(looked.getX(), looked.getZ()));
            int wash = pointed ? 0x58F2C14E : 0x34F2C14E;
            for (Long2IntMap.Entry e : area.long2IntEntrySet()) {
                float x = Enclosures.colX(e.getLongKey());
                float z = Enclosures.colZ(e.getLongKey());
                // Lifting by 0.02 sets the wash just above the stored height, and the outlines
                // below sit higher at 0.04, so the two never share a plane.
                float y = e.getIntValue() + 0.02f;
                // The cut is a square, 96 blocks on each axis, not a circle: a column at dx 90, dz
                // 90 is still drawn.
                if (Math.abs(x - cam.x) > 96 || Math.abs(z - cam.z) > 96) continue;

                quad(fill, pose, x, y, z, x + 1, z + 1, wash);
            }
        }

        // Outline: an edge is drawn only where the neighbouring column is outside the enclosure.
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        for (Long2IntOpenHashMap area : shown) {
            boolean pointed = looked != null && area.containsKey(
                    Enclosures.col(looked.getX(), looked.getZ()));
            int edge = pointed ? 0xFFF2C14E : 0xC0E8D8B0;
            for (Long2IntMap.Entry e : area.long2IntEntrySet()) {
                int x = Enclosures.colX(e.getLongKey()), z = Enclosures.colZ(e.getLongKey());
                if (Math.abs(x - cam.x) > 96 || Math.abs(z - cam.z) > 96) continue;

                double y = e.getIntValue() + 0.04;
                // Worked case: a lone column has no neighbours in its map, so all four edges are
                // drawn; two columns side by side skip the edge they share.
                if (!area.containsKey(Enclosures.col(x, z - 1))) line(lines, pose, x, y, z, x + 1, y, z, edge);
                if (!area.containsKey(Enclosures.col(x, z + 1))) line(lines, pose, x, y, z + 1, x + 1, y, z + 1, edge);
                if (!area.containsKey(Enclosures.col(x - 1, z))) line(lines, pose, x, y, z, x, y, z + 1, edge);
                if (!area.containsKey(Enclosures.col(x + 1, z))) line(lines, pose, x + 1, y, z, x + 1, y, z + 1, edge);
            }
        }

        // Square outline of the brush around the looked-at block; a different colour while sneaking.
        if (looked != null) {
            // With r 2 at x 10, x0 is 8 and x1 is 13, a square five blocks wide around the
            // looked-at block; y sits 0.06 above that block's top.
            int r = InvisibleFenceItem.brush(rope);
            int colour = player.isShiftKeyDown() ? 0xFFE05A4A : 0xFF7FD8F0;
            double y = looked.getY() + 1.06;
            double x0 = looked.getX() - r, x1 = looked.getX() + r + 1;
            double z0 = looked.getZ() - r, z1 = looked.getZ() + r + 1;
            line(lines, pose, x0, y, z0, x1, y, z0, colour);
            line(lines, pose, x1, y, z0, x1, y, z1, colour);
            line(lines, pose, x1, y, z1, x0, y, z1, colour);
            line(lines, pose, x0, y, z1, x0, y, z0, colour);
        }

        // The fill buffer and the line buffer are handed over together here, after every loop has
        // run.
        buffers.submit(event.getSubmitNodeCollector());
    }

    private static void quad(VertexConsumer out,
            PoseStack pose,
            float x0, float y, float z0, float x1, float z1, int colour) {
        // The corners go x0z0, x0z1, x1z1, x1z0, walking round the quad's edge in order.
        vertex(out, pose, x0, y, z0, colour);
        vertex(out, pose, x0, y, z1, colour);
        vertex(out, pose, x1, y, z1, colour);
        vertex(out, pose, x1, y, z0, colour);
    }

    private static void vertex(VertexConsumer out,
            PoseStack pose,
            float x, float y, float z, int colour) {
        out.addVertex(pose.last(), x, y, z).setColor(colour);
    }

    private static void line(VertexConsumer out,
            PoseStack pose,
            double x0, double y0, double z0, double x1, double y1, double z1, int colour) {
        PoseStack.Pose last = pose.last();
        // The line render type takes a normal with each vertex; the unit direction of the segment
        // is used at both ends.
        float nx = (float) (x1 - x0);
        float ny = (float) (y1 - y0);
        float nz = (float) (z1 - z0);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length segment would divide by zero when normalised, so it is dropped.
        if (len < 1e-5f) return;
        nx /= len;
        ny /= len;
        nz /= len;
        out.addVertex(last, (float) x0, (float) y0, (float) z0).setColor(colour).setNormal(last, nx, ny, nz);
        out.addVertex(last, (float) x1, (float) y1, (float) z1).setColor(colour).setNormal(last, nx, ny, nz);
    }
}
