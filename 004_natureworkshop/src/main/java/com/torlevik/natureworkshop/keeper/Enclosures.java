package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.mixin.MobGoalsAccessor;
import com.torlevik.natureworkshop.platform.EntityTicks;
import com.torlevik.terrariums.platform.PersistentData;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4135;

import org.jetbrains.annotations.Nullable;

/**
 * The named areas tied animals are kept inside. Each area is a set of ground columns with their surface
 * heights, saved with the level. Areas saved in the older polygon form are converted through
 * {@link Enclosure#fill} when loaded.
 */
@SuppressWarnings("deprecation")
public class Enclosures extends class_18 {
    public static final String NAME = "terrariums_enclosures";
    private static final String TIED = "terrariums:enclosure";

    /** The most ground columns one area may hold. */
    public static final int MAX = 16384;

    public static void register() {
        EntityTicks.afterTick(Enclosures::onTick);
    }

    /** Packs a column's x and z into one key: x in the high 32 bits, z in the low. */
    public static long col(int x, int z) {
        return (long) x << 32 | z & 0xffffffffL;
    }

    public static int colX(long c) {
        return (int) (c >> 32);
    }

    public static int colZ(long c) {
        return (int) c;
    }

    /** One area: an id and its ground columns, keyed by {@link Enclosures#col} with the surface y as value. */
    public record Enclosure(int id, Long2IntOpenHashMap ground) {
        public boolean contains(double x, double z) {
            return ground.containsKey(col(class_3532.method_15357(x), class_3532.method_15357(z)));
        }

