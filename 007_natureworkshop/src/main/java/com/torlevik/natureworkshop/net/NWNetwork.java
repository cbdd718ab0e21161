/*
 * Registers the mod's network payloads and handles the Water Shaper settings payload. init hooks
 * register onto the mod bus, and when NeoForge fires the payload registration event, register
 * takes one registrar and passes it in turn to the trait editor, zoo and tree packet classes
 * before adding SetShaperSettings itself. SetShaperSettings carries the panel values from client
 * to server, where handle looks up the held Water Shaper and stores them on it.
 */
package com.torlevik.natureworkshop.net;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.traiteditor.TraitEditorPackets;
import com.torlevik.natureworkshop.tree.TreePackets;
import com.torlevik.natureworkshop.wavecaster.WaterShaperItem;
import com.torlevik.natureworkshop.zoo.ZooPackets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers every payload type Nature Workshop sends, all under one protocol version.
 */
public final class NWNetwork {

    /**
     * Every payload registered below shares this version string, so changing it changes the
     * version of all of them.
     */
    private static final String VERSION = "1";

    private NWNetwork() {}

    public static void init(IEventBus modBus) {
        // register runs only when the bus fires the registration event, so init must be called
        // before that event is posted.
        modBus.addListener(NWNetwork::register);
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar(VERSION);
        TraitEditorPackets.register(r);
        ZooPackets.register(r);
        TreePackets.register(r);
        // playToServer accepts this payload only in the client-to-server direction, so handle runs
        // on the server side.
        r.playToServer(SetShaperSettings.TYPE, SetShaperSettings.STREAM_CODEC, SetShaperSettings::handle);
    }

    /** C2S: panel values written onto the held Water Shaper. */
    public record SetShaperSettings(int hand, int depth, int look, int brush, boolean reset, int speed)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetShaperSettings> TYPE =
                new CustomPacketPayload.Type<>(NatureWorkshop.id("set_shaper"));
        /**
         * The reader takes the fields in exactly the order the writer sends them and subtracts one
         * from look and speed. For example, look -1 is written as 0 and read back as 0 - 1 = -1.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetShaperSettings> STREAM_CODEC =
                StreamCodec.of((b, m) -> {
                    b.writeVarInt(m.hand);
                    b.writeVarInt(m.depth);
                    b.writeVarInt(m.look + 1);        // shifted by one so -1 is sent as 0
                    b.writeVarInt(m.brush);
                    b.writeBoolean(m.reset);
                    b.writeVarInt(m.speed + 1);        // shifted by one so -1 is sent as 0
                }, b -> new SetShaperSettings(b.readVarInt(), b.readVarInt(), b.readVarInt() - 1,
                        b.readVarInt(), b.readBoolean(), b.readVarInt() - 1));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(SetShaperSettings msg, IPayloadContext ctx) {
            // A context whose player is not a ServerPlayer is ignored.
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            // Only hand value 1 selects the off hand. Any other value, such as 0 or 5, falls back
            // to the main hand.
            ItemStack stack = player.getItemInHand(
                    msg.hand == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // If the chosen hand no longer holds a Water Shaper, for example after the player
            // switched items, the packet does nothing.
            if (!(stack.getItem() instanceof WaterShaperItem)) {
                return;
            }
            // The hand field only chooses the stack. The other five values go into Settings
            // unchanged here.
            WaterShaperItem.write(stack, new WaterShaperItem.Settings(
                    msg.depth, msg.look, msg.brush, msg.reset, msg.speed));
        }
    }
}
