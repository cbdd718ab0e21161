// Stand-in for Minecraft's AnimationFrame (not served here): one frame of a texture animation (tile index, optional ticks).
package net.minecraft.client.resources.metadata.animation;

import java.util.Optional;

public record AnimationFrame(int index, Optional<Integer> time) {
    public AnimationFrame(int index) { this(index, Optional.empty()); }

    public int timeOr(int fallback) { return time.orElse(fallback); }
}
