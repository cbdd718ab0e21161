package com.torlevik.natureworkshop.rock;

import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

/// A block's worth of rock: up to twelve rocks in one cell, positioned in
/// sixteenths of a block relative to the cell.
public class RockBlockEntity extends BlockEntity {

    /// The most rocks one cell will hold.
    public static final int MAX = 12;

    /// The cell's rocks, as handed to the model.
    public static final ModelProperty<List<RockShapes.Rock>> ROCKS = new ModelProperty<>();

    /**
     * List order is the index used by at(), replace() and remove(); removing a rock shifts every
     * later index down by one.
     */
    private final List<RockShapes.Rock> rocks = new ArrayList<>();

    /// The collision shape built from the rocks, cached until the rocks change.
    private VoxelShape shape;

    public RockBlockEntity(BlockPos pos, BlockState state) {
        super(Rocks.ROCK_ENTITY.get(), pos, state);
    }

    /**
     * The live list. Changes must go through add, replace or remove so that changed() runs.
     */
    public List<RockShapes.Rock> rocks() {
        return rocks;
    }


    /// Add a rock, unless the cell is already full.
    public boolean add(RockShapes.Rock rock) {
        // A full cell refuses the rock and leaves the list untouched.
        if (rocks.size() >= MAX) return false;
        rocks.add(rock);
        changed();
        return true;
    }

    /**
     * The index must be a valid one; the list throws otherwise.
     */
    public void replace(int i, RockShapes.Rock rock) {
        rocks.set(i, rock);
        changed();
    }

    public RockShapes.Rock remove(int i) {
        RockShapes.Rock gone = rocks.remove(i);
        changed();
        return gone;
    }


    /// The index of the rock whose bounds lie nearest a point, or -1 when the
    /// cell is empty. A point inside a rock's bounds is at distance zero.
    public int at(double px, double py, double pz) {
        // Squared distances are compared, which is enough to find the nearest without a square
        // root. On a tie the lower index wins, since only a strictly smaller distance replaces it.
        int best = -1;
        double near = Double.MAX_VALUE;
        for (int i = 0; i < rocks.size(); i++) {
            float[] b = RockShapes.bounds(rocks.get(i));
            // Distance from the point to the rock's box along each axis.
            double dx = Math.max(0, Math.max(b[0] - px, px - b[2]));
            // The bounds array is laid out as minX, minZ, maxX, maxZ, minY, maxY. A point at x 0
            // against a box spanning x 2 to 6 gives dx = 2.
            double dz = Math.max(0, Math.max(b[1] - pz, pz - b[3]));
            double dy = Math.max(0, Math.max(b[4] - py, py - b[5]));
            double d = dx * dx + dy * dy + dz * dz;
            if (d < near) {
                near = d;
                best = i;
            }
        }
        return best;
    }

    /// The highest rock top above a horizontal point: the ground by default,
    /// the pile's top where rocks already sit.
    public float top(double px, double pz) {
        // Starts at 0, so a point with no rock over it rests on the ground. The box edges count as
        // inside.
        float top = 0;
        for (RockShapes.Rock r : rocks) {
            float[] b = RockShapes.bounds(r);
            if (px >= b[0] && px <= b[2] && pz >= b[1] && pz <= b[3]) {
                top = Math.max(top, b[5]);
            }
        }
        return top;
    }

    /// The union of each rock's box, clipped to the cell; rocks that clip to
    /// next to nothing add no geometry.
    public VoxelShape shape() {
        // Null means the rocks changed since the last build.
        if (shape == null) {
            VoxelShape s = Shapes.empty();
            for (RockShapes.Rock r : rocks) {
                float[] b = RockShapes.bounds(r);
                // Rocks may overhang the cell; read() keeps x and z anywhere from -8 to 24, so
                // each box is cut back to 0..16.
                double x0 = Mth.clamp(b[0], 0, 16), z0 = Mth.clamp(b[1], 0, 16);
                double x1 = Mth.clamp(b[2], 0, 16), z1 = Mth.clamp(b[3], 0, 16);
                double y0 = Mth.clamp(b[4], 0, 16), y1 = Mth.clamp(b[5], 0, 16);
                // A rock lying wholly outside the cell clips to zero width on some axis and is
                // skipped.
                if (x1 - x0 > 0.01 && z1 - z0 > 0.01 && y1 - y0 > 0.01) {
                    s = Shapes.or(s, Block.box(x0, y0, z0, x1, y1, z1));
                }
            }
            // With no usable box the cell still needs something to target and
            // break, so it falls back to a small slab.
            shape = s.isEmpty() ? Block.box(6, 0, 6, 10, 2, 10) : s.optimize();
        }
        return shape;
    }


    /// Every change goes one way: the cached shape is dropped, the block entity
    /// is marked dirty, and clients are told.
    private void changed() {
        // Cleared first so the next shape() call rebuilds it from the current rocks.
        shape = null;
        setChanged();
        // Before the entity has a level it is only marked dirty.
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }


    @Override
    public ModelData getModelData() {
        // A copy, so the renderer never sees the list change under it.
        return ModelData.builder().with(ROCKS, List.copyOf(rocks)).build();
    }


    /**
     * The keys must match the ones read() looks up.
     */
    private void write(CompoundTag data) {
        ListTag list = new ListTag();
        for (RockShapes.Rock r : rocks) {
            CompoundTag t = new CompoundTag();
            t.putFloat("X", r.x());
            t.putFloat("Y", r.y());
            t.putFloat("Z", r.z());
            t.putInt("Size", r.size());
            t.putFloat("Yaw", r.yaw());
            t.putInt("Shape", r.shape());
            t.putString("Stone", r.stone());
            list.add(t);
        }
        data.put("Rocks", list);
    }

    private void read(CompoundTag data) {
        rocks.clear();
        ListTag list = data.getListOrEmpty("Rocks");
        // Entries past MAX are dropped, so a cell never loads more than twelve rocks.
        for (int i = 0; i < list.size() && i < MAX; i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            // Stored values are clamped: x and z to -8..24, y to 0..32, size to 2..16 (the same
            // range RockItem uses). A shape of -1 with N known names wraps to N - 1.
            rocks.add(new RockShapes.Rock(
                    Mth.clamp(t.getFloatOr("X", 0), -8, 24),
                    Mth.clamp(t.getFloatOr("Y", 0), 0, 32),
                    Mth.clamp(t.getFloatOr("Z", 0), -8, 24),
                    Mth.clamp(t.getIntOr("Size", 0), 2, 16),
                    t.getFloatOr("Yaw", 0),
                    // Wrapped into the range of known shapes.
                    Math.floorMod(t.getIntOr("Shape", 0), RockShapes.NAMES.length),
                    Rocks.stone(t.getStringOr("Stone", ""))));
        }
        // The rocks were replaced, so the cached shape is stale.
        shape = null;

        // On the client, refresh the model with the new rocks.
        if (level != null && level.isClientSide()) {
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                    Block.UPDATE_IMMEDIATE);
        }
    }


    /// Stored through LegacyTags.
    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        CompoundTag data = new CompoundTag();
        HolderLookup.Provider registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        write(data);
        // Kept in a separate compound that passes through LegacyTags; loadAdditional reads it back
        // the same way.
        LegacyTags.write(out, data);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        CompoundTag data = LegacyTags.read(in);
        HolderLookup.Provider registries = in.lookup();
        read(data);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the rocks in the same layout write() produces.
        CompoundTag tag = super.getUpdateTag(registries);
        write(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's contents.
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
