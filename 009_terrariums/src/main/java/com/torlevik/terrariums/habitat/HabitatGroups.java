package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.TerrariumsConfig;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Groups joined tank blocks into one habitat. A group is every tank reachable through the
 * blocks' join flags; its members share one habitat id, one interior size and one master, and
 * each member owns the slice of the habitat at its offset within the group.
 *
 * <p>A regrouped component keeps the habitat of the largest old group among its members (and
 * that group's offsets, so the slices keep their contents); other members' residents move over.
 * A component beyond maxTankMembers tanks, or spanning more than MAX_SLICES tanks on an axis, is
 * cut into several groups.
 */
public final class HabitatGroups {

    /** Largest group extent, in slices, that keeps clear of the next habitat grid cell at size 16. */
    private static final int MAX_SLICES = 15;

    private HabitatGroups() {}

    /** Regroups the tank at {@code pos} and everything joined to it. */
    public static void regroupFrom(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof TerrariumBlockEntity)) return;
        List<BlockPos> members = collect(level, pos);
        if (members.isEmpty()) return;
        wire(level, members);
    }

    /** After a tank at {@code pos} went away: regroups each neighbouring group once. */
    public static void regroupNeighbors(ServerLevel level, BlockPos pos) {
        // Members of a group already rewired from another side are skipped, so a group touching
        // the removed block on several faces is wired once.
        Set<BlockPos> done = new HashSet<>();
        for (Direction dir : Direction.values()) {
            BlockPos n = pos.relative(dir);
            if (done.contains(n) || !(level.getBlockEntity(n) instanceof TerrariumBlockEntity)) continue;
            List<BlockPos> members = collect(level, n);
            done.addAll(members);
            if (!members.isEmpty()) wire(level, members);
        }
    }

    /**
     * Gives one tank a habitat of its own, apart from any group (nano slots, which share their
     * block with other slots and are not in the level themselves).
     */
    public static void setUpAlone(ServerLevel level, BlockPos pos, TerrariumBlockEntity tank) {
        // A tank that already has a habitat keeps it; the call is then a no-op.
        if (tank.hasHabitat()) return;
        ServerLevel habitat = HabitatManager.habitatLevel(level.getServer());
        long id = HabitatManager.get(level.getServer()).allocateRaw();
        int size = sizeFor(tank.form(), tank.size());
        Set<Vec3i> offsets = Set.of(Vec3i.ZERO);
        tank.wireGroup(id, pos, Vec3i.ZERO, offsets, null, size);
        build(habitat, tank, offsets, size, true);
    }

    /** Changes the interior size of the group at {@code pos}; the habitat is laid out anew. */
    public static void resize(Level level, BlockPos pos, int size) {
        if (!(level instanceof ServerLevel sl) || !(sl.getBlockEntity(pos) instanceof TerrariumBlockEntity be)) return;
        if (!be.hasHabitat()) {
            regroupFrom(sl, pos);
            // Regrouping can leave the tank without a habitat; then there is nothing to resize.
            if (!be.hasHabitat()) return;
        }
        size = sizeFor(be.form(), size);
        int old = be.size();
        // Compared after clamping, so a request that clamps to the current size changes nothing.
        if (size == old) return;
        ServerLevel habitat = HabitatManager.habitatLevel(sl.getServer());
        BlockPos origin = HabitatManager.originOf(be.habitatId());
        Set<Vec3i> offsets = be.memberOffsetsView();
        // Loaded at the larger of the two sizes, so chunks under both the old and the new layout
        // are present for clearing and building.
        HabitatManager.loadRegion(habitat, origin, offsets, Math.max(old, size));
        clearRegion(habitat, origin, offsets, old);
        List<LivingEntity> residents = be.residents();
        BlockPos master = be.masterPos();
        TerrariumBlockEntity first = null;
        for (BlockPos p : be.groupPositions()) {
            if (!(sl.getBlockEntity(p) instanceof TerrariumBlockEntity t)) continue;
            t.wireGroup(be.habitatId(), master, t.groupOffset(), offsets, null, size);
            // The master's entity is preferred; without it, the first tank found builds the
            // habitat.
            if (first == null || p.equals(master)) first = t;
        }
        if (first != null) {
            build(habitat, first, offsets, size, true);
            // Residents keep their place within the group, scaled to the new size.
            for (LivingEntity mob : residents) {
                // The position is scaled about the origin in doubles: origin x 0, mob at x 12, old
                // size 8, new 16 gives x 24.
                mob.teleportTo(origin.getX() + (mob.getX() - origin.getX()) * size / old,
                        origin.getY() + (mob.getY() - origin.getY()) * size / old,
                        origin.getZ() + (mob.getZ() - origin.getZ()) * size / old);
            }
            // Scaled positions can land inside the new shell or in water, so residents are lifted
            // afterwards.
            settle(habitat, first);
        }
    }

    /** Lays the group's water at its water level again and lifts residents out of blocks and water. */
    public static void resurface(ServerLevel level, TerrariumBlockEntity target) {
        if (!target.hasHabitat()) return;
        ServerLevel habitat = HabitatManager.habitatLevel(level.getServer());
        build(habitat, target, target.memberOffsetsView(), target.size(), false);
        settle(habitat, target);
    }

    // ---- grouping ----

    /** Every tank joined to {@code start} through the join flags, in a stable order. */
    private static List<BlockPos> collect(ServerLevel level, BlockPos start) {
        Block block = level.getBlockState(start).getBlock();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        seen.add(start.immutable());
        todo.add(start.immutable());
        // The search stops once 4096 tanks are seen, so a larger component is wired only in part.
        while (!todo.isEmpty() && seen.size() < 4096) {
            BlockPos at = todo.poll();
            for (Direction dir : Direction.values()) {
                BlockPos n = at.relative(dir);
                // A neighbour joins only if the flag on this side allows it and it is the same
                // block with a tank entity.
                if (seen.contains(n) || !joined(level, at, dir) || !level.getBlockState(n).is(block)
                        || !(level.getBlockEntity(n) instanceof TerrariumBlockEntity)) continue;
                seen.add(n.immutable());
                todo.add(n.immutable());
            }
        }
        List<BlockPos> out = new ArrayList<>(seen);
        // Sorted by y, then z, then x, so the first entry, which becomes the master, is the same
        // for any start.
        out.sort(Comparator.comparingInt((BlockPos p) -> p.getY()).thenComparingInt(p -> p.getZ())
                .thenComparingInt(p -> p.getX()));
        return out;
    }

    /** Whether the tank at {@code at} is joined toward {@code dir}: its join flag is set and the two may join. */
    private static boolean joined(ServerLevel level, BlockPos at, Direction dir) {
        BlockState state = level.getBlockState(at);
        BooleanProperty joint = joint(dir);
        return state.hasProperty(joint) && state.getValue(joint) && TerrariumBlock.mayJoin(level, at, at.relative(dir));
    }

    /**
     * Cuts a component into groups of at most maxTankMembers tanks, none spanning more than
     * MAX_SLICES tanks on an axis. Each group starts in the largest old group left and takes that
     * group's tanks before the others, so a group within the limits stays as it was.
     */
    private static List<List<BlockPos>> split(ServerLevel level, List<BlockPos> component) {
        int cap = TerrariumsConfig.maxTankMembers();
        List<BlockPos> sorted = new ArrayList<>(component);
        // Largest old group first; the sort is stable, so ties keep the y, z, x order. Non-tanks
        // rank as a group of 0.
        sorted.sort(Comparator.comparingInt(p -> level.getBlockEntity(p) instanceof TerrariumBlockEntity t
                ? -t.memberOffsets().size() : 0));
        Set<BlockPos> left = new LinkedHashSet<>(sorted);
        List<List<BlockPos>> parts = new ArrayList<>();
        while (!left.isEmpty()) {
            BlockPos seed = left.iterator().next();
            left.remove(seed);
            long id = level.getBlockEntity(seed) instanceof TerrariumBlockEntity t ? t.habitatId() : -1L;
            List<BlockPos> part = new ArrayList<>(List.of(seed));
            // The first pass grows only through tanks of the seed's habitat; the second takes any
            // joined tank left.
            for (boolean others : new boolean[] {false, true}) {
                for (int i = 0; i < part.size(); i++) {
                    for (Direction dir : Direction.values()) {
                        BlockPos n = part.get(i).relative(dir);
                        // The cap is checked before each add, so no part exceeds maxTankMembers.
                        if (part.size() >= cap || !left.contains(n) || !joined(level, part.get(i), dir) || !spans(part, n)
                                || !others && !(level.getBlockEntity(n) instanceof TerrariumBlockEntity t
                                        && t.habitatId() == id)) continue;
                        left.remove(n);
                        part.add(n);
                    }
                }
            }
            // Members are put back in component order, so each part's first member is its lowest
            // in y, z, x.
            parts.add(component.stream().filter(new HashSet<>(part)::contains).toList());
        }
        return parts;
    }

    /** Whether the tanks of {@code part} and {@code n} span at most MAX_SLICES tanks on every axis. */
    private static boolean spans(List<BlockPos> part, BlockPos n) {
        for (BlockPos p : part) {
            // A difference of 14 is allowed, so an axis spans at most 15 tanks.
            if (Math.abs(p.getX() - n.getX()) >= MAX_SLICES || Math.abs(p.getY() - n.getY()) >= MAX_SLICES
                    || Math.abs(p.getZ() - n.getZ()) >= MAX_SLICES) return false;
        }
        return true;
    }

    private static BooleanProperty joint(Direction dir) {
        return switch (dir) {
            case NORTH -> TerrariumBlock.NORTH;
            case SOUTH -> TerrariumBlock.SOUTH;
            case EAST -> TerrariumBlock.EAST;
            case WEST -> TerrariumBlock.WEST;
            case UP -> TerrariumBlock.UP;
            case DOWN -> TerrariumBlock.DOWN;
        };
    }

    /** Wires one component into groups within the limits and lays out their habitats. */
    private static void wire(ServerLevel level, List<BlockPos> component) {
        // One set across all parts of a component, so an old habitat is kept by at most one part.
        Set<Long> claimed = new HashSet<>();
        for (List<BlockPos> members : split(level, component)) wire(level, members, claimed);
    }

    /** Wires one group and lays out its habitat; an old habitat {@code claimed} by another group stays with it. */
    private static void wire(ServerLevel level, List<BlockPos> members, Set<Long> claimed) {
        Map<BlockPos, TerrariumBlockEntity> tanks = new HashMap<>();
        for (BlockPos p : members) {
            if (level.getBlockEntity(p) instanceof TerrariumBlockEntity t) tanks.put(p, t);
        }
        if (tanks.isEmpty()) return;

        // The habitat to keep: the one whose old group was largest among the members.
        TerrariumBlockEntity keeper = null;
        for (BlockPos p : members) {
            TerrariumBlockEntity t = tanks.get(p);
            if (t == null || !t.hasHabitat() || claimed.contains(t.habitatId())) continue;
            // Strictly larger, so on a tie the earlier member's habitat is kept.
            if (keeper == null || t.memberOffsets().size() > keeper.memberOffsets().size()) keeper = t;
        }
        if (keeper != null) claimed.add(keeper.habitatId());

        // Offsets: the keeper's own where they fit the grid cell, else from the component's corner.
        Map<BlockPos, Vec3i> offsets = keeper == null ? null : offsetsFrom(keeper, members);
        // Also used when no habitat could be kept, giving offsets from the lowest corner.
        if (offsets == null) offsets = offsetsFromCorner(members);
        Set<Vec3i> offsetSet = new HashSet<>(offsets.values());

        // Nothing changed: same habitat, same members, same offsets.
        if (keeper != null && keeper.memberOffsets().equals(offsetSet)) {
            boolean same = true;
            for (BlockPos p : members) {
                TerrariumBlockEntity t = tanks.get(p);
                same &= t != null && t.habitatId() == keeper.habitatId()
                        && t.groupOffset().equals(offsets.get(p));
            }
            if (same) return;
        }

        ServerLevel habitat = HabitatManager.habitatLevel(level.getServer());
        TerrariumBlockEntity first = tanks.get(members.get(0));
        boolean fresh = keeper == null;
        long id = fresh ? HabitatManager.get(level.getServer()).allocateRaw() : keeper.habitatId();
        // The form comes from the master, but a kept habitat keeps its old size.
        int size = sizeFor(first.form(), fresh ? first.size() : keeper.size());
        BlockPos origin = HabitatManager.originOf(id);
        // Mob scales are merged only when a habitat is kept; a fresh habitat starts without them.
        Map<UUID, Float> scales = fresh ? null : new HashMap<>(keeper.mobScales());

        // Residents of the other old habitats move into the kept one.
        List<LivingEntity> movers = new ArrayList<>();
        Set<Long> others = new HashSet<>();
        for (TerrariumBlockEntity t : tanks.values()) {
            // Each old habitat not kept by any part gives its residents and scales once, however
            // many members carried it.
            if (t.hasHabitat() && !claimed.contains(t.habitatId()) && others.add(t.habitatId())) {
                movers.addAll(t.residents());
                if (scales != null) scales.putAll(t.mobScales());
            }
        }
        if (!fresh) {
            HabitatManager.loadRegion(habitat, origin, keeper.memberOffsetsView(), keeper.size());
            // The old shell is cleared at the kept habitat's old offsets and size before the new
            // layout replaces it.
            HabitatManager.clearShell(habitat, origin, keeper.memberOffsetsView(), keeper.size());
        }

        BlockPos master = members.get(0);
        for (BlockPos p : members) {
            TerrariumBlockEntity t = tanks.get(p);
            if (t == null) continue;
            t.wireGroup(id, master, offsets.get(p), offsetSet, scales, size);
        }
        HabitatManager.loadRegion(habitat, origin, offsetSet, size);
        build(habitat, first, offsetSet, size, fresh);

        if (!movers.isEmpty()) {
            var to = first.keptMiddle();
            // All moved residents land at the kept middle, whatever their old place.
            for (LivingEntity mob : movers) mob.teleportTo(to.x, to.y, to.z);
        }
    }

    /** Offsets that continue the keeper's, or null if they leave the habitat's grid cell. */
    private static Map<BlockPos, Vec3i> offsetsFrom(TerrariumBlockEntity keeper, List<BlockPos> members) {
        Vec3i base = keeper.groupOffset();
        BlockPos at = keeper.getBlockPos();
        Map<BlockPos, Vec3i> out = new HashMap<>();
        for (BlockPos p : members) {
            Vec3i off = new Vec3i(base.getX() + p.getX() - at.getX(), base.getY() + p.getY() - at.getY(),
                    base.getZ() + p.getZ() - at.getZ());
            // Offsets must stay in 0 to 14 on every axis; one outside voids the whole map.
            if (off.getX() < 0 || off.getY() < 0 || off.getZ() < 0
                    || off.getX() >= MAX_SLICES || off.getY() >= MAX_SLICES || off.getZ() >= MAX_SLICES) {
                return null;
            }
            out.put(p, off);
        }
        return out;
    }

    /**
     * Offsets count from the members' lowest x, y and z; split keeps every axis under 15, so these
     * fit the cell.
     */
    private static Map<BlockPos, Vec3i> offsetsFromCorner(List<BlockPos> members) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (BlockPos p : members) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
        }
        Map<BlockPos, Vec3i> out = new HashMap<>();
        for (BlockPos p : members) out.put(p, new Vec3i(p.getX() - minX, p.getY() - minY, p.getZ() - minZ));
        return out;
    }

    /** The interior size a form allows: its fixed size, else at least its minimum. */
    private static int sizeFor(TankForm form, int wanted) {
        // Clamped to 4 to 16 first; a fixed form size replaces that, and a minimum raises it:
        // wanted 20 gives 16, wanted 4 with minimum 6 gives 6.
        int size = Math.max(4, Math.min(16, wanted));
        if (form == null) return size;
        if (form.fixedSize() > 0) return form.fixedSize();
        return Math.max(size, form.minSize());
    }

    // ---- habitat layout ----

    /**
     * Lays the group's habitat: form and round tanks stamp their outline into each slice, the others
     * get the plain glass shell. {@code fresh} lays floor and water everywhere; otherwise only
     * the water is set to the current level.
     */
    private static void build(ServerLevel habitat, TerrariumBlockEntity tank, Set<Vec3i> offsets, int size,
                              boolean fresh) {
        BlockPos origin = HabitatManager.originOf(tank.habitatId());
        HabitatManager.loadRegion(habitat, origin, offsets, size);
        boolean aquarium = tank.isAquarium();
        int water = tank.waterLevel();
        TankForm form = tank.form();
        if (form != null) {
            Direction facing = tank.formFacing();
            for (Vec3i off : offsets) {
                BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
                FormShape.Span span = FormShape.spanOf(offsets, off);
                // The tank's own hung flag is applied to every slice of the group.
                if (tank.formSpan().hung()) span = span.hung(true);
                // A slice with no member below it counts as the bottom.
                boolean bottom = !offsets.contains(off.below());
                FormMask.stamp(habitat, slice, size, form, facing, span, bottom, aquarium, water, fresh);
            }
            return;
        }
        if (fresh) {
            HabitatManager.buildGroupShell(habitat, origin, offsets, aquarium, size, water);
        } else {
            HabitatManager.ensureFloor(habitat, origin, offsets, size, aquarium, water);
            HabitatManager.buildShellOnly(habitat, origin, offsets, size);
        }
        if (tank.isRound()) {
            int baseY = Integer.MAX_VALUE;
            // The lowest layer's y, so the water level can be given relative to each layer.
            for (Vec3i o : offsets) baseY = Math.min(baseY, o.getY());
            for (Vec3i off : offsets) {
                BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
                RoundShape.Key shape = new RoundShape.Key(RoundShape.grid(offsets, off, size));
                // The water level is taken down by the layers below: water 10, size 8, one layer
                // up gives 2.
                RoundMask.stamp(habitat, slice, size, shape, !offsets.contains(off.below()), aquarium,
                        water - (off.getY() - baseY) * size);
            }
        }
    }

    /** Empties a group's interior and shell at the given size. */
    private static void clearRegion(ServerLevel habitat, BlockPos origin, Set<Vec3i> offsets, int size) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Vec3i off : offsets) {
            // Covers the interior plus a two-block margin on every side, to clear the shell.
            for (int y = -2; y <= size + 1; y++)
                for (int z = -2; z <= size + 1; z++)
                    for (int x = -2; x <= size + 1; x++) {
                        cursor.set(origin.getX() + off.getX() * size + x, origin.getY() + off.getY() * size + y,
                                origin.getZ() + off.getZ() * size + z);
                        // Only non-air blocks are set, so blocks already empty send no update.
                        if (!habitat.getBlockState(cursor).isAir()) habitat.setBlock(cursor, air, Block.UPDATE_CLIENTS);
                    }
        }
    }

    /**
     * Lifts residents stuck in blocks, or under water they cannot breathe in, up to the first
     * free spot above them within the group.
     */
    private static void settle(ServerLevel habitat, TerrariumBlockEntity tank) {
        int top = 0;
        // One past the highest layer, so the ceiling is the top of the group's interior.
        for (Vec3i o : tank.memberOffsetsView()) top = Math.max(top, o.getY() + 1);
        double ceiling = HabitatManager.originOf(tank.habitatId()).getY() + top * tank.size();
        for (LivingEntity mob : tank.residents()) {
            double y = mob.getY();
            // Steps up a whole block at a time until the box is clear and, for mobs that need air,
            // the eyes are out of fluid, but not within one block of the ceiling.
            while (y < ceiling - 1 && (!habitat.noCollision(mob, mob.getBoundingBox().move(0, y - mob.getY(), 0))
                    || (!mob.canBreatheUnderwater()
                        && !habitat.getFluidState(BlockPos.containing(mob.getX(), y + mob.getEyeHeight(), mob.getZ())).isEmpty()))) {
                y += 1;
            }
            // Lifted residents land on whole-block heights.
            if (y != mob.getY()) mob.teleportTo(mob.getX(), Math.floor(y), mob.getZ());
        }
    }
}
