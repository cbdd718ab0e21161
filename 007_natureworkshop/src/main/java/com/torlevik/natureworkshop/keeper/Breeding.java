/*
 * Keeps two opt-out flags in each entity's persistent data, one that blocks breeding and one that
 * blocks egg laying, and enforces them with event handlers. A baby spawn is cancelled when either
 * parent is blocked, and love mode is cleared after a player interacts with a blocked animal.
 * Ownerless egg items that appear next to a mob barred from laying are cancelled. openChart sends
 * a player the current flags, and edit writes both flags back from the tag the client returns.
 */
package com.torlevik.natureworkshop.keeper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "natureworkshop")
public final class Breeding {

    private Breeding() {}

    /**
     * The key is either present and true or absent, and absence means breeding is allowed, so mobs
     * that were never edited keep normal behaviour.
     */
    private static final String NO_BREEDING = "terrariums:no_breeding";

    private static final String NO_EGGS = "terrariums:no_eggs";

    public static boolean breeds(Entity animal) {
        return !animal.getPersistentData().getBooleanOr(NO_BREEDING, false);
    }

    public static boolean lays(Entity animal) {
        return !animal.getPersistentData().getBooleanOr(NO_EGGS, false);
    }

    /**
     * An allowed state removes the key instead of writing false, so default animals carry no extra
     * data. Blocking breeding also clears love mode, so an animal that is already seeking a mate
     * stops.
     */
    public static void set(Entity animal, boolean breeds, boolean lays) {
        CompoundTag data = animal.getPersistentData();
        if (breeds) data.remove(NO_BREEDING);
        else data.putBoolean(NO_BREEDING, true);
        if (lays) data.remove(NO_EGGS);
        else data.putBoolean(NO_EGGS, true);
        if (!breeds && animal instanceof Animal a) a.resetLove();
    }

    static void openChart(ServerPlayer player, LivingEntity animal) {
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "breeding");
        // This is the runtime network id, not a UUID, so it only finds the entity while it is
        // loaded.
        data.putInt("Entity", animal.getId());
        data.putBoolean("Breeds", breeds(animal));
        data.putBoolean("Lays", lays(animal));
        Keepers.open(player, data);
    }

    static void edit(ServerPlayer player, CompoundTag data) {
        // A missing Breeds or Lays key reads as false, so an incomplete tag blocks both. A null
        // result from Keepers.animal (dead, not a Mob, or beyond reach) changes nothing.
        Mob animal = Keepers.animal(player, data.getIntOr("Entity", 0));
        if (animal == null) return;
        set(animal, data.getBooleanOr("Breeds", false), data.getBooleanOr("Lays", false));
    }

    @SubscribeEvent
    public static void onBaby(BabyEntitySpawnEvent event) {
        // A null parent is skipped, so a spawn with one known parent checks only that one. Both
        // parents lose love mode so they do not keep trying.
        if ((event.getParentA() != null && !breeds(event.getParentA()))
                || (event.getParentB() != null && !breeds(event.getParentB()))) {
            event.setCanceled(true);
            if (event.getParentA() instanceof Animal a) a.resetLove();
            if (event.getParentB() instanceof Animal b) b.resetLove();
        }
    }

    @SubscribeEvent
    public static void onFeed(PlayerInteractEvent.EntityInteract event) {
        // Only server-side interactions with breeding-blocked animals are handled. The interaction
        // itself is not cancelled, and the reset goes through the server's executor.
        if (event.getTarget() instanceof Animal animal && !breeds(animal) && !event.getLevel().isClientSide()) {
            if (animal.level().getServer() != null)
                animal.level().getServer().execute(animal::resetLove);
        }
    }

    // Cancels ownerless eggs that appear right next to a mob that is not allowed to lay.
    @SubscribeEvent
    public static void onEgg(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Items that have an owner set are skipped, so only ownerless drops are examined.
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof ItemEntity item) || item.getOwner() != null) return;
        ItemStack stack = item.getItem();
        // Both the vanilla egg and anything in the common c:eggs tag count as eggs.
        if (!stack.is(Items.EGG) && !stack.is(net.minecraft.tags.ItemTags.create(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "eggs")))) return;
        // The search box is the item's box grown by 1 block on each horizontal side and 1.5
        // vertically. Any mob in it with laying blocked cancels the spawn, whichever mob actually
        // dropped the egg.
        if (!event.getLevel().getEntitiesOfClass(Mob.class, item.getBoundingBox().inflate(1.0, 1.5, 1.0),
                m -> !lays(m)).isEmpty())
            event.setCanceled(true);
    }
}
