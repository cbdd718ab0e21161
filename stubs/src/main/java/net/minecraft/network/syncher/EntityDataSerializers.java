// Stand-in for Minecraft's EntityDataSerializers (not served here): the value serializers, each with a network id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Component> COMPONENT = register(EntityDataSerializer.forValueType(ComponentSerialization.STREAM_CODEC));
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = register(EntityDataSerializer.forValueType(ComponentSerialization.OPTIONAL_STREAM_CODEC));
    /**
     * Ids follow registration order, so BOOLEAN gets 7 here, while Minecraft registers item stacks
     * before it and gives it 8; from here on the ids do not match Minecraft's.
     */
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(EntityDataSerializer.forValueType(BlockPos.STREAM_CODEC));
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = register(EntityDataSerializer.forValueType(ByteBufCodecs.optional(BlockPos.STREAM_CODEC)));
    public static final EntityDataSerializer<Direction> DIRECTION = register(EntityDataSerializer.forValueType(Direction.STREAM_CODEC));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = register(EntityDataSerializer.forValueType(ByteBufCodecs.optional(
            StreamCodec.of((b, u) -> { b.writeLong(u.getMostSignificantBits()); b.writeLong(u.getLeastSignificantBits()); },
                    b -> new UUID(b.readLong(), b.readLong())))));
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = register(new EntityDataSerializer<>() {
        @Override
        public StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, CompoundTag> codec() { return ByteBufCodecs.COMPOUND_TAG; }

        @Override
        public CompoundTag copy(CompoundTag value) { return value.copy(); }
    });

    private EntityDataSerializers() {
    }

    /** Adds a serializer (other stand-ins may add theirs: item stacks, poses...). */
    public static synchronized <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static void registerSerializer(EntityDataSerializer<?> serializer) { register(serializer); }

    public static synchronized EntityDataSerializer<?> getSerializer(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    public static synchronized int getSerializedId(EntityDataSerializer<?> serializer) { return SERIALIZERS.indexOf(serializer); }
}
