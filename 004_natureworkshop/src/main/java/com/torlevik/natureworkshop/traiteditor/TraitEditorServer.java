package com.torlevik.natureworkshop.traiteditor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import com.torlevik.natureworkshop.NatureWorkshopConfig;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.platform.PersistentData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2497;
import net.minecraft.class_2514;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

/**
 * Server side of the trait editor: holds the edited mob still and applies the changes a
 * player sends for it.
 */
public final class TraitEditorServer {

    /** How far a player may be from the entity they edit. */
    private static final double REACH = 10;

    private TraitEditorServer() {
    }

    /** Set on the entity we froze, holding its own no-AI setting so the freeze is undone exactly. */
    private static final String FROZE = "terrariums_trait_editor_froze";

    /** The entity each player was last seen editing. */
    private static final Map<UUID, Integer> EDITING = new ConcurrentHashMap<>();

    /**
     * Hold the mob still while it is being edited, so it cannot walk away mid edit.
     *
     * <p>The freeze is undone when the edit is applied, when the player stops editing or
     * moves on to another mob, or when the player leaves.
     */
    public static void freeze(class_3222 player, class_1309 target) {
        // Only a class_1308 is frozen. Any other target returns before EDITING is touched, so the
        // mob this player edited before stays frozen and stays recorded.
        if (!(target instanceof class_1308 mob)) return;
        // A player edits one mob at a time; let go of the one edited before.
        Integer before = EDITING.put(player.method_5667(), mob.method_5628());
        // Freezing the mob already recorded for this player thaws nothing. Only a different id is
        // let go of.
        if (before != null && before != mob.method_5628()) {
            thaw(player.method_51469(), before);
        }
        class_2487 data = PersistentData.of(mob);
        // Remember the mob's own setting only once, so freezing it again does not overwrite it.
        if (!data.method_10545(FROZE)) {
            data.method_10556(FROZE, mob.method_5987());
        }
        mob.method_5977(true);
        // noAi alone leaves anything already travelling to its destination doing so.
        mob.method_18799(class_243.field_1353);
        mob.method_5942().method_6340();
    }

    /** Thaw the entity with this id in the given level. */
    static void thaw(class_3218 level, int entityId) {
        // If the lookup gives null, the instanceof check in thaw(class_1297) fails and nothing
        // happens.
        thaw(level.method_8469(entityId));
    }

    /** Put back the no-AI setting the freeze saved, if there is one. */
    public static void thaw(class_1297 found) {
        if (!(found instanceof class_1308 mob)) return;
        class_2487 data = PersistentData.of(mob);
        // A mob without the marker was not frozen here, so its own setting is left alone. Removing
        // the marker makes a second thaw do nothing.
        if (!data.method_10545(FROZE)) return;
        mob.method_5977(data.method_10577(FROZE));
        data.method_10551(FROZE);
    }

    /** The player stopped editing; thaw the mob they had open. */
    public static void release(class_3222 player) {
        Integer id = EDITING.remove(player.method_5667());
        if (id != null) thaw(player.method_51469(), id);
    }

    /** Thaw a mob that is still frozen although no player is editing it any more. */
    public static void thawIfStale(class_1297 found) {
        if (!(found instanceof class_1308 mob)) return;
        // A mob recorded for any player stays frozen. Only one that is marked but not in EDITING
        // is thawed.
        if (PersistentData.of(mob).method_10545(FROZE) && !EDITING.containsValue(mob.method_5628())) {
            thaw(mob);
        }
    }

    /** The player left; thaw the mob they were editing. */
    static void playerLeft(class_3222 player) {
        Integer id = EDITING.remove(player.method_5667());
        if (id != null) thaw(player.method_51469(), id);
    }

    /**
     * With the creative-only option on, only players in creative mode and operators may use
     * the editor.
     */
    public static boolean allowed(class_1657 player) {
        // With the option off, every player is allowed.
        return !NatureWorkshopConfig.traitEditorCreativeOnly() || player.method_7337() || player.method_5687(2);
    }

