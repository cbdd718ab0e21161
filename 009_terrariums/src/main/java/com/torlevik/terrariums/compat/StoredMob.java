package com.torlevik.terrariums.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.torlevik.terrariums.block.entity.LegacyTags;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Captures a live mob into an item and releases it again. The entity is stored as a plain
 * {@link CompoundTag} inside the item's custom data.
 */
public final class StoredMob
{
    /** Set once a mob has been captured into the item. */
    public static final String KEY_HAS_ENTITY = "has_entity";
    /** The stored mob's entity-type id, e.g. {@code minecraft:pufferfish}. */
    public static final String KEY_ENTITY_TYPE = "entity_type";
    /** The mob's entity NBT as saved. */
    public static final String KEY_ENTITY_DATA = "entity_data";
    /** The mob's display name as JSON. */
    public static final String KEY_ENTITY_NAME = "entity_name";

    /**
     * Entity types that can never be captured, listed in the {@code terrariums:cryo_blacklist} tag.
     */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> REFUSED =
            net.minecraft.tags.TagKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("terrariums", "cryo_blacklist"));

    private StoredMob()
    {
    }

    // ---- The item's payload: a single CustomData COMPONENT holding a saved mob ---------------------

    private static CompoundTag payload(final ItemStack stack)
    {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing component reads as an empty tag, so callers can read with defaults.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void writePayload(final ItemStack stack, final CompoundTag tag)
    {
        // An empty tag removes the component, so an emptied item matches one that never held a
        // mob.
        if (tag.isEmpty())
        {
            stack.remove(DataComponents.CUSTOM_DATA);
        }
        else
        {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        // An item holding a mob must not stack.
        stack.set(DataComponents.MAX_STACK_SIZE,
                tag.getBooleanOr(KEY_HAS_ENTITY, false) ? 1 : stack.getItem().getDefaultMaxStackSize());
    }

    /** @return {@code true} when the stack holds a stored mob. */
    public static boolean has(final ItemStack stack)
    {
        return payload(stack).getBooleanOr(KEY_HAS_ENTITY, false);
    }

    // ---- Compat entity model (multipart collapse) --------------------------------------------------

    /**
     * Resolve {@code entity} to the entity that owns it, so capturing a part of a multipart mob
     * captures the whole. Three ways a part is tied to its owner, tried in order at each step:
     * <ol>
     *   <li>NeoForge's {@link PartEntity} contract ({@code getParent}).</li>
     *   <li>{@link MultipartCompat}'s linked-part owner.</li>
     *   <li>A reflective {@linkplain #parentOf parent accessor}.</li>
     * </ol>
     * The walk stops at a missing link, a self-link or a player. For a plain single entity all three
     * fall through and it is returned unchanged.
     */
    public static Entity owner(final Entity entity)
    {
        Entity at = entity;
        // If a chain is longer than 16 links, the entity reached after 16 steps is returned, not
        // the top owner.
        for (int i = 0; i < 16 ; i++) // bound against cycles
        {
            Entity up;
            if (at instanceof PartEntity<?> part)
            {
                up = part.getParent();
            }
            else if (MultipartCompat.isLinkedPart(at))
            {
                up = MultipartCompat.snapshotOwner(at);
            }
            else
            {
                up = parentOf(at);
            }
            // A self-link would loop without progress. Stopping at a player keeps a part from
            // resolving to a player, which canCapture refuses anyway.
            if (up == null || up == at || up instanceof Player)
            {
                break;
            }
            at = up;
        }
        return at;
    }

    /**
     * Last resort of {@link #owner}: a public no-argument {@code getParent} or {@code getHead} method
     * on a non-Minecraft entity class, returning an entity. Methods declared by Minecraft classes are
     * skipped, and only a living, alive result counts.
     */
    @Nullable
    private static Entity parentOf(final Entity entity)
    {
        final Class<?> c = entity.getClass();
        if (c.getName().startsWith("net.minecraft."))
        {
            return null;
        }
        for (final String name : new String[] {"getParent", "getHead"})
        {
            try
            {
                final java.lang.reflect.Method m = c.getMethod(name);
                // getMethod finds public methods only, inherited ones included. A method declared
                // by a Minecraft class is skipped even when the entity's own class is not a
                // Minecraft class.
                if (m.getParameterCount() != 0
                        || !Entity.class.isAssignableFrom(m.getReturnType())
                        || m.getDeclaringClass().getName().startsWith("net.minecraft."))
                {
                    continue;
                }
                final Object up = m.invoke(entity);
                // A dead or non-living result is not accepted, and the next method name is tried.
                if (up instanceof LivingEntity living && living.isAlive())
                {
                    return living;
                }
            }
            catch (final Throwable ignored)
            {
                // No such method on this type, or it blew up: not a parent link we can use.
            }
        }
        return null;
    }

    /**
     * @return whether the entity may be captured: it has to be a living, alive mob that is not a
     * player or an armor stand, not in the {@link #REFUSED} tag and not tethered to a pasture.
     */
    public static boolean canCapture(final Entity entity)
    {
        // isRemoved is checked as well as isAlive, so an entity already discarded this tick is
        // refused.
        return entity instanceof LivingEntity living
                && living.isAlive()
                && !entity.isRemoved()
                && !(entity instanceof Player)
                && !(entity instanceof ArmorStand) // a poseable stuffed display, not an animal
                && !entity.typeHolder().is(REFUSED)
                && !PastureGuard.isTethered(entity);
    }

    /**
     * Handlers run at the start of every capture, before the entity is saved.
     */
    private static final java.util.List<java.util.function.Consumer<LivingEntity>> LET_GO =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Register a handler run at the start of every capture, before the entity is saved, to release
     * whatever ties the entity has.
     */
    public static void beforeSave(final java.util.function.Consumer<LivingEntity> letGo)
    {
        // The copy-on-write list lets handlers register while a capture is iterating them.
        LET_GO.add(letGo);
    }

    /**
     * Saves the creature's state after running the registered handlers, dropping its leash, taking it
     * off any mount and ejecting its passengers. Keys tied to its place in the world are stripped.
     */
    public static CompoundTag save(final LivingEntity entity)
    {
        // Handlers run before the leash drop and dismount below, so they see the entity still tied
        // to the world.
        for (final java.util.function.Consumer<LivingEntity> letGo : LET_GO)
        {
            letGo.accept(entity);
        }
        if (entity instanceof net.minecraft.world.entity.Leashable leashed && leashed.isLeashed())
        {
            leashed.dropLeash();
        }
        if (entity.isPassenger())
        {
            entity.stopRiding();
        }
        // Passengers are ejected so they stay in the world rather than being saved or discarded
        // along with this mob.
        entity.ejectPassengers();
        // Drop our own claim marker from the entity.
        entity.getPersistentData().remove("TerrariumsClaim");
        final CompoundTag data = LegacyTags.saveEntity(entity);
        for (final String key : PLACE)
        {
            data.remove(key); // position and ties are set afresh on release
        }
        return data;
    }

    /**
     * Capture a mob into the item's payload and discard it. Uncapturable mobs, client-side calls and
     * items already holding a mob are refused, so a stored mob can never be silently overwritten.
     * Returns whether the capture went through.
     */
    public static boolean capture(final ItemStack stack, final LivingEntity entity)
    {
        // The filled-item check comes first, so a stored mob is never overwritten. Only the server
        // side captures.
        if (has(stack) || !canCapture(entity) || entity.level().isClientSide())
        {
            return false;
        }
        final CompoundTag tag = payload(stack);
        tag.putBoolean(KEY_HAS_ENTITY, true);
        tag.putString(KEY_ENTITY_TYPE, EntityType.getKey(entity.getType()).toString());
        tag.put(KEY_ENTITY_DATA, save(entity));

        // getOrThrow runs before the entity is removed, so a name that fails to encode aborts the
        // capture with the mob still in the world.
        final JsonElement json = ComponentSerialization.CODEC.encodeStart(
                        entity.level().registryAccess().createSerializationContext(JsonOps.INSTANCE), entity.getDisplayName())
                .getOrThrow();
        // The name is kept as a JSON string so storedName can fall back to it when the type no
        // longer resolves.
        tag.putString(KEY_ENTITY_NAME, json.toString());

        // The entity leaves the world; otherwise it would be duplicated into the item.
        entity.remove(Entity.RemovalReason.DISCARDED);
        // If removal did not take, the item stays unchanged.
        if (!entity.isRemoved())
        {
            // The item is left untouched, but the handlers, leash drop and dismount from save have
            // already taken effect.
            return false;
        }
        // The payload is written only after removal is confirmed, so the mob is never in both the
        // world and the item.
        writePayload(stack, tag);
        return true;
    }

    /** @return the stored mob's type, or {@code null} when nothing is stored. */
    @Nullable
    public static EntityType<?> type(final ItemStack stack)
    {
        final Identifier id = Identifier.tryParse(payload(stack).getStringOr(KEY_ENTITY_TYPE, ""));
        // An id that is not in the registry yields null.
        return id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
    }

    /**
     * Spawn the stored mob at an exact position with a random facing. The tags are cleared only when
     * the mob actually spawned, so a blocked spawn never destroys the capture.
     */
    @Nullable
    public static Entity release(final ItemStack stack, final Level level, final double x, final double y, final double z)
    {
        final CompoundTag tag = payload(stack);
        final EntityType<?> type = type(stack);
        // Both the flag and a registered type are required. A payload naming an unknown type is
        // left in place.
        if (!tag.getBooleanOr(KEY_HAS_ENTITY, false) || type == null)
        {
            return null;
        }
        final Entity entity = spawn(level, type, tag.getCompoundOrEmpty(KEY_ENTITY_DATA), x, y, z,
                level.getRandom().nextFloat() * 360F);
        if (entity != null)
        {
            // The item is emptied only after a successful spawn.
            empty(stack);
        }
        return entity;
    }

    /**
     * Place the stored mob at or near {@code at}. Candidate blocks are searched in growing shells
     * around it:
     * <ul>
     *   <li><b>Swimmers</b> (the {@linkplain #swimmer families}) only take water blocks, with height
     *       offsets from -3 to +3.</li>
     *   <li><b>Everything else</b> takes height offsets from 0 to +3 only.</li>
     * </ul>
     * The first block where the mob's own bounding box fits without collision wins; the mob spawns
     * centred in it and the capture tags are cleared. {@code yaw} is only the facing.
     *
     * @return the spawned mob, or {@code null} if nothing is stored or no spot was found
     */
    @Nullable
    public static Entity releaseAt(final ItemStack stack, final Level level, final BlockPos at, final float yaw)
    {
        final CompoundTag tag = payload(stack);
        final EntityType<?> type = type(stack);
        if (!tag.getBooleanOr(KEY_HAS_ENTITY, false) || type == null)
        {
            return null;
        }
        final CompoundTag saved = tag.getCompoundOrEmpty(KEY_ENTITY_DATA);
        // A throwaway instance with the saved tags applied, never spawned, used only for its
        // bounding box in the collision test.
        final Entity probe = LegacyTags.create(type, level, EntitySpawnReason.BUCKET);
        // If no probe can be made, nothing is spawned and the item keeps its mob.
        if (probe == null)
        {
            return null;
        }
        try
        {
            // The probe loads a copy because the same saved tag is loaded again into the real
            // instance. The probe is never added to the level.
            LegacyTags.loadEntity(probe, saved.copy());
        }
        catch (final Exception ignored)
        {
            // Size is a nicety — a throwing mod must not cost the release.
        }

        final boolean swims = swimmer(type, probe);
        // Offsets are ordered nearest first and alternate above and below, so at equal distance
        // the higher block wins.
        final int[] ys = swims
                ? new int[] {0, 1, -1, 2, -2, 3, -3}
                : new int[] {0, 1, 2, 3};                              // on the ground or above — never deeper

        // Shells by distance: the height offset plus the horizontal ring radius; rings up to 4.
        for (int dis = 0; dis <= 6; dis++)
        {
            for (final int dy : ys)
            {
                final int rem = dis - Math.abs(dy);
                if (rem < 0 || rem > 4)
                {
                    continue;
                }
                for (int dx = -rem ; dx <= rem ; dx++)
                {
                    for (int dz = -rem ; dz <= rem ; dz++)
                    {
                        // Only the rim of ring rem is tested. For example, rem 2 tests 16 of its
                        // 25 blocks, because the inner 9 were tried on earlier shells.
                        if (rem > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != rem)
                        {
                            continue; // only the ring's rim — inner rings were tried already
                        }
                        // A swimmer wants water and nothing else.
                        final BlockPos p = at.offset(dx, dy, dz);
                        // This test reads the fluid state, so water-logged blocks count as water.
                        if (swims && !level.getFluidState(p).is(FluidTags.WATER))
                        {
                            continue;
                        }
                        final double cx = p.getX() + 0.5;
                        // A swimmer is lifted just off the block's floor.
                        final double cy = p.getY() + (swims ? 0.01 : 0.0);
                        final double cz = p.getZ() + 0.5;
                        // The probe is moved so its bounding box sits at the candidate before the
                        // collision test.
                        probe.snapTo(cx, cy, cz, yaw, 0F);
                        if (level.noCollision(probe, probe.getBoundingBox()))
                        {
                            // Spot found: spawn the real instance.
                            final Entity out = spawn(level, type, saved, cx, cy, cz, yaw);
                            if (out == null)
                            {
                                // A spawn that fails at a free spot ends the search without trying
                                // further spots, and the item keeps its mob.
                                return null;
                            }
                            empty(stack);
                            return out;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return whether the stored mob is a swimmer, judged from its type and a throwaway instance;
     *         {@code false} if nothing is stored or no instance can be made.
     */
    public static boolean swimmer(final net.minecraft.world.item.ItemStack stack, final Level level)
    {
        final EntityType<?> type = type(stack);
        if (type == null)
        {
            return false;
        }
        final Entity probe = LegacyTags.create(type, level, EntitySpawnReason.BUCKET);
        // If a type is stored but no instance can be made, the mob is not treated as a swimmer.
        return probe != null && swimmer(type, probe);
    }

    /**
     * A mob counts as a swimmer when it is a {@link WaterAnimal}, its type's category is one of the
     * water categories, or its type comes from the hybrid aquatic namespace.
     */
    private static boolean swimmer(final EntityType<?> type, final Entity probe)
    {
        final MobCategory category = type.getCategory();
        return probe instanceof WaterAnimal
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE
                // Both spellings of the namespace are accepted.
                || "hybrid_aquatic".equals(EntityType.getKey(type).getNamespace())
                || "hybrid-aquatic".equals(EntityType.getKey(type).getNamespace());
    }

    /**
     * Spawn a mob of {@code type} from a saved {@code stored} tag at an exact position. Keys tied to
     * the old place are stripped before loading. The saved UUID is kept unless it is missing or
     * already in use; if adding the entity fails, it is retried once with a fresh UUID.
     *
     * @return the spawned mob, or {@code null} if it could not be created or added
     */
    @Nullable
    public static Entity spawn(final Level level, final EntityType<?> type, final CompoundTag stored,
                               final double x, final double y, final double z, final float yaw)
    {
        final Entity entity = LegacyTags.create(type, level, EntitySpawnReason.BUCKET);
        if (entity == null)
        {
            return null;
        }
        // The caller's tag is copied so the item's saved data stays intact if this spawn fails.
        final CompoundTag data = stored.copy();
        // Stripping again here covers tags that were saved without going through save.
        for (final String key : PLACE)
        {
            data.remove(key);
        }
        try
        {
            LegacyTags.loadEntity(entity, data);
        }
        catch (final Exception ignored)
        {
            // A throwing load must not cost the release.
        }
        // Loading can mark the entity removed. Such an entity is not added.
        if (entity.isRemoved())
        {
            return null;
        }

        // Take a fresh UUID when none was saved or the saved one is already in use.
        if (LegacyTags.getUUID(data, "UUID").isEmpty() || taken(level, entity.getUUID()))
        {
            entity.setUUID(java.util.UUID.randomUUID());
        }
        // Position, facing and motion are set after loading so they override anything the load
        // left.
        entity.snapTo(x, y, z, yaw, 0F);
        entity.setYHeadRot(yaw);
        // Any saved motion is dropped, so the mob starts at rest.
        entity.setDeltaMovement(Vec3.ZERO);
        // A released mob must not despawn.
        keep(entity);
        if (level.addFreshEntity(entity))
        {
            return entity;
        }
        // The second attempt differs only in the fresh UUID. If that also fails, the entity is
        // dropped and null is returned.
        entity.setUUID(java.util.UUID.randomUUID());
        return level.addFreshEntity(entity) ? entity : null;
    }

    /** Marks the entity as persistent so it does not despawn. */
    public static void keep(final Entity entity)
    {
        if (entity instanceof Mob mob)
        {
            mob.setPersistenceRequired();
        }
        // Reflective: only entity classes that expose setFromFishingNet are flagged; others are left alone.
        try
        {
            // The call only succeeds when the entity's class declares a public
            // setFromFishingNet(boolean). Any failure is ignored.
            entity.getClass().getMethod("setFromFishingNet", boolean.class)
                    .invoke(entity, true);
        }
        catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored)
        {
        }
    }

    /**
     * Both the older capitalised keys and the newer snake_case keys are listed, so data in either
     * format is stripped.
     */
    private static final String[] PLACE = {"Pos", "Motion", "FallDistance", "fall_distance",
            "Passengers", "Leash", "leash", "SleepingX", "SleepingY", "SleepingZ", "sleeping_pos",
            "PortalCooldown", "OnGround", "Fire", "TicksFrozen"};
    // Keys tied to the mob's place and state in the world, stripped on save and again on spawn.

    /** Whether some loaded entity on the server already holds this id. */
    private static boolean taken(final Level level, final java.util.UUID uuid)
    {
        final net.minecraft.server.MinecraftServer server = level.getServer();
        // A client level has no server, so no id counts as taken there.
        if (server == null)
        {
            return false;
        }
        // Every dimension is checked, not only the one being spawned into.
        for (final net.minecraft.server.level.ServerLevel world : server.getAllLevels())
        {
            if (world.getEntity(uuid) != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored mob's display name — any custom name it carries, else the type's name — ready to
     * draw. {@code null} when nothing is stored. When the type is unknown, falls back to the JSON
     * recorded at capture, which is parsed with the given registries.
     */
    @Nullable
    public static Component storedName(final ItemStack stack, final HolderLookup.Provider registries)
    {
        final CompoundTag tag = payload(stack);
        if (!tag.getBooleanOr(KEY_HAS_ENTITY, false))
        {
            return null;
        }
        final Component custom = customName(stack);
        if (custom != null)
        {
            return custom;
        }
        final EntityType<?> type = type(stack);
        if (type != null)
        {
            // The type's name wins over the JSON recorded at capture. That JSON is used only when
            // the type cannot be resolved.
            return type.getDescription();
        }
        return tag.contains(KEY_ENTITY_NAME) ? parse(tag.getStringOr(KEY_ENTITY_NAME, ""), registries) : null;
    }

    /** {@link #storedName(ItemStack, HolderLookup.Provider)} with no registry access. */
    @Nullable
    public static Component storedName(final ItemStack stack)
    {
        // With empty registries, names whose parts need registry lookups fail to parse and yield
        // null.
        return storedName(stack, RegistryAccess.EMPTY);
    }

    @Nullable
    private static Component parse(final String json, final HolderLookup.Provider registries)
    {
        try
        {
            // A malformed string yields null, whether the codec reports an error or the JSON
            // parser throws.
            return ComponentSerialization.CODEC.parse(
                            registries.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(json))
                    .result()
                    .orElse(null);
        }
        catch (final Exception ignored)
        {
            return null;
        }
    }

    /**
     * The custom name of the stored mob, or {@code null} if it has none or it is blank. Read straight
     * off the saved {@code CustomName}.
     */
    @Nullable
    public static Component customName(final ItemStack stack)
    {
        final CompoundTag data = payload(stack).getCompoundOrEmpty(KEY_ENTITY_DATA);
        if (!data.contains("CustomName"))
        {
            return null;
        }
        // Prefer the codec; fall back to the value as a JSON string, then as literal text.
        Component name = data.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        if (name == null)
        {
            final String json = data.getStringOr("CustomName", "");
            if (json.isBlank())
            {
                return null;
            }
            name = parse(json, net.minecraft.core.RegistryAccess.EMPTY);
            if (name == null)
            {
                name = Component.literal(json);
            }
        }
        // A name that renders blank counts as no name, so the type's name is shown instead.
        return name.getString().isBlank() ? null : name;
    }

    /** @return the stored mob's type id, or an empty string when nothing is stored. */
    public static String typeId(final ItemStack stack)
    {
        return payload(stack).getStringOr(KEY_ENTITY_TYPE, "");
    }

    /** Clear any captured mob from the stack. */
    public static void empty(final ItemStack stack)
    {
        final CompoundTag tag = payload(stack);
        // An item with no custom data at all is left unchanged, including its stack size.
        if (tag.isEmpty())
        {
            return;
        }
        // Only the four capture keys are removed. Any other custom data on the item stays.
        tag.remove(KEY_HAS_ENTITY);
        tag.remove(KEY_ENTITY_TYPE);
        tag.remove(KEY_ENTITY_DATA);
        tag.remove(KEY_ENTITY_NAME);
        writePayload(stack, tag);
    }
}
