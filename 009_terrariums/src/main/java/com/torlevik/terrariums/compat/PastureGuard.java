/*
 * Resolves Cobblemon's PokemonEntity, its getPokemon method and getTetheringId on that method's
 * return type in the static initializer. AVAILABLE is true only when all three resolve. saveToNBT
 * is looked up separately, so if it is missing, snapshot rewriting is disabled while isTethered
 * keeps working. isTethered reports a non-null tethering id. prepareDisplaySnapshot rewrites a
 * caller-owned snapshot tag in place.
 */
package com.torlevik.terrariums.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** Reflective bridge to Cobblemon: tells whether a pokémon entity is
 *  tethered to a pasture and prepares display snapshots of such pokémon.
 *  Absent Cobblemon, the guard collapses to a pass-through. */
public final class PastureGuard {
    private static final boolean AVAILABLE;

    private static Class<?> pokemonEntity;

    private static Method getPokemon;

    private static Method getTetheringId;

    private static Method savePokemon;

    /**
     * A single warning flag is shared by the static initializer and every snapshot call. It is a
     * plain static boolean.
     */
    private static boolean loggedSnapshotFailure;

    static {
        boolean ok = false;
        try {
            pokemonEntity = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
            getPokemon = pokemonEntity.getMethod("getPokemon");
            // The lookup uses getPokemon's declared return type, so the pokemon class is never
            // named.
            getTetheringId = getPokemon.getReturnType().getMethod("getTetheringId");
            ok = true;
            LogUtils.getLogger().info("Terrariums: Cobblemon pasture guard active");
        } catch (Throwable ignored) {
            // pass-through
        }
        AVAILABLE = ok;

        if (AVAILABLE) {
            try {
                savePokemon = getPokemon.getReturnType().getMethod("saveToNBT", RegistryAccess.class, CompoundTag.class);
            } catch (ReflectiveOperationException | LinkageError ex) {
                logSnapshotFailure(ex);
            }
        }
    }

    private PastureGuard() {
    }

    /** For a tethered pokémon, replaces the snapshot's Tethering entry with
     *  a copy of its Pokémon data stripped of TetheringId. */
    public static void prepareDisplaySnapshot(Entity entity, CompoundTag snapshot) {
        // Snapshots with no Tethering key are left untouched.
        if (!AVAILABLE || !pokemonEntity.isInstance(entity) || !snapshot.contains("Tethering")) {
            return;
        }
        if (savePokemon == null) {
            return;
        }
        // InvocationTargetException is a ReflectiveOperationException, so exceptions thrown inside
        // the invoked methods are caught and logged. Other runtime exceptions from this block
        // propagate.
        try {
            Object pokemon = getPokemon.invoke(entity);
            if (pokemon == null) {
                return;
            }
            // The result is used only when saveToNBT returns a non-empty CompoundTag.
            Object encoded = savePokemon.invoke(pokemon, entity.level().registryAccess(), new CompoundTag());
            if (!(encoded instanceof CompoundTag data) || data.isEmpty()) {
                return;
            }

            // The copy means removing TetheringId does not change the tag that saveToNBT returned.
            CompoundTag displayPokemon = data.copy();
            displayPokemon.remove("TetheringId");
            snapshot.put("Pokemon", displayPokemon);
            // Tethering is removed last, so a throw at any earlier step leaves it in place.
            snapshot.remove("Tethering");
        } catch (ReflectiveOperationException | LinkageError ex) {
            // Leave the snapshot as it is; warn once.
            logSnapshotFailure(ex);
        }
    }

    private static void logSnapshotFailure(Throwable failure) {
        if (loggedSnapshotFailure) {
            return;
        }
        loggedSnapshotFailure = true;
        LogUtils.getLogger().warn(
                "Terrariums: Cobblemon pasture display snapshot unavailable: {}",
                failure.toString());
    }

    public static boolean isTethered(Entity entity) {
        if (!AVAILABLE || !pokemonEntity.isInstance(entity)) {
            return false;
        }

        try {
            Object pokemon = getPokemon.invoke(entity);
            if (pokemon == null) {
                return false;
            }

            // Tethered means a non-null tethering id. A missing pokemon or any failure reports
            // false.
            return getTetheringId.invoke(pokemon) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
