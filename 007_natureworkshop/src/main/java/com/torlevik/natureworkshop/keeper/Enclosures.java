/*
 * Keeps, for each level, sets of ground columns that confine the mobs tied to them, saves them as
 * level data, and serves the screen that edits them. Columns are packed into longs by col and
 * mapped to floor heights. Painting adds listed or flooded columns and merges every pen they
 * touch, recording each merged-away id in joined so older ids still resolve. A tick handler reads
 * each mob's tied id from its persistent data, follows merges, and trims its velocity at the edge
 * or pulls it back inside, while beforeMove redirects movement targets that lie outside.
 */
package com.torlevik.natureworkshop.keeper;

import com.torlevik.terrariums.world.LegacySavedData;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/** Invisible Fence regions painted on the ground, kept as saved data per level. */
@EventBusSubscriber(modid = "natureworkshop")
public class Enclosures extends SavedData {
    /**
     * Name under which the level's saved data is stored and looked up by get.
     */
    public static final String NAME = "terrariums_enclosures";
    /**
     * Key in an entity's persistent data holding the id of its pen; a missing key reads as 0,
     * meaning untied.
     */
    private static final String TIED = "terrariums:enclosure";
    /**
     * Cap on columns per pen, enforced when painting and when filling a peg polygon.
     */
    public static final int MAX = 16384;

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z keeps a negative z from
     * setting the high bits. Example: col(1, -1) is 0x00000001FFFFFFFF.
     */
    public static long col(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift restores the sign, so the example above gives 1.
     */
    public static int colX(long c) {
        return (int) (c >> 32);
    }

    /**
     * Narrowing keeps the low 32 bits, giving -1 for the example above.
     */
    public static int colZ(long c) {
        return (int) c;
    }

    /** One painted enclosure: its ground columns mapped to floor heights. */
    public record Enclosure(int id, Long2IntOpenHashMap ground) {

        /**
         * Floors both coordinates so any point in a block column counts, negative ones included: x
         * = -0.3 maps to column -1.
         */
        public boolean contains(double x, double z) {
            return ground.containsKey(col(Mth.floor(x), Mth.floor(z)));
        }

        /**
         * The center of the nearest column inside the region. Searches square rings
         * out to 12 blocks first, then falls back to every column.
         */
        public double[] nearestInside(double x, double z) {
            // Ring r holds the cells at Chebyshev distance exactly r from the point's column. The
            // closest hit by squared distance in the first ring that has any is returned as a
            // column center. With no hit in 13 rings, every column is scanned. On an empty ground
            // map this returns the center of column (0, 0).
            int bx = Mth.floor(x), bz = Mth.floor(z);
            for (int r = 0; r <= 12; r++) {
                double best = Double.MAX_VALUE;
                long found = Long.MIN_VALUE;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Skips the inner cells already examined at smaller radii.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        long c = col(bx + dx, bz + dz);
                        if (!ground.containsKey(c)) continue;
                        double d = dist(c, x, z);
                        if (d < best) { best = d; found = c; }
                    }
                }
                if (found != Long.MIN_VALUE) {
                    return new double[] { colX(found) + 0.5, colZ(found) + 0.5 };
                }
            }
            double best = Double.MAX_VALUE;
            long found = 0;
            for (long c : ground.keySet()) {
                double d = dist(c, x, z);
                if (d < best) { best = d; found = c; }
            }
            return new double[] { colX(found) + 0.5, colZ(found) + 0.5 };
        }

        /**
         * Squared distance from the column's center; it is only compared, so no square root is
         * needed.
         */
        private static double dist(long c, double x, double z) {
            double dx = colX(c) + 0.5 - x, dz = colZ(c) + 0.5 - z;
            return dx * dx + dz * dz;
        }

