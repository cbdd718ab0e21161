// Stand-in for Minecraft's CustomData (not served here): an immutable wrapper of a CompoundTag stored as an item component.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, c -> c.tag);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Stores {@code tag} as the component, or removes the component when the tag is empty. */
    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    /** Edits a copy of the stack's tag and stores it back. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> edit) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        edit.accept(copy);
        set(type, stack, copy);
    }

    public CustomData update(Consumer<CompoundTag> edit) {
        CompoundTag copy = copyTag();
        edit.accept(copy);
        return new CustomData(copy);
    }

    public CompoundTag copyTag() { return tag.copy(); }
    /** The tag itself; callers must not change it. */
    public CompoundTag getUnsafe() { return tag; }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }
    public int size() { return tag.size(); }
    /**
     * Every key must be exactly equal here; Minecraft's check also accepts nested compounds and
     * lists that only partly match.
     */
    public boolean matchedBy(CompoundTag other) {
        for (String key : other.keySet()) if (!other.get(key).equals(tag.get(key))) return false;
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
