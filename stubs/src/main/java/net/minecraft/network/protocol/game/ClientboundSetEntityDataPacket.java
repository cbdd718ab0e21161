// Stand-in for Minecraft's ClientboundSetEntityDataPacket (not served here): an entity id with synched values; the codec really writes and reads them.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public static final int EOF_MARKER = 255;
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id);
                for (SynchedEntityData.DataValue<?> v : p.packedItems) v.write(buf);
                buf.writeByte(EOF_MARKER);
            },
            buf -> {
                int id = buf.readVarInt();
                List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
                int item;
                while ((item = buf.readUnsignedByte()) != EOF_MARKER) values.add(SynchedEntityData.DataValue.read(buf, item));
                return new ClientboundSetEntityDataPacket(id, values);
            });
}
