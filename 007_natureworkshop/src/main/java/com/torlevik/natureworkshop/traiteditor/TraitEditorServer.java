package com.torlevik.natureworkshop.traiteditor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.NatureWorkshopConfig;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the Trait Editor: freezing the edited creature and applying changes.
 *
 * <p>Freezing means setting <em>NoAI</em>. Each freeze remembers what NoAI was before,
 * making it safe to clear a creature that was already frozen when we froze it.
 */
public final class TraitEditorServer {
    private TraitEditorServer() {
    }

    /** How far away a player may stand and still restyle something. */
    private static final double REACH = 10.0;

    /** Persistent-data tag remembering the NoAI value before we froze the entity. */
    private static final String FROZE = "terrariums_trait_editor_froze";

    /** Who is editing which entity, so a log-out can never strand a creature asleep. */
    private static final Map<UUID, Integer> EDITING = new ConcurrentHashMap<>();

    // ===== Freezing =========================================================

    public static void freeze(ServerPlayer player, LivingEntity entity) {
        if (!(entity instanceof Mob mob)) {
            return; // only mobs have AI to freeze
        }
        // put returns the id this player was editing before. Switching to a different creature
        // thaws the old one. Re-freezing the same creature leaves its saved NoAI memory untouched.
        var was = EDITING.put(player.getUUID(), mob.getId());
        if (was != null && was != mob.getId()) {
            thaw(player.level(), was);
        }
        var data = mob.getPersistentData();
        // Never overwrite the memory of a freeze we are already honouring.
        if (!data.contains(FROZE)) {
            data.putBoolean(FROZE, mob.isNoAi());
        }
        mob.setNoAi(true);
        // NoAI alone leaves the current velocity and any path in place, so both are cleared and
        // the creature stops where it stands.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.getNavigation().stop();
    }

    /**
     * getEntity returns null for an id no longer in this level, and thaw(Entity) ignores null.
     */
    static void thaw(ServerLevel level, int id) {
        thaw(level.getEntity(id));
    }

    /** Restores the NoAI value saved when the entity was frozen. Safe to call twice. */
    public static void thaw(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        var data = mob.getPersistentData();
        if (!data.contains(FROZE)) {
            return;
        }
        // Removing the tag afterwards is what makes a second call a no-op.
        mob.setNoAi(data.getBooleanOr(FROZE, false));
        data.remove(FROZE);
    }

    /** The player stopped editing; thaws whatever they were editing. */
    public static void release(ServerPlayer player) {
        var id = EDITING.remove(player.getUUID());
        if (id != null) {
            thaw(player.level(), id);
        }
    }

    /** Thaws a creature that is still marked frozen but that no editor is watching. */
    public static void thawIfStale(Entity entity) {
        // containsValue scans every entry, so the cost grows with the number of players editing.
        if (entity instanceof Mob mob && mob.getPersistentData().contains(FROZE)
                && !EDITING.containsValue(mob.getId())) {
            thaw(mob);
        }
    }

    /** A player vanished mid-edit; their creature must not stay asleep forever. */
    static void playerLeft(ServerPlayer player) {
        var id = EDITING.remove(player.getUUID());
        if (id != null) {
            thaw(player.level(), id);
        }
    }

    // ===== The hard rule ====================================================

