// Stand-in for Mojang's Lighting (not served here): remembers which light setup was chosen; lights nothing.
package com.mojang.blaze3d.platform;

public class Lighting implements AutoCloseable {
    public enum Entry { LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN }

    private Entry current = Entry.LEVEL;

    public void setupFor(Entry entry) { current = entry; }
    public Entry current() { return current; }

    @Override
    public void close() {}
}
