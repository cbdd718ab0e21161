/*
 * Holds the deferred registers for the mod's blocks, items and block entity types, registers four
 * tool items that stack to one, and routes keeper screen traffic. init must attach the three
 * registers to the mod event bus before registration runs. edit sends a tag returned by a client
 * screen to a handler chosen by its Kind string. open and openAll send a KeeperOpen packet to one
 * player or to all players tracking an entity. animal resolves a client-sent entity id and rejects
 * targets that are dead, not a Mob, or out of reach.
 */
package com.torlevik.natureworkshop.keeper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public final class Keepers {

    private Keepers() {}

    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.block.Block> BLOCKS =
            net.neoforged.neoforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK, "natureworkshop");

    public static final net.neoforged.neoforge.registries.DeferredRegister<Item> ITEMS =
            net.neoforged.neoforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.ITEM, "natureworkshop");

    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>>
            BLOCK_ENTITIES = net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "natureworkshop");

    /**
     * The factory gets the registry key so the properties can carry the item's id.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, WingClippersItem> WING_CLIPPERS =
            ITEMS.register("wing_clippers", key -> new WingClippersItem(new Item.Properties()
                    .setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.ITEM, key)).stacksTo(1)));

    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, VetClipboardItem> VET_CLIPBOARD =
            ITEMS.register("vet_clipboard", key -> new VetClipboardItem(new Item.Properties()
                    .setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.ITEM, key)).stacksTo(1)));

    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, InvisibleFenceItem> INVISIBLE_FENCE =
            ITEMS.register("invisible_fence", key -> new InvisibleFenceItem(new Item.Properties()
                    .setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.ITEM, key)).stacksTo(1)));

    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, NetGunItem> NET_GUN =
            ITEMS.register("net_gun", key -> new NetGunItem(new Item.Properties()
                    .setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.ITEM, key)).stacksTo(1)));

    /**
     * Reach is in blocks and is compared squared, so 144.
     */
    public static final double REACH = 12.0;

    public static void init(net.neoforged.bus.api.IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    public static void edit(ServerPlayer player, CompoundTag data) {
        // A missing or unknown Kind matches no case and does nothing.
        switch (data.getStringOr("Kind", "")) {
            case "breeding" -> Breeding.edit(player, data);
            case "rock_tray" -> com.torlevik.natureworkshop.rock.Rocks.tray(player, data);
            case "fence" -> Enclosures.edit(player, data);
            // A missing Pos reads 0L, which BlockPos.of turns into the origin 0, 0, 0.
            case "perch_rest" -> com.torlevik.natureworkshop.perch.PerchEvents.rest(
                    player, BlockPos.of(data.getLongOr("Pos", 0L)), data.getIntOr("Rest", 0));
            case "perch_shoo" -> com.torlevik.natureworkshop.perch.PerchEvents.shoo(
                    player, BlockPos.of(data.getLongOr("Pos", 0L)));
            case "perch_leaves" -> com.torlevik.natureworkshop.perch.PerchEvents.leaves(
                    player, BlockPos.of(data.getLongOr("Pos", 0L)), data.getBooleanOr("On", false));
            case "clip" -> Clipping.edit(player, data);
            // release uses no other key and lets go of whatever this player holds.
            case "release" -> Holding.release(player);
            case "catalogue_check" ->
                    com.torlevik.natureworkshop.zoo.CatalogueItem.check(player,
                            data.getStringOr("Mob", ""), data.getBooleanOr("On", false));
        }
    }

    static void open(ServerPlayer player, CompoundTag data) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.torlevik.natureworkshop.zoo.ZooPackets.KeeperOpen(data));
    }

    static void openAll(Entity about, CompoundTag data) {
        // Unlike open, this reaches every player tracking the given entity.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(about,
                new com.torlevik.natureworkshop.zoo.ZooPackets.KeeperOpen(data));
    }

    @Nullable
    static Mob animal(Player player, int id) {
        Entity e = player.level().getEntity(id);
        if (!(e instanceof Mob mob) || !mob.isAlive() || mob.distanceToSqr(player) > REACH * REACH) return null;
        return mob;
    }

    /**
     * Any Mob counts as an animal; players are excluded explicitly.
     */
    public static boolean animal(LivingEntity e) {
        return e instanceof Mob && !(e instanceof Player);
    }
}