        /** The centre of the ground column nearest the point (its own column when inside). */
        public double[] nearestInside(double x, double z) {
            int bx = class_3532.method_15357(x);
            int bz = class_3532.method_15357(z);
            for (int r = 0; r <= 12; r++) {
                double best = Double.MAX_VALUE;
                long found = Long.MIN_VALUE;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring r only, nearer ones already looked
                        long c = col(bx + dx, bz + dz);
                        if (!ground.containsKey(c)) continue;
                        double d = dist(c, x, z);
                        if (d < best) { best = d; found = c; }
                    }
                }
                if (found != Long.MIN_VALUE) return new double[] {colX(found) + 0.5, colZ(found) + 0.5};
            }
            // nothing within 12 columns: the nearest cell of the whole area.
            double best = Double.MAX_VALUE;
            long found = 0;
            for (long c : ground.keySet()) {
                double d = dist(c, x, z);
                if (d < best) { best = d; found = c; }
            }
            return new double[] {colX(found) + 0.5, colZ(found) + 0.5};
        }

        private static double dist(long c, double x, double z) {
            double dx = colX(c) + 0.5 - x, dz = colZ(c) + 0.5 - z;
            return dx * dx + dz * dz;
        }

        public class_2487 save() {
            class_2487 tag = new class_2487();
            tag.method_10569("Id", id);
            long[] cols = new long[ground.size()];
            int[] ys = new int[cols.length];
            int i = 0;
            for (Long2IntMap.Entry e : ground.long2IntEntrySet()) {
                cols[i] = e.getLongKey();
                ys[i++] = e.getIntValue();
            }
            tag.method_10564("Cols", cols);
            tag.method_10539("Ys", ys);
            return tag;
        }

        public static Enclosure load(class_2487 tag) {
            Long2IntOpenHashMap ground = new Long2IntOpenHashMap();
            if (tag.method_10545("Cols")) {
                long[] cols = tag.method_10565("Cols");
                int[] ys = tag.method_10561("Ys");
                for (int i = 0; i < cols.length; i++)
                    ground.put(cols[i], i < ys.length ? ys[i] : 0);
            } else if (tag.method_10545("Pegs")) {
                // the older format: a polygon of pegs, filled into ground columns once.
                List<double[]> pegs = new ArrayList<>();
                class_2499 list = tag.method_10554("Pegs", 10);
                for (int i = 0; i < list.size(); i++) {
                    class_2487 t = list.method_10602(i);
                    pegs.add(new double[] {t.method_10574("X"), t.method_10574("Z"), t.method_10574("Y")});
                }
                fill(pegs, ground);
            }
            return new Enclosure(tag.method_10550("Id"), ground);
        }

        /** Fills the columns inside the peg polygon, all at the pegs' average height, up to {@link #MAX}. */
        private static void fill(List<double[]> pegs, Long2IntOpenHashMap ground) {
            if (pegs.size() < 3) return;
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE, y = 0;
            for (double[] p : pegs) {
                x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
                z0 = Math.min(z0, p[1]); z1 = Math.max(z1, p[1]);
                y += p[2] / pegs.size();
            }
            for (int x = class_3532.method_15357(x0); x <= class_3532.method_15357(x1); x++)
                for (int z = class_3532.method_15357(z0); z <= class_3532.method_15357(z1); z++) {
                    boolean in = false;
                    double px = x + 0.5, pz = z + 0.5;
                    for (int i = 0, j = pegs.size() - 1; i < pegs.size(); j = i++) {
                        double[] a = pegs.get(i), b = pegs.get(j);
                        if ((a[1] > pz) != (b[1] > pz) && px < (b[0] - a[0]) * (pz - a[1]) / (b[1] - a[1]) + a[0])
                            in = !in;
                    }
                    if (in && ground.size() < MAX) ground.put(col(x, z), (int) Math.round(y));
                }
        }
    }

    private final Map<Integer, Enclosure> all = new HashMap<>();
    /** A merged-away area's id maps to the area that absorbed it, so ties stored on mobs still resolve. */
    private final Map<Integer, Integer> joined = new HashMap<>();
    /** An area's own name, kept by id. */
    private final Map<Integer, String> names = new HashMap<>();
    /** An area's display number: the lowest free one when assigned, kept afterwards. */
    private final Map<Integer, Integer> numbers = new HashMap<>();
    private int next = 1;

    public static Enclosures get(class_3218 level) {
        return level.method_17983().method_17924(Enclosures::load, Enclosures::new, NAME);
    }

    /** Reads the saved areas; areas without ground are dropped. */
    public static Enclosures load(class_2487 tag) {
        Enclosures e = new Enclosures();
        e.next = Math.max(1, tag.method_10550("Next"));
        class_2499 list = tag.method_10554("All", 10);
        for (int i = 0; i < list.size(); i++) {
            Enclosure one = Enclosure.load(list.method_10602(i));
            if (!one.ground().isEmpty())
                e.all.put(one.id(), one);
        }
        class_2487 names = tag.method_10562("Names");
        for (String k : names.method_10541()) try { e.names.put(Integer.parseInt(k), names.method_10558(k)); } catch (NumberFormatException ignored) { }
        class_2487 numbers = tag.method_10562("Numbers");
        for (String k : numbers.method_10541()) try { e.numbers.put(Integer.parseInt(k), numbers.method_10550(k)); } catch (NumberFormatException ignored) { }
        class_2487 joined = tag.method_10562("Joined");
        for (String k : joined.method_10541()) try { e.joined.put(Integer.parseInt(k), joined.method_10550(k)); } catch (NumberFormatException ignored) { }
        return e;
    }

    public class_2487 method_75(class_2487 tag) {
        tag.method_10569("Next", next);
        class_2487 names = new class_2487();
        for (var e : this.names.entrySet())
            if (all.containsKey(e.getKey())) names.method_10582(String.valueOf(e.getKey()), e.getValue());
        tag.method_10566("Names", names);
        class_2487 numbers = new class_2487();
        for (var e : this.numbers.entrySet())
            if (all.containsKey(e.getKey())) numbers.method_10569(String.valueOf(e.getKey()), e.getValue());
        tag.method_10566("Numbers", numbers);
        class_2499 list = new class_2499();
        for (Enclosure e : all.values()) list.add(e.save());
        tag.method_10566("All", list);
        class_2487 joined = new class_2487();
        for (var e : this.joined.entrySet()) joined.method_10569(String.valueOf(e.getKey()), e.getValue());
        tag.method_10566("Joined", joined);
        return tag;
    }

    public Collection<Enclosure> all() { return all.values(); }

    /** The area for this id, following any merges that absorbed it; null once nothing is left of it. */
    @Nullable
    public Enclosure get(int id) {
        for (int hops = 0; hops < 64 && !all.containsKey(id) && joined.containsKey(id); hops++) id = joined.get(id);
        return all.get(id);
    }

    /** Which area's ground this is, if any. */
    @Nullable
    public Enclosure at(double x, double z) {
        for (Enclosure e : all.values()) if (e.contains(x, z)) return e;
        return null;
    }

    /** Lay down painted ground cells. Areas the cells lie on or border are merged into the one with the
     * lowest id and the cells join it; with none touching, a new area is made. Returns the area the cells
     * went into. */
    @Nullable
    public Enclosure paint(Map<Long, Integer> cells) {
        // the touching areas are gathered before any merging changes the area list.
        java.util.TreeSet<Integer> touching = new java.util.TreeSet<>();
        for (long c : cells.keySet()) {
            int x = colX(c), z = colZ(c);
            for (Enclosure e : all.values())
                if (!touching.contains(e.id()) && (e.ground().containsKey(c) || e.ground().containsKey(col(x + 1, z)) || e.ground().containsKey(col(x - 1, z))
                        || e.ground().containsKey(col(x, z + 1)) || e.ground().containsKey(col(x, z - 1))))
                    touching.add(e.id());
        }
        Enclosure into;
        if (touching.isEmpty()) {
            into = new Enclosure(next++, new Long2IntOpenHashMap());
            all.put(into.id(), into);
            number(into.id());
        } else {
            // the lowest id keeps the ground; the other touching areas merge into it.
            into = all.get(touching.first());
            for (int other : touching.tailSet(touching.first(), false)) {
                Enclosure e = all.remove(other);
                numbers.remove(other); // the absorbed id's number frees up again.
                if (e == null) continue;
                into.ground().putAll(e.ground());
                joined.put(other, into.id());
            }
        }
        // no new cells past MAX; cells already in the area still take their new height.
        for (var c : cells.entrySet()) {
            if (into.ground().size() >= MAX && !into.ground().containsKey(c.getKey().longValue())) break;
            into.ground().put(c.getKey(), c.getValue());
        }
        method_80();
        return into;
    }

    /** The area's number, the lowest free one when first asked for and never changed again. */
    public int number(int id) {
        Integer known = numbers.get(id);
        if (known != null) return known;
        Set<Integer> used = new HashSet<>();
        for (var e : numbers.entrySet()) if (all.containsKey(e.getKey())) used.add(e.getValue());
        int n = 1;
        while (used.contains(n)) n++;
        numbers.put(id, n);
        method_80();
        return n;
    }

    public String name(int id) { return names.getOrDefault(id, ""); }

    /** Set or clear an area's own name; blank clears. */
    public void rename(int id, String name) {
        String n = name.strip();
        if (n.length() > 32) n = n.substring(0, 32);
        if (n.isEmpty()) names.remove(id);
        else names.put(id, n);
        method_80();
    }

    public void delete(int id) {
        Enclosure e = get(id); // follows merges to the area the id now belongs to
        if (e == null) return;
        all.remove(e.id());
        names.remove(e.id());
        numbers.remove(e.id());
        method_80();
    }

    /** Unpaint ground from every area, taking the emptied ones out. */
    public void erase(Collection<Long> cols) {
        List<Integer> empty = new java.util.ArrayList<>();
        for (Enclosure e : all.values()) {
            for (long c : cols) e.ground().remove(c);
            if (e.ground().isEmpty()) empty.add(e.id());
        }
        for (int id : empty) { all.remove(id); numbers.remove(id); }
        method_80();
    }

    /** Which area this animal is tied to; 0 when none. */
    public static int tiedTo(class_1297 e) {
        return PersistentData.of(e).method_10550(TIED);
    }

    public static void tie(class_1297 e, int id) {
        if (id <= 0) PersistentData.of(e).method_10551(TIED);
        else PersistentData.of(e).method_10569(TIED, id);
    }

    /** Each tied animal is kept inside its area. */
    private static void onTick(class_1297 entity) {
        if (entity.method_37908().field_9236 || !(entity instanceof class_1308 mob)) return;
        if (mob.method_5765() || mob.method_5934()) return;
        int id = tiedTo(mob);
        if (id <= 0) return;
        Enclosure e = get((class_3218) mob.method_37908()).get(id);
        if (e == null) { // its area is gone.
            tie(mob, 0);
            return;
        }
        if (e.id() != id) tie(mob, e.id()); // its area was merged into another.
        keep(mob, e);
    }

    /** Consecutive ticks each mob has aimed outside its area. */
    private static final Map<class_1308, Integer> PRESSING = new java.util.WeakHashMap<>();

    /** A point inside the area a pressed mob is sent to, used until the given game time. */
    private static final Map<class_1308, Detour> DETOURS = new java.util.WeakHashMap<>();
    private record Detour(double x, double z, long until) { }

    /**
     * Before a tied mob inside its area moves: a move target outside the area is moved back inside. A mob
     * that keeps aiming outside for more than 10 ticks has its running movement goals stopped, its path
     * cleared, and is given a far cell of the area to head for over the next 60 ticks.
     */
    public static void beforeMove(class_1308 mob) {
        if (mob.method_37908().field_9236 || mob.method_5765() || mob.method_5934()) return;
        int id = tiedTo(mob);
        if (id <= 0) return;
        Enclosure e = get((class_3218) mob.method_37908()).get(id);
        if (e == null || !e.contains(mob.method_23317(), mob.method_23321())) return;
        class_1335 move = mob.method_5962();
        class_2338 target = mob.method_5942().method_6355();
        // off: the wanted move or the end of an unfinished path lies outside the area.
        boolean off = (move.method_6241() && !e.contains(move.method_6236(), move.method_6237()))
                || (target != null && !mob.method_5942().method_6357()
                    && !e.contains(target.method_10263() + 0.5, target.method_10260() + 0.5));
        if (off) {
            long now = mob.method_37908().method_8510();
            if (PRESSING.merge(mob, 1, Integer::sum) > 10) {
                PRESSING.remove(mob);
                // stop the running goals that drive movement, then the path, so the detour can take over.
                ((MobGoalsAccessor) mob).natureworkshop$goals().method_35115().stream()
                        .filter(g -> g.method_19056() && g.method_6271().contains(class_1352.class_4134.field_18405))
                        .toList().forEach(class_4135::method_6270);
                mob.method_5942().method_6340();
                // the farthest of a few random cells of the area.
                long[] cols = e.ground().keySet().toLongArray();
                long pick = cols[mob.method_6051().method_43048(cols.length)];
                for (int tries = 0; tries < 6; tries++) {
                    long c = cols[mob.method_6051().method_43048(cols.length)];
                    double dx = colX(c) + 0.5 - mob.method_23317(), dz = colZ(c) + 0.5 - mob.method_23321();
                    double px = colX(pick) + 0.5 - mob.method_23317(), pz = colZ(pick) + 0.5 - mob.method_23321();
                    if (dx * dx + dz * dz > px * px + pz * pz) pick = c;
                }
                DETOURS.put(mob, new Detour(colX(pick) + 0.5, colZ(pick) + 0.5, now + 60));
            }
            if (move.method_6241() && !e.contains(move.method_6236(), move.method_6237())) {
                Detour d = DETOURS.get(mob);
                if (d != null && d.until() > now && e.contains(d.x(), d.z())) {
                    move.method_6239(d.x(), move.method_6235(), d.z(), move.method_6242());
                } else {
                    double[] in = e.nearestInside(move.method_6236(), move.method_6237());
                    move.method_6239(in[0], move.method_6235(), in[1], move.method_6242());
                }
            }
            return;
        }
        if (move.method_6241() || !mob.method_5942().method_6357()) {
            PRESSING.remove(mob);
        }
    }

    /** Hold one animal inside: velocity that would carry it out is cut; an animal outside is brought back. */
    static void keep(class_1308 mob, Enclosure e) {
        double x = mob.method_23317(), z = mob.method_23321();
        class_243 v = mob.method_18798();
        if (e.contains(x, z)) {
            // look three ticks ahead per axis and cut the horizontal velocity that would leave the area.
            double vx = v.field_1352, vz = v.field_1350;
            if (!e.contains(x + vx * 3, z)) vx = 0;
            if (!e.contains(x, z + vz * 3)) vz = 0;
            if (vx != 0 && vz != 0 && !e.contains(x + vx * 3, z + vz * 3)) {
                if (Math.abs(vx) < Math.abs(vz)) vx = 0; else vz = 0;
            }
            if (vx != v.field_1352 || vz != v.field_1350) mob.method_18800(vx, v.field_1351, vz);
            return;
        }
        // outside: drop its path, then teleport it back when far or push it towards the nearest cell.
        double[] in = e.nearestInside(x, z);
        double dx = in[0] - x, dz = in[1] - z;
        double d = Math.sqrt(dx * dx + dz * dz);
        mob.method_5942().method_6340();
        if (d > 3) mob.method_5808(in[0], mob.method_23318(), in[1], mob.method_36454(), mob.method_36455());
        else if (d > 1.0E-4) mob.method_18800(dx / d * 0.18, v.field_1351, dz / d * 0.18);
    }

    /** A column's standing height near a given y: scanning down from near + 6 to near - 24, the first
     * non-air block with a collision shape or a fluid that has an empty collision shape above it; the
     * height returned is the block above. Null when there is none. */
    @Nullable
    public static Integer groundAt(class_1937 level, int x, int z, int near) {
        class_2338.class_2339 at = new class_2338.class_2339();
        for (int y = near + 6; y >= near - 24; y--) {
            at.method_10103(x, y, z);
            class_2680 here = level.method_8320(at);
            if (here.method_26215()) continue; // air: not the surface yet
            if (here.method_26220(level, at).method_1110() && here.method_26227().method_15769()) continue;
            if (level.method_8320(at.method_10084()).method_26220(level, at.method_10084()).method_1110())
                return y + 1;
        }
        return null;
    }

    /**
     * Flood fill of ground columns from x0, z0: neighbours within reach of the start whose ground is at most
     * one block above or below, and that don't stand on a shape taller than a full block, up to limit cells.
     */
    public static Map<Long, Integer> fill(class_1937 level, int x0, int z0, int near, int limit, int reach) {
        Map<Long, Integer> out = new HashMap<>();
        Integer g0 = groundAt(level, x0, z0, near);
        if (g0 == null) return out;
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        queue.add(new long[] {x0, z0, g0});
        out.put(col(x0, z0), g0);
        while (!queue.isEmpty() && out.size() < limit) {
            long[] c = queue.poll();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = (int) c[0] + d[0], nz = (int) c[1] + d[1];
                if (Math.abs(nx - x0) > reach || Math.abs(nz - z0) > reach || out.containsKey(col(nx, nz))) continue;
                Integer g = groundAt(level, nx, nz, (int) c[2]);
                if (g == null || Math.abs(g - c[2]) > 1) continue; // more than one block up or down
                // standing on something taller than a full block (a fence or wall) ends the fill.
                class_2338 under = new class_2338(nx, g - 1, nz);
                class_265 shape = level.method_8320(under).method_26220(level, under);
                if (!shape.method_1110() && shape.method_1105(class_2350.class_2351.field_11052) > 1)
                    continue;
                out.put(col(nx, nz), g);
                queue.add(new long[] {nx, nz, g});
            }
        }
        return out;
    }

    /** The screen's data for the fence item: nearby areas with their names, numbers, tied animals and
     * the count of untied animals standing inside. */
    static class_2487 screen(class_3222 player) {
        class_2487 data = near(player);
        data.method_10582("Kind", "fence");
        // the held item's brush and mode settings ride along.
        class_1799 held = InvisibleFenceItem.held(player);
        data.method_10569("Brush", held.method_7960() ? 0 : InvisibleFenceItem.brush(held));
        data.method_10569("Mode", held.method_7960() ? 0 : InvisibleFenceItem.mode(held));
        Enclosures all = Enclosures.get(player.method_51469());
        class_2499 areas = data.method_10554("All", 10);
        for (int i = 0; i < areas.size(); i++) {
            class_2487 a = areas.method_10602(i);
            int id = a.method_10550("Id");
            a.method_10582("Name", all.name(id));
            a.method_10569("Number", all.number(id));
            Enclosure e = all.get(id);
            class_2499 tied = new class_2499();
            int loose = 0;
            if (e != null) {
                for (class_1308 m : player.method_51469().method_18467(class_1308.class,
                        player.method_5829().method_1014(96))) {
                    if (tiedTo(m) == id) {
                        class_2487 t = new class_2487();
                        t.method_10569("Id", m.method_5628());
                        t.method_10582("Name", m.method_5476().getString());
                        t.method_10544("At", col(m.method_31477(), m.method_31479()));
                        tied.add(t);
                    } else if (tiedTo(m) <= 0 && Keepers.animal(m) && e.contains(m.method_23317(), m.method_23321()))
                        loose++;
                }
            }
            a.method_10566("Tied", tied);
            a.method_10569("Loose", loose);
        }
        return data;
    }

    /** Apply one action from the screen, then send the player a fresh one. */
    static void edit(class_3222 player, class_2487 data) {
        class_3218 level = player.method_51469();
        Enclosures all = Enclosures.get(level);
        switch (data.method_10558("Op")) {
            case "paint", "erase" -> {
                Map<Long, Integer> cells = new HashMap<>();
                for (long c : data.method_10565("Cols")) {
                    if (Math.abs(colX(c) - player.method_31477()) > 64 || Math.abs(colZ(c) - player.method_31479()) > 64)
                        continue;
                    // ground heights are read on the server, not taken from the client.
                    Integer g = groundAt(level, colX(c), colZ(c), player.method_31478());
                    if (g != null || data.method_10558("Op").equals("erase")) cells.put(c, g);
                    if (cells.size() >= 1024) break;
                }
                if (data.method_10558("Op").equals("paint")) {
                    if (!cells.isEmpty()) all.paint(cells);
                } else all.erase(cells.keySet());
            }
            // Only a pen the screen lists, near the player, is renamed or deleted.
            case "name" -> {
                if (inReach(player, all.get(data.method_10550("Id")))) all.rename(data.method_10550("Id"), data.method_10558("Name"));
            }
            case "delete" -> {
                if (inReach(player, all.get(data.method_10550("Id")))) all.delete(data.method_10550("Id"));
            }
            case "untie" -> {
                class_1297 e = level.method_8469(data.method_10550("Entity"));
                if (e != null && e.method_5858(player) < 16384) tie(e, 0); // 128 blocks
            }
            case "tieall" -> {
                Enclosure e = all.get(data.method_10550("Id"));
                if (e != null) for (class_1308 m : level.method_18467(class_1308.class, player.method_5829().method_1014(96))) {
                    if (tiedTo(m) <= 0 && Keepers.animal(m) && e.contains(m.method_23317(), m.method_23321())) {
                        tie(m, e.id());
                        InvisibleFenceItem.collar(level, m);
                    }
                }
            }
            case "settings" -> {
                // brush and mode are stored on the held item.
                class_1799 held = InvisibleFenceItem.held(player);
                if (!held.method_7960())
                    InvisibleFenceItem.settings(held, data.method_10550("Brush"), data.method_10550("Mode"));
            }
            default -> { }
        }
        Keepers.open(player, screen(player));
    }

    /** Whether the area has ground within 128 columns of the player. */
    private static boolean inReach(class_3222 player, @Nullable Enclosure e) {
        if (e != null) for (long c : e.ground().keySet())
            if (Math.abs(colX(c) - player.method_31477()) <= 128 && Math.abs(colZ(c) - player.method_31479()) <= 128) return true;
        return false;
    }

    /** The areas with ground within 128 columns of the player, and the ids of tied mobs within 64 blocks. */
    static class_2487 near(class_3222 player) {
        class_2487 data = new class_2487();
        data.method_10582("Kind", "enclosures");
        class_2499 list = new class_2499();
        int px = player.method_31477(), pz = player.method_31479();
        for (Enclosure e : Enclosures.get(player.method_51469()).all()) {
            for (long c : e.ground().keySet())
                if (Math.abs(colX(c) - px) <= 128 && Math.abs(colZ(c) - pz) <= 128) {
                    list.add(e.save());
                    break;
                }
        }
        data.method_10566("All", list);
        List<Integer> tied = new java.util.ArrayList<>();
        for (class_1308 m : player.method_51469().method_8390(class_1308.class,
                player.method_5829().method_1014(64), m -> tiedTo(m) > 0))
            tied.add(m.method_5628());
        data.method_10572("Tied", tied);
        return data;
    }

}
