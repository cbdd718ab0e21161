package com.torlevik.terrariums.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Mirrors an entity's non-static, non-final primitive fields (walking up its class
 * hierarchy, skipping {@code net.minecraft.*}) host→dummy, up to {@link #MAX_FIELDS}.
 *
 * <p>Sync policy per field: floats and doubles ease toward the shipped value by
 * {@link #EASE}; counters only ever move forward; flags and bytes copy. A counter lagging
 * more than {@link #RESTART_GAP} behind its snapshot means the host's value restarted
 * and is adopted outright.
 */
public final class FieldMirror {

    /**
     * Field lists are computed once per concrete class and shared across callers.
     */
    private static final Map<Class<?>, Field[]> CACHE = new ConcurrentHashMap<>();
    private static final int MAX_FIELDS = 48;
    /** Fraction of the local→target gap closed per read for eased fields. */
    private static final float EASE = 0.35F;
    /** Counter laggard beyond this many ticks = host restart → adopt outright. */
    private static final int RESTART_GAP = 10;

    private FieldMirror() {}

    /**
     * Tag keys are array positions, so a read lines up with a write only when both sides resolve
     * the class to the same list in the same order.
     */
    private static Field[] fieldsOf(Class<?> type) {
        return CACHE.computeIfAbsent(type, root -> {
            List<Field> found = new ArrayList<>();
            for (Class<?> k = root; k != null && k != Object.class; k = k.getSuperclass()) {
                // Skips only this class's own fields; the walk still continues into its
                // superclasses.
                if (k.getName().startsWith("net.minecraft.")) continue;
                for (Field f : k.getDeclaredFields()) {
                    int mods = f.getModifiers();
                    if (Modifier.isStatic(mods) || Modifier.isFinal(mods)) continue;
                    if (!f.getType().isPrimitive()) continue;
                    // HAWaterAnimal's prevRoll/currentRoll are left to the dummy.
                    if (k.getName().equals("dev.hybridlabs.aquatic.entity.base.HAWaterAnimal")
                            && (f.getName().equals("prevRoll") || f.getName().equals("currentRoll"))) continue;
                    // The giant squid's own fields are not mirrored; its pitch goes through AquaticPitchCompat.
                    if (k.getName().equals("com.github.alexthe666.alexsmobs.entity.EntityGiantSquid")) continue;
                    // A field that cannot be made accessible is dropped, which shifts every later
                    // index.
                    try {
                        f.setAccessible(true);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    found.add(f);
                    // The cap keeps the first 48 in walk order, subclass fields before superclass
                    // fields.
                    if (found.size() >= MAX_FIELDS) return found.toArray(new Field[0]);
                }
            }
            return found.toArray(new Field[0]);
        });
    }

    /** host→dummy, once per snapshot. */
    public static void write(Entity entity, CompoundTag tag) {
        Field[] fields = fieldsOf(entity.getClass());
        if (fields.length == 0) return;
        CompoundTag out = new CompoundTag();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            try {
                Class<?> t = f.getType();
                String key = String.valueOf(i);
                // A char field takes a slot but matches no branch, so its key is never written and
                // read skips it.
                if (t == int.class) out.putInt(key, f.getInt(entity));
                else if (t == float.class) out.putFloat(key, f.getFloat(entity));
                else if (t == boolean.class) out.putBoolean(key, f.getBoolean(entity));
                else if (t == double.class) out.putDouble(key, f.getDouble(entity));
                else if (t == long.class) out.putLong(key, f.getLong(entity));
                else if (t == short.class) out.putShort(key, f.getShort(entity));
                else if (t == byte.class) out.putByte(key, f.getByte(entity));
            } catch (Throwable ignored) {}
        }
        // Nothing is shipped when every field failed or none matched. read then returns early on
        // the missing "Fields" tag.
        if (!out.isEmpty()) tag.put("Fields", out);
    }

    /** Dummy field ← shipped value, applying the per-type sync policy. */
    public static void read(Entity dummy, CompoundTag tag, boolean freshSnapshot) {
        if (!tag.contains("Fields")) return;
        CompoundTag in = tag.getCompoundOrEmpty("Fields");
        Field[] fields = fieldsOf(dummy.getClass());
        for (int i = 0; i < fields.length; i++) {
            String key = String.valueOf(i);
            // A missing key leaves that dummy field untouched.
            if (!in.contains(key)) continue;
            Field f = fields[i];
            try {
                Class<?> t = f.getType();
                if (t == float.class) {
                    // Each read closes 35% of the gap: local 0 toward 10 gives 3.5, then 5.775.
                    float local = f.getFloat(dummy);
                    float target = in.getFloatOr(key, 0f);
                    // A non-finite local value adopts the target outright, or it would stay non-finite.
                    f.setFloat(dummy, Float.isFinite(local) ? local + (target - local) * EASE : target);
                } else if (t == double.class) {
                    double local = f.getDouble(dummy);
                    double target = in.getDoubleOr(key, 0d);
                    f.setDouble(dummy, Double.isFinite(local) ? local + (target - local) * EASE : target);
                } else if (t == int.class) {
                    int local = f.getInt(dummy);
                    int target = in.getIntOr(key, 0);
                    // Forward or equal values always apply. With local 100, target 95 (lag 5) is
                    // ignored and target 80 (lag 20) is adopted as a restart.
                    if (target >= local || local - target > RESTART_GAP) f.setInt(dummy, target);
                } else if (t == long.class) {
                    long local = f.getLong(dummy);
                    long target = in.getLongOr(key, 0L);
                    if (target >= local || local - target > RESTART_GAP) f.setLong(dummy, target);
                } else if (t == short.class) {
                    short local = f.getShort(dummy);
                    short target = in.getShortOr(key, (short) 0);
                    if (target >= local || local - target > RESTART_GAP) f.setShort(dummy, target);
                } else if (t == boolean.class) {
                    // Booleans and bytes copy outright; bytes are not treated as counters.
                    f.setBoolean(dummy, in.getBooleanOr(key, false));
                } else if (t == byte.class) {
                    f.setByte(dummy, in.getByteOr(key, (byte) 0));
                }
            } catch (Throwable ignored) {}
        }
    }
}
