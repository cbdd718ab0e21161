// Stand-in for Minecraft's TicketType (not served here): a kind of chunk-loading ticket (all chunks stay loaded here).
package net.minecraft.server.level;

public record TicketType(String name, long timeout, boolean persist) {
    public static final TicketType PLAYER_SPAWN = new TicketType("player_spawn", 20L, false);
    public static final TicketType FORCED = new TicketType("forced", 0L, true);
    public static final TicketType PORTAL = new TicketType("portal", 300L, true);
    public static final TicketType UNKNOWN = new TicketType("unknown", 1L, false);

    /**
     * Nothing is registered here, unlike Minecraft.
     */
    public static TicketType register(String name, long timeout, boolean persist) {
        return new TicketType(name, timeout, persist);
    }
}
