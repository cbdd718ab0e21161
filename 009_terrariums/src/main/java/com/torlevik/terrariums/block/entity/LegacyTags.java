package com.torlevik.terrariums.block.entity;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Bridges the compound-tag code of these mods to the value input/output API: a block entity's
 * fields are written and read as one compound tag, flat at the top level as before, entities are
 * saved to and loaded from tags, UUIDs are kept as the usual four-int arrays.
 */
public final class LegacyTags {

    /** Every top-level field of the input as one compound, and back. */
    private static final MapCodec<CompoundTag> WHOLE = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private LegacyTags() {}

    /** Writes a compound's fields into the output. */
    public static void write(ValueOutput out, CompoundTag tag) {
        // The compound's keys land at the top level of the output, beside anything else written to
        // it, so they must not reuse those keys.
        out.store(WHOLE, tag);
    }

    /** Every field of the input, as one compound. */
    public static CompoundTag read(ValueInput in) {
        // A missing or unreadable input gives an empty compound, so callers fall back to their
        // defaults.
        return in.read(WHOLE).orElseGet(CompoundTag::new);
    }

    /** A value input reading the given tag. */
    public static ValueInput input(CompoundTag tag, HolderLookup.Provider registries) {
        // Problems met while reading are discarded, not reported.
        return TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
    }

    /** The entity's saved data, without its type id. */
    public static CompoundTag saveEntity(Entity entity) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(out);
        // The result has no type id, so the caller must know the entity type to recreate it.
        return out.buildResult();
    }

    /** Loads saved data into an entity. */
    public static void loadEntity(Entity entity, CompoundTag tag) {
        entity.load(input(tag, entity.registryAccess()));
    }

    /** A new entity of the type in the level, or null when the type cannot be created. */
    public static Entity create(EntityType<?> type, Level level, EntitySpawnReason reason) {
        // May return null, so callers must check the result.
        return type.create(level, reason);
    }

    public static void putUUID(CompoundTag tag, String key, UUID uuid) {
        // Stored as four ints, most significant first.
        tag.putIntArray(key, UUIDUtil.uuidToIntArray(uuid));
    }

    public static Optional<UUID> getUUID(CompoundTag tag, String key) {
        // A missing key or an array that is not four ints long gives an empty result instead of an
        // error.
        return tag.getIntArray(key).filter(a -> a.length == 4).map(UUIDUtil::uuidFromIntArray);
    }
}
