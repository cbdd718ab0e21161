// Stand-in for Minecraft's SharedConstants (not served here): game version facts (a fixed data version here).
package net.minecraft;

public final class SharedConstants {
    public static final int WORLD_VERSION = 4671;
    public static final String VERSION_STRING = "26.1";
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static boolean IS_RUNNING_IN_IDE = false;
    /**
     * The version is fixed here; Minecraft builds its current version from the version data
     * bundled with the game.
     */
    private static final WorldVersion CURRENT = new WorldVersion(VERSION_STRING, new DataVersion(WORLD_VERSION, "main"));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return CURRENT; }

    public record DataVersion(int version, String series) {
        public int getVersion() { return version; }
    }

    public record WorldVersion(String name, DataVersion dataVersion) {
        public String id() { return name; }
    }
}
