package com.torlevik.terrariums.block.entity;

import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.FormTankBlock;
import com.torlevik.terrariums.block.TankLightBlock;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.habitat.CraftShell;
import com.torlevik.terrariums.habitat.FormShape;
import com.torlevik.terrariums.habitat.RoundShape;
import com.torlevik.terrariums.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * A tank light's settings: the hood material (also kept in the block's style), the bulb colour and
 * an optional housing block whose textures the hood wears. On the client it also keeps the
 * outline of the tank below, which its model takes.
 */
public class TankLightBlockEntity extends BlockEntity {
    /** The housing block id handed to the model; empty for the styled hood. */
    public static final ModelProperty<String> MODEL_HOUSING = new ModelProperty<>();

    private int style;
    /**
     * Default bulb colour when none has been chosen.
     */
    private int colour = 0xFFF3D0;
    /**
     * Empty means the styled hood is drawn instead of a housing block.
     */
    private String housing = "";
    /** Client only: the outline of the tank below, or null when it stands on a plain tank. */
    @Nullable
    private transient RoundShape.Key outline;

    public TankLightBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TANK_LIGHT.get(), pos, state);
        // Keeps style in step with the block state; a state without STYLE leaves it at 0.
        if (state.hasProperty(TankLightBlock.STYLE)) style = state.getValue(TankLightBlock.STYLE);
    }

    public int rimStyle() { return style; }
    /** The bulb colour, 0xRRGGBB. */
    public int colour() { return colour; }
    public String housingBlockId() { return housing; }

    /** Whether the light takes its tank's shape (its model draws it then). */
    public boolean shaped() {
        return outline != null;
    }

    /** Applies the picker's choice: style, colour and housing, and syncs it to the clients. */
    public void configure(int style, int colour, String housingBlock) {
        // Clamped to the material range: with 4 materials, 9 becomes 3 and -2 becomes 0.
        this.style = Math.max(0, Math.min(TankRims.materialCount() - 1, style));
        // The top byte is dropped: 0x80FF0000 becomes 0xFF0000.
        this.colour = colour & 0xFFFFFF;
        this.housing = housingBlock == null ? "" : housingBlock;
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // A changed style is synced through the block state; otherwise an update is sent so
            // clients still receive the new colour and housing.
            if (state.hasProperty(TankLightBlock.STYLE) && state.getValue(TankLightBlock.STYLE) != this.style) {
                level.setBlock(worldPosition, state.setValue(TankLightBlock.STYLE, this.style), Block.UPDATE_ALL);
            } else {
                level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
            }
        }
    }

    /** Client: the tank below changed its outline; redraw when it differs. */
    public void tankOutlineChanged(RoundShape.Key now) {
        // Null-safe comparison; an unchanged outline does not trigger a redraw.
        if (now == null ? outline == null : now.equals(outline)) return;
        outline = now;
        redraw();
    }

    private void redraw() {
        if (level != null && level.isClientSide()) {
            // Model data must be refreshed before the rerender request, or the model would be
            // rebuilt from the old data.
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
        }
    }

    @Override
    public ModelData getModelData() {
        ModelData.Builder b = ModelData.builder().with(MODEL_HOUSING, housing);
        // A light on a plain tank passes only the housing; the inside and drop flags stay unset.
        if (outline == null) return b.build();
        b.with(RoundShape.MODEL_KEY, outline);
        // A crafted tank whose top stays open takes the light inside; a lower top lets it drop.
        if (level != null && level.getBlockEntity(worldPosition.below()) instanceof TerrariumBlockEntity tank
                && tank.form() != null && tank.form().crafted() && !tank.form().nano()) {
            CraftShell shell = CraftShell.of(tank.form(), tank.formFacing(), tank.formSpan(), tank.size());
            // Open needs both the shell to stay open up to its top and the tank block's OPEN state
            // to be set.
            boolean open = shell.openFrom() <= shell.top() + 1 && openTop(level.getBlockState(worldPosition.below()));
            b.with(FormShape.MODEL_INSIDE, open);
            // Never positive: a top at 12 gives a drop of -4, and a top at 20 gives 0.
            if (!open) b.with(FormShape.MODEL_DROP, (float) Math.min(0, topOf(shell) - 16));
        }
        return b.build();
    }

    private static boolean openTop(BlockState tank) {
        return tank.hasProperty(TerrariumBlock.OPEN) && tank.getValue(TerrariumBlock.OPEN);
    }

    /** The top of a shell's frame and habitat, in pixels. */
    private static int topOf(CraftShell shell) {
        // Only voxel layers above the frame top are scanned, from y = 31 down. The highest filled
        // layer y maps to (y + 2) / 2 pixels, so layer 25 gives 13. If none is filled, the result
        // is the frame top.
        int top = shell.top() + 1;
        for (int y = 31; y >= 0 && y / 2 + 1 > top; y--)
            for (int z = 0; z < 32; z++)
                for (int x = 0; x < 32; x++)
                    if (shell.vox(x, y, z) != 0) return (y + 2) / 2;
        return top;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The fields are written flat at the top level.
        LegacyTags.write(out, writeTag(new CompoundTag()));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        readTag(LegacyTags.read(in));
    }

    private CompoundTag writeTag(CompoundTag tag) {
        tag.putInt("Style", style);
        tag.putInt("Colour", colour);
        tag.putString("Housing", housing);
        return tag;
    }

    private void readTag(CompoundTag tag) {
        // Style and colour keep their current values when their keys are missing, but housing
        // falls back to empty.
        style = tag.getIntOr("Style", style);
        colour = tag.getIntOr("Colour", colour);
        housing = tag.getStringOr("Housing", "");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same fields the save holds.
        return writeTag(new CompoundTag());
    }

    @Override
    public void handleUpdateTag(ValueInput in) {
        readTag(LegacyTags.read(in));
        // The client rebuilds the model so the new housing or colour shows.
        redraw();
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the update tag built above.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
