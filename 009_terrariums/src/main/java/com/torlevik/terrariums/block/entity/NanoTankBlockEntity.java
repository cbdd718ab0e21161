package com.torlevik.terrariums.block.entity;

import com.torlevik.terrariums.block.NanoTankBlock;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.habitat.HabitatGroups;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * A Nano Tank: up to four small {@link TerrariumBlockEntity} slot tanks sharing one block, each with
 * its own wet bit. Slot tanks are created lazily and ticked, saved and synced through this BE.
 */
public class NanoTankBlockEntity extends BlockEntity {
    private final TerrariumBlockEntity[] tanks = new TerrariumBlockEntity[4];

    /**
     * One bit per slot, 1 = wet. A negative value means unset: {@link #wet(int)} then follows
     * whether the block is an aquarium.
     */
    private int wetBits = -1;

    public static final ModelProperty<int[]> FRAMES = new ModelProperty<>();

    /** Frames used for slots whose tank has no frame of its own. */
    public static final int[] DEFAULT_FRAMES = {0, 3, 2};

    public NanoTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NANO_TANK.get(), pos, state);
    }

    /**
     * The number of slots for the current block state.
     */
    public int count() {
        return NanoTankBlock.count(getBlockState());
    }

    /**
     * A slot's tank, created if needed, or null when the slot is outside the current count.
     */
    @Nullable
    public TerrariumBlockEntity tank(int slot) {
        if (slot >= 0 && slot < count()) {
            return slot(slot);
        }
        return null;
    }

    /**
     * A slot's tank only if it already exists; never creates one.
     */
    @Nullable
    public TerrariumBlockEntity existing(int slot) {
        // This checks against a fixed 4 rather than count(), so tanks in slots beyond the current
        // count stay reachable.
        return slot >= 0 && slot < 4 ? tanks[slot] : null;
    }

    /**
     * A slot BE's ordinal in this BE, or -1.
     */
    public int slotOf(TerrariumBlockEntity tank) {
        for (int i = 0; i < 4; i++) {
            if (tanks[i] == tank) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Serve one slot's tank, creating it with its nano form and this BE's level on first use.
     */
    private TerrariumBlockEntity slot(int ordinal) {
        if (tanks[ordinal] == null) {
            // Slot tanks share this block's position and state. setLevel and setBlockState pass
            // later changes on to every tank that exists.
            tanks[ordinal] = new TerrariumBlockEntity(this.worldPosition, this.getBlockState());
            // The form captures the slot's wetness only at creation. Later changes reach it only
            // through setWet or readWet.
            tanks[ordinal].setFormOverride(TankForm.nano(ordinal, wet(ordinal)));
            if (this.level != null) {
                tanks[ordinal].setLevel(this.level);
            }
        }
        return tanks[ordinal];
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        for (TerrariumBlockEntity t : tanks) {
            if (t != null) {
                t.setLevel(level);
            }
        }
    }

    @Override
    public void setBlockState(BlockState state) {
        super.setBlockState(state);
        for (TerrariumBlockEntity t : tanks) {
            if (t != null) {
                t.setBlockState(state);
            }
        }
    }

    /**
     * Set up a standalone habitat for every current slot.
     */
    public void setUp(ServerLevel level) {
        for (int i = 0; i < count(); i++) {
            HabitatGroups.setUpAlone(level, this.worldPosition, slot(i));
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        TerrariumBlock.removing(pos, false);
        if (this.level instanceof ServerLevel serverLevel) {
            this.evacuate(serverLevel, pos);
        }
    }

    /**
     * Move every slot's habitat contents out to the given position.
     */
    public void evacuate(ServerLevel level, BlockPos where) {
        // All four slots are evacuated, including slots that are beyond the current count but
        // still hold a tank.
        for (TerrariumBlockEntity t : tanks) {
            if (t != null && t.hasHabitat()) {
                t.evacuateTo(level, where);
            }
        }
    }

    /**
     * Whether a slot is wet. While no bits are set, this follows whether the block is an aquarium.
     */
    public boolean wet(int slot) {
        // Bit n is slot n. For example, 0b0101 makes slots 0 and 2 wet. While the value is
        // negative, every slot follows the block's aquarium flag.
        return wetBits < 0 ? getBlockState().getBlock() instanceof TerrariumBlock t && t.isAquarium()
                : (wetBits >> slot & 1) != 0;
    }

    /**
     * Set one slot's wet bit, push it onto that slot's form override if the tank exists, then mark
     * this BE changed.
     */
    public void setWet(int slot, boolean wet) {
        if (wetBits < 0) {
            // Before the first explicit change, copy the inherited fallback into all four bits so
            // the other slots keep their wetness. Every slot shares that fallback, so reading slot
            // 0 is enough.
            wetBits = wet(0) ? 0b1111 : 0;
        }
        wetBits = wet ? wetBits | 1 << slot : wetBits & ~(1 << slot);
        if (tanks[slot] != null) {
            tanks[slot].setFormOverride(TankForm.nano(slot, wet));
        }
        setChanged();
    }

    /**
     * Read the saved wet bitmask, if present, and refresh the form of every existing slot tank.
     */
    private void readWet(CompoundTag tag) {
        if (!tag.contains("Wet")) {
            return;
        }
        wetBits = tag.getIntOr("Wet", 0);
        for (int i = 0; i < 4; i++) {
            if (tanks[i] != null) {
                tanks[i].setFormOverride(TankForm.nano(i, wet(i)));
            }
        }
    }

    /**
     * Per-slot frames for the model: a tank's own frame where it has one, else the default.
     */
    public int[] frames() {
        // This clones the array so the model can never mutate the shared defaults. A negative
        // nanoFrame means the tank has no frame of its own.
        int[] out = DEFAULT_FRAMES.clone();
        for (int i = 0; i < 3; i++) {
            if (tanks[i] != null && tanks[i].nanoFrame() >= 0) {
                out[i] = tanks[i].nanoFrame();
            }
        }
        return out;
    }

    @Override
    public ModelData getModelData() {
        return ModelData.builder().with(FRAMES, frames()).build();
    }

    /**
     * On the client, refresh the model data and redraw the block.
     */
    private void redraw() {
        if (this.level != null && this.level.isClientSide()) {
            this.requestModelDataUpdate();
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
        }
    }

    /**
     * Tick every current slot tank, first setting up a habitat for any slot that lacks one.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, NanoTankBlockEntity nano) {
        if (level instanceof ServerLevel serverLevel) {
            for (int i = 0; i < nano.count(); i++) {
                TerrariumBlockEntity tank = nano.slot(i);
                // A slot that has no habitat yet gets a standalone one before its first tick.
                if (!tank.hasHabitat()) {
                    HabitatGroups.setUpAlone(serverLevel, pos, tank);
                }
                TerrariumBlockEntity.serverTick(level, pos, state, tank);
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        CompoundTag tag = new CompoundTag();
        writeTag(tag, registries());
        LegacyTags.write(out, tag);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        readTag(LegacyTags.read(in), in.lookup());
    }

    /**
     * The registries this BE serializes with, or {@link RegistryAccess#EMPTY} without a level.
     */
    private HolderLookup.Provider registries() {
        return this.level != null ? this.level.registryAccess() : RegistryAccess.EMPTY;
    }

    /**
     * Write every slot (an empty tag for a missing tank) and the raw wet bits.
     */
    private void writeTag(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < 4; i++) {
            // The empty tag keeps each list index equal to its slot ordinal. readTag skips empty
            // entries, so missing tanks are not created on load.
            list.add(tanks[i] == null ? new CompoundTag() : tanks[i].saveWithoutMetadata(registries));
        }
        tag.put("Tanks", list);
        // This stores -1 when the bits are unset. readWet then restores -1, so the aquarium
        // fallback survives a save and load.
        tag.putInt("Wet", this.wetBits);
    }

    private void readTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Wet bits are read before the slots load, so any tank that slot() creates here gets a
        // nano form with the loaded wetness.
        readWet(tag);
        ListTag list = tag.getListOrEmpty("Tanks");
        // Entries beyond the fourth are ignored.
        for (int i = 0; i < Math.min(4, list.size()); i++) {
            CompoundTag one = list.getCompoundOrEmpty(i);
            if (!one.isEmpty()) {
                slot(i).loadWithComponents(LegacyTags.input(one, registries));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Wet", this.wetBits);
        // Only current slots go out, as keys N0 to N3. The receiving side tests each key, so
        // absent slots are left untouched.
        for (int i = 0; i < count(); i++) {
            tag.put("N" + i, slot(i).getUpdateTag(registries));
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(ValueInput in) {
        CompoundTag tag = LegacyTags.read(in);
        readWet(tag);
        for (int i = 0; i < 4; i++) {
            if (tag.contains("N" + i)) {
                slot(i).acceptSync(tag.getCompoundOrEmpty("N" + i), in.lookup());
            }
        }
        // Model data is refreshed after the slots accept their data, so frames() sees the new
        // frames.
        redraw();
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this,
                (be, registries) -> {
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("Wet", this.wetBits);
                    for (int i = 0; i < count(); i++) {
                        ClientboundBlockEntityDataPacket one = this.slot(i).getUpdatePacket();
                        if (one != null) {
                            tag.put("N" + i, one.getTag());
                        }
                    }
                    return tag;
                });
    }

    public void onDataPacket(Connection net, ValueInput in) {
        CompoundTag tag = LegacyTags.read(in);
        readWet(tag);
        for (int i = 0; i < 4; i++) {
            if (tag.contains("N" + i)) {
                slot(i).acceptSync(tag.getCompoundOrEmpty("N" + i), in.lookup());
            }
        }
        redraw();
    }
}
