package com.torlevik.biomepalette.mixin;

import java.nio.file.Path;

import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private data folder of {@code SavedDataStorage}. */
@Mixin(SavedDataStorage.class)
public interface SavedDataStorageAccessor {

    /**
     * The accessor name must match the field in SavedDataStorage, or the mixin fails when applied.
     */
    @Accessor("dataFolder")
    Path biomepalette$dataFolder();
}
