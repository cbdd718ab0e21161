/*
 * Keeps the ticked species as a "Checked" list of strings in the stack's Zoo data: checked reads
 * it into an ordered set, and check edits that set and writes the whole list back. Using the item
 * in the air opens the catalogue with no mob, and using it on a mob opens the entry for that mob's
 * type id; both open only where level.field_9236 is set.
 */
package com.torlevik.natureworkshop.zoo;

import com.torlevik.natureworkshop.zoo.client.ZooClient;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_7923;

/**
 * A catalogue of mobs: using it opens the catalogue screen, using it on a mob
 * opens that mob's entry. Ticked species are kept in the stack's data.
 */
public class CatalogueItem extends class_1792 {
    public CatalogueItem(class_1792.class_1793 props) {
        super(props);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (level.field_9236) ZooClient.openCatalogue(null);
        return class_1271.method_29237(player.method_5998(hand), level.field_9236);
    }

    /** The species ticked off in this stack. */
    public static Set<String> checked(class_1799 stack) {
        Set<String> out = new LinkedHashSet<>();
        class_2487 tag = Zoo.data(stack);
        // Type 8 asks for string tags, matching the string entries check writes.
        class_2499 list = tag.method_10554("Checked", 8);
        for (int i = 0; i < list.size(); i++) out.add(list.method_10608(i));
        return out;
    }

    /**
     * Tries the hands in class_1268.values() order and returns the empty stack constant when
     * neither holds a catalogue.
     */
    public static class_1799 held(class_1657 player) {
        for (class_1268 hand : class_1268.values())
            if (player.method_5998(hand).method_7909() instanceof CatalogueItem)
                return player.method_5998(hand);
        return class_1799.field_8037;
    }

    /** Ticks a species on or off in the catalogue the player holds. */
    public static void check(class_1657 player, String mob, boolean on) {
        class_1799 stack = held(player);
        // Without a held catalogue, or with an empty id or one over 256 characters, nothing is
        // stored.
        if (stack.method_7960() || mob.isEmpty() || mob.length() > 256) return;
        Set<String> ticked = checked(stack);
        // Ticking an already ticked species or unticking an absent one changes nothing and skips
        // the write; new ticks go to the end of the rebuilt list.
        if (on ? !ticked.add(mob) : !ticked.remove(mob)) return;
        class_2487 data = Zoo.data(stack);
        class_2499 list = new class_2499();
        for (String id : ticked) list.add(class_2519.method_23256(id));
        data.method_10566("Checked", list);
        Zoo.setData(stack, data);
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 player,
                                  class_1309 target, class_1268 hand) {
        // The entry is picked by the registry id of the target's entity type.
        if (player.method_37908().field_9236) ZooClient.openCatalogue(
                class_7923.field_41177.method_10221(target.method_5864()));
        return class_1269.method_29236(player.method_37908().field_9236);
    }
}