    /**
     * Editing is allowed when the config does not limit it to creative mode, when the
     * player is in creative mode, or when they hold the gamemaster permission.
     */
    public static boolean allowed(Player player) {
        return !NatureWorkshopConfig.traitEditorCreativeOnly() || player.isCreative()
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    // ===== Applying =========================================================

    /**
     * Saved-tag changes (kind 6) go through the entity's own NBT reader and are read
     * back to see what was kept. Synched data changes (kinds 0-5) are written directly
     * and checked against a save-and-reload. Kind 7 rows respawn the creature under a
     * new UUID.
     */
    static void apply(ServerPlayer player, TraitEditorPackets.Apply msg) {
        // Checked again here because the packet comes from the client, whatever its screen
        // allowed.
        if (!allowed(player)) {
            Notices.tell(player, Component.translatable("message.natureworkshop.trait_editor.creative_only"),
                    true);
            return;
        }
        ServerLevel level = player.level();
        Entity entity = level.getEntity(msg.entityId());
        if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || player.distanceToSqr(entity) > REACH * REACH) {
            return;
        }
        int kept = 0;
        int reverted = 0;

        // Stored traits, round-tripped as the exact NBT that would be written.
        var savedResult = applySaved(level, living, msg.changes());
        kept += savedResult[0];
        reverted += savedResult[1];

        // Synched data traits.
        var data = entity.getEntityData();
        for (var c : msg.changes()) {
            // Kind-7 rows can pass this check too, but convert returns null for them, so they are
            // skipped below.
            if (c.kind() == 6 || !TraitRules.editable(entity, c.dataId())) {
                continue; // saved-tag rows were handled above; non-editable fields are never written
            }
            var item = SynchedData.item(data, c.dataId());
            if (item == null) {
                continue; // gone, or not ours — never write to something we did not read
            }
            Object oldValue = item.getValue();
            Object newValue = convert(level, oldValue, c);
            if (newValue == null) {
                continue; // the real type would not accept this; never crash, never corrupt
            }
            set(data, item.getAccessor(), newValue);
            // A row counted as reverted is still written on the live entity; only the
            // save-and-reload test failed for it.
            if (survivesSave(level, entity, item.getAccessor(), newValue)) {
                kept++;
            } else if (patchSave(level, entity, item.getAccessor(), oldValue, newValue)) {
                kept++; // the save was patched so a reload keeps the new value
            } else {
                reverted++;
            }
        }

        // NaN means the message carries no scale change.
        if (!Float.isNaN(msg.scale())) {
            AttributeInstance scale = living.getAttribute(Attributes.SCALE);
            if (scale != null) {
                // Clamped to 0.0625..16, so 20 becomes 16 and 0.01 becomes 0.0625.
                scale.setBaseValue(Math.max(0.0625, Math.min(16.0, msg.scale())));
            }
        }

        // The edited creature must not stay frozen.
        thaw(entity);
        // Kind-7 rows carry a UUID in their key: the creature is saved, given that UUID,
        // and respawned as a fresh copy in place of the original.
        for (var c : msg.changes()) {
            // Only the first kind-7 row that succeeds takes effect, because the break below ends
            // the loop.
            if (c.kind() != 7) {
                continue;
            }
            try {
                UUID targetId = UUID.fromString(c.key());
                if (level.getEntity(targetId) != null) {
                    continue; // that UUID is already in use
                }
                // Saved after all edits and the thaw above, so the copy carries them.
                CompoundTag copyTag = LegacyTags.saveEntity(entity);
                LegacyTags.putUUID(copyTag, "UUID", targetId);
                Entity copy = LegacyTags.create(entity.getType(), level, EntitySpawnReason.LOAD);
                if (copy == null) {
                    continue;
                }
                LegacyTags.loadEntity(copy, copyTag);
                // The original is discarded before the copy is added, so the two are never in the
                // level together.
                entity.discard();
                level.addFreshEntity(copy);
                kept++;
                break;
            } catch (RuntimeException malformedClientRow) {
                reverted++;
            }
        }
        // The entity may be discarded by now; only its type is read.
        LogUtils.getLogger().info("Trait Editor: {} restyled by {}: {} kept, {} changed back by its mod",
                EntityType.getKey(entity.getType()), player.getName().getString(), kept, reverted);

        Notices.tell(player,
                Component.translatable(
                        reverted == 0 ? "message.natureworkshop.trait_editor.applied"
                                : "message.natureworkshop.trait_editor.partly",
                        kept, reverted),
                true);
    }

