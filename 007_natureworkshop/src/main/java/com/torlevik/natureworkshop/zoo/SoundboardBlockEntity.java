/*
 * Holds a soundboard's settings (a mob id, a sound id and a pitch) plus a powered flag, and plays
 * the chosen sound at the block. set updates the settings, marks the block for saving and sends a
 * block update, so clients get the values through getUpdatePacket and getUpdateTag. One write and
 * read pair serves both disk saves, which are wrapped through LegacyTags, and the client update
 * tag.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.block.entity.LegacyTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class SoundboardBlockEntity extends BlockEntity {
    private String mob = "";
    private String sound = "";
    private float pitch = 1.0f;
    boolean wasPowered;

    public SoundboardBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from Zoo's deferred holder, so this only works after registration has
        // run.
        super(Zoo.SOUNDBOARD_ENTITY.get(), pos, state);
    }

    @Nullable
    public Identifier mob() {
        return Identifier.tryParse(mob);
    }

    @Nullable
    public Identifier sound() {
        // An empty sound id means none is chosen, so call returns without playing.
        return sound.isEmpty() ? null : Identifier.tryParse(sound);
    }

    public float pitch() {
        return pitch;
    }

    public void set(Identifier mob, Identifier sound, float pitch) {
        this.mob = mob.toString();
        this.sound = sound.toString();
        // Out-of-range pitches are clamped, so 3.0 becomes 2.0 and 0.1 becomes 0.5.
        this.pitch = Mth.clamp(pitch, 0.5f, 2.0f);
        setChanged();
        // The block state did not change, so push the new settings to clients.
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    void call(Level level) {
        Identifier name = sound();
        if (name == null) return;
        // A registered sound resolves; an unregistered id still plays as a
        // variable-range event.
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.containsKey(name)
                ? BuiltInRegistries.SOUND_EVENT.getValue(name)
                : SoundEvent.createVariableRangeEvent(name);
        // Plays from the block's centre at volume 1 and the stored pitch. With a null player, no
        // nearby player is left out.
        level.playSound(null, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                event, SoundSource.BLOCKS, 1.0f, pitch);
    }

    private void write(CompoundTag tag) {
        tag.putString("Mob", mob);
        tag.putString("Sound", sound);
        tag.putFloat("Pitch", pitch);
        tag.putBoolean("WasPowered", wasPowered);
    }

    private void read(CompoundTag tag) {
        mob = tag.getStringOr("Mob", "");
        sound = tag.getStringOr("Sound", "");
        // A tag with no Pitch reads as 1.0, while a stored value is clamped, so a stored 0.0 loads
        // as 0.5.
        pitch = tag.contains("Pitch") ? Mth.clamp(tag.getFloatOr("Pitch", 0.0f), 0.5f, 2.0f) : 1.0f;
        wasPowered = tag.getBooleanOr("WasPowered", false);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The fields are stored as one compound tag through LegacyTags.
        CompoundTag own = new CompoundTag();
        RegistryAccess registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
        write(own);
        LegacyTags.write(output, own);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag own = LegacyTags.read(input);
        HolderLookup.Provider registries = input.lookup();
        read(own);
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the same keys as saved data, WasPowered included, written
        // directly rather than through LegacyTags.
        write(tag);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet's data comes from getUpdateTag, so clients see what write puts there.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
