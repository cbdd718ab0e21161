// Stand-in for Minecraft's TypedEntityData (not served here): saved entity / block-entity data tagged with its type, stored as an item component.
package net.minecraft.world.item.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

public final class TypedEntityData<IdType> {
    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    public IdType type() { return type; }
    public CompoundTag copyTagWithoutId() { return tag.copy(); }
    public CompoundTag getUnsafe() { return tag; }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }

    /** Loads the data into an entity (its saved fields are merged over the entity's own). */
    public void loadInto(Entity entity) {
        CompoundTag merged = entity.saveWithoutId(new CompoundTag());
        java.util.UUID keep = entity.getUUID();
        merged.merge(tag);
        entity.load(merged);
        entity.setUUID(keep);
    }

    /**
     * Always loads and returns true here; Minecraft returns false on a type mismatch or when
     * nothing changed.
     */
    public boolean loadInto(BlockEntity be, HolderLookup.Provider registries) {
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof TypedEntityData<?> d && d.type == type && d.tag.equals(tag); }
    @Override public int hashCode() { return 31 * System.identityHashCode(type) + tag.hashCode(); }
    @Override public String toString() { return type + tag.toString(); }
}
