package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.net.NWNetwork;
import com.torlevik.natureworkshop.perch.PerchEvents;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.natureworkshop.zoo.CatalogueItem;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.platform.DeferredRegister;
import com.torlevik.terrariums.platform.PacketDistributor;
import com.torlevik.terrariums.platform.RegistryObject;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2591;
import net.minecraft.class_3222;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Registries and shared helpers for the keeper tools.
 *
 * <p>Keeper panels are sent to clients as {@code KeeperOpen} packets from
 * here, and the changes made in those panels come back through
 * {@link #edit}.
 */
public final class Keepers {
    private Keepers() {}

    // each register names its namespace explicitly
    public static final DeferredRegister<class_2248> BLOCKS
            = DeferredRegister.create(class_7924.field_41254,
            "natureworkshop");
    public static final DeferredRegister<class_1792> ITEMS
            = DeferredRegister.create(class_7924.field_41197,
            "natureworkshop");
    public static final DeferredRegister<class_2591<?>> BLOCK_ENTITIES
            = DeferredRegister.create(class_7924.field_41255,
            "natureworkshop");

    public static final RegistryObject<WingClippersItem> WING_CLIPPERS
            = ITEMS.register("wing_clippers",
            () -> new WingClippersItem(new class_1792.class_1793().method_7889(1)));

    public static final RegistryObject<VetClipboardItem> VET_CLIPBOARD
            = ITEMS.register("vet_clipboard",
            () -> new VetClipboardItem(new class_1792.class_1793().method_7889(1)));

    public static final RegistryObject<InvisibleFenceItem> INVISIBLE_FENCE
            = ITEMS.register("invisible_fence",
            () -> new InvisibleFenceItem(new class_1792.class_1793().method_7889(1)));

    public static final RegistryObject<NetGunItem> NET_GUN
            = ITEMS.register("net_gun",
            () -> new NetGunItem(new class_1792.class_1793().method_7889(1)));

    /**
     * Largest distance from the player at which a chart's animal is still
     * accepted.
     */
    public static final double REACH = 12.0;

    public static void init() {
        BLOCKS.register(null);
        ITEMS.register(null);
        BLOCK_ENTITIES.register(null);
    }

    /**
     * A change sent from one of the keeper panels, handled by its "Kind".
     * Unknown kinds are ignored.
     */
    public static void edit(class_3222 player, class_2487 data) {
        // Kinds not listed here fall to the default case and change nothing.
        switch (data.method_10558("Kind")) {
            // The breeding and clip handlers look the mob up again through animal(), so a dead or
            // distant id does nothing.
            case "breeding" -> Breeding.edit(player, data);
            case "rock_tray" -> Rocks.tray(player, data);
            case "fence" -> Enclosures.edit(player, data);
            // "Pos" holds a block position packed into a long.
            case "perch_rest" -> PerchEvents.rest(player,
                    class_2338.method_10092(data.method_10537("Pos")), data.method_10550("Rest"));
            case "perch_shoo" -> PerchEvents.shoo(player, class_2338.method_10092(data.method_10537("Pos")));
            case "perch_leaves" -> PerchEvents.leaves(player,
                    class_2338.method_10092(data.method_10537("Pos")), data.method_10577("On"));
            case "clip" -> Clipping.edit(player, data);
            case "release" -> Holding.release(player);
            case "catalogue_check" -> CatalogueItem.check(player,
                    data.method_10558("Mob"), data.method_10577("On"));
            default -> {
            }
        }
    }

    /** Send a keeper panel to this one player. */
    static void open(class_3222 player, class_2487 data) {
        // Only this player gets it; openAll sends to everyone tracking the entity.
        NWNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ZooPackets.KeeperOpen(data));
    }

    /** Send a keeper panel to every player tracking the entity. */
    static void openAll(class_1297 about, class_2487 data) {
        NWNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> about),
                new ZooPackets.KeeperOpen(data));
    }

    /**
     * The mob a chart was opened about, if it is still alive and within
     * {@link #REACH} of the player; otherwise null.
     */
    @Nullable
    static class_1308 animal(class_1657 player, int id) {
        class_1297 e = player.method_37908().method_8469(id);
        // The result is null for an unknown id, a non-mob or a dead mob.
        if (!(e instanceof class_1308 living) || !living.method_5805()
                || living.method_5858(player) > Keepers.REACH * Keepers.REACH) {
            return null;
        }
        return living;
    }

    /** Whether the keeper tools work on it: any mob that is not a player. */
    public static boolean animal(class_1309 e) {
        return e instanceof class_1308 && !(e instanceof class_1657);
    }
}
