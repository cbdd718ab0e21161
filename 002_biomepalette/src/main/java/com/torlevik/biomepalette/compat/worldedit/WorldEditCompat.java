package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.BiomePalette;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.fabric.FabricWorld;
import com.sk89q.worldedit.util.eventbus.Subscribe;
import com.sk89q.worldedit.world.World;

import net.minecraft.class_3218;

/**
 * Entry point for the optional WorldEdit integration.
 */
public final class WorldEditCompat {
    /**
     * Guards against registering the listener and parsers more than once.
     */
    private static boolean initialised;

    private WorldEditCompat() {}

    /**
     * Registers the edit-session listener and the tint parsers with WorldEdit, then logs the new syntax.
     */
    public static void init() {
        // The flag is set before any registration, so if a registration throws, a later call does
        // not retry it.
        if (initialised) {
            return;
        }
        initialised = true;

        WorldEdit worldEdit = WorldEdit.getInstance();
        // One listener watches every world; it wraps the extent as each edit session starts.
        worldEdit.getEventBus().register(new Listener());
        worldEdit.getBlockFactory().register(new TintedBlockParser(worldEdit));
        worldEdit.getPatternFactory().register(new TintPatternParser(worldEdit));
        worldEdit.getMaskFactory().register(new TintedMaskParser(worldEdit));
        worldEdit.getPatternFactory().register(new BlendParsers.Patterns(worldEdit));
        worldEdit.getMaskFactory().register(new BlendParsers.Masks(worldEdit));
        BiomePalette.LOGGER.info("WorldEdit found: block@biome, #tint[biome], #untint, #tinted, #blend[mode], #blended and #flat are available.");
    }

    /**
     * Bus listener that hands every edit session a tint-tracking extent.
     */
    public static final class Listener {
        /**
         * Wraps the extent only for Fabric server worlds, before the edit writes any block.
         */
        @Subscribe
        public void onEditSession(EditSessionEvent event) {
            // The event fires once per stage; wrapping only at BEFORE_CHANGE gives each session a
            // single tracking wrapper.
            if (event.getStage() != EditSession.Stage.BEFORE_CHANGE) {
                return;
            }
            World world = event.getWorld();
            // Only Fabric worlds can yield the class_3218 that tints are stored against; other
            // worlds edit untracked.
            if (!(world instanceof FabricWorld fabricWorld)) {
                return;
            }
            class_3218 level;
            try {
                if (!(fabricWorld.getWorld() instanceof class_3218 found)) {
                    return;
                }
                level = found;
            } catch (RuntimeException failed) { // a world that cannot be resolved is left untracked
                return;
            }
            // Wraps the current extent, so any wrapper set earlier on this event stays beneath the
            // tracking layer.
            event.setExtent(new TintTrackingExtent(event.getExtent(), level));
        }
    }
}