    /**
     * Write the requested changes onto the entity, keeping each one only if it survives being
     * saved and loaded again, and tell the player how many were kept and how many were not.
     */
    static void apply(class_3222 player, TraitEditorPackets.Apply msg) {
        if (!allowed(player)) {
            Notices.tell(player, class_2561.method_43471("message.natureworkshop.trait_editor.creative_only"), true);
            return;
        }
        class_3218 level = player.method_51469();
        class_1297 found = level.method_8469(msg.entityId());
        // A missing, dead or out-of-reach target is ignored with no notice. The distance is
        // compared squared, so a REACH of 10 is checked against 100.
        if (!(found instanceof class_1309 entity) || !entity.method_5805()
                || player.method_5858(found) > REACH * REACH) {
            return;
        }

        // Saved-tag changes (kind 6) are applied and counted here, and the loop below skips them.
        // Kind 7 is handled after that loop.
        int[] savedResult = applySaved(level, entity, msg.changes());
        int kept = savedResult[0];
        int reverted = savedResult[1];
        // Synced fields are rewritten directly, and each change has to survive being saved
        // and loaded again to count as kept.
        class_2945 data = entity.method_5841();
        for (var change : msg.changes()) {
            // A change is skipped and counted neither kept nor reverted when its field is not
            // editable, is not found, or gets a value that does not fit. So the two counts can add
            // up to fewer than the changes sent.
            if (change.kind() == 6 || !TraitRules.editable(found, change.dataId())) continue;
            class_2945.class_2946<?> item = SynchedData.item(data, change.dataId());
            if (item == null) continue;
            Object oldValue = item.method_12794();
            Object newValue = convert(level, oldValue, change);
            if (newValue == null) continue;
            set(data, item.method_12797(), newValue);
            // Keep it because it survives being saved, or because one of the saved tags can be
            // patched so that it does: there is no way to know which tag, without trying each.
            if (survivesSave(level, found, item.method_12797(), newValue)
                    || patchSave(level, found, item.method_12797(), oldValue, newValue)) {
                kept++;
            } else {
                reverted++;
            }
        }

        // Editing is done; let the mob move again.
        thaw(found);

        // Re-create the entity under a new UUID: a copy is loaded from its save, then the
        // original is discarded and the copy spawned.
        for (var change : msg.changes()) {
            // Only the first kind 7 change that succeeds is used, because the break ends the loop.
            // An id already in use is skipped and not counted. Text that UUID.fromString rejects
            // throws, and that counts as reverted.
            if (change.kind() != 7) continue;
            try {
                UUID newId = UUID.fromString(change.key());
                // Skip a UUID already in use.
                if (level.method_14190(newId) != null) continue;
                class_2487 tag = entity.method_5647(new class_2487());
                tag.method_25927("UUID", newId);
                class_1297 copy = entity.method_5864().method_5883(level);
                if (copy == null) continue;
                copy.method_5651(tag);
                // The original is discarded only once the copy exists and has loaded the tag. A
                // null copy, or a throw before this point, leaves the original in place.
                entity.method_31472();
                level.method_8649(copy);
                kept++;
                break;
            } catch (RuntimeException bad) {
                reverted++;
            }
        }
        LogUtils.getLogger().info("Trait Editor: {} restyled by {}: {} kept, {} changed back by its mod",
                class_1299.method_5890(entity.method_5864()), player.method_5477().getString(), kept, reverted);
        Notices.tell(player, class_2561.method_43469(reverted == 0
                ? "message.natureworkshop.trait_editor.applied"
                : "message.natureworkshop.trait_editor.partly", kept, reverted), true);
    }

