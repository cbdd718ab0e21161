/*
 * Tells the server which biome the player chose in the tinting table screen, or that none is
 * chosen. The optional id is encoded by the composite codec. The handler applies it to the
 * sender's open TintingTableMenu and ignores the packet when a different container is open.
 */
package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.menu.TintingTableMenu;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectBiomePacket(Optional<Identifier> biome) implements CustomPacketPayload {
    public static final Type<SelectBiomePacket> TYPE = new Type<>(BiomePalette.id("select_biome"));
    /**
     * composite builds the codec from one field: an optional Identifier, read through biome() and
     * passed back to the constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, SelectBiomePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(Identifier.STREAM_CODEC),
            SelectBiomePacket::biome,
            SelectBiomePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SelectBiomePacket msg, IPayloadContext context) {
        // The instanceof check ties the selection to the menu the sender has open right now.
        if (context.player().containerMenu instanceof TintingTableMenu menu) {
            // An empty Optional reaches selectBiome as null.
            menu.selectBiome(msg.biome().orElse(null));
        }
    }
}
