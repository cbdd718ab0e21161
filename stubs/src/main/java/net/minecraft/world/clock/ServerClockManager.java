// Stand-in for Minecraft's ServerClockManager (not served here): the server's running clocks (total ticks, paused), one per WorldClock.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<Object, ServerClockInstance> clocks = new HashMap<>();

    public static final class ServerClockInstance {
        private long totalTicks;
        private boolean paused;

        public long totalTicks() {
            return totalTicks;
        }

        public boolean isPaused() {
            return paused;
        }
    }

    private static Object keyOf(Holder<WorldClock> clock) {
        return clock.unwrapKey().<Object>map(k -> k).orElse(clock.value());
    }

    public ServerClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(keyOf(clock), k -> new ServerClockInstance());
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        getInstance(clock).totalTicks = ticks;
    }

    public void setPaused(Holder<WorldClock> clock, boolean paused) {
        getInstance(clock).paused = paused;
    }

    public long getTotalTicks(Holder<WorldClock> clock) {
        return getInstance(clock).totalTicks;
    }

    /** Advances every unpaused clock by one tick. */
    public void tick() {
        for (ServerClockInstance c : clocks.values()) if (!c.paused) c.totalTicks++;
    }
}
