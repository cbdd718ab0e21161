/*
 * Stores the rocks of one block space as an ordered list, capped at MAX. From that list it derives
 * a cached shape, a nearest-rock lookup and column heights. Each of add, replace and remove calls
 * changed(), which clears the cached shape, marks the entity for saving and sends a block update,
 * so the client receives the list again through read. On load, read clamps every field.
 */
package com.torlevik.natureworkshop.rock;

import com.torlevik.terrariums.platform.ModelData;
import com.torlevik.terrariums.platform.ModelDataBlockEntity;
import com.torlevik.terrariums.platform.ModelProperty;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3532;

import org.jetbrains.annotations.NotNull;

/** Holds up to MAX rocks placed in one block space. */
public class RockBlockEntity extends class_2586 implements ModelDataBlockEntity {
    public static final int MAX = 12;
    public static final ModelProperty<List<RockShapes.Rock>> ROCKS = new ModelProperty<>();

    private final List<RockShapes.Rock> rocks = new ArrayList<>();
    /**
     * Cached union of the rock boxes; null means the cache is stale and shape() must rebuild it.
     */
    private class_265 shape;

    public RockBlockEntity(class_2338 pos, class_2680 state) {
        super(Rocks.ROCK_ENTITY.get(), pos, state);
    }

    /**
     * Returns the live list. Edits made directly on it skip changed(), so the cached shape and the
     * clients are not updated.
     */
    public List<RockShapes.Rock> rocks() {
        return rocks;
    }

    public boolean add(RockShapes.Rock rock) {
        // The list is full at MAX, which is 12; RockItem treats false as a failed placement and
        // uses no item.
        if (rocks.size() >= MAX) return false;
        rocks.add(rock);
        changed();
        return true;
    }

    public void replace(int i, RockShapes.Rock rock) {
        rocks.set(i, rock);
        changed();
    }

    public RockShapes.Rock remove(int i) {
        RockShapes.Rock gone = rocks.remove(i);
        changed();
        return gone;
    }

    /** @return index of the nearest rock footprint to this block-local point, -1 if empty. */
    public int at(double x, double y, double z) {
        int best = -1;
        double near = Double.MAX_VALUE;
        for (int i = 0; i < rocks.size(); i++) {
            float[] b = RockShapes.bounds(rocks.get(i));
            // The bounds layout is b[0] and b[2] for min and max x, b[1] and b[3] for min and max
            // z, and b[4] and b[5] for min and max y, all in pixels. Each gap is zero inside the
            // box; for example, x = 10 against x bounds 4..8 gives dx = 2.
            double dx = Math.max(0, Math.max(b[0] - x, x - b[2]));
            double dz = Math.max(0, Math.max(b[1] - z, z - b[3]));
            double dy = Math.max(0, Math.max(b[4] - y, y - b[5]));
            double d = dx * dx + dy * dy + dz * dz;

            // The strict comparison keeps the lower index when distances tie.
            if (d < near) {
                near = d;
                best = i;
            }
        }
        return best;
    }

    /** The tallest rock top above this column, in pixels from the block floor. */
    public float top(double x, double z) {
        float top = 0;
        for (RockShapes.Rock r : rocks) {
            float[] b = RockShapes.bounds(r);
            // Only rocks whose x/z footprint contains the point count; if none does, the result
            // stays 0, the floor.
            if (x >= b[0] && x <= b[2] && z >= b[1] && z <= b[3]) top = Math.max(top, b[5]);
        }
        return top;
    }

    public class_265 shape() {
        if (shape == null) {
            class_265 s = class_259.method_1073();
            for (RockShapes.Rock r : rocks) {
                float[] b = RockShapes.bounds(r);
                // Clamped to the 0..16 block space, because stored x and z run from -8 to 24, so
                // rocks can reach past the block's edges.
                double x0 = class_3532.method_15363(b[0], 0, 16);
                double z0 = class_3532.method_15363(b[1], 0, 16);
                double x1 = class_3532.method_15363(b[2], 0, 16);
                double z1 = class_3532.method_15363(b[3], 0, 16);
                double y0 = class_3532.method_15363(b[4], 0, 16);
                double y1 = class_3532.method_15363(b[5], 0, 16);

                // Skips boxes that are 0.01 or thinner on any axis after clamping, such as a rock
                // that lies entirely outside the block.
                if (x1 - x0 > 0.01 && z1 - z0 > 0.01 && y1 - y0 > 0.01) {
                    s = class_259.method_1084(s, class_2248.method_9541(x0, y0, z0, x1, y1, z1));
                }
            }
            // An empty union falls back to RockBlock's small centre box; any other union is
            // simplified before it is cached.
            shape = s.method_1110() ? class_2248.method_9541(6, 0, 6, 10, 2, 10) : s.method_1097();
        }
        return shape;
    }

    private void changed() {
        shape = null;
        method_5431();
        // Sends a block update with the unchanged state and flags 3, so the change reaches
        // clients.
        if (field_11863 != null) field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
    }

    @Override
    public @NotNull ModelData getModelData() {
        // The list is copied, so the renderer holds a snapshot that later edits do not touch.
        return ModelData.builder().with(ROCKS, List.copyOf(rocks)).build();
    }

    private void write(class_2487 tag) {
        class_2499 list = new class_2499();
        for (RockShapes.Rock r : rocks) {
            class_2487 t = new class_2487();
            t.method_10548("X", r.x());
            t.method_10548("Y", r.y());
            t.method_10548("Z", r.z());
            t.method_10569("Size", r.size());
            t.method_10548("Yaw", r.yaw());
            t.method_10569("Shape", r.shape());
            t.method_10582("Stone", r.stone());
            list.add(t);
        }
        tag.method_10566("Rocks", list);
    }

    private void read(class_2487 tag) {
        rocks.clear();
        class_2499 list = tag.method_10554("Rocks", 10);
        // Reads at most MAX entries and ignores any extras in the tag.
        for (int i = 0; i < list.size() && i < MAX; i++) {
            class_2487 t = list.method_10602(i);
            // The clamps are x and z -8..24, y 0..32 and size 2..16. The shape is wrapped with
            // floorMod, so with n shape names a stored -1 becomes n-1.
            rocks.add(new RockShapes.Rock(
                    class_3532.method_15363(t.method_10583("X"), -8, 24), class_3532.method_15363(t.method_10583("Y"), 0, 32),
                    class_3532.method_15363(t.method_10583("Z"), -8, 24), class_3532.method_15340(t.method_10550("Size"), 2, 16),
                    t.method_10583("Yaw"), Math.floorMod(t.method_10550("Shape"), RockShapes.NAMES.length),
                    Rocks.stone(t.method_10558("Stone"))));
        }
        shape = null;

        // On the client, a read refreshes the model data and re-renders with flag 8, so the new
        // rocks show.
        if (field_11863 != null && field_11863.field_9236) {
            requestModelDataUpdate();
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 8);
        }
    }

    @Override protected void method_11007(class_2487 tag) { super.method_11007(tag); write(tag); }
    @Override public void method_11014(class_2487 tag) { super.method_11014(tag); read(tag); }
    /**
     * The initial chunk tag also carries the rock list, so clients that load the chunk see the
     * rocks.
     */
    @Override public class_2487 method_16887() { class_2487 tag = super.method_16887(); write(tag); return tag; }
    /**
     * The update packet is built from this entity, which is how changed() reaches read on the
     * client.
     */
    @Override public class_2596<class_2602> method_38235() { return class_2622.method_38585(this); }
    @Override public Object getRenderData() { return ModelDataBlockEntity.super.getRenderData(); }
}
