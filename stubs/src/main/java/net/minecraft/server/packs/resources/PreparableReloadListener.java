// Stand-in for Minecraft's PreparableReloadListener (not served here): something that reloads from a ResourceManager.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() {
        return getClass().getSimpleName();
    }
}
