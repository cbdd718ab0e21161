// Stand-in for Minecraft's FriendlyByteBuf (not served here): a netty ByteBuf wrapper with the var-int, string, position, NBT... helpers packets use.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public ByteBuf source() { return buf; }

    // --- static helpers on any ByteBuf (used by ByteBufCodecs) ---

    /** Network NBT: type byte + payload; END for null. */
    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }

    public static Tag readAnyNbt(ByteBuf buf) {
        try {
            // Reads with an unlimited accounter that this stub's NbtIo ignores anyway, whereas
            // Minecraft's network reads cap NBT with a byte quota and fail once it is passed.
            return NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public static CompoundTag readNbt(ByteBuf buf) {
        Tag t = readAnyNbt(buf);
        if (t instanceof EndTag) return null;
        if (t instanceof CompoundTag c) return c;
        throw new DecoderException("Not a compound tag: " + t);
    }

    // --- instance helpers ---

    public FriendlyByteBuf writeVarInt(int v) { VarInt.write(buf, v); return this; }
    public int readVarInt() { return VarInt.read(buf); }
    public FriendlyByteBuf writeVarLong(long v) { VarInt.writeLong(buf, v); return this; }
    public long readVarLong() { return VarInt.readLong(buf); }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int max) { VarInt.writeUtf(buf, s, max); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int max) { return VarInt.readUtf(buf, max); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { buf.writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(buf.readLong()); }

    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
    public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeResourceKey(ResourceKey<?> key) { return writeIdentifier(key.identifier()); }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
        return ResourceKey.create(registry, readIdentifier());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }

    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(buf, tag); return this; }
    public CompoundTag readNbt() { return readNbt(buf); }

    public FriendlyByteBuf writeByteArray(byte[] a) {
        VarInt.write(buf, a.length);
        buf.writeBytes(a);
        return this;
    }

    public byte[] readByteArray() { return readByteArray(readableBytes()); }

    public byte[] readByteArray(int max) {
        int n = readVarInt();
        if (n > max) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] a = new byte[n];
        buf.readBytes(a);
        return a;
    }

    public FriendlyByteBuf writeVarIntArray(int[] a) {
        writeVarInt(a.length);
        for (int v : a) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }

    public int[] readVarIntArray(int max) {
        int n = readVarInt();
        if (n > max) throw new DecoderException("VarIntArray with size " + n + " is bigger than allowed " + max);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = readVarInt();
        return a;
    }

    public FriendlyByteBuf writeLongArray(long[] a) {
        writeVarInt(a.length);
        for (long v : a) buf.writeLong(v);
        return this;
    }

    /**
     * The count is not checked against the readable bytes, so a large count allocates that many
     * longs before reading fails, unlike Minecraft, which throws a DecoderException when the count
     * is too big.
     */
    public long[] readLongArray() {
        int n = readVarInt();
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = buf.readLong();
        return a;
    }

    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(c.size());
        for (T t : c) writer.encode(this, t);
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(reader.decode(this));
        return c;
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readCollection(ArrayList::new, reader);
    }

    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.encode(this, v));
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty();
    }

    public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.encode(this, value);
    }

    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.decode(this) : null;
    }

    /**
     * Both exceptions are nested RuntimeException types in this stub, so a catch for netty's
     * EncoderException or DecoderException, which Minecraft throws here, will not catch them.
     */
    public static class EncoderException extends RuntimeException {
        public EncoderException(Throwable cause) { super(cause); }
    }

    public static class DecoderException extends RuntimeException {
        public DecoderException(String message) { super(message); }
        public DecoderException(Throwable cause) { super(cause); }
    }
}
