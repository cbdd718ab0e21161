// Stand-in for Minecraft's DefaultedRegistry (not served here): a registry that answers unknown ids with a default entry (air, pig...).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
