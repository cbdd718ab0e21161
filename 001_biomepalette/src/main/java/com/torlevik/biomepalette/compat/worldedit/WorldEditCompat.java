/*
 * Connects BiomePalette to WorldEdit. init registers the block, pattern and mask parsers and an
 * event-bus listener. The listener then wraps each edit session on a Minecraft world, so that its
 * changes pass through a TintTrackingExtent. The static flag makes repeated init calls do nothing,
 * so nothing is registered twice.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.BiomePalette;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.coremc.internal.CoreMcWorld;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.util.eventbus.Subscribe;
import com.sk89q.worldedit.world.World;

import net.minecraft.server.level.ServerLevel;

/**
 * Registers BiomePalette's block, pattern and mask parsers and its edit-session listener
 * with WorldEdit, once.
 */
public final class WorldEditCompat {

    private static boolean initialised;

    private WorldEditCompat() {
    }

    public static void init() {
        if (initialised) {
            return;
        }
        // The flag is set before any registration. If a registration below throws, later calls
        // still return early and do not retry.
        initialised = true;
        WorldEdit worldEdit = WorldEdit.getInstance();
        worldEdit.getEventBus().register(new Listener());
        worldEdit.getBlockFactory().register(new TintedBlockParser(worldEdit));
        worldEdit.getPatternFactory().register(new TintPatternParser(worldEdit));
        worldEdit.getMaskFactory().register(new TintedMaskParser(worldEdit));
        worldEdit.getPatternFactory().register(new BlendParsers.Patterns(worldEdit));
        worldEdit.getMaskFactory().register(new BlendParsers.Masks(worldEdit));
        BiomePalette.LOGGER.info("WorldEdit found: block@biome, #tint[biome], #untint, #tinted, #blend[mode], #blended and #flat are available.");
    }

    /**
     * Wraps edit sessions on Minecraft worlds in a {@link TintTrackingExtent} before changes
     * are applied.
     */
    public static final class Listener {
        @Subscribe
        public void onEditSession(EditSessionEvent event) {
            // The event also fires for other stages; only the BEFORE_CHANGE stage gets the
            // wrapper.
            if (event.getStage() != EditSession.Stage.BEFORE_CHANGE) {
                return;
            }
            World world = event.getWorld();
            // Other World implementations are left alone, because there is no ServerLevel to track
            // tints in.
            if (world instanceof CoreMcWorld coreWorld) {
                ServerLevel level;
                try {
                    level = coreWorld.getWorld();
                } catch (RuntimeException failed) {
                    // Level unavailable; leave the session untouched.
                    return;
                }
                // The session's current extent and the level are passed in, and the new extent
                // replaces the session's extent.
                event.setExtent(new TintTrackingExtent(event.getExtent(), level));
            }
        }
    }
}
