/*
 * Resolves a biome id to a registry holder, returning null instead of throwing when either the
 * biome registry or the id is absent.
 */
package com.torlevik.biomepalette.tint;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/** Looks up a biome by id in whatever registry access the caller provides. */
public final class BiomeLookup {

    private BiomeLookup() {
    }

    @Nullable
    public static class_6880<class_1959> resolve(class_5455 access, class_2960 id) {
        class_2378<class_1959> registry = access.method_33310(class_7924.field_41236).orElse(null);
        if (registry == null) {
            return null;
        }
        // The key is built against the same registry key used to fetch the registry above, so an
        // id with no entry there gives null.
        return registry.method_40264(class_5321.method_29179(class_7924.field_41236, id)).orElse(null);
    }
}
