package com.torlevik.terrariums.compat;

import com.torlevik.biomepalette.client.TintBlending;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintBlendMath;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/** Soft bridge to BiomePalette's tint engine: its painted tint store,
 *  blending radius and tint averaging. Absent BiomePalette, every call
 *  falls back to an empty or neutral result. */
public final class PaletteTints {
    /** Flag bit marking a painted tint. */
    public static final int PAINTED = 0x1000000;

    private PaletteTints() {}

    /**
     * Read once, when the class initializes, so ModList must already be populated by then.
     */
    private static final boolean THERE = ModList.get().isLoaded("biomepalette");

    /**
     * A new empty map on every call, so a caller that changes one never affects the next.
     */
    private static final Store NOTHING = new Store() {
        @Override
        public Long2ByteMap blendsIn(long chunk) {
            return new Long2ByteOpenHashMap();
        }

        @Override
        public Long2ObjectMap<Identifier> entriesIn(long chunk) {
            return new Long2ObjectOpenHashMap<>();
        }
    };

    /** View of what the palette painted in a level, read fresh on every
     *  call. Without the palette: an empty store. */
    public interface Store {
        Long2ByteMap blendsIn(long chunk);

        Long2ObjectMap<Identifier> entriesIn(long chunk);
    }

    public static Store store(ServerLevel habitat) {
        return THERE ? Palette.store(habitat) : NOTHING;
    }

    /** The palette's tint blending radius; 0 when the palette is absent. */
    public static int radius() {
        return THERE ? Palette.radius() : 0;
    }

    /** Tint averaged over the sampled columns by the palette's
     *  TintBlendMath.average; -1 when the palette is absent. */
    public static int average(int radius, boolean paintedOnly, Samples samples) {
        // -1 means no tint because the palette is absent.
        return THERE ? Palette.average(radius, paintedOnly, samples) : -1;
    }

    @FunctionalInterface
    public interface Samples {
        int at(int offsetX, int offsetZ);
    }

    /** All palette-classed access; only reached when the palette is loaded,
     *  so its classes never load otherwise. */
    private static final class Palette {
        static Store store(ServerLevel habitat) {
            ServerTintStore store = ServerTintStore.get(habitat);
            return new Store() {
                @Override
                public Long2ByteMap blendsIn(long chunk) { return store.blendsIn(chunk); }

                @Override
                public Long2ObjectMap<Identifier> entriesIn(long chunk) { return store.entriesIn(chunk); }
            };
        }

        static int radius() {
            return TintBlending.radius();
        }

        static int average(int radius, boolean paintedOnly, Samples samples) {
            // samples::at adapts Samples to the palette's own callback type, which keeps that type
            // out of the public signature.
            return TintBlendMath.average(radius, paintedOnly, samples::at);
        }
    }
}