        /**
         * Stores columns and heights as two parallel arrays filled in the same entry order, so
         * index i of Ys is the height for index i of Cols.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            long[] cols = new long[ground.size()];
            int[] ys = new int[cols.length];
            int i = 0;
            for (var e : ground.long2IntEntrySet()) {
                cols[i] = e.getLongKey();
                ys[i++] = e.getIntValue();
            }
            tag.putLongArray("Cols", cols);
            tag.putIntArray("Ys", ys);
            return tag;
        }

        /**
         * Reads the parallel arrays, and a missing height defaults to 0. Without Cols, a Pegs list
         * is filled into columns. With neither, the pen comes back empty and Enclosures.load drops
         * it.
         */
        public static Enclosure load(CompoundTag tag) {
            Long2IntOpenHashMap ground = new Long2IntOpenHashMap();
            if (tag.contains("Cols")) {
                long[] cols = tag.getLongArray("Cols").orElse(new long[0]);
                int[] ys = tag.getIntArray("Ys").orElse(new int[0]);
                for (int i = 0; i < cols.length; i++) ground.put(cols[i], i < ys.length ? ys[i] : 0);
            } else if (tag.contains("Pegs")) {
                // saves holding only a polygon of pegs: fill the polygon into columns
                List<double[]> pegs = new ArrayList<>();
                ListTag list = tag.getListOrEmpty("Pegs");
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag p = list.getCompoundOrEmpty(i);
                    pegs.add(new double[] { p.getDoubleOr("X", 0), p.getDoubleOr("Z", 0), p.getDoubleOr("Y", 0) });
                }
                fill(pegs, ground);
            }
            return new Enclosure(tag.getIntOr("Id", 0), ground);
        }

        /**
         * Tests each column center inside the pegs' bounding box with an even-odd ray cast: each
         * edge that straddles the center's z and crosses to its right flips in. Every column gets
         * the pegs' mean Y, rounded. Example: pegs (0,0), (4,0), (4,4), (0,4) scan x and z from 0
         * to 4; centers 0.5 to 3.5 fall inside, giving 16 columns. Fewer than three pegs give no
         * area.
         */
        private static void fill(List<double[]> pegs, Long2IntOpenHashMap ground) {
            if (pegs.size() < 3) return;
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
            double z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE, y = 0;
            for (double[] p : pegs) {
                x0 = Math.min(x0, p[0]);
                x1 = Math.max(x1, p[0]);
                z0 = Math.min(z0, p[1]);
                z1 = Math.max(z1, p[1]);
                y += p[2] / pegs.size();
            }
            for (int x = Mth.floor(x0); x <= Mth.floor(x1); x++) {
                for (int z = Mth.floor(z0); z <= Mth.floor(z1); z++) {
                    boolean in = false;
                    double px = x + 0.5, pz = z + 0.5;
                    for (int i = 0, j = pegs.size() - 1; i < pegs.size(); j = i++) {
                        double[] a = pegs.get(i), b = pegs.get(j);
                        // The straddle test guarantees a[1] != b[1], so the division below never
                        // divides by zero.
                        if ((a[1] > pz) != (b[1] > pz)
                                && px < (b[0] - a[0]) * (pz - a[1]) / (b[1] - a[1]) + a[0]) {
                            in = !in;
                        }
                    }
                    // Columns past MAX are dropped without notice.
                    if (in && ground.size() < MAX) ground.put(col(x, z), (int) Math.round(y));
                }
            }
        }
    }

    /**
     * Live pens by id; a pen that becomes empty is removed from here.
     */
    private final Map<Integer, Enclosure> all = new HashMap<>();
    /**
     * Maps a merged-away id to the id it was merged into. Entries stay after the target is
     * deleted, so a lookup can end at an id with no pen.
     */
    private final Map<Integer, Integer> joined = new HashMap<>();
    /**
     * Display names and numbers by pen id. Entries for ids not in all can stay in memory, but save
     * writes none of them.
     */
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Integer, Integer> numbers = new HashMap<>();
    /**
     * Next id to hand out; starting at 1 keeps 0 free to mean untied.
     */
    private int next = 1;

    private static final SavedDataType<Enclosures> TYPE = LegacySavedData.type(
            "enclosures",
            Enclosures::new,
            Enclosures::load,
            (data, registries) -> data.save(new CompoundTag(), registries)
    );

    /**
     * Returns this level's instance, either created empty or read by load.
     */
    public static Enclosures get(ServerLevel level) {
        return LegacySavedData.get(level, TYPE, NAME, Enclosures::load);
    }

    /**
     * Next is clamped to at least 1. Pens with no columns are skipped, and map keys that are not
     * integers are ignored rather than failing the load.
     */
    public static Enclosures load(CompoundTag tag, HolderLookup.Provider registries) {
        Enclosures e = new Enclosures();
        e.next = Math.max(1, tag.getIntOr("Next", 0));
        ListTag list = tag.getListOrEmpty("All");
        for (int i = 0; i < list.size(); i++) {
            Enclosure one = Enclosure.load(list.getCompoundOrEmpty(i));
            if (!one.ground().isEmpty()) e.all.put(one.id(), one);
        }
        CompoundTag names = tag.getCompoundOrEmpty("Names");
        for (String k : names.keySet()) {
            try { e.names.put(Integer.parseInt(k), names.getStringOr(k, "")); } catch (NumberFormatException ignored) {}
        }
        CompoundTag numbers = tag.getCompoundOrEmpty("Numbers");
        for (String k : numbers.keySet()) {
            try { e.numbers.put(Integer.parseInt(k), numbers.getIntOr(k, 0)); } catch (NumberFormatException ignored) {}
        }
        CompoundTag joined = tag.getCompoundOrEmpty("Joined");
        for (String k : joined.keySet()) {
            try { e.joined.put(Integer.parseInt(k), joined.getIntOr(k, 0)); } catch (NumberFormatException ignored) {}
        }
        return e;
    }

    /**
     * Names and numbers are written only for live pens. Every joined link is written, so merged
     * ids keep resolving after a reload.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Next", next);
        CompoundTag names = new CompoundTag();
        for (var e : this.names.entrySet()) {
            if (all.containsKey(e.getKey())) names.putString(String.valueOf(e.getKey()), e.getValue());
        }
        tag.put("Names", names);
        CompoundTag numbers = new CompoundTag();
        for (var e : this.numbers.entrySet()) {
            if (all.containsKey(e.getKey())) numbers.putInt(String.valueOf(e.getKey()), e.getValue());
        }
        tag.put("Numbers", numbers);
        ListTag list = new ListTag();
        for (Enclosure e : all.values()) list.add(e.save());
        tag.put("All", list);
        CompoundTag joined = new CompoundTag();
        for (var e : this.joined.entrySet()) joined.putInt(String.valueOf(e.getKey()), e.getValue());
        tag.put("Joined", joined);
        return tag;
    }

    /**
     * Live view of the map's values; later changes to pens show through it.
     */
    public Collection<Enclosure> all() {
        return all.values();
    }

    /**
     * Follows merge links for at most 64 hops, which bounds the walk even if the links form a
     * cycle. Example: pens 3 and 5 merge into 3, then 2 and 3 merge into 2; get(5) goes from 5 to
     * 3 to 2. Returns null for an unknown id or for a chain that ends at a deleted pen.
     */
    @Nullable
    public Enclosure get(int id) {
        // a merged enclosure's id points at the one it was joined into
        for (int hops = 0; hops < 64 && !all.containsKey(id) && joined.containsKey(id); hops++) {
            id = joined.get(id);
        }
        return all.get(id);
    }

    /**
     * Returns the first pen in map order that holds the point's column, or null.
     */
    @Nullable
    public Enclosure at(double x, double z) {
        for (Enclosure e : all.values()) {
            if (e.contains(x, z)) return e;
        }
        return null;
    }

    /** Add painted columns to the existing pens they touch (merging them), or to a new one. */
    @Nullable
    public Enclosure paint(Map<Long, Integer> cells) {
        // A pen touches when it already holds a painted column or one of that column's four side
        // neighbours. The sorted set makes first() the lowest id. The cost grows with painted
        // columns times pens.
        TreeSet<Integer> touching = new TreeSet<>();
        for (long c : cells.keySet()) {
            int x = colX(c), z = colZ(c);
            for (Enclosure e : all.values()) {
                if (!touching.contains(e.id())
                        && (e.ground().containsKey(c)
                        || e.ground().containsKey(col(x + 1, z)) || e.ground().containsKey(col(x - 1, z))
                        || e.ground().containsKey(col(x, z + 1)) || e.ground().containsKey(col(x, z - 1)))) {
                    touching.add(e.id());
                }
            }
        }
        Enclosure into;
        if (touching.isEmpty()) {
            // A new pen takes the next id and gets the lowest free display number at once.
            into = new Enclosure(next++, new Long2IntOpenHashMap());
            all.put(into.id(), into);
            number(into.id());
        } else {
            // Every touched pen is merged into the one with the lowest id.
            into = all.get(touching.first());
            // Each merged-away pen loses its display number, and its columns are copied into the
            // survivor. A joined link lets mobs still tied to its id follow to the survivor.
            // Example: a strip touching pens 2 and 4 keeps pen 2, moves pen 4's columns into it
            // and records 4 to 2.
            for (int other : touching.tailSet(touching.first(), false)) {
                Enclosure e = all.remove(other);
                numbers.remove(other);
                if (e == null) continue;
                into.ground().putAll(e.ground());
                joined.put(other, into.id());
            }
        }
        // Heights from cells overwrite existing ones. Once the pen holds MAX columns, the loop
        // stops at the first column it lacks and skips the rest of the map. Values must be
        // non-null, since intValue() is called on each.
        for (var c : cells.entrySet()) {
            if (into.ground().size() >= MAX && !into.ground().containsKey(c.getKey().longValue())) break;
            into.ground().put(c.getKey().longValue(), c.getValue().intValue());
        }
        setDirty();
        return into;
    }

    /** The pen's display number: assigned once, the lowest one not used by a live pen. */
    public int number(int id) {
        // A stored number is returned as is. Otherwise only numbers held by live pens count as
        // used, so a number freed by a deleted or merged pen is reused. Example: live pens
        // numbered 1 and 3 give a new pen 2. Assigning a number marks the data dirty.
        Integer known = numbers.get(id);
        if (known != null) return known;
        Set<Integer> used = new HashSet<>();
        for (var e : numbers.entrySet()) if (all.containsKey(e.getKey())) used.add(e.getValue());
        int n = 1;
        while (used.contains(n)) n++;
        numbers.put(id, n);
        setDirty();
        return n;
    }

    /**
     * Empty string when the pen has no name.
     */
    public String name(int id) {
        return names.getOrDefault(id, "");
    }

    /**
     * Whitespace is stripped and the name is cut to 32 characters; a blank result removes the
     * name.
     */
    public void rename(int id, String name) {
        String n = name.strip();
        if (n.length() > 32) n = n.substring(0, 32);
        if (n.isEmpty()) names.remove(id);
        else names.put(id, n);
        setDirty();
    }

    /**
     * Resolves merged ids first, so deleting an old id deletes the pen it was merged into. The
     * joined links stay, and onTick clears ties to the deleted pen once they no longer resolve.
     */
    public void delete(int id) {
        Enclosure e = get(id);
        if (e == null) return;
        all.remove(e.id());
        names.remove(e.id());
        numbers.remove(e.id());
        setDirty();
    }

    /**
     * Removes the columns from every pen. Pens left empty are dropped and their numbers freed, so
     * mobs tied to them are untied on their next tick.
     */
    public void erase(Collection<Long> cols) {
        List<Integer> empty = new ArrayList<>();
        for (Enclosure e : all.values()) {
            for (long c : cols) e.ground().remove(c);
            if (e.ground().isEmpty()) empty.add(e.id());
        }
        for (int id : empty) {
            all.remove(id);
            numbers.remove(id);
        }
        setDirty();
    }

    /**
     * Returns 0 when the entity has no tie.
     */
    public static int tiedTo(Entity e) {
        return e.getPersistentData().getIntOr(TIED, 0);
    }

    /**
     * An id of 0 or less clears the tie instead of storing it.
     */
    public static void tie(Entity e, int id) {
        if (id <= 0) e.getPersistentData().remove(TIED);
        else e.getPersistentData().putInt(TIED, id);
    }

    // === the tether

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Runs only on the server, and only for mobs that are not riding or leashed, so a leash or
        // a mount overrides the pen.
        Entity entity = event.getEntity();
        if (entity.level().isClientSide() || !(entity instanceof Mob mob)) return;
        if (mob.isPassenger() || mob.isLeashed()) return;
        int id = tiedTo(mob);
        if (id <= 0) return;

        // A tie that no longer resolves to a pen is cleared.
        Enclosure e = get((ServerLevel) mob.level()).get(id);
        if (e == null) {
            tie(mob, 0);
            return;
        }
        if (e.id() != id) tie(mob, e.id()); // the two pens became one
        // Runs on every server tick for each tied mob, after its tie is brought up to date.
        keep(mob, e);
    }

    /** How many times in a row a tied mob has been heading outside its pen. */
    private static final Map<Mob, Integer> PRESSING = new WeakHashMap<>();

    /** A temporary target inside the pen, valid until the given game time. */
    private record Detour(double x, double z, long until) {}

    /**
     * Weak keys let an entry drop once nothing else holds its mob. Both maps are static, so they
     * are shared across levels.
     */
    private static final Map<Mob, Detour> DETOURS = new WeakHashMap<>();

    /**
     * Redirects a tied mob's movement target back inside its pen. After it has pressed
     * outward more than 10 times, its move goals are stopped and it is sent toward a
     * far column inside the pen.
     */
    public static void beforeMove(Mob mob) {
        // Does nothing while the mob stands outside its pen, since keep handles that case. The mob
        // counts as off when its move control wants a point outside the pen, or its unfinished
        // path ends in a column outside.
        if (mob.level().isClientSide()) return;
        if (mob.isPassenger() || mob.isLeashed()) return;
        int id = tiedTo(mob);
        if (id <= 0) return;
        Enclosure e = get((ServerLevel) mob.level()).get(id);
        if (e == null || !e.contains(mob.getX(), mob.getZ())) return;
        MoveControl move = mob.getMoveControl();
        BlockPos target = mob.getNavigation().getTargetPos();
        boolean off =
                move.hasWanted() && !e.contains(move.getWantedX(), move.getWantedZ())
                        || target != null && !mob.getNavigation().isDone()
                                && !e.contains(target.getX() + 0.5, target.getZ() + 0.5);
        if (!off) {
            // Any inward target resets the count; a mob with no target at all keeps it.
            if (move.hasWanted() || !mob.getNavigation().isDone()) PRESSING.remove(mob);
            return;
        }
        long now = mob.level().getGameTime();
        // The count rises by one on each call that is off. On the eleventh it resets and the
        // escape below runs.
        if (PRESSING.merge(mob, 1, Integer::sum) > 10) {
            PRESSING.remove(mob);
            // Stuck at the edge: drop its move goals and pick the farthest of a few random columns.
            mob.goalSelector.getAvailableGoals().stream()
                    .filter(g -> g.isRunning() && g.getFlags().contains(Goal.Flag.MOVE))
                    .toList()
                    .forEach(g -> g.stop());
            // Navigation is stopped too, so the current path does not restart the outward move.
            mob.getNavigation().stop();
            // Ground is non-empty here because the mob's own column was found in it. The pick is
            // the farthest, measured from the mob, of seven random columns: one initial column and
            // six tries.
            long[] cols = e.ground().keySet().toLongArray();
            long pick = cols[mob.getRandom().nextInt(cols.length)];
            for (int tries = 0; tries < 6; tries++) {
                long c = cols[mob.getRandom().nextInt(cols.length)];
                double dx = colX(c) + 0.5 - mob.getX(), dz = colZ(c) + 0.5 - mob.getZ();
                double px = colX(pick) + 0.5 - mob.getX(), pz = colZ(pick) + 0.5 - mob.getZ();
                if (dx * dx + dz * dz > px * px + pz * pz) pick = c;
            }
            // The detour lasts 60 game ticks from now.
            DETOURS.put(mob, new Detour(colX(pick) + 0.5, colZ(pick) + 0.5, now + 60));
        }
        // Only the move control's target is replaced, keeping its Y and speed. A detour is used
        // while it is unexpired and its point is still inside the pen, since erasing can remove
        // that column. Otherwise the wanted point moves to the nearest column center inside.
        if (move.hasWanted() && !e.contains(move.getWantedX(), move.getWantedZ())) {
            Detour d = DETOURS.get(mob);
            if (d != null && d.until() > now && e.contains(d.x(), d.z())) {
                move.setWantedPosition(d.x(), move.getWantedY(), d.z(), move.getSpeedModifier());
            } else {
                double[] in = e.nearestInside(move.getWantedX(), move.getWantedZ());
                move.setWantedPosition(in[0], move.getWantedY(), in[1], move.getSpeedModifier());
            }
        }
    }

    /**
     * Hold a mob within its region.
     */
    static void keep(Mob mob, Enclosure e) {
        // Inside the pen, each horizontal velocity axis is tested three ticks ahead on its own,
        // then both together. Example: at x = 9.8 with vx = 0.1 and the pen ending at column 9,
        // 9.8 + 0.3 = 10.1 lies outside, so vx becomes 0. If each axis alone stays in but the
        // diagonal leaves, the axis with the smaller magnitude is zeroed. Velocity is only written
        // when it changed.
        double x = mob.getX(), z = mob.getZ();
        Vec3 v = mob.getDeltaMovement();
        if (e.contains(x, z)) {
            // Zero each velocity axis that would carry it out.
            double vx = v.x, vz = v.z;
            if (!e.contains(x + vx * 3, z)) {
                vx = 0;
            }
            if (!e.contains(x, z + vz * 3)) {
                vz = 0;
            }
            if (vx != 0 && vz != 0 && !e.contains(x + vx * 3, z + vz * 3)) {
                if (Math.abs(vx) < Math.abs(vz)) vx = 0;
                else vz = 0;
            }
            if (vx != v.x || vz != v.z) mob.setDeltaMovement(vx, v.y, vz);
            return;
        }
        // Outside: push it back toward the nearest inside point.
        double[] in = e.nearestInside(x, z);
        // Outside the pen, navigation is stopped so the path does not fight the push. Beyond 3
        // blocks the mob is teleported to the column center, keeping its Y and rotation. Otherwise
        // its horizontal velocity is set to 0.18 per tick toward that point: with dx 1.2 and dz
        // 1.6, d is 2 and the velocity is (0.108, 0.144). Under 0.0001 nothing is set, so there is
        // no division by a near-zero d.
        double dx = in[0] - x, dz = in[1] - z;
        double d = Math.sqrt(dx * dx + dz * dz);
        mob.getNavigation().stop();
        if (d > 3.0) {
            // Too far to nudge back; teleport it.
            mob.snapTo(in[0], mob.getY(), in[1], mob.getYRot(), mob.getXRot());
        } else if (d > 0.0001) {
            mob.setDeltaMovement(dx / d * 0.18, v.y, dz / d * 0.18);
        }
    }

    // === the brush

    /**
     * The height just above the first solid or fluid block with open space over it,
     * scanning down from near + 6 to near - 24.
     */
    @Nullable
    public static Integer groundAt(Level level, int x, int z, int near) {
        // Scans 31 heights from the top down. Air and blocks with neither collision nor fluid are
        // passed over, as is any block whose upper neighbour has a collision shape. Returns null
        // when no spot is found.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = near + 6; y >= near - 24; y--) {
            at.set(x, y, z);
            BlockState here = level.getBlockState(at);
            if (here.isAir()) continue;
            if (here.getCollisionShape(level, at).isEmpty() && here.getFluidState().isEmpty()) continue;
            if (!level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()) continue;
            return y + 1;
        }
        return null;
    }

    /** Flood the floor like a paint bucket: steps of at most one block, no walls between. */
    public static Map<Long, Integer> fill(Level level, int x0, int z0, int near, int limit, int reach) {
        // Breadth-first from the start column. Each neighbour's floor is searched near its
        // parent's height, so the fill follows slopes one block at a time. Reach bounds the offset
        // from the start on each axis separately, which gives a square. Limit is checked before
        // each column is expanded, so up to three columns past it can be added. Returns an empty
        // map when the start has no floor.
        Map<Long, Integer> out = new HashMap<>();
        Integer g0 = groundAt(level, x0, z0, near);
        if (g0 == null) return out;
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        queue.add(new long[] { x0, z0, g0 });
        out.put(col(x0, z0), g0);
        while (!queue.isEmpty() && out.size() < limit) {
            long[] c = queue.poll();
            for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                int nx = (int) c[0] + d[0], nz = (int) c[1] + d[1];
                if (Math.abs(nx - x0) > reach || Math.abs(nz - z0) > reach || out.containsKey(col(nx, nz))) continue;
                Integer g = groundAt(level, nx, nz, (int) c[2]);
                if (g == null || Math.abs(g - (int) c[2]) > 1) continue; // a step of more than one block stops the fill
                // A tall obstacle in the way (a fence, a wall) keeps the pen from painting over it.
                BlockPos under = new BlockPos(nx, g - 1, nz);
                var shape = level.getBlockState(under).getCollisionShape(level, under);
                // The floor block found here is the fence or wall itself, with a collision top
                // above 1.0, such as 1.5. It is skipped, so any column reachable only across it is
                // never queued.
                if (!shape.isEmpty() && shape.max(Direction.Axis.Y) > 1.0) continue;
                out.put(col(nx, nz), g);
                queue.add(new long[] { nx, nz, g });
            }
        }
        return out;
    }

    // === the screen

    /** Screen data: nearby pens with names, numbers, tied mobs and a count of loose animals inside. */
    static CompoundTag screen(ServerPlayer player) {
        // Starts from near() and overrides its Kind. Brush and mode come from the held item, or
        // are 0 when none is held. Calling number for each listed pen can assign one and mark the
        // data dirty.
        CompoundTag data = near(player);
        data.putString("Kind", "fence");
        ItemStack held = InvisibleFenceItem.held(player);
        data.putInt("Brush", held.isEmpty() ? 0 : InvisibleFenceItem.brush(held));
        data.putInt("Mode", held.isEmpty() ? 0 : InvisibleFenceItem.mode(held));
        Enclosures all = get(player.level());
        ListTag areas = data.getListOrEmpty("All");
        for (int i = 0; i < areas.size(); i++) {
            CompoundTag a = areas.getCompoundOrEmpty(i);
            int id = a.getIntOr("Id", 0);
            a.putString("Name", all.name(id));
            a.putInt("Number", all.number(id));
            Enclosure e = all.get(id);
            // Mobs tied to this pen by name and position; untied animals standing inside count as loose.
            ListTag tied = new ListTag();
            int loose = 0;
            if (e != null) {
                // Mobs are searched in the player's box grown by 96 blocks per side, not around
                // the pen, so mobs farther from the player are not listed or counted.
                for (Mob m : player.level()
                        .getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(96))) {
                    if (tiedTo(m) == id) {
                        CompoundTag t = new CompoundTag();
                        t.putInt("Id", m.getId());
                        t.putString("Name", m.getDisplayName().getString());
                        t.putLong("At", col(m.getBlockX(), m.getBlockZ()));
                        tied.add(t);
                    } else if (tiedTo(m) <= 0 && Keepers.animal(m) && e.contains(m.getX(), m.getZ())) {
                        loose++;
                    }
                }
            }
            a.put("Tied", tied);
            a.putInt("Loose", loose);
        }
        return data;
    }

    /** Applies one edit sent from the screen, then reopens the screen. */
    static void edit(ServerPlayer player, CompoundTag data) {
        // Every op, an unknown one included, ends by sending a rebuilt screen.
        ServerLevel level = player.level();
        Enclosures all = get(level);
        switch (data.getStringOr("Op", "")) {
            case "paint", "erase" -> {
                // Only columns within 64 blocks of the player count, at most 1024, with
                // heights read from the world on the server.
                Map<Long, Integer> cells = new HashMap<>();
                // Erase keeps columns that have no ground, with a null height, since it only uses
                // the keys; paint drops them.
                for (long c : data.getLongArray("Cols").orElse(new long[0])) {
                    if (Math.abs(colX(c) - player.getBlockX()) > 64 || Math.abs(colZ(c) - player.getBlockZ()) > 64) {
                        continue;
                    }
                    Integer g = groundAt(level, colX(c), colZ(c), player.getBlockY());
                    if (g != null || data.getStringOr("Op", "").equals("erase")) cells.put(c, g);
                    if (cells.size() >= 1024) break;
                }
                if (data.getStringOr("Op", "").equals("paint")) {
                    if (!cells.isEmpty()) all.paint(cells);
                } else {
                    all.erase(cells.keySet());
                }
            }
            // Only a pen the screen lists, near the player, is renamed or deleted.
            case "name" -> {
                // All.get resolves merged ids before the reach check.
                if (inReach(player, all.get(data.getIntOr("Id", 0))))
                    all.rename(data.getIntOr("Id", 0), data.getStringOr("Name", ""));
            }
            case "delete" -> {
                if (inReach(player, all.get(data.getIntOr("Id", 0)))) all.delete(data.getIntOr("Id", 0));
            }
            case "untie" -> {
                Entity e = level.getEntity(data.getIntOr("Entity", 0));
                // 16384 is 128 squared, so only entities within 128 blocks are untied.
                if (e != null && e.distanceToSqr(player) < 16384) tie(e, 0);
            }
            case "tieall" -> {
                // Ties go to the resolved id, and each newly tied mob is collared. Mobs already
                // tied to any pen are left alone.
                Enclosure e = all.get(data.getIntOr("Id", 0));
                if (e != null) {
                    for (Mob m : level.getEntitiesOfClass(Mob.class,
                            player.getBoundingBox().inflate(96))) {
                        if (tiedTo(m) <= 0 && Keepers.animal(m) && e.contains(m.getX(), m.getZ())) {
                            tie(m, e.id());
                            InvisibleFenceItem.collar(level, m);
                        }
                    }
                }
            }
            case "settings" -> {
                ItemStack held = InvisibleFenceItem.held(player);
                if (!held.isEmpty()) {
                    // Brush and mode are stored on the held stack; with nothing held, nothing
                    // changes.
                    InvisibleFenceItem.settings(held, data.getIntOr("Brush", 0), data.getIntOr("Mode", 0));
                }
            }
            default -> {}
        }
        Keepers.open(player, screen(player));
    }

    /** Whether the pen has any column within 128 blocks of the player. */
    private static boolean inReach(ServerPlayer player, @Nullable Enclosure e) {
        // Distance is checked per axis, a square of 257 blocks centred on the player, and the
        // method returns true at the first column found in it.
        if (e != null) {
            for (long c : e.ground().keySet()) {
                if (Math.abs(colX(c) - player.getBlockX()) <= 128 && Math.abs(colZ(c) - player.getBlockZ()) <= 128) return true;
            }
        }
        return false;
    }

    /** Pens with any column within 128 blocks of the player, and ids of tied mobs within 64. */
    static CompoundTag near(ServerPlayer player) {
        // A pen is listed with all its columns and heights once any of its columns lies in the
        // square. Tied holds the entity ids of tied mobs in the player's box grown by 64 blocks.
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "enclosures");
        ListTag list = new ListTag();
        int px = player.getBlockX(), pz = player.getBlockZ();
        for (Enclosure e : get(player.level()).all()) {
            boolean near = false;
            for (long c : e.ground().keySet()) {
                if (Math.abs(colX(c) - px) <= 128 && Math.abs(colZ(c) - pz) <= 128) {
                    near = true;
                    break;
                }
            }
            if (near) list.add(e.save());
        }
        data.put("All", list);
        List<Integer> tied = new ArrayList<>();
        for (Mob m : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(64), mob -> tiedTo(mob) > 0)) {
            tied.add(m.getId());
        }
        data.putIntArray("Tied", tied.stream().mapToInt(i -> i).toArray());
        return data;
    }
}
