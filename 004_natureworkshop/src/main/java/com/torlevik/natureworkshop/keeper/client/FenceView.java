/*
 * Draws an in-world overlay of enclosure ground columns while the player holds an
 * InvisibleFenceItem in either hand. enclosures() swaps in the latest column maps, and onRender
 * reads them every frame. Each enclosure gets a translucent tint over its column tops and outlines
 * along its outer edges. When a block is looked at, a square brush outline is drawn around it, and
 * any enclosure containing that block's column is drawn brighter.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.keeper.Enclosures;
import com.torlevik.natureworkshop.keeper.InvisibleFenceItem;
import com.torlevik.terrariums.platform.RenderLevelStageEvent;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

public final class FenceView {
    private FenceView() {}

    public static void register() {
        RenderLevelStageEvent.listen(FenceView::onRender);
    }

	/**
	 * One map per enclosure, from a packed column key (Enclosures.col of x and z) to the ground
	 * height used as y. It starts empty, so nothing is drawn until the first update, and it is
	 * replaced whole rather than mutated.
	 */
	private static List<Long2IntOpenHashMap> shown = List.of();

	/**
	 * Each entry of the "All" list goes through Enclosure.load, and only its ground map is kept;
	 * the finished list replaces shown in a single assignment.
	 */
	static void enclosures(class_2487 data) {
		List<Long2IntOpenHashMap> out = new ArrayList<>();
		class_2499 list = data.method_10554("All", 10);
		for (int i = 0; i < list.size(); i++)
			out.add(Enclosures.Enclosure.load(list.method_10602(i)).ground());
		shown = out;
	}

    private static void onRender(RenderLevelStageEvent event) {
		// Every other stage returns here, so the overlay is emitted at just this one stage.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        class_310 mc = class_310.method_1551();
        class_1657 player = mc.field_1724;
        if (player == null) return;

        // The main hand is checked first, so if both hands hold the item, the main-hand stack sets
        // the brush size.
        class_1799 rope = player.method_6047().method_7909() instanceof InvisibleFenceItem
                ? player.method_6047()
                : player.method_6079().method_7909() instanceof InvisibleFenceItem ? player.method_6079() : null;
        if (rope == null) return;

		// Null unless the crosshair target is a block hit of the accepted type; null turns off
		// both the brighter highlight and the brush outline.
		class_2338 looked = mc.field_1765 instanceof class_3965 hit
				&& hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17777() : null;
		class_243 cam = event.getCamera().method_19326();
        class_4587 pose = event.getPoseStack();
        pose.method_22903();
        // Shifting by minus the camera position lets every vertex below be given in world
        // coordinates.
        pose.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        class_4597.class_4598 buffers = mc.method_22940().method_23000();

		// wash: a tint over the marked columns' top faces
        class_4588 fill = buffers.getBuffer(class_1921.method_49042());
		for (var area : shown) {
			// An enclosure counts as pointed at when it holds the column of the looked-at block;
			// only its wash alpha changes, from 0x34 to 0x58.
			boolean pointed = looked != null && area.containsKey(Enclosures.col(looked.method_10263(), looked.method_10260()));
			int wash = pointed ? 0x58F2C14E : 0x34F2C14E;
			for (var e : area.long2IntEntrySet()) {
				float x = Enclosures.colX(e.getLongKey());
				float z = Enclosures.colZ(e.getLongKey());
				// The tint sits 0.02 above the column's ground height, below the outlines at 0.04.
				float y = e.getIntValue() + 0.02f;
				if (Math.abs(x - cam.field_1352) > 96 || Math.abs(z - cam.field_1350) > 96) continue; // skip columns more than 96 blocks from the camera
				quad(fill, pose, x, y, z, x + 1, z + 1, wash);
			}
		}
		// The fill batch is drawn before the line buffer is requested.
		buffers.method_22994(class_1921.method_49042());

		// outlines on the exposed outer edges
        class_4588 lines = buffers.getBuffer(class_1921.method_23594());
		for (var area : shown) {
			boolean pointed = looked != null && area.containsKey(Enclosures.col(looked.method_10263(), looked.method_10260()));
			int edge = pointed ? 0xFFF2C14E : 0xC0E8D8B0;
			for (var e : area.long2IntEntrySet()) {
				int x = Enclosures.colX(e.getLongKey());
				int z = Enclosures.colZ(e.getLongKey());
				if (Math.abs(x - cam.field_1352) > 96 || Math.abs(z - cam.field_1350) > 96) continue; // skip columns more than 96 blocks from the camera
				double y = e.getIntValue() + 0.04d;
				// A side is outlined only when the neighbouring column across it is missing from
				// the same map, so shared inner edges draw nothing; column (3,5) without (3,4)
				// gets the edge from (3,5) to (4,5).
				if (!area.containsKey(Enclosures.col(x, z - 1))) line(lines, pose, x, y, z, x + 1, y, z, edge);
				if (!area.containsKey(Enclosures.col(x, z + 1))) line(lines, pose, x, y, z + 1, x + 1, y, z + 1, edge);
				if (!area.containsKey(Enclosures.col(x - 1, z))) line(lines, pose, x, y, z, x, y, z + 1, edge);
				if (!area.containsKey(Enclosures.col(x + 1, z))) line(lines, pose, x + 1, y, z, x + 1, y, z + 1, edge);
			}
		}

        // The brush square spans 2r+1 columns each way, centred on the block; with r=2 at x=10 it
        // runs from x0=8 to x1=13.
        if (looked != null) {
            int r = InvisibleFenceItem.brush(rope);
            int colour = player.method_5715() ? 0xFFE05A4A : 0xFF7FD8F0;
            double y = looked.method_10264() + 1.06d;
            double x0 = looked.method_10263() - r, x1 = looked.method_10263() + r + 1;
            double z0 = looked.method_10260() - r, z1 = looked.method_10260() + r + 1;
            line(lines, pose, x0, y, z0, x1, y, z0, colour);
            line(lines, pose, x1, y, z0, x1, y, z1, colour);
            line(lines, pose, x1, y, z1, x0, y, z1, colour);
            line(lines, pose, x0, y, z1, x0, y, z0, colour);
        }

        // Vertices are already transformed when added, so popping before the final flush is fine.
        pose.method_22909();
		buffers.method_22994(class_1921.method_23594());
    }

	private static float partialTick(RenderLevelStageEvent event) {
		return event.getPartialTick();
    }

	/**
	 * Four corners at one height, in the order (x0,z0), (x0,z1), (x1,z1), (x1,z0).
	 */
	private static void quad(class_4588 out, class_4587 pose, float x0, float y, float z0, float x1, float z1, int colour) {
		vertex(out, pose, x0, y, z0, colour);
		vertex(out, pose, x0, y, z1, colour);
		vertex(out, pose, x1, y, z1, colour);
		vertex(out, pose, x1, y, z0, colour);
    }

	private static void vertex(class_4588 out, class_4587 pose, float x, float y, float z, int colour) {
		// Colours are packed ARGB; the alpha uses >>> so a top byte such as 0xFF gives 255, not a
		// negative value.
		out.method_22918(pose.method_23760().method_23761(), x, y, z)
				.method_1336(colour >> 16 & 0xFF, colour >> 8 & 0xFF, colour & 0xFF, colour >>> 24)
				.method_1344();
	}

    private static void line(class_4588 out, class_4587 pose,
                              double x0, double y0, double z0, double x1, double y1, double z1, int colour) {
        class_4587.class_4665 last = pose.method_23760();
        // The normal is the segment's unit direction, so (0,y,0) to (1,y,0) gives (1,0,0).
        float nx = (float) (x1 - x0), ny = (float) (y1 - y0), nz = (float) (z1 - z0);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Zero-length segments return before the division by len.
        if (len < 1.0E-5f) return;
        nx /= len; ny /= len; nz /= len;
        int a = colour >>> 24, r = colour >> 16 & 0xFF, g = colour >> 8 & 0xFF, b = colour & 0xFF;
        out.method_22918(last.method_23761(), (float) x0, (float) y0, (float) z0).method_1336(r, g, b, a).method_23763(last.method_23762(), nx, ny, nz).method_1344();
        out.method_22918(last.method_23761(), (float) x1, (float) y1, (float) z1).method_1336(r, g, b, a).method_23763(last.method_23762(), nx, ny, nz).method_1344();
    }
}
