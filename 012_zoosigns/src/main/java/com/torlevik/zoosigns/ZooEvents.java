package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.ZooClient;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** Every game event the zoo reacts to, registered in one place. */
public final class ZooEvents {

    private ZooEvents() {}

    static void register() {
        // Right-clicking a mob with an exhibit sign in hand.
        UseEntityCallback.EVENT.register(
                (player, level, hand, entity, hit) -> onInteract(player, hand, entity));

        // Right-clicking a sign does most of what a right-click can mean here.
        UseBlockCallback.EVENT.register(ZooEvents::onUseBlock);

        // Let signs react as soon as they are loaded.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((blockEntity, level) -> {
            // BLOCK_ENTITY_LOAD is a server event, so onLoad here runs only for server-side signs.
            if (blockEntity instanceof ExhibitSignBlockEntity sign) {
                sign.onLoad();
            }
        });
    }

    /**
     * Right-clicking a non-player mob with an exhibit sign item hands the
     * interaction to the item itself.
     */
    private static InteractionResult onInteract(Player player, InteractionHand hand, Entity entity) {
        ItemStack held = player.getItemInHand(hand);
        Item item = held.getItem();
        if (!(item instanceof ExhibitSignItem)) {
            return InteractionResult.PASS;
        }
        // Players and non-living entities pass, so their normal interaction goes ahead even with a
        // sign in hand.
        if (entity instanceof LivingEntity living && !(living instanceof Player)) {
            return item.interactLivingEntity(held, player, living, hand);
        }
        return InteractionResult.PASS;
    }

    // How the sign answers a right-click depends on what's in the hand:
    //     exhibit sign -> left to the item
    //     camera photo -> hang a copy of it on the sign
    //     photograph   -> hang it on the sign
    //     spawn egg    -> set the mob on display
    //     block (not sneaking) -> set the backdrop block
    //     any other item while sneaking -> left to the item
    //     anything else, empty hand -> edit the text
    private static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand,
                                                BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        // Spectators and any block that isn't an exhibit sign pass untouched, leaving the click to
        // other handlers.
        if (player.isSpectator() || !(level.getBlockEntity(pos) instanceof ExhibitSignBlockEntity sign)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // Passing lets the sign item's own use run, such as placing another sign against this one.
        if (held.getItem() instanceof ExhibitSignItem) {
            // Let the item handle it.
            return InteractionResult.PASS;
        }
        // Checked before PhotoItem and spawn eggs, so a camera photo takes this path. SUCCESS is
        // returned on the client too, so the held item is never also used there.
        if (CameraMods.isPhoto(held)) {
            // A photo from a camera mod: copied on the server, consumed on both sides.
            if (level instanceof ServerLevel server) {
                CompoundTag printed = CameraMods.copy(server.getServer(), held);
                if (printed != null) {
                    sign.setPhoto(printed);
                } else {
                    // An unreadable photo changes nothing on the sign, but the interaction is
                    // still consumed.
                    Notices.tell(player, Component.translatable("message.zoosigns.camera.unreadable"), true);
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (held.getItem() instanceof PhotoItem) {
            // Server mutates; client swallows the interaction.
            if (!level.isClientSide()) {
                sign.setPhoto(Zoo.data(held));
            }
            return InteractionResult.SUCCESS;
        }
        if (held.getItem() instanceof SpawnEggItem egg) {
            if (level instanceof ServerLevel server) {
                EntityType<?> type = SpawnEggItem.getType(held);
                CompoundTag look = Zoo.sample(server, type, pos);
                // The sample may be null. A tag holding only "id" is then enough for setMob.
                if (look == null) {
                    // No sample for this type: a bare id still sets the mob.
                    look = new CompoundTag();
                    look.putString("id", EntityType.getKey(type).toString());
                }
                sign.setMob(look);
            }
        } else if (held.getItem() instanceof BlockItem block && !player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                sign.setBackdrop(BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString());
            }
        } else if (!held.isEmpty() && player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        } else if (level.isClientSide()) {
            ZooClient.openSignEditor(pos);
        }
        // Consume the interaction on both sides
        return InteractionResult.SUCCESS;
    }
}
