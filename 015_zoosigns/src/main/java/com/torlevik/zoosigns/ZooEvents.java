/*
 * Routes player clicks on mobs and on placed exhibit signs to the sign code. A click on a mob
 * while holding a sign item goes to that item's recording method. A click on an exhibit sign block
 * picks one action by what is held, checking a camera photo, a photo item, a spawn egg, a block,
 * then anything else in that order. Sign block entities also get their onLoad call whenever the
 * server loads them.
 */
package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.ZooClient;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/** Entity and block interactions for exhibit signs. */
public final class ZooEvents {
    private ZooEvents() {}

    static void register() {
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> onInteract(player, hand, entity));
        UseBlockCallback.EVENT.register(ZooEvents::onUseBlock);

        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof ExhibitSignBlockEntity sign) sign.onLoad();
        });
    }

    private static class_1269 onInteract(class_1657 player, class_1268 hand, class_1297 entity) {
        class_1799 held = player.method_5998(hand);
        class_1792 item = held.method_7909();
        // PASS leaves the click to vanilla and to other listeners.
        if (!(item instanceof ExhibitSignItem)) return class_1269.field_5811;
        // Players are filtered here as well; armor stands still reach the item, which turns them
        // away itself.
        if (entity instanceof class_1309 target && !(target instanceof class_1657)) return item.method_7847(held, player, target, hand);
        return class_1269.field_5811;
    }

    private static class_1269 onUseBlock(class_1657 player, class_1937 level, class_1268 hand, class_3965 hit) {
        class_2338 pos = hit.method_17777();
        // Spectators, and blocks without an exhibit sign block entity, are left alone.
        if (player.method_7325() || !(level.method_8321(pos) instanceof ExhibitSignBlockEntity sign))
            return class_1269.field_5811;

        class_1799 held = player.method_5998(hand);
        // This test must come before the block-item branch below, because ExhibitSignItem extends
        // class_1747 and would otherwise be treated as a backdrop block.
        if (held.method_7909() instanceof ExhibitSignItem) return class_1269.field_5811;    // tap instead

        if (CameraMods.isPhoto(held)) {
            // Read on the server only.
            if (level instanceof class_3218 server) {
                // copy needs the server instance; a null result means the photo couldn't be read,
                // so the player gets a notice instead.
                class_2487 printed = CameraMods.copy(server.method_8503(), held);
                if (printed != null) sign.setPhoto(printed);
                else Notices.tell(player, class_2561.method_43471("message.zoosigns.camera.unreadable"), true);
            }
            return class_1269.method_29236(level.field_9236);
        }
        if (held.method_7909() instanceof PhotoItem) {
            // The photo item's whole tag becomes the sign's photo; Zoo.data hands over a copy, so
            // the stack keeps its own tag.
            if (!level.field_9236) sign.setPhoto(Zoo.data(held));
            return class_1269.method_29236(level.field_9236);
        }
        if (held.method_7909() instanceof class_1826 egg) {
            // Sample a freshly spawned mob; fall back to just its type.
            if (level instanceof class_3218 server) {
                // The type is read through the egg's tag rather than taken from the egg alone, so
                // the stack's data can take part in which mob is sampled.
                class_1299<?> type = egg.method_8015(held.method_7969());
                class_2487 mob = Zoo.sample(server, type, pos);
                // When sampling fails, for example because the type throws while being
                // constructed, the sign still gets a tag holding only the type id.
                if (mob == null) {
                    mob = new class_2487();
                    mob.method_10582("id", class_1299.method_5890(type).toString());
                }
                sign.setMob(mob);
            }
        } else if (held.method_7909() instanceof class_1747 block && !player.method_5715()) {
            // A block sets the backdrop.
            if (!level.field_9236) sign.setBackdrop(
                    class_7923.field_41175.method_10221(block.method_7711()).toString());
        } else if (held.method_7960() || !player.method_5715()) {
            // On the client only: opening a screen there is all it takes.
            if (level.field_9236) ZooClient.openSignEditor(pos);
        } else return class_1269.field_5811;
        // The egg branch also reports handled on the client, though only the server sets the mob;
        // nothing in this method uses up the held egg.
        return class_1269.method_29236(level.field_9236);
    }
}
