// Stand-in for Minecraft's FontDescription (not served here): which font a Style uses (only the id is kept).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
