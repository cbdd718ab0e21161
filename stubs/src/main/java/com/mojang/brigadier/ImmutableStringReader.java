// Stand-in for Mojang Brigadier's ImmutableStringReader (not served here): read-only view of a StringReader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
