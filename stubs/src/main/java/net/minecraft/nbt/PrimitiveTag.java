// Stand-in for Minecraft's PrimitiveTag (not served here): numbers and strings.
package net.minecraft.nbt;

public interface PrimitiveTag extends Tag {
}
