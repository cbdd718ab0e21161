/*
 * Stores the block state a lowered block stands in for, plus six per-face trims, and keeps server
 * and client in step. setOriginal and setTrim each mark the entity changed, send a block update
 * and recheck light, so the new shape is shown and lit. write() and read() use one CompoundTag
 * layout ("Original", "Trims") for saving, through LegacyTags, and for the client update tag. On
 * the client, read() drops the position's entry in LoweredBlock.PREDICTED and refreshes the model,
 * render and light only when the original or the packed trims changed. heard tells trimsAt whether
 * the stored trims are real yet.
 */
package com.torlevik.natureworkshop.trowel;

import com.torlevik.terrariums.block.entity.LegacyTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LoweredBlockEntity extends BlockEntity {

    /** What this becomes again when restored; an air original is read back as dirt. */
    private BlockState original = Blocks.DIRT.defaultBlockState();

    /** The per-face trim in pixels, indexed by {@link Direction#get3DDataValue()}. */
    private final byte[] trims = new byte[6];

    /** Set once an original has been set or read; until then {@link LoweredBlock#PREDICTED} may stand in. */
    private boolean heard;

    public LoweredBlockEntity(BlockPos pos, BlockState state) {
        // Resolves the type through the Trowel holder, so it must only be called once registration
        // has run.
        super(Trowel.LOWERED_BLOCK_ENTITY.get(), pos, state);
    }

    public BlockState original() {
        return original;
    }

    public boolean heard() {
        return heard;
    }

    public int trim(Direction face) {
        return trims[face.get3DDataValue()];
    }

    /** The trims packed four bits per face, as {@link LoweredBlock#trimOf} reads them. */
    public int packedTrims() {
        int packed = 0;
        // Face i goes into bits 4i..4i+3; for example UP (index 1) with 3 pixels adds 3 << 4 =
        // 0x30. The mask keeps each face to four bits.
        for (int i = 0; i < 6; i++) packed |= (trims[i] & 0xF) << (i * 4);
        return packed;
    }

    /** True when no face is cut. */
    public boolean untrimmed() {
        for (byte t : trims) if (t != 0) return false;
        return true;
    }

    void setOriginal(BlockState original) {
        this.original = original;
        // Once set, trimsAt reads these trims instead of a client prediction.
        heard = true;
        changed();
    }

    void setTrim(Direction face, int pixels) {
        // clamped to 0..15
        trims[face.get3DDataValue()] = (byte) Math.max(0, Math.min(15, pixels));
        changed();
    }

    private void changed() {
        setChanged();
        // Before the entity is placed in a level it is only marked dirty; the update and the light
        // check need a level.
        if (level == null) return;
        // Passing the same state as old and new makes the level send the entity's update packet
        // and rerender, without a state change.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        // the shape changed, so light through this block must be recomputed
        level.getChunkSource().getLightEngine().checkBlock(worldPosition);
    }

    private void read(CompoundTag tag) {
        // The old original and packed trims are taken here so the client can tell below whether
        // anything actually changed.
        BlockState was = original;
        int before = packedTrims();

        // A tag without "Original" leaves both the current original and heard as they were.
        if (tag.contains("Original")) {
            original = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag.getCompoundOrEmpty("Original"));
            heard = true;
        }
        if (original.isAir()) original = Blocks.DIRT.defaultBlockState();
        if (tag.contains("Trims")) {
            byte[] t = tag.getByteArray("Trims").orElse(new byte[0]);
            // A shorter stored array leaves the missing faces at 0, and entries past six are
            // ignored.
            for (int i = 0; i < 6; i++) trims[i] = i < t.length ? t[i] : 0;
        } else if (heard && untrimmed()) {
            // no stored trims: derive the top cut from the HEIGHT property
            var state = getBlockState();
            if (state.hasProperty(LoweredBlock.HEIGHT)) {
                // For example, HEIGHT 15 gives an UP trim of 1, the same top cut that legacyTrims
                // derives.
                trims[Direction.UP.get3DDataValue()] = (byte) (16 - state.getValue(LoweredBlock.HEIGHT));
            }
        }

        if (level != null && level.isClientSide()) {
            // the real shape has arrived, so the prediction is no longer needed
            LoweredBlock.PREDICTED.remove(worldPosition.asLong());
            // States are compared by identity; each block state exists as one shared instance, so
            // this detects a different original.
            if (was != original || before != packedTrims()) {
                requestModelDataUpdate();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
                level.getChunkSource().getLightEngine().checkBlock(worldPosition);
            }
        }
    }

    private void write(CompoundTag tag) {
        tag.put("Original", NbtUtils.writeBlockState(original));
        // The array is cloned, so the tag does not share storage with this entity.
        tag.putByteArray("Trims", trims.clone());
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        var tag = new CompoundTag();
        HolderLookup.Provider lookup = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        write(tag);
        LegacyTags.write(out, tag);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        CompoundTag tag = LegacyTags.read(in);
        HolderLookup.Provider lookup = in.lookup();
        read(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = super.getUpdateTag(registries);
        // The update tag carries the same two fields, so a client that receives it gets both the
        // original and the trims.
        write(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the same fields as the saved data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
