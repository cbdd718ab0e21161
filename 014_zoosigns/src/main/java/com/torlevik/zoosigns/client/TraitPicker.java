package com.torlevik.zoosigns.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

/** The hook through which the mob picker opens a trait editor on a mob type; unavailable until one is set. */
public final class TraitPicker {
    private TraitPicker() {}

    /** Opens an editor on {@code type} wearing {@code look}, returning to {@code returnTo} and handing the
     *  edited look to {@code picked}. */
    @FunctionalInterface
    public interface Picker {
        void pick(EntityType<?> type, CompoundTag look, Screen returnTo, Consumer<CompoundTag> picked);
    }

    /**
     * Null until set. set(null) makes the hook unavailable again.
     */
    private static Picker picker;

    public static void set(Picker editor) {
        picker = editor;
    }

    public static boolean available() {
        return picker != null;
    }

    public static void pick(EntityType<?> type, CompoundTag look, Screen returnTo, Consumer<CompoundTag> picked) {
        // With no editor set, nothing opens and picked is never called.
        if (picker != null) picker.pick(type, look, returnTo, picked);
    }
}
