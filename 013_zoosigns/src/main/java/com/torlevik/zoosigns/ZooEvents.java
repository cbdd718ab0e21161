package com.torlevik.zoosigns;

import com.torlevik.zoosigns.client.ZooClient;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Entity and block interactions for the exhibit sign and the items used on it.
 */
@EventBusSubscriber(modid = "zoosigns")
public final class ZooEvents {

    private ZooEvents() {
    }

    /**
     * Conjuring mobs for sampling must not put anything in the world — see
     * {@link Zoo#sampling}. Only server-side joins are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Highest priority, so the join is cancelled before other listeners act on it. Client-side
        // joins are never cancelled.
        if (Zoo.sampling && !event.getLevel().isClientSide()) event.setCanceled(true);
    }

    /** Use an exhibit sign item on a living entity other than a player. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Item item = event.getItemStack().getItem();
        if (!(item instanceof ExhibitSignItem)) return;
        // Players are left to normal interaction.
        if (!(event.getTarget() instanceof LivingEntity target) || target instanceof Player) return;
        InteractionResult result = item.interactLivingEntity(
                event.getItemStack(), event.getEntity(), target, event.getHand());
        // PASS leaves the event uncancelled, so the normal interaction goes ahead.
        if (result == InteractionResult.PASS) return;
        // Cancelling with a result keeps the vanilla entity interaction from running as well.
        event.setCanceled(true);
        event.setCancellationResult(result);
    }

    /** Right-clicking an exhibit sign: photos attach, eggs sample, blocks set the backdrop, the rest opens the editor. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof ExhibitSignBlockEntity sign)) return;

        Player player = event.getEntity();
        ItemStack held = event.getItemStack();
        // Returns without cancelling, so the sign item's own use goes ahead.
        if (held.getItem() instanceof ExhibitSignItem) return; // the sign item handles its own use

        // A photo from another camera mod: copy it onto the sign, or tell the
        // player when it can't be read.
        if (CameraMods.isPhoto(held)) {
            // The copy runs only on the server. Both sides cancel, so the click is consumed even
            // when the photo is unreadable.
            if (level instanceof ServerLevel server) {
                var look = CameraMods.copy(server.getServer(), held);
                if (look != null) sign.setPhoto(look);
                else Notices.tell(player, Component.translatable("message.zoosigns.camera.unreadable"), true);
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (held.getItem() instanceof PhotoItem || workshopPhoto(held)) {
            // The client cancels without changing the sign; the server sets the photo.
            if (!level.isClientSide()) sign.setPhoto(Zoo.data(held));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        if (held.getItem() instanceof SpawnEggItem egg) {
            // A spawn egg samples its mob on the server and shows it on the sign.
            if (level instanceof ServerLevel server) {
                var type = SpawnEggItem.getType(held);
                CompoundTag mob = Zoo.sample(server, type, pos);
                if (mob == null) {
                    // sampling gave nothing: keep at least the species
                    mob = new CompoundTag();
                    mob.putString("id", EntityType
                            .getKey(type).toString());
                }
                sign.setMob(mob);
            }
        } else if (held.getItem() instanceof BlockItem block && !player.isShiftKeyDown()) {
            // A block becomes the sign's backdrop; shift skips this.
            if (!level.isClientSide()) {
                sign.setBackdrop(BuiltInRegistries.BLOCK
                        .getKey(block.getBlock()).toString());
            }
        } else if (held.isEmpty() || !player.isShiftKeyDown()) {
            // Anything else, or a bare hand, opens the sign editor. Shift with
            // an item held keeps the vanilla meaning of shift-click.
            if (level.isClientSide()) ZooClient.openSignEditor(pos);
        } else {
            // Not cancelled, so vanilla handles shift-click with an item, such as placing a block.
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * A terrariums:photo item carrying a valid photo id. Matched by item id,
     * so there's no compile dependency on that mod.
     */
    private static boolean workshopPhoto(ItemStack held) {
        Identifier id = BuiltInRegistries.ITEM.getKey(held.getItem());
        return id != null && id.getNamespace().equals("terrariums")
                && id.getPath().equals("photo")
                && Photos.validId(Zoo.data(held).getStringOr("Photo", ""));
    }

}