    /**
     * Round-trips the whole creature through its real NBT reader with the edited tags
     * overlaid. A rejected value is skipped here, so one bad row can never throw away
     * the rest of the changes.
     */
    private static int[] applySaved(ServerLevel level, LivingEntity entity,
            List<TraitEditorPackets.Change> changes) {
        var saved = LegacyTags.saveEntity(entity);
        // Insertion-ordered, so a key given twice keeps the later row's value.
        var wanted = new LinkedHashMap<String, Tag>();
        for (var c : changes) {
            if (c.kind() != 6 || !TraitRules.editableKey(c.key())) {
                continue;
            }
            // Only keys already in the save can change. A row naming an absent key is dropped, and
            // a parsed IntTag never replaces a ByteTag.
            var current = saved.get(c.key());
            var parsed = parse(c.value());
            // Parsing is not trust: only a same-typed value is written back.
            if (current != null && parsed != null && parsed.getId() == current.getId()) {
                wanted.put(c.key(), parsed);
            }
        }
        // With nothing to overlay, the entity is neither reloaded nor re-tracked.
        if (wanted.isEmpty()) {
            return new int[]{0, 0};
        }
        wanted.forEach(saved::put);
        LegacyTags.loadEntity(entity, saved);

        // Save again to see which values the entity actually kept.
        var after = LegacyTags.saveEntity(entity);
        int kept = 0;
        for (var e : wanted.entrySet()) {
            // A value the entity's reader rejected or normalised saves back differently and counts
            // as reverted.
            if (e.getValue().equals(after.get(e.getKey()))) {
                kept++;
            }
        }
        // Removing and re-adding the entity in the chunk source's tracking resends it to watching
        // clients with the reloaded values.
        level.getChunkSource().removeEntity(entity);
        level.getChunkSource().addEntity(entity);
        // Element 0 counts kept rows, element 1 reverted rows.
        return new int[]{kept, wanted.size() - kept};
    }

    /**
     * Only v is read back, so text like "1,x:2", which adds further keys to the wrapper, loses
     * them.
     */
    private static Tag parse(String snbt) {
        try {
            // Wrapped so a bare scalar still parses; unwrapped again on the way out.
            return TagParser.parseCompoundFully("{v:" + snbt + "}").get("v");
        } catch (CommandSyntaxException | RuntimeException bad) {
            return null;
        }
    }

    private static Object convert(ServerLevel level, Object old, TraitEditorPackets.Change c) {
        return switch (c.kind()) {
            // Narrowing casts apply: 2.9 becomes 2 for an int slot, and 300 becomes 44 for a byte
            // slot. For booleans, any non-zero value is true. The kind must match the slot's
            // current type, otherwise the result is null.
            case 0 -> old instanceof Integer ? (int) c.number() : null;
            case 1 -> old instanceof Byte ? (byte) c.number() : null;
            case 2 -> old instanceof Boolean ? c.number() != 0 : null;
            case 3 -> old instanceof Float ? (float) c.number() : null;
            case 4 -> registryEntry(level, old, c.key());
            case 5 -> old instanceof String ? c.key() : null;
            default -> null;
        };
    }