    /**
     * The saved-tag half of the edit, written in one load rather than once per change.
     *
     * <p>Returns how many of the changes were kept and how many were not.
     */
    private static int[] applySaved(class_3218 level, class_1309 entity, List<TraitEditorPackets.Change> changes) {
        class_2487 saved = entity.method_5647(new class_2487());
        Map<String, class_2520> wanted = new LinkedHashMap<>();
        for (var change : changes) {
            if (change.kind() != 6 || !TraitRules.editableKey(change.key())) continue;
            class_2520 old = saved.method_10580(change.key());
            class_2520 value = parse(change.value());
            // A change is dropped and counted neither way when its key is not already saved, its
            // text fails to parse, or its tag's method_10711 differs from the saved one. A key
            // sent twice keeps its last value and counts once.
            if (old != null && value != null && value.method_10711() == old.method_10711()) wanted.put(change.key(), value);
        }
        // With nothing wanted, the entity is neither reloaded nor re-tracked.
        if (wanted.isEmpty()) return new int[]{0, 0};
        wanted.forEach(saved::method_10566);
        entity.method_5651(saved);
        // A change counts as kept only if the entity saves it back the same way.
        class_2487 after = entity.method_5647(new class_2487());
        int kept = 0;
        // Whole tags are compared, so a value the entity saves back in another form counts as not
        // kept.
        for (var e : wanted.entrySet()) if (e.getValue().equals(after.method_10580(e.getKey()))) kept++;
        // Stop and start tracking the entity again so watching clients pick up the new state.
        level.method_14178().method_18753(entity);
        level.method_14178().method_18755(entity);
        return new int[]{kept, wanted.size() - kept};
    }

    /** The text box sends the tag as text; this turns it back into the tag it was. */
    private static class_2520 parse(String snbt) {
        try {
            // Wrapping the text as the value of a compound lets any single tag be read, not only a
            // compound. For example, "3b" becomes {v:3b}. Text that does not parse gives null.
            return class_2522.method_10718("{v:" + snbt + "}").method_10580("v");
        } catch (CommandSyntaxException | RuntimeException bad) {
            return null;
        }
    }

    /** The exact value a change asks for, or {@code null} when it does not fit the field. */
    private static Object convert(class_3218 level, Object oldValue, TraitEditorPackets.Change change) {
        return switch (change.kind()) {
            case 0 -> oldValue instanceof Integer ? (int) change.number() : null;
            // Casting to int and then to byte keeps the low eight bits, so 300 becomes 44.
            case 1 -> oldValue instanceof Byte ? (byte) (int) change.number() : null;
            // Any non-zero number is true.
            case 2 -> oldValue instanceof Boolean ? change.number() != 0 : null;
            case 3 -> oldValue instanceof Float ? (float) change.number() : null;
            case 4 -> registryEntry(level, oldValue, change.key());
            case 5 -> oldValue instanceof String ? change.key() : null;
            default -> null;
        };
    }

