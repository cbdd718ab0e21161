/*
 * Turns a held item stack into a Source, meaning an entity type plus optional entity tag data, or
 * null when the item holds no mob. Spawn eggs take their type from the egg and their data from the
 * entity-data component, falling back to an EntityTag inside custom data. Mob buckets take their
 * type from the first EntityType-typed field found in the item's class hierarchy, cached per
 * class, and their data from the bucket entity data or the custom data. remainderFor gives what is
 * handed back after a release.
 */
package com.torlevik.terrariums.compat;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TypedEntityData;

/** Reads a catchable mob out of an item stack: spawn eggs through
 *  SpawnEggItem.getType, mob buckets through their EntityType field,
 *  found by reflection and cached per item class. */
public final class MobSources {
    /**
     * The cache is keyed by the concrete item class. ConcurrentHashMap.computeIfAbsent stores
     * nothing when the mapping function returns null, so a class with no such field is searched
     * again on every call.
     */
    private static final Map<Class<?>, Field> BUCKET_TYPE_FIELD = new ConcurrentHashMap<>();

    private MobSources() {
    }

    /**
     * data is null when the stack carries no non-empty entity data.
     */
    public record Source(EntityType<?> type, @Nullable CompoundTag data) {
    }

    /** The release source for a held item, or null if it can't hatch a mob. */
    @Nullable
    public static Source from(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        if (stack.getItem() instanceof SpawnEggItem) {
            EntityType<?> type = SpawnEggItem.getType(stack);

            return type == null ? null : new Source(type, entityTagOf(stack));
        }
        if (stack.getItem() instanceof MobBucketItem) {
            EntityType<?> type = bucketType((MobBucketItem) stack.getItem());

            return type == null ? null : new Source(type, customData(stack));
        }

        return null;
    }

    @Nullable
    private static EntityType<?> bucketType(MobBucketItem bucket) {
        Field field = BUCKET_TYPE_FIELD.computeIfAbsent(bucket.getClass(), cls -> {
            // The walk climbs from the concrete class up to, but not including, Object. The first
            // match is taken in getDeclaredFields order, which the JDK does not specify, so a
            // class with two EntityType fields could yield either one.
            for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (EntityType.class.isAssignableFrom(f.getType())) {
                        try {
                            // If setAccessible throws, the search moves on to the next matching
                            // field.
                            f.setAccessible(true);

                            return f;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }

            return null;
        });
        if (field == null) {
            return null;
        }

        try {
            return (EntityType<?>) field.get(bucket);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static CompoundTag customData(ItemStack stack) {
        // Bucket entity data wins, and custom data is used only when the bucket data is missing or
        // empty.
        CustomData data = stack.get(DataComponents.BUCKET_ENTITY_DATA);
        if (data == null || data.isEmpty()) {
            data = stack.get(DataComponents.CUSTOM_DATA);
        }

        return (data == null || data.isEmpty()) ? null : data.copyTag();
    }

    @Nullable
    private static CompoundTag entityTagOf(ItemStack stack) {
        // Entity data wins when its tag is non-empty. Otherwise the only fallback is an EntityTag
        // compound nested in custom data, and custom data without that key gives null.
        TypedEntityData<EntityType<?>> entityData = stack.get(DataComponents.ENTITY_DATA);
        if (entityData != null) {
            CompoundTag tag = entityData.copyTagWithoutId();
            if (!tag.isEmpty()) {
                return tag;
            }
        }
        CompoundTag tag = customData(stack);

        return (tag != null && tag.contains("EntityTag")) ? tag.getCompoundOrEmpty("EntityTag") : null;
    }

    /** What the player gets back: a plain bucket for a mob bucket,
     *  nothing otherwise. */
    public static ItemStack remainderFor(ItemStack stack) {
        // Spawn eggs and every other item get ItemStack.EMPTY.
        if (stack.getItem() instanceof MobBucketItem) {
            return new ItemStack(Items.BUCKET);
        }

        return ItemStack.EMPTY;
    }
}
