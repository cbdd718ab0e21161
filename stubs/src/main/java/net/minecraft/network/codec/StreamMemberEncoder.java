// Stand-in for Minecraft's StreamMemberEncoder (not served here): an encoder written as an instance method value.write(buffer).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
