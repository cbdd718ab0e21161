package com.torlevik.terrariums.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/** Soft reflective bridge to Alex's Mobs multipart anacondas: recognizes
 *  chain parts and their head, and resolves a part to the head that owns
 *  it. Absent Alex's Mobs, everything degrades to pass-through. */
public final class MultipartCompat {
    private static final Class<?> ALEX_ANACONDA_PART;

    private static final Class<?> ALEX_ANACONDA;

    private static final Method ANACONDA_GET_PARENT;

    static {
        Class<?> part = null;
        Class<?> head = null;
        Method getParent = null;

        // The head class is looked up last. If it is missing, all three values are reset, so
        // present() is false even though the part class loaded.
        try {
            part = Class.forName("com.github.alexthe666.alexsmobs.entity.EntityAnacondaPart");
            getParent = part.getMethod("getParent");
            head = Class.forName("com.github.alexthe666.alexsmobs.entity.EntityAnaconda");
        } catch (Throwable ignored) {
            // Alex's Mobs absent: all lookups stay null.
            part = null;
            head = null;
            getParent = null;
        }

        ALEX_ANACONDA_PART = part;
        ALEX_ANACONDA = head;
        ANACONDA_GET_PARENT = getParent;
    }

    private MultipartCompat() {
    }

    public static boolean present() {
        return ALEX_ANACONDA_PART != null;
    }

    /** A chain link (not the head). */
    public static boolean isLinkedPart(Entity entity) {
        return ALEX_ANACONDA_PART != null && ALEX_ANACONDA_PART.isInstance(entity);
    }

    /** Any member of a linked chain: a part or the head itself. */
    public static boolean inLinkedChain(Entity entity) {
        return isLinkedPart(entity)
                || (ALEX_ANACONDA != null && ALEX_ANACONDA.isInstance(entity));
    }

    /** What to persist for this entity: for a chain part, the entity found
     *  by following its parents; anything else itself. */
    public static Entity snapshotOwner(Entity entity) {
        if (ALEX_ANACONDA_PART == null || !ALEX_ANACONDA_PART.isInstance(entity)) {
            return entity;
        }

        // Cap the climb and stop at a missing or self parent.
        Entity owner = entity;
        // The 16-step cap ends a cycle of parents pointing at each other. A chain deeper than 16
        // ends on a part, not the head.
        for (int i = 0; i < 16 && ALEX_ANACONDA_PART.isInstance(owner); i++) {
            try {
                Object parent = ANACONDA_GET_PARENT.invoke(owner);
                // A null or non-Entity parent, or a part that is its own parent, ends the climb at
                // the current owner.
                if (parent instanceof Entity p && p != owner) {
                    owner = p;
                    continue;
                }
            } catch (Throwable ignored) {
                // Keep what we have.
            }
            break;
        }

        return owner;
    }
}
