/*
 * Sets up the mod's packet channel, registers its messages and carries Water Shaper settings from
 * client to server. init hands out message ids in one running sequence: SetShaperSettings takes 0,
 * and each group's register call receives the next free id and returns the one after its own. The
 * handler runs on the main thread and writes the settings only into a held WaterShaperItem.
 */
package com.torlevik.natureworkshop.net;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.traiteditor.TraitEditorPackets;
import com.torlevik.natureworkshop.tree.TreePackets;
import com.torlevik.natureworkshop.wavecaster.WaterShaperItem;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.platform.NetworkDirection;
import com.torlevik.terrariums.platform.NetworkEvent;
import com.torlevik.terrariums.platform.NetworkRegistry;
import com.torlevik.terrariums.platform.SimpleChannel;

import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class NWNetwork {

    private NWNetwork() {}

    private static final String VERSION = "1";

    /**
     * Both version checks accept only an exact match with VERSION, so two sides with different
     * versions refuse the channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        NatureWorkshop.id("main"),
        () -> VERSION,
        v -> VERSION.equals(v),
        v -> VERSION.equals(v)
    );

    public static void init() {
        int i = 0;
        CHANNEL.messageBuilder(SetShaperSettings.class, i++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SetShaperSettings::encode)
            .decoder(SetShaperSettings::decode)
            .consumerMainThread(SetShaperSettings::handle)
            .add();

        // Ids are positional, so this order must be the same on both sides; moving a call shifts
        // every later id.
        i = TraitEditorPackets.register(i);
        i = ZooPackets.register(i);
        TreePackets.register(i);
    }

    /** Client-set shaper nozzle settings, applied to the Water Shaper held in the given hand. */
    public record SetShaperSettings(
        int hand, int depth, int look, int brush, boolean reset, int speed) {
        public static void encode(SetShaperSettings m, class_2540 buf) {
            // look and speed are sent one higher and decode takes one off, so a value of -1
            // travels as 0.
            buf.method_10804(m.hand); buf.method_10804(m.depth); buf.method_10804(m.look + 1);
            buf.method_10804(m.brush); buf.writeBoolean(m.reset); buf.method_10804(m.speed + 1);
        }

        public static SetShaperSettings decode(class_2540 buf) {
            // The fields are read in exactly the order encode wrote them.
            return new SetShaperSettings(buf.method_10816(), buf.method_10816(), buf.method_10816() - 1,
                buf.method_10816(), buf.readBoolean(), buf.method_10816() - 1);
        }

        public static void handle(SetShaperSettings m, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                class_3222 sp = ctx.get().getSender();
                if (sp == null) return;
                class_1799 s = sp.method_5998(
                    m.hand == 1 ? class_1268.field_5810 : class_1268.field_5808);
                // If the player no longer holds a Water Shaper in that hand, the packet is
                // dropped.
                if (!(s.method_7909() instanceof WaterShaperItem)) return;
                WaterShaperItem.write(s, new WaterShaperItem.Settings(
                    m.depth, m.look, m.brush, m.reset, m.speed));
            });
            // The packet is marked handled right away, before the queued work has run.
            ctx.get().setPacketHandled(true);
        }
    }
}