    /**
     * The entry named by {@code key} in the registry {@code oldValue} comes from, or
     * {@code null} when there is none:
     *
     * <ul>
     *   <li>A holder is looked up in the server's registries, by the registry its own key names.
     *   <li>Anything else is looked up in the game's built-in registry that contains it.
     * </ul>
     */
    private static Object registryEntry(class_3218 level, Object oldValue, String key) {
        // A holder without a key, or text that is not a valid id, gives null.
        if (oldValue instanceof class_6880<?> holder) {
            class_5321<?> current = holder.method_40230().orElse(null);
            class_2960 id = class_2960.method_12829(key);
            if (current == null || id == null) return null;
            // The registry is the one named by the current value's own key, so the new entry comes
            // from the same registry.
            class_5321 registryKey = class_5321.method_29180(current.method_41185());
            class_2378 registry = (class_2378) level.method_30349().method_33310(registryKey).orElse(null);
            if (registry == null) return null;
            return registry.method_40264(class_5321.method_29179(registryKey, id)).orElse(null);
        }
        class_2378<Object> builtin = TraitRules.builtinRegistryOf(oldValue);
        class_2960 id = class_2960.method_12829(key);
        return builtin != null && id != null ? builtin.method_10223(id) : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(class_2945 data, class_2940<T> accessor, Object value) {
        data.method_12778(accessor, (T) value);
    }

    /** Does the entity's current save load back with {@code accessor} set to {@code value}? */
    private static boolean survivesSave(class_3218 level, class_1297 entity, class_2940<?> accessor, Object value) {
        // The new value was set on the entity just before this call, so it is the entity's own
        // save that gets tested.
        return reloads(level, entity, entity.method_5647(new class_2487()), accessor, value);
    }

    /**
     * Does the entity read {@code accessor} back as {@code value}, given this saved form? A
     * fresh copy is loaded from it to find out.
     */
    private static boolean reloads(class_3218 level, class_1297 entity, class_2487 saved, class_2940<?> accessor, Object value) {
        // The copy is only loaded, never added to the level. Anything it throws while loading
        // counts as not surviving.
        try {
            class_1297 copy = entity.method_5864().method_5883(level);
            if (copy == null) return false;
            copy.method_5651(saved);
            return Objects.equals(copy.method_5841().method_12789(accessor), value);
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /**
     * When a changed synced value does not survive a save, look for a saved tag holding the old
     * value, put the new one in its place, and keep the first patched save that loads back right.
     */
    private static boolean patchSave(class_3218 level, class_1297 entity, class_2940<?> accessor, Object oldValue, Object newValue) {
        class_2487 saved = entity.method_5647(new class_2487());
        // Only top-level tags are tried, in the order method_10541 gives. Several unrelated tags
        // may hold the same old value, such as 0. Each is tried on a copy, so saved stays
        // untouched between tries. Only the first one whose reload reads back the new value is
        // loaded into the entity.
        for (String key : saved.method_10541()) {
            class_2520 tag = saved.method_10580(key);
            if (!matches(tag, oldValue)) continue;
            class_2487 patched = saved.method_10553();
            class_2520 replacement = replacement(tag, newValue);
            if (replacement == null) continue;
            patched.method_10566(key, replacement);
            if (reloads(level, entity, patched, accessor, newValue)) {
                entity.method_5651(patched);
                return true;
            }
        }
        return false;
    }

    /** Does this tag hold the value the field had, before the change was asked for? */
    private static boolean matches(class_2520 tag, Object value) {
        if (tag instanceof class_2514 numeric) {
            // Numbers are compared as doubles, so a byte tag of 3 matches an Integer 3 or a Float
            // 3.0.
            if (value instanceof Number number) return numeric.method_10697() == number.doubleValue();
            // A boolean matches a numeric tag holding 1 for true or 0 for false.
            if (value instanceof Boolean flag) return numeric.method_10701() == (flag ? 1 : 0);
        }
        if (tag instanceof class_2519 stringTag && value instanceof String text) {
            return stringTag.method_10714().equals(text);
        }
        // A registry entry is saved by its id.
        if (tag instanceof class_2519 stringTag && value instanceof class_6880<?> holder) {
            return holder.method_40230().map(key -> key.method_29177().toString().equals(stringTag.method_10714())).orElse(false);
        }
        return false;
    }

    /** A tag carrying {@code value} in the kind of tag it was saved as, or {@code null} when it cannot. */
    private static class_2520 replacement(class_2520 tag, Object value) {
        // The replacement keeps the tag kind that was saved and narrows the value to fit it. An
        // Integer 300 in a byte tag becomes 44, and a Float 2.7 in an int tag becomes 2.
        if (tag instanceof class_2497 && value instanceof Number number) {
            return class_2497.method_23247(number.intValue());
        }
        if (tag instanceof class_2481) {
            if (value instanceof Number number) return class_2481.method_23233(number.byteValue());
            if (value instanceof Boolean flag) return class_2481.method_23234(flag);
        }
        if (tag instanceof class_2516 && value instanceof Number number) {
            return class_2516.method_23254(number.shortValue());
        }
        if (tag instanceof class_2494 && value instanceof Number number) {
            return class_2494.method_23244(number.floatValue());
        }
        if (tag instanceof class_2519 && value instanceof String text) {
            return class_2519.method_23256(text);
        }
        if (tag instanceof class_2519 && value instanceof class_6880<?> holder) {
            // A registry entry is saved by its id.
            return holder.method_40230()
                .map(key -> (class_2520) class_2519.method_23256(key.method_29177().toString()))
                .orElse(null);
        }
        return null;
    }

    /** The synced data entries of this entity. */
    public static List<class_2945.class_2946<?>> items(class_1297 entity) {
        return SynchedData.items(entity.method_5841());
    }
}