    /**
     * A registry-backed trait, re-pointed at another entry of its own registry. The
     * owning registry is recovered from the slot's current value, and anything that
     * cannot be resolved exactly is refused rather than written.
     */
    @SuppressWarnings("unchecked")
    private static Object registryEntry(ServerLevel level, Object old, String id) {
        // Holders are resolved through the level's registry access, using the registry named in
        // the holder's own key. An unkeyed holder is refused.
        if (old instanceof Holder<?> holder) {
            var key = holder.unwrapKey().orElse(null);
            Identifier rl = Identifier.tryParse(id);
            if (key == null || rl == null) {
                return null;
            }
            ResourceKey<Registry<Object>> reg =
                    (ResourceKey<Registry<Object>>) (ResourceKey<?>)
                            ResourceKey.createRegistryKey(key.registry());
            // lookup is empty for a registry this level does not have.
            Registry<Object> registry = (Registry<Object>) level.registryAccess()
                    .lookup((ResourceKey<? extends Registry<?>>) (ResourceKey<?>) reg).orElse(null);
            if (registry == null) {
                return null;
            }
            // Stays null unless the identifier names an entry that really exists.
            return registry.get(ResourceKey.create(reg, rl)).orElse(null);
        }
        // A value from a built-in registry, looked up by its identifier.
        Registry<Object> builtin = TraitRules.builtinRegistryOf(old);
        Identifier rl = Identifier.tryParse(id);
        return builtin != null && rl != null ? builtin.get(rl).map(Holder::value).orElse(null) : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(SynchedEntityData data, EntityDataAccessor<T> accessor, Object value) {
        // Unchecked: convert only yields a value of the slot's current type, and that is what
        // keeps this cast sound.
        data.set(accessor, (T) value);
    }

    // ===== Does it survive a world reload? ==================================

    /** Whether the value would come back after saving and reloading the entity. */
    private static boolean survivesSave(ServerLevel level, Entity entity,
            EntityDataAccessor<?> accessor, Object value) {
        return reloads(level, entity, LegacyTags.saveEntity(entity), accessor, value);
    }

    /**
     * Loads {@code saved} onto a throwaway twin and asks whether {@code accessor} holds
     * what the player asked for. The twin is discarded unplaced; the real creature is
     * only touched by whatever the caller writes back.
     */
    private static boolean reloads(ServerLevel level, Entity entity, CompoundTag saved,
            EntityDataAccessor<?> accessor, Object value) {
        // Any exception from the twin's reader counts as the value not surviving.
        try {
            // The twin is created with the LOAD reason and is never added to the level.
            var copy = LegacyTags.create(entity.getType(), level, EntitySpawnReason.LOAD);
            if (copy == null) {
                return false;
            }
            LegacyTags.loadEntity(copy, saved);
            return Objects.equals(copy.getEntityData().get(accessor), value);
        } catch (RuntimeException brokenAddon) {
            return false;
        }
    }

    /**
     * Looks for a saved tag holding the old value, swaps in the new one, and loads the
     * patched save onto the entity if a reload then shows the new value.
     */
    private static boolean patchSave(ServerLevel level, Entity entity,
            EntityDataAccessor<?> accessor, Object oldValue, Object newValue) {
        CompoundTag saved = LegacyTags.saveEntity(entity);
        // Only top-level keys are searched. The first key whose patched save reloads to the new
        // value wins, and later keys are not tried.
        for (String key : saved.keySet()) {
            Tag tag = saved.get(key);
            if (!matches(tag, oldValue)) {
                continue;
            }
            // Each attempt works on a copy, so a failed candidate leaves saved unchanged for the
            // next key.
            CompoundTag candidate = saved.copy();
            Tag stored = replacement(tag, newValue);
            if (stored == null) {
                continue;
            }
            candidate.put(key, stored);
            if (reloads(level, entity, candidate, accessor, newValue)) {
                LegacyTags.loadEntity(entity, candidate);
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Tag tag, Object value) {
        if (tag instanceof NumericTag n) {
            // Compared as doubles, so IntTag 3 matches Integer 3 as well as Float 3.0. A boolean
            // matches 1 or 0.
            if (value instanceof Number x) return n.doubleValue() == x.doubleValue();
            if (value instanceof Boolean x) return n.intValue() == (x ? 1 : 0);
        }
        if (tag instanceof StringTag s && value instanceof String x) {
            return s.value().equals(x);
        }
        // A holder matches a string tag holding its registry identifier; unkeyed holders never
        // match.
        if (tag instanceof StringTag s && value instanceof Holder<?> h) {
            return h.unwrapKey()
                    .map(k -> k.identifier().toString().equals(s.value()))
                    .orElse(false);
        }
        return false;
    }

    private static Tag replacement(Tag old, Object value) {
        return switch (old) {
            // The stored tag keeps its own type, so 300 written into a ByteTag becomes 44. Long,
            // double and other tag types are never patched.
            case IntTag t -> value instanceof Number x ? IntTag.valueOf(x.intValue()) : null;
            case ByteTag t -> value instanceof Number x ? ByteTag.valueOf(x.byteValue())
                    : value instanceof Boolean b ? ByteTag.valueOf(b) : null;
            case ShortTag t -> value instanceof Number x ? ShortTag.valueOf(x.shortValue()) : null;
            case FloatTag t -> value instanceof Number x ? FloatTag.valueOf(x.floatValue()) : null;
            case StringTag t -> value instanceof String x ? StringTag.valueOf(x)
                    : value instanceof Holder<?> h
                            ? h.unwrapKey().map(k -> (Tag) StringTag.valueOf(
                                    k.identifier().toString())).orElse(null)
                            : null;
            default -> null;
        };
    }

    // ===== Reading ==========================================================

    /** The entity's synched data items, as the editor lists them. */
    public static List<SynchedEntityData.DataItem<?>> items(Entity entity) {
        return SynchedData.items(entity.getEntityData());
    }
}
