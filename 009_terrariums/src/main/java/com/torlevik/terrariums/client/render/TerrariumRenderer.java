/*
 * Draws the miniature world held in a terrarium tank block entity: its frame and glass, interior
 * blocks, water and other liquids, weather, nested block entities and display copies of entities,
 * all scaled into the block's inner space. renderNow builds a pose that maps the tank's size-cubed
 * grid into the interior, or into each viewport of a crafted form, points one shared GhostLevel at
 * the shown slice, then runs the ground, block, liquid, weather, tile and entity passes in that
 * order. Per-tank caches keyed by position, or position plus nano slot, hold visibility lists and
 * a baked cutout mesh that are rebuilt when the grid version or bake inputs change. Every cache is
 * wiped when the client connection changes. Entities live on as long-lived dummies fed from server
 * snapshots, ticked at most once per game tick, then eased or sampled along a Hermite track each
 * frame.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.torlevik.terrariums.TankShapes;
import com.torlevik.terrariums.TerrariumsClientConfig;
import com.torlevik.terrariums.block.ShapedTankBlock;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.LightningGeometry;
import com.torlevik.terrariums.client.LoupeHud;
import com.torlevik.terrariums.compat.AquaticPitchCompat;
import com.torlevik.terrariums.compat.CitadelSync;
import com.torlevik.terrariums.compat.FieldMirror;
import com.torlevik.terrariums.compat.MultipartCompat;
import com.torlevik.terrariums.habitat.FormMask;
import com.torlevik.terrariums.habitat.FormShape;
import com.torlevik.terrariums.habitat.RoundMask;
import com.torlevik.terrariums.habitat.RoundShape;
import com.torlevik.terrariums.habitat.ShapeClip;
import com.torlevik.terrariums.habitat.Swimmers;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.weather.HabitatWeather;
import com.torlevik.terrariums.world.ShapedWater;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBeamOwner;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

public class TerrariumRenderer
        extends LegacyBlockEntityRenderer<TerrariumBlockEntity> {

    /**
     * Never below 64, the same floor renderNow applies while the loupe is active, so the renderer
     * is still asked to draw at that range even when the configured interior distance is smaller.
     */
    public int getViewDistance() {
        return Math.max(64, TerrariumsClientConfig.interiorDistance());
    }

    @Override
    public AABB getRenderBoundingBox(TerrariumBlockEntity be) {
        // The render box is just the tank's own block cube; all contents are drawn inside it by
        // scaling, so nothing reaches past it.
        return new AABB(be.getBlockPos());
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Log keys already reported, so each kind of failure is logged only once. */
    private static final Set<String> LOGGED_TICK_FAILURES = new HashSet<>();

    /** Interpolation steps spent on each entity snapshot. */
    private static final int ENTITY_SYNC_INTERVAL = 2;

    /** Ticks the aquatic track is drawn behind the newest snapshot. */
    private static final double AQUATIC_RENDER_DELAY = 3.0;

    /** A late tick may be forecast briefly, then held instead of drifting indefinitely. */
    private static final double MAX_AQUATIC_EXTRAPOLATION = 2.0;

    /**
     * Default surface texture for water; renderWater swaps in a flowing or speed-specific sprite
     * per cell when shaped water or ghost flow applies.
     */
    private static final Identifier WATER_SPRITE = Identifier.fromNamespaceAndPath("minecraft", "block/water_still");
    /**
     * Share of the tank height taken by the frame at the top; the bolt starts below it and the
     * strike column is inset by it. For size 16 that is 2 cells.
     */
    private static final float FRAME_FRACTION = 0.125f;
    /**
     * Share of the tank height taken by the tray at the bottom; a strike never lands lower than
     * this above the lowest member. For size 16 that is 3 cells.
     */
    private static final float TRAY_FRACTION = 0.1875f;
    /**
     * Face bits as held in clientOpenFaces. Their bit positions match FACE_DIRS, so
     * Integer.numberOfTrailingZeros(bit) indexes it; FACE_WEST = 16 has four trailing zeros and so
     * maps to FACE_DIRS[4], WEST.
     */
    private static final int FACE_DOWN = 1;
    private static final int FACE_UP = 2;
    private static final int FACE_NORTH = 4;
    private static final int FACE_SOUTH = 8;
    private static final int FACE_WEST = 16;
    private static final int FACE_EAST = 32;

    /**
     * Display entity state per view id. Entries unseen for more than 100 game ticks are evicted at
     * the end of renderEntities, and the whole map is cleared on a drive-generation change or a
     * new connection.
     */
    private final Map<Integer, ViewEntity> viewCache = new HashMap<>();
    /** Full entity NBT per view id. It does not arrive with every snapshot, so the last one is kept. */
    private final Map<Integer, CompoundTag> lastNbt = new HashMap<>();
    /**
     * Habitat id to the last strike cycle that played thunder, so a bolt drawn in several stacked
     * slices sounds only once. Cleared wholesale once it grows past 256 entries.
     */
    private final Map<Long, Long> soundedWeatherCycles = new HashMap<>();
    /**
     * Chosen strike cell and ground height per habitat and cycle, so the full-grid search in
     * findMiniatureStrike runs once per strike rather than every frame. Cleared wholesale past 256
     * entries.
     */
    private final Map<WeatherStrikeKey, MiniatureStrike> weatherStrikeCache = new HashMap<>();
    /**
     * Random source handed to model quad lookups; reused rather than created per call.
     */
    private final RandomSource random = RandomSource.create();
    /**
     * One mutable position reused by bakeCutout and drawLoose for the block being tesselated. It
     * is overwritten on each block, so it must not be held across calls.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /**
     * Several tanks can share one block position inside a nano tank; the slot keeps their cache
     * entries apart.
     */
    private record NanoKey(BlockPos pos, int slot) {}
    /**
     * Key for every per-tank cache: the plain block position, or a NanoKey with the slot when the
     * block entity at that position is a nano tank holding this tank. The slot comes from the nano
     * tank, since be itself reports the shared position.
     */
    private static Object cacheKey(TerrariumBlockEntity be) {
        BlockPos p = be.getBlockPos();
        if (be.getLevel() != null
                && be.getLevel().getBlockEntity(p) instanceof NanoTankBlockEntity nano) {
            return new NanoKey(p, nano.slotOf(be));
        }
        return p;
    }

    /**
     * Draw lists, built once per grid change: only cells that touch the open space reached from
     * the grid's edge are listed, so every frame walks only what could show.
     */
    private static class TankGeometry {
        /**
         * Compared against clientBlockVersion in geometryFor; a mismatch or a size change triggers
         * a full rebuild of every list below.
         */
        int version = Integer.MIN_VALUE;
        /**
         * Edge length the lists were built for; every index in them decodes as x + z*size +
         * y*size*size with this value.
         */
        int size;
        /**
         * Every listed non-air, non-barrier block that is not plain water and touches open space;
         * the union of solidCutout and solidTranslucent, used for the loose draw path and the
         * debug count.
         */
        int[] solid = new int[0];
        /** {@link BlockDraw#isTranslucent} pre-split, so neither draw pass tests per block, per frame. */
        int[] solidCutout = new int[0];
        int[] solidTranslucent = new int[0];

        /** The baked cutout mesh, in slice-local space. Null until first drawn and after any bake-input
         * change. Everything it bakes from is keyed into {@link #bakedKey}. */
        FrameBuffers.Mesh baked;
        /**
         * Hash from bakeKey the current mesh was built for; renderBlocks re-bakes whenever the two
         * differ.
         */
        int bakedKey = Integer.MIN_VALUE;
        /**
         * False when the bake could not run or produced no vertices; drawBaked then submits
         * nothing.
         */
        boolean bakedHasData;

        /** Invalidate the mesh only; geometry and liquids stay valid. */
        void dropBaked() {
            baked = null;
            bakedHasData = false;
            bakedKey = Integer.MIN_VALUE;
        }
        /** Exposed water only. */
        int[] waterCells = new int[0];
        /** Membership, so the shared corner rule asks one array instead of asking the block grid. */
        boolean[] water = new boolean[0];
        /**
         * True only when waterCells is non-empty; renderNow skips renderWater otherwise.
         */
        boolean hasWater;
        /** Lava and anything else liquid. Drawn by the same corner routine, its own material. */
        int[] otherFluidCells = new int[0];
        boolean[] otherFluid = new boolean[0];
    }

    /**
     * One entry per cacheKey; dropped wholesale in ghost() when the connection changes.
     */
    private final Map<Object, TankGeometry> geoCache = new HashMap<>();

    @Nullable
    private TankGeometry geometryFor(TerrariumBlockEntity be) {
        // The entry is created before the grid is checked, so an unusable grid still leaves an
        // empty placeholder in the cache.
        TankGeometry geo = geoCache.computeIfAbsent(cacheKey(be), k -> new TankGeometry());
        int[] blocks = be.clientBlocks;
        int size = be.size();
        // The grid must hold at least size cubed state ids; null means no data has arrived yet,
        // and returning null skips every geometry-based pass in renderNow.
        if (blocks == null || blocks.length < size * size * size) {
            return null;
        }
        // Cache hit only when both the version and the edge length match.
        if (geo.version == be.clientBlockVersion && geo.size == size) {
            return geo;
        }
        geo.version = be.clientBlockVersion;
        geo.size = size;
        // A new grid makes the baked mesh stale as well, so it is dropped here rather than waiting
        // for bakeKey.
        geo.dropBaked();
        // The membership masks are sized to the whole id array and reallocated only when that
        // length changes; otherwise they are cleared in place.
        if (geo.water.length != blocks.length) {
            geo.water = new boolean[blocks.length];
        }
        Arrays.fill(geo.water, false);
        if (geo.otherFluid.length != blocks.length) {
            geo.otherFluid = new boolean[blocks.length];
        }
        Arrays.fill(geo.otherFluid, false);

        // Each id is decoded once; occludes uses isSolidRender, so glass, leaves and other
        // see-through blocks let the flood pass through.
        BlockState[] states = new BlockState[size * size * size];
        boolean[] occludes = new boolean[states.length];
        for (int i = 0; i < states.length; i++) {
            BlockState st = Block.stateById(blocks[i]);
            states[i] = st;
            occludes[i] = st.isSolidRender();
            // Any non-empty fluid state counts, so a waterlogged block lands in the water mask and
            // still keeps its own block drawn below.
            if (!st.getFluidState().isEmpty()) {
                if (st.getFluidState().getType().isSame(Fluids.WATER)) {
                    geo.water[i] = true;
                } else {
                    geo.otherFluid[i] = true;
                }
            }
        }
        // Flood from the outside. Anything the flood from the rim can never reach is wholly
        // enclosed by other occluders, and enclosed is the only thing that can't be seen.
        boolean[] open = new boolean[states.length];
        // Breadth-first flood seeded from every non-occluding cell on the six outer faces of the
        // grid.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int y = 0; y < size; y++)
        for (int z = 0; z < size; z++)
        for (int x = 0; x < size; x++) {
            boolean edge = x == 0 || y == 0 || z == 0
                    || x == size - 1 || y == size - 1 || z == size - 1;
            if (edge) {
                int i = idx(x, y, z, size);
                if (!occludes[i] && !open[i]) {
                    open[i] = true;
                    queue.add(i);
                }
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            // Index layout is x fastest, then z, then y. For size 4, i = 27 gives x = 3, z = 2, y
            // = 1.
            int x = i % size, z = (i / size) % size, y = i / (size * size);
            // Only the six face neighbours are followed, so a pocket sealed on its faces stays
            // closed even where only edges or corners meet the outside.
            for (int[] d : new int[][] {
                    {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                // Steps off the grid are skipped; the rim cells already seeded the flood from
                // outside.
                if (nx < 0 || nx >= size || ny < 0 || ny >= size || nz < 0 || nz >= size) {
                    continue;
                }
                int n = idx(nx, ny, nz, size);
                if (!open[n] && !occludes[n]) {
                    open[n] = true;
                    queue.add(n);
                }
            }
        }
        IntArrayList solid = new IntArrayList();
        IntArrayList wet = new IntArrayList();
        IntArrayList other = new IntArrayList();
        IntArrayList cutout = new IntArrayList();
        IntArrayList translucent = new IntArrayList();
        for (int y = 0; y < size; y++)
        for (int z = 0; z < size; z++)
        for (int x = 0; x < size; x++) {
            int i = idx(x, y, z, size);
            // A liquid in a sealed pocket cannot be seen.
            if (geo.water[i] && touchesOpen(open, x, y, z, size)) {
                wet.add(i);
            }
            if (geo.otherFluid[i] && touchesOpen(open, x, y, z, size)) {
                other.add(i);
            }
            BlockState st = states[i];
            // Water draws as the shared sheet; everything else draws whole.
            if (st.isAir() || st.is(Blocks.BARRIER)
                    || st.getBlock() == Blocks.WATER) {
                continue;
            }
            // A block walled in on all six sides cannot show either.
            if (touchesOpen(open, x, y, z, size)) {
                solid.add(i);
                // Partition once here, where the block grid changed, instead of per frame.
                if (BlockDraw.isTranslucent(st)) {
                    translucent.add(i);
                } else {
                    cutout.add(i);
                }
            }
        }
        // The arrays replace the previous lists only after the whole scan, so the cache is never
        // left holding a half-built set.
        geo.solidCutout = cutout.toIntArray();
        geo.solidTranslucent = translucent.toIntArray();
        geo.solid = solid.toIntArray();
        geo.waterCells = wet.toIntArray();
        geo.hasWater = !wet.isEmpty();
        geo.otherFluidCells = other.toIntArray();
        return geo;
    }

    /**
     * True when any face neighbour is off the grid or was reached by the flood; a cell at x = 0
     * returns on its -x step before looking at the mask.
     */
    private static boolean touchesOpen(boolean[] open, int x, int y, int z, int size) {
        for (int[] d : new int[][] {
                {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            if (nx < 0 || nx >= size || ny < 0 || ny >= size || nz < 0 || nz >= size) {
                return true;
            }
            if (open[idx(nx, ny, nz, size)]) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when all six face neighbours occlude; off-grid neighbours read as open through
     * solidAt, so a cell on the grid's outer layer is never buried.
     */
    private static boolean buried(boolean[] occludes, int x, int y, int z, int size) {
        return solidAt(occludes, x + 1, y, z, size) && solidAt(occludes, x - 1, y, z, size)
                && solidAt(occludes, x, y + 1, z, size) && solidAt(occludes, x, y - 1, z, size)
                && solidAt(occludes, x, y, z + 1, size) && solidAt(occludes, x, y, z - 1, size);
    }

    /** Out of bounds counts as open. */
    private static boolean solidAt(boolean[] occludes, int x, int y, int z, int size) {
        if (x < 0 || x >= size || y < 0 || y >= size || z < 0 || z >= size) {
            return false;
        }
        return occludes[idx(x, y, z, size)];
    }

    /** The tank's biome, looked up in this client's registry. Null for an unknown id. */
    @Nullable
    private static Holder<Biome> biomeOf(Minecraft mc, TerrariumBlockEntity be) {
        // Null when there is no level, the stored id does not parse, or this client's biome
        // registry lacks it; GhostLevel.setBiome receives that null as is.
        if (mc.level == null) return null;
        Identifier id = Identifier.tryParse(be.biomeId());
        if (id == null) return null;
        Registry<Biome> registry = mc.level.registryAccess().lookupOrThrow(Registries.BIOME);
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, id);
        return registry.get(key).orElse(null);
    }

    /**
     * The provider context is not kept; all state lives in the fields above.
     */
    public TerrariumRenderer(BlockEntityRendererProvider.Context context) {}

    /** One long-lived display entity per view id, driven from the server's snapshots. */
    private static class ViewEntity {
        /**
         * Null until the first snapshot for this id builds it; stays for the life of the entry.
         */
        Entity dummy;
        /** Ticking is skipped until this game time after a tick threw. */
        long tickBrokenUntil = Long.MIN_VALUE;
        /**
         * The two newest snapshot positions and angles, in tank-local cell units; setSnap shifts
         * cur into prev when a newer snapshot arrives.
         */
        float prevX, prevY, prevZ;
        float curX, curY, curZ;
        float prevYaw, curYaw;
        float prevHead, curHead;
        float prevPitch, curPitch;
        /** Smoothed render position and rotation. */
        float rx, ry, rz, ryaw, rhead, rpitch;
        boolean renderInit;
        /** nanoTime of the last drawn frame, so easing runs per second rather than per frame. */
        long lastFrameNanos;
        /** Display-only size multiplier from the snapshot. */
        float scale = 1f;
        /**
         * Game time of the last dummy tick; renderEntities ticks only when this differs from the
         * current game time.
         */
        long lastTickTime = Long.MIN_VALUE;
        /**
         * Game time this id was last listed; entries idle for over 100 ticks are evicted.
         */
        long lastSeen;
        /** Block the dummy's local coordinates are relative to. */
        BlockPos owner;
        /**
         * clientGameTime of the snapshot that last owned this view; a different tank whose
         * snapshot is not newer is ignored for this id.
         */
        long ownerTime;
        /** Set when the copy was made without NBT; loaded once the NBT arrives. */
        boolean awaitingNbt;
        /**
         * Identity of the last snapshot list; a different list object is taken as a new server
         * snapshot.
         */
        ListTag lastList;
        /**
         * Hash of the raw synced data bytes, so unchanged data is not decoded again.
         */
        int lastDataHash;
        /** A fresh snapshot needs one mirror read of its reflected fields. */
        boolean mirrorPending = true;
        /** The eased position must be written to the dummy once after each tick. */
        boolean posDirty = true;
        /** Dummy ticks survived, for the first-second health check. */
        int ticksLived;
        /** Tick count at creation. */
        int tickCountAtBirth = -1;
        /** Hysteresis: a changed pose is only shown after it has held for several ticks. */
        byte shownPose = -1;
        byte candidatePose = -1;
        /**
         * Consecutive ticks the candidate pose has held.
         */
        int poseStreak;
        /**
         * Motion eased 35 percent toward the newest value each tick.
         */
        float smoothMotX, smoothMotY, smoothMotZ;
        /** Target of the vanilla-style lerp toward the latest snapshot. */
        double networkTargetX, networkTargetY, networkTargetZ;
        float networkYaw, networkPitch;
        /**
         * Remaining lerp steps toward the network target; set to ENTITY_SYNC_INTERVAL on a fresh
         * snapshot and counted down once per tick.
         */
        int networkSteps;

        /** Swim pitch derived from motion, at the last two ticks. */
        float previousSwimPitch, currentSwimPitch;
        /**
         * False until the first swim pitch is computed, so both history slots start equal.
         */
        boolean swimPitchReady;
        /** Server timestamps, not arrival times, bracket the curves. */
        long previousSnapshotTime = Long.MIN_VALUE;
        long currentSnapshotTime = Long.MIN_VALUE;
        float previousMotX, previousMotY, previousMotZ;
        float currentMotX, currentMotY, currentMotZ;
        /**
         * Velocity sampled from the track for this frame; feeds the buffered swim pitch.
         */
        float renderMotX, renderMotY, renderMotZ;
        /** Last pitch drawn, for the per-second pitch limit. */
        float lastShownPitch = Float.NaN;
        /**
         * Entity yaw history kept apart from body yaw, with its per-tick turn rate, for the
         * buffered aquatic yaw swap.
         */
        float previousEntityYaw, currentEntityYaw, renderEntityYaw;
        float previousYawRate, currentYawRate, renderYawDelta;
        /** Drawn body and head yaw, turned toward the sampled yaw at a capped rate. */
        float displayedBodyYaw, displayedHeadYaw;
        boolean displayedAimReady;
        /**
         * Set once an entity is seen as a water animal or in water and never cleared for this
         * view.
         */
        boolean aquaticTrack;
        /**
         * Third-newest snapshot, kept so a render time before the previous snapshot can still be
         * interpolated.
         */
        long olderSnapshotTime = Long.MIN_VALUE;
        float olderX, olderY, olderZ, olderYaw, olderHead, olderPitch;
        float olderMotX, olderMotY, olderMotZ;
        float olderEntityYaw, olderYawRate;
    }
    /** Blocks baked once per build instead of streamed per frame. */
    private static boolean bakedBlocks = true;
    public static boolean bakedBlocks() { return bakedBlocks; }
    public static boolean toggleBakedBlocks() { bakedBlocks = !bakedBlocks; return bakedBlocks; }

    /**
     * When set, living dummies move by a vanilla-style lerp toward each snapshot instead of being
     * placed directly.
     */
    private static boolean lerpDrive = true;
    /** Any toggle may change how the dummy is driven; no ViewEntity may survive one. */
    private static int driveGeneration;
    /**
     * Starts below driveGeneration, so the first renderEntities call clears the view cache.
     */
    private int seenDriveGeneration = -1;
    private GhostLevel ghost;
    public static boolean lerpDrive() { return lerpDrive; }
    public static boolean toggleLerpDrive() {
        lerpDrive = !lerpDrive;
        driveGeneration++;
        return lerpDrive;
    }

    /** Block entities per tank, keyed by packed grid position. */
    private final Map<Object, Map<Long, BlockEntity>> tiles = new HashMap<>();
    /** Hash of the data each tile was last loaded from. */
    private final Map<Object, Map<Long, Integer>> tileData = new HashMap<>();

    /**
     * Compared by identity with the current connection to detect a new session.
     */
    private Object ghostConnection;
    /**
     * Set when creation returned null, so creation is not retried every frame until the connection
     * changes.
     */
    private boolean ghostFailed;
    /**
     * Set while drawing a preview: distance culling is skipped, shaped tanks are not queued and
     * the baked path is bypassed.
     */
    public static boolean preview;
    /**
     * Weather pieces are sized per sprite texel in tank pixels, where one tank pixel is size/16
     * cells.
     */
    private static final float SNOW_TEXEL = 0.26f;
    private static final float SNOW_SPEED = 0.09f;
    private static final float SNOW_SWAY = 0.7f;
    private static final float RAIN_TEXEL_WIDE = 0.2f;
    private static final float RAIN_TEXEL_LONG = 0.12f;
    private static final float RAIN_SPEED = 0.55f;
    /**
     * Piece counts at full density and close range; beyond the detail distance they are divided by
     * FAR_DIVISOR. Rain at density 50 far away gives round(44 * 0.5 / 3) = 7 pieces.
     */
    private static final int RAIN_COUNT = 44;
    private static final int SNOW_COUNT = 56;
    private static final int FAR_DIVISOR = 3;

    @Nullable
    private GhostLevel ghost(Minecraft mc) {
        // The ghost and everything cached against it is rebuilt per connection, so a stale
        // ghost never feeds old data into a new session.
        Object connection = mc.getConnection();
        if (ghostConnection != connection) {
            ghost = null;
            ghostFailed = false;
            ghostConnection = connection;
            viewCache.clear();
            lastNbt.clear();
            geoCache.values().forEach(TankGeometry::dropBaked);
            geoCache.clear();
            tiles.clear();
            tileData.clear();
        }
        if (ghost == null && !ghostFailed) {
            // Creation may return null; that result is recorded so the next frames skip the
            // attempt.
            ghost = GhostLevel.create(mc);
            ghostFailed = ghost == null;
        }
        return ghost;
    }

    @Override
    public void render(TerrariumBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Shaped and formed tanks are queued and replayed later; preview never queues.
        if (!preview && (be.getBlockState().getBlock() instanceof ShapedTankBlock || be.form() != null)
                && TankDrawQueue.offer(this, be, partialTick, pose, buffers,
                        packedLight, packedOverlay)) {
            return;
        }
        // Reached for plain tanks, in preview, or when TankDrawQueue.offer returns false.
        renderNow(be, partialTick, pose, buffers, packedLight, packedOverlay);
    }

    /** The actual draw, called directly or replayed by {@link TankDrawQueue}. */
    void renderNow(TerrariumBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Every later pass reads mc.level, so without one nothing is drawn.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        ViewportDebug.report();

        // Camera distance taken from the frame matrix. Preview always counts as close.
        var drawnCentre = pose.last().pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
        // The pose at this point is the frame's model-view for the block, so the length of the
        // transformed block centre serves as the camera distance.
        double distSq = drawnCentre.lengthSquared();
        double far = TerrariumsClientConfig.interiorDistance();
        // Looking through the loupe keeps the interior drawn out to at least 64 blocks.
        boolean magnified = LoupeHud.active(mc);
        if (magnified) far = Math.max(far, 64.0);
        if (preview) distSq = 0.0;
        // Past the interior distance nothing is drawn, frame and glass included. With far = 32 a
        // tank 33 blocks away is skipped whole.
        if (distSq > far * far) return;
        // near is never larger than far; detail gates solid blocks and block entities and raises
        // weather counts. With terrain 16 and far 32, a tank 20 blocks away shows liquids, weather
        // and entities only.
        double near = Math.min(TerrariumsClientConfig.terrainDistance(), far);
        boolean detail = distSq < near * near || magnified;

        // A null material means no skinned cuboid frame is drawn here.
        BlockState frameMaterial = BlockTextureResolver.state(be.rimBlockId());
        // A shaped or formed tank draws its own shell in place of the cuboid frame.
        boolean shaped = be.getBlockState().getBlock() instanceof ShapedTankBlock;
        boolean built = shaped || be.form() != null;
        if (frameMaterial != null && !built) {
            pose.pushPose();
            BlockSkinRenderer.renderFrame(be.getBlockState(), frameMaterial, pose, buffers, packedLight);
            pose.popPose();
        }

        // Shaped tanks draw their shell through ShapeFrameRenderer in addition to the contents.
        if (shaped) {
            ShapeFrameRenderer.render(be, be.getBlockState(), pose, buffers, packedLight);
        }

        // Popped at the end of the content passes; everything drawn between here and there uses
        // the clipped buffers when a form is present.
        pose.pushPose();
        // Under a form, the contents are clipped to the form's solid inside this block.
        ClipBuffers cut = null;
        TankForm cutForm = be.form();
        if (cutForm != null) {
            ShapeClip.Solid solid = cutForm.clipInBlock(be.formFacing());
            if (!solid.isEmpty()) {
                // The clip wrapper captures the current matrix and must be flushed before the
                // inner buffers are restored below.
                cut = new ClipBuffers(buffers, solid, pose.last().pose());
                buffers = cut;
            }
        }

        BlockState bs = be.getBlockState();
        // For a crafted form each viewport yields one pass; otherwise one pass uses the wall
        // insets.
        List<float[]> rooms = cutForm != null && cutForm.crafted()
                ? cutForm.viewports(be.formFacing(), be.formSpan(), be.size()) : null;
        // A crafted form may show the contents of a member further down.
        TerrariumBlockEntity src = be;
        if (rooms != null) {
            // shows returns how many blocks below holds the contents to display; that member then
            // supplies the grid while be keeps the frame, glass and clip.
            int down = cutForm.shows(be.formSpan(), be.formFacing());
            if (down > 0 && mc.level.getBlockEntity(be.getBlockPos().below(down))
                    instanceof TerrariumBlockEntity other) {
                src = other;
            }
        }
        int passes = rooms == null ? 1 : rooms.size();
        for (int pass = 0; pass < passes; pass++) {
            pose.pushPose();
            if (rooms != null) {
                // Crafted shape: this member's slice of the print.
                float[] room = rooms.get(pass);
                // Viewport values are in sixteenths of a block: offset x, y, z, edge length, then
                // a flip flag. With room[3] = 8 and size 16 each cell is 0.5 / 16 = 0.03125
                // blocks.
                pose.translate(room[0] / 16f, room[1] / 16f, room[2] / 16f);
                float cell = (room[3] / 16f) / be.size();
                pose.scale(cell, cell, cell);
                // Turn the contents 180 degrees about the slice centre.
                if (room[4] != 0f) {
                    float mid = be.size() * 0.5f;
                    pose.translate(mid, mid, mid);
                    pose.rotate(Axis.of(be.formFacing().getAxis() == Direction.Axis.X
                            ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1))
                            .rotationDegrees(180f));
                    pose.translate(-mid, -mid, -mid);
                }
            } else {
                float texel = 1f / 16f;
                // One grid cell as a share of the interior; multiplied by the inner span below.
                float scale = 1f / be.size();
                // Insets come in pixels, hence the 1/16 conversion.
                TankShapes.Aperture in = TankShapes.interiorInset(be.getBlockState());
                float eSide = in.side() * texel;
                float eTop  = in.top()  * texel;
                float eTray = in.tray() * texel;
                float eSideZ = in.sideZ() * texel;
                // A face joined to a neighbouring tank runs to the block edge; the others stop
                // at the wall inset.
                int open = be.clientOpenFaces;
                boolean joinW = connected(bs, TerrariumBlock.WEST);
                boolean joinE = connected(bs, TerrariumBlock.EAST);
                boolean joinD = connected(bs, TerrariumBlock.DOWN);
                boolean joinU = connected(bs, TerrariumBlock.UP);
                boolean joinN = connected(bs, TerrariumBlock.NORTH);
                boolean joinS = connected(bs, TerrariumBlock.SOUTH);
                // A face joined to a neighbour runs to the block edge. With eSide = 1/16 and no
                // joins x spans 0.0625 to 0.9375; joined on the west it spans 0 to 0.9375.
                float x0 = joinW ? 0f : eSide,    x1 = joinE ? 1f : (1f - eSide);
                float y0 = joinD ? 0f : eTray,    y1 = joinU ? 1f : (1f - eTop);
                float z0 = joinN ? 0f : eSideZ,   z1 = joinS ? 1f : (1f - eSideZ);

                pose.translate(x0, y0, z0);
                // After this, grid coordinates 0..size map onto the interior box on every axis.
                pose.scale((x1 - x0) * scale, (y1 - y0) * scale, (z1 - z0) * scale);
                if (ViewportDebug.enabled()) {
                    // Same bit layout as the FACE_* constants, for the debug report only.
                    int ctm = (joinD ? 1 : 0) | (joinU ? 2 : 0) | (joinN ? 4 : 0)
                            | (joinS ? 8 : 0) | (joinW ? 16 : 0) | (joinE ? 32 : 0);
                    ViewportDebug.tank(be.getBlockPos(), be.size(), ctm, open, x0, x1, z0, z1);
                }
            }
            // The ghost is shared by every tank, so it is re-pointed at src's grid, paint, biome,
            // tiles and light on every pass before any draw reads it.
            GhostLevel gl = ghost(mc);
            if (gl != null) {
                gl.setSlice(src.clientBlocks, src.size());
                gl.setPaint(src.clientPaint, src.clientBlends);
                gl.setShaped(src.clientShaped);
                seams(gl, src, mc);
                gl.setBiome(biomeOf(mc, src));
                installTiles(src, gl);
                // Interior light override or the block's own light, split into block and sky
                // parts.
                gl.setAmbientLight(interiorBlock(src, packedLight),
                        interiorSky(src, packedLight));
            }

            // Geometry comes from src, the tank whose contents are shown, which can differ from be
            // under a crafted form.
            TankGeometry geo = geometryFor(src);
            ViewportDebug.TankCost cost = ViewportDebug.enabled() ? ViewportDebug.cost(src.getBlockPos(), src.size()) : null;
            // Each pass is timed between mark and pass; pass indices 0 to 4 are blocks, water,
            // other liquids, block entities and entities.
            long clock = ViewportDebug.mark();
            // Only formed tanks get the substrate plane; renderGround itself returns early for
            // blocky and crafted forms.
            if (geo != null && cutForm != null) {
                renderGround(src, cutForm, geo, pose, buffers, packedLight, mc);
            }
            if (geo != null && detail) {
                renderBlocks(src, geo, pose, buffers, packedLight, packedOverlay, mc);
            }
            ViewportDebug.pass(cost, 0, clock);
            // Quads spent on liquids, for the debug roll-up.
            int fluidQuads = 0;
            clock = ViewportDebug.mark();
            if (geo != null && geo.hasWater) {
                fluidQuads += renderWater(src, geo, pose, buffers, packedLight, mc);
            }
            ViewportDebug.pass(cost, 1, clock);
            clock = ViewportDebug.mark();
            if (geo != null && geo.otherFluidCells.length > 0) {
                fluidQuads += renderOtherFluids(src, geo, pose, buffers, packedLight, mc);
            }
            ViewportDebug.pass(cost, 2, clock);
            // Weather is drawn at every distance within the interior range; detail only changes
            // the piece count.
            renderWeather(src, pose, buffers, packedLight, partialTick, mc, detail);
            // Forms that can be shaken draw their flurry inside the glass.
            if (cutForm != null && cutForm.shakesAbove() >= 0f) {
                GlobeFlurry.render(src, cutForm, src.formFacing(), src.formSpan(), pose, buffers,
                        packedLight, partialTick, mc);
            }
            clock = ViewportDebug.mark();
            if (detail) {
                renderBlockEntities(src, pose, buffers, packedLight, packedOverlay, partialTick, mc);
            }
            ViewportDebug.pass(cost, 3, clock);
            clock = ViewportDebug.mark();
            // Entities are drawn at any distance inside the interior range, unlike blocks and
            // block entities.
            renderEntities(src, pose, buffers, packedLight, partialTick, mc);
            ViewportDebug.pass(cost, 4, clock);
            ViewportDebug.countTankFrame(cost,
                    geo == null ? 0 : geo.solid.length,
                    src.clientEntities == null ? 0 : src.clientEntities.size(), fluidQuads);
            pose.popPose();
        }
        // Clipped geometry is emitted before restoring the inner buffers, so the glass and
        // backdrop below are drawn unclipped.
        if (cut != null) {
            cut.flush();
            buffers = cut.inner();
        }
        pose.popPose();

        // Round and formed tanks carry their own shell; the rest get the glass overlay or a
        // solid-drawn glass material.
        BlockState glassMaterial = BlockTextureResolver.state(be.glassBlockId());
        // Round and formed tanks skip this; a null glass material falls back to the overlay
        // renderer.
        if (!be.isRound() && be.form() == null) {
            if (glassMaterial == null) {
                GlassOverlayRenderer.render(be.glassStyle(), bs, bs, 1.0f, pose, buffers,
                        packedLight, be.groupOffset(), be.memberOffsetsView(), be.glassTopTextured());
            } else {
                BlockSkinRenderer.renderGlass(bs, glassMaterial, bs, 1.0f, pose, buffers,
                        packedLight, be.glassTopTextured());
            }
        }

        BackdropRenderer.render(be, bs, pose, buffers, packedLight, mc);
        PlaqueRenderer.render(be, pose, buffers, mc);
    }

    private void renderWeather(TerrariumBlockEntity be, PoseStack pose,
                               MultiBufferSource buffers, int light,
                               float partialTick, Minecraft mc, boolean detail) {
        // Precipitation shows for precipitating weather, but a thundering weather shows it only
        // while stormRain is set.
        HabitatWeather weather = HabitatWeather.byId(be.weatherId());
        if (weather.precipitates()
                && (!weather.thunders() || be.stormRain())) {
            renderPrecipitation(be, weather, pose, buffers, light,
                    (double) mc.level.getGameTime() + partialTick, detail);
        }
        if (!weather.thunders()) {
            return;
        }
        long gameTime = mc.level.getGameTime();
        // Long.MIN_VALUE means no strike is active for this habitat at this game time.
        long cycle = HabitatWeather.activeStrikeCycle(
                be.habitatId(), gameTime, be.lightningSeconds());
        if (cycle == Long.MIN_VALUE) {
            return;
        }
        // One member of the habitat is struck per cycle; only slices in its x/z column at or below
        // it draw a share of the bolt.
        Vec3i member = HabitatWeather.strikeMember(
                be.habitatId(), cycle, be.memberOffsetsView());
        Vec3i offset = be.groupOffset();
        if (member.getX() != offset.getX() || member.getZ() != offset.getZ()
                || offset.getY() > member.getY()) {
            return;
        }
        int s = be.size();
        WeatherStrikeKey strikeKey = new WeatherStrikeKey(be.habitatId(), cycle);
        // The strike cell and its ground are found once per habitat and cycle and reused by every
        // slice and frame.
        MiniatureStrike strike = weatherStrikeCache.get(strikeKey);
        if (strike == null) {
            strike = findMiniatureStrike(be, member, cycle);
            weatherStrikeCache.put(strikeKey, strike);
            if (weatherStrikeCache.size() > 256) {
                weatherStrikeCache.clear();
            }
        }
        // Heights here are in column cells. With size 16 and offset y = 1 the slice starts at 16;
        // ground at 20 gives a local bottom of 4.
        float sliceBase = offset.getY() * s;
        float localBottom = Math.max(0.05f, strike.groundLayer - sliceBase);
        // The bolt stops 0.05 inside this slice or at the struck member's top, whichever is lower.
        float localTop = Math.min(s - 0.05f,
                (member.getY() + 1) * s - sliceBase);
        // A slice wholly above the ground or above the struck member draws nothing.
        if (localBottom >= localTop) {
            return;
        }
        // Age in ticks since the strike began, including the partial tick.
        float age = gameTime
                - HabitatWeather.strikeTime(
                        be.habitatId(), cycle, be.lightningSeconds())
                + partialTick;
        if (!HabitatWeather.strikeVisible(age)) {
            return;
        }
        renderMiniatureLightning(be, member, strike, cycle, pose, buffers);
        // Thunder plays once per habitat cycle even though each stacked slice draws part of the
        // bolt; the first slice to get here claims the cycle.
        Long sounded = soundedWeatherCycles.get(be.habitatId());
        if (sounded == null || sounded != cycle) {
            soundedWeatherCycles.put(be.habitatId(), cycle);
            if (soundedWeatherCycles.size() > 256) {
                soundedWeatherCycles.clear();
            }
            if (be.lightningSound()) {
                double x = be.getBlockPos().getX() + 0.5D;
                double y = be.getBlockPos().getY() + 0.5D;
                double z = be.getBlockPos().getZ() + 0.5D;
                mc.level.playLocalSound(x, y, z,
                        SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.WEATHER, 0.35f, 1.15f, false);
                mc.level.playLocalSound(x, y, z,
                        SoundEvents.LIGHTNING_BOLT_IMPACT,
                        SoundSource.WEATHER, 0.45f, 1f, false);
            }
        }
    }

    private void renderPrecipitation(TerrariumBlockEntity be,
                                     HabitatWeather weather, PoseStack pose,
                                     MultiBufferSource buffers, int light,
                                     double time, boolean detail) {
        int s = be.size();
        boolean snow = weather.snows();
        // Pieces are sized in tank pixels, so they keep their look at any tank size.
        float px = s / 16f;
        float density = be.weatherDensity() / 100f;
        float big = be.weatherSize() / 100f;
        // Count scales with density and drops by FAR_DIVISOR beyond the detail distance; zero or
        // less draws nothing.
        int count = Math.round((snow ? SNOW_COUNT : RAIN_COUNT) * density / (detail ? 1 : FAR_DIVISOR));
        if (count <= 0) return;

        List<WeatherSprites.Piece> pieces = snow ? WeatherSprites.snow() : WeatherSprites.rain();
        int widest = 1;
        for (WeatherSprites.Piece p : pieces) {
            widest = Math.max(widest, p.width());
        }
        // Half-width of the widest sprite, used as the glass margin and for the round and form
        // tests.
        float half = widest * (snow ? SNOW_TEXEL : RAIN_TEXEL_WIDE) * 0.5f * px * big;
        float speed = (snow ? SNOW_SPEED : RAIN_SPEED) * px;

        // Closed faces keep the widest piece clear of the glass.
        float edge = half + 0.1f * px;
        int open = be.clientOpenFaces;
        float minX = (open & FACE_WEST) != 0 ? 0f : edge;
        float maxX = (open & FACE_EAST) != 0 ? s : s - edge;
        float minZ = (open & FACE_NORTH) != 0 ? 0f : edge;
        float maxZ = (open & FACE_SOUTH) != 0 ? s : s - edge;

        // Pieces fall through the whole stacked column; this slice draws its share.
        Set<Vec3i> members = be.memberOffsetsView();
        Vec3i offset = be.groupOffset();
        // Walk down and up through members in this x/z column to find its full vertical extent.
        int columnMinY = offset.getY();
        int columnMaxY = offset.getY();
        while (members.contains(new Vec3i(offset.getX(), columnMinY - 1, offset.getZ()))) {
            columnMinY--;
        }
        while (members.contains(new Vec3i(offset.getX(), columnMaxY + 1, offset.getZ()))) {
            columnMaxY++;
        }
        // With slices at y 0 to 2 and size 16 the column is 48 cells tall and this slice, at y =
        // 1, covers 16 to 32.
        int columnSlices = columnMaxY - columnMinY + 1;
        float columnBottom = columnMinY * s;
        float columnHeight = columnSlices * s;
        float sliceBottom = offset.getY() * s;
        float sliceTop = sliceBottom + s;

        Minecraft mc = Minecraft.getInstance();
        // Snow uses a cutout type and rain a translucent one.
        VertexConsumer buf = buffers.getBuffer(snow ? RenderTypes.entityCutout(WeatherSprites.SNOW)
                : RenderTypes.entityTranslucent(WeatherSprites.RAIN));
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose nrm = pose.last();
        // Snow faces the camera; rain only turns about the vertical axis.
        Camera camera = mc.gameRenderer.mainCamera();
        // Rain turns about the vertical only, so the camera's left vector is flattened and
        // normalised; looking straight up or down falls back to the x axis.
        Vector3f left = new Vector3f(camera.leftVector());
        Vector3f up = new Vector3f(camera.upVector());
        float lx = left.x, lz = left.z;
        float ll = (float) Math.sqrt(lx * lx + lz * lz);
        if (ll < 0.0001f) {
            lx = 1f;
            lz = 0f;
        } else {
            lx /= ll;
            lz /= ll;
        }
        float r = 1f, g = 1f, b = 1f;
        // The seed mixes habitat id and column x/z but not y, so every slice of a column computes
        // the same pieces and a drop carries on across slice seams.
        long base = be.habitatId() * -7046029254386353131L
                ^ offset.getX() * 7146057691288625177L
                ^ offset.getZ() * -7723592293110705685L;
        int[] blocks = be.clientBlocks;
        RoundShape.Key round = be.isRound() ? be.clientRoundShape() : null;
        TankForm form = be.form();
        Direction formFacing = be.formFacing();
        FormShape.Span formSpan = be.formSpan();
        for (int i = 0; i < count; i++) {
            // Each piece gets its own seed from its index.
            long seed = base + i * 7146057691288625177L;
            WeatherSprites.Piece piece = pieces.get(
                    (int) (weatherHash(seed ^ 0x5851F42D4C957F2DL) * pieces.size()) % pieces.size());
            float pw = piece.width() * (snow ? SNOW_TEXEL : RAIN_TEXEL_WIDE) * px * 0.5f * big;
            float fallLength = piece.height() * (snow ? SNOW_TEXEL : RAIN_TEXEL_LONG) * px * big;
            // Position across the usable area, inside the glass margin on closed faces.
            float x = Mth.lerp(weatherHash(seed), minX, maxX);
            float z = Mth.lerp(weatherHash(seed ^ 0x94D049BB133111EBL), minZ, maxZ);
            if (snow) {
                // Snow drifts sideways over time, clamped to stay inside the margins.
                float sway = SNOW_SWAY * px;
                x = Mth.clamp(x + (float) Math.sin(time * 0.06 + i * 1.7) * sway,
                        minX, maxX);
                z = Mth.clamp(z + (float) Math.cos(time * 0.05 + i * 1.3) * sway,
                        minZ, maxZ);
            }
            // The grid cell under the piece, kept on the grid.
            int bx = Mth.clamp((int) x, 0, s - 1);
            int bz = Mth.clamp((int) z, 0, s - 1);
            // Round tanks: the whole piece must lie inside the basin.
            if (round != null && (!RoundMask.inside(round, (int) Math.floor(x - half), bz, s)
                    || !RoundMask.inside(round, (int) Math.floor(x + half), bz, s)
                    || !RoundMask.inside(round, bx, (int) Math.floor(z - half), s)
                    || !RoundMask.inside(round, bx, (int) Math.floor(z + half), s))) {
                continue;
            }
            // Formed tanks: the piece must fall through columns the form occupies.
            if (form != null && (!column(form, formFacing, formSpan, (int) Math.floor(x - half), bz, s)
                    || !column(form, formFacing, formSpan, (int) Math.floor(x + half), bz, s)
                    || !column(form, formFacing, formSpan, bx, (int) Math.floor(z - half), s)
                    || !column(form, formFacing, formSpan, bx, (int) Math.floor(z + half), s))) {
                continue;
            }
            // Each piece falls at 0.85 to 1.15 times the base speed.
            float pace = speed * (0.85f + 0.30f * weatherHash(seed ^ 0x2545F4914F6CDD1DL));
            // A random start offset spreads pieces over the full column height.
            float phase = weatherHash(seed ^ 0xBF58476D1CE4E5B9L) * columnHeight;
            double fallen = (double) columnBottom + phase - time * pace;
            // The fall loops over the whole column height.
            float globalTop = columnBottom
                    + (float) Mth.positiveModulo(fallen - columnBottom, columnHeight);
            float globalBottom = globalTop - fallLength;
            // The piece is cut to this slice; a piece wholly outside it is skipped.
            float pieceTop = Math.min(globalTop, sliceTop);
            float pieceBottom = Math.max(globalBottom, sliceBottom);
            if (pieceBottom >= pieceTop) continue;
            float localTop = pieceTop - sliceBottom;
            float localBottom = pieceBottom - sliceBottom;
            // The cell at the piece's top must be air, so pieces never show inside blocks.
            int by = Mth.clamp((int) Math.max(0f, localTop - 0.01f), 0, s - 1);
            // Pieces only show in empty cells.
            if (blocks != null && blocks.length == s * s * s
                    && !Block.stateById(blocks[idx(bx, by, bz, s)]).isAir()) {
                continue;
            }
            if (snow) {
                // A flake is drawn whole or not at all.
                if (pieceTop - pieceBottom < fallLength * 0.999f) continue;
                // Snow is a camera-facing billboard centred on the piece's midpoint.
                float y = (localTop + localBottom) * 0.5f;
                float hh = fallLength * 0.5f;
                float ax = left.x * pw, ay = left.y * pw, az = left.z * pw;
                float ux = up.x * hh,   uy = up.y * hh,   uz = up.z * hh;
                weatherVertex(buf, mat, nrm, x - ax - ux, y - ay - uy, z - az - uz,
                        piece.u0(), piece.v1(), r, g, b, light);
                weatherVertex(buf, mat, nrm, x - ax + ux, y - ay + uy, z - az + uz,
                        piece.u0(), piece.v0(), r, g, b, light);
                weatherVertex(buf, mat, nrm, x + ax + ux, y + ay + uy, z + az + uz,
                        piece.u1(), piece.v0(), r, g, b, light);
                weatherVertex(buf, mat, nrm, x + ax - ux, y + ay - uy, z + az - uz,
                        piece.u1(), piece.v1(), r, g, b, light);
                continue;
            }

            // Rain is cut at the slice bounds, with its texture cut to match.
            float vTop = piece.v0() + (piece.v1() - piece.v0()) * (globalTop - pieceTop) / fallLength;
            float vBottom = piece.v0()
                    + (piece.v1() - piece.v0()) * (globalTop - pieceBottom) / fallLength;
            // Rain spreads only along the flattened left vector, so it stays upright.
            float ax = lx * pw, az = lz * pw;
            weatherVertex(buf, mat, nrm, x - ax, localBottom, z - az,
                    piece.u0(), vBottom, r, g, b, light);
            weatherVertex(buf, mat, nrm, x - ax, localTop, z - az,
                    piece.u0(), vTop, r, g, b, light);
            weatherVertex(buf, mat, nrm, x + ax, localTop, z + az,
                    piece.u1(), vTop, r, g, b, light);
            weatherVertex(buf, mat, nrm, x + ax, localBottom, z + az,
                    piece.u1(), vBottom, r, g, b, light);
        }
    }

    private static void weatherVertex(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
                                      float x, float y, float z, float u, float v,
                                      float r, float g, float b, int light) {
        // Weather quads carry an upward normal whatever their facing.
        buf.addVertex(mat, x, y, z).setColor(r, g, b, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nrm, 0f, 1f, 0f);
    }

    private static boolean column(TankForm form, Direction facing,
                                  FormShape.Span span, int cx, int cz, int size) {
        // True when any layer of the column (cx, cz) lies inside the form.
        for (int y = 0; y < size; y++) {
            if (FormMask.inside(form, facing, span, cx, y, cz, size)) return true;
        }
        return false;
    }

    private float strikeGroundLayer(TerrariumBlockEntity be, Vec3i topMember,
                                    int localX, int localZ) {
        int s = be.size();
        // Members in the struck column at or below it, highest first, so the first block found is
        // the topmost ground.
        List<Vec3i> column = be.memberOffsetsView().stream()
                .filter(off -> off.getX() == topMember.getX()
                        && off.getZ() == topMember.getZ()
                        && off.getY() <= topMember.getY())
                .sorted(Comparator.comparingInt(Vec3i::getY).reversed())
                .toList();
        // The floor is the tray top of the lowest member plus 0.05; with size 16 and the lowest
        // member at y 0 that is 3.05.
        float lowest = column.isEmpty()
                ? topMember.getY() * s + s * TRAY_FRACTION + 0.05f
                : column.get(column.size() - 1).getY() * s
                        + s * TRAY_FRACTION + 0.05f;
        for (Vec3i off : column) {
            BlockPos pos = be.getBlockPos().offset(off.getX() - be.groupOffset().getX(),
                    off.getY() - be.groupOffset().getY(),
                    off.getZ() - be.groupOffset().getZ());
            // Slices with no grid or a grid of the wrong size are passed over.
            if (!(be.getLevel().getBlockEntity(pos) instanceof TerrariumBlockEntity slice)
                    || slice.clientBlocks == null
                    || slice.clientBlocks.length != s * s * s) {
                continue;
            }
            for (int y = s - 1; y >= 0; y--) {
                if (!Block.stateById(slice.clientBlocks[idx(localX, y, localZ, s)]).isAir()) {
                    // Ground sits just above the topmost block; a block at y 5 in slice 0 gives
                    // 6.05, but never below the tray floor.
                    return Math.max(lowest, off.getY() * s + y + 1.05f);
                }
            }
        }
        return lowest;
    }

    private MiniatureStrike findMiniatureStrike(TerrariumBlockEntity be,
                                                Vec3i topMember, long cycle) {
        int s = be.size();
        // Cells the bolt may use, kept clear of the frame. For size 16 the inset is 2.48, giving
        // cells 2 to 13.
        float inset = lightningFrameInset(s);
        int minCell = Math.max(1, Mth.ceil(inset - 0.5f));
        int maxCell = Math.min(s - 2, Mth.floor(s - inset - 0.5f));
        // The lowest ground wins; ties go to a hashed pick.
        MiniatureStrike best = null;
        float bestTie = Float.POSITIVE_INFINITY;
        for (int x = minCell; x <= maxCell; x++) {
            for (int z = minCell; z <= maxCell; z++) {
                float ground = strikeGroundLayer(be, topMember, x, z);
                float tie = weatherHash(be.habitatId() ^ cycle * -7046029254386353131L
                        ^ x * 7146057691288625177L
                        ^ z * -7723592293110705685L);
                // The lowest ground wins; heights within 0.001 count as equal and the smaller tie
                // hash then wins.
                if (best == null || ground < best.groundLayer - 0.001f
                        || Math.abs(ground - best.groundLayer) <= 0.001f && tie < bestTie) {
                    best = new MiniatureStrike(x, z, ground);
                    bestTie = tie;
                }
            }
        }
        // Reached only when the cell range is empty; a hashed cell is then clamped into the range.
        if (best != null) return best;
        int x = HabitatWeather.strikeCoordinate(
                be.habitatId(), cycle, s, 7146057691288625177L);
        int z = HabitatWeather.strikeCoordinate(
                be.habitatId(), cycle, s, -7046029288634856825L);
        x = Mth.clamp(x, minCell, maxCell);
        z = Mth.clamp(z, minCell, maxCell);
        return new MiniatureStrike(x, z, strikeGroundLayer(be, topMember, x, z));
    }

    /** Keeps the bolt clear of the frame. */
    private static float lightningFrameInset(int size) {
        // Frame share of the size plus a margin of at least 0.45 cells; size 16 gives 2 + 0.48 =
        // 2.48.
        return size * FRAME_FRACTION
                + Math.max(0.45f, size * 0.03f);
    }

    private void renderMiniatureLightning(TerrariumBlockEntity be, Vec3i topMember,
                                          MiniatureStrike strike, long cycle,
                                          PoseStack pose, MultiBufferSource buffers) {
        int s = be.size();
        // The bolt runs from below the struck member's frame down to the ground, each segment
        // clipped to this slice.
        VertexConsumer buf = buffers.getBuffer(HabitatRenderTypes.VISIBLE_LIGHTNING);
        Matrix4f mat = pose.last().pose();
        float sliceBottom = be.groupOffset().getY() * s;
        float sliceTop = sliceBottom + s;
        double centreX = strike.localX + 0.5D;
        double centreZ = strike.localZ + 0.5D;
        double boltTop = (topMember.getY() + 1) * s
                - s * FRAME_FRACTION - 0.05D;
        double inset = lightningFrameInset(s);
        for (LightningGeometry.Segment segment : LightningGeometry.build(
                be.habitatId(), cycle, s, centreX, centreZ,
                strike.groundLayer, boltTop, inset, s - inset, inset, s - inset)) {
            // Only the part of each segment inside this slice is drawn.
            double high = Math.min(Math.max(segment.y0(), segment.y1()), sliceTop);
            double low = Math.max(Math.min(segment.y0(), segment.y1()), sliceBottom);
            if (low >= high) continue;
            // A segment with no vertical extent is skipped; the parameter below divides by its
            // height.
            double span = segment.y0() - segment.y1();
            if (Math.abs(span) < 1.0E-6D) continue;
            // Parameters where the segment meets the clipped high and low heights, used to
            // interpolate x and z at the cut.
            double highT = (segment.y0() - high) / span;
            double lowT = (segment.y0() - low) / span;
            float highX = (float) Mth.lerp(highT, segment.x0(), segment.x1());
            float highZ = (float) Mth.lerp(highT, segment.z0(), segment.z1());
            float lowX = (float) Mth.lerp(lowT, segment.x0(), segment.x1());
            float lowZ = (float) Mth.lerp(lowT, segment.z0(), segment.z1());
            // Two crossed ribbons, one widened along x and one along z, so the bolt shows from
            // every side.
            lightningRibbon(buf, mat, lowX, (float) (low - sliceBottom), lowZ,
                    highX, (float) (high - sliceBottom), highZ, segment.width(), true);
            lightningRibbon(buf, mat, lowX, (float) (low - sliceBottom), lowZ,
                    highX, (float) (high - sliceBottom), highZ, segment.width(), false);
        }
    }

    private static void lightningRibbon(VertexConsumer buf, Matrix4f mat,
                                        float x0, float y0, float z0,
                                        float x1, float y1, float z1,
                                        float width, boolean alongX) {
        // The ribbon is widened sideways by width; one edge is darker blue than the other.
        float dx = alongX ? width : 0f;
        float dz = alongX ? 0f : width;
        buf.addVertex(mat, x0 - dx, y0, z0 - dz).setColor(0.68f, 0.78f, 1.0f, 1f);
        buf.addVertex(mat, x1 - dx, y1, z1 - dz).setColor(0.68f, 0.78f, 1.0f, 1f);
        buf.addVertex(mat, x1 + dx, y1, z1 + dz).setColor(0.92f, 0.96f, 1.0f, 1f);
        buf.addVertex(mat, x0 + dx, y0, z0 + dz).setColor(0.92f, 0.96f, 1.0f, 1f);
    }

    /** Mixes a seed into a float in [0, 1]. */
    private static float weatherHash(long value) {
        // Mixes all 64 bits, then takes the top 24 and divides by 2^24 - 1, so both 0 and 1 are
        // possible results.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value ^= value >>> 31;
        return (value >>> 40) / 16777215f;
    }

    private record WeatherStrikeKey(long habitatId, long cycle) {}

    private record MiniatureStrike(int localX, int localZ, float groundLayer) {}

    /** The substrate under a sculpted form, drawn as one plane clipped to the form. */
    private void renderGround(TerrariumBlockEntity be, TankForm form, TankGeometry geo, PoseStack pose,
                              MultiBufferSource buffers, int light, Minecraft mc) {
        // Blocky and crafted forms draw their substrate as ordinary blocks instead.
        if (form.blocky() || form.crafted()) return;
        int size = geo.size;
        // Substrate depth in cells for this grid size; zero or less means no ground plane.
        int fill = form.substrate(size);
        int[] blocks = be.clientBlocks;
        if (fill <= 0 || blocks == null || blocks.length < size * size * size) return;
        // The surface material is sampled from the centre column at the top substrate layer; air
        // there falls back to grass.
        BlockState floor = Block.stateById(blocks[idx(size / 2, Math.max(0, fill - 1), size / 2, size)]);
        if (floor.isAir()) {
            floor = Blocks.GRASS_BLOCK.defaultBlockState();
        }
        BlockStateModel model = BlockDraw.model(floor);
        List<BakedQuad> topQuads = BlockDraw.quads(model, Direction.UP, random);
        TextureAtlasSprite top = faceSprite(model, floor, Direction.UP);
        TextureAtlasSprite side = faceSprite(model, floor, Direction.NORTH);
        if (top == null || side == null) return;
        // The first upward quad decides whether the material is tinted.
        int tintIndex = topQuads.isEmpty() ? -1 : topQuads.get(0).materialInfo().tintIndex();
        float r = 1f, g = 1f, b = 1f;
        GhostLevel ghost = ghost(mc);
        if (tintIndex >= 0) {
            int tint = -1;
            try {
                // Tint comes from the block's own colour source against the ghost; if that yields
                // -1, the ghost's average grass colour at its origin is tried.
                tint = BlockDraw.tint(floor, ghost, BlockPos.ZERO, tintIndex);
            } catch (Exception ignored) {
            }
            if (tint == -1 && ghost != null) {
                try {
                    tint = BiomeColors.getAverageGrassColor(ghost, BlockPos.ZERO);
                } catch (Exception ignored) {
                    tint = -1;
                }
            }
            if (tint != -1) {
                // Unpack the 0xRRGGBB tint into channel floats.
                r = ((tint >> 16) & 0xFF) / 255f;
                g = ((tint >> 8) & 0xFF) / 255f;
                b = (tint & 0xFF) / 255f;
            }
        }
        ShapeClip.Solid solid = form.clipInBlock(be.formFacing());
        TankShapes.Aperture ap = TankShapes.interiorInset(be.getBlockState());
        float eSide = ap.side() / 16f;
        float eTop = ap.top() / 16f;
        float eTray = ap.tray() / 16f;
        float eSideZ = ap.sideZ() / 16f;
        // Cell size in block units. With eSide = 1/16 and size 16, sx = (1 - 0.125) / 16 =
        // 0.0546875.
        float sx = (1f - 2f * eSide) / size;
        float sy = (1f - eTop - eTray) / size;
        float sz = (1f - 2f * eSideZ) / size;
        // The form's block-space clip converted into grid-cell space, so it lines up with the
        // scaled pose.
        ShapeClip.Solid cells = ShapeClip.cells(solid, eSide, eTray, eSideZ, sx, sy, sz);
        VertexConsumer buf = buffers.getBuffer(Layers.cutoutBlockSheet());
        FormGround.draw(buf, pose.last().pose(), pose.last(), cells, 0f, fill, size * 2f, top, side,
                light, r, g, b);
    }

    @Nullable
    private TextureAtlasSprite faceSprite(BlockStateModel model, BlockState state, Direction face) {
        // Culled quads for the face first, then the unculled set; null when the model has neither.
        List<BakedQuad> quads = BlockDraw.quads(model, face, random);
        if (quads.isEmpty()) {
            quads = BlockDraw.quads(model, null, random);
        }
        return quads.isEmpty() ? null : quads.get(0).materialInfo().sprite();
    }

    private void renderBlocks(TerrariumBlockEntity be, TankGeometry geo, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay, Minecraft mc) {
        // The baked path needs the ghost for tesselation and is off in preview.
        if (bakedBlocks && !preview && ghost(mc) != null) {
            int key = bakeKey(be, light);
            // A changed key means the mesh no longer matches its inputs and is rebuilt before
            // drawing.
            if (geo.bakedKey != key) {
                geo.bakedKey = key;
                bakeCutout(be, geo, mc, light);
            }
            drawBaked(geo, pose, buffers);
            // The baked mesh holds only cutout blocks, so translucent ones are still tesselated
            // every frame.
            drawLoose(be, geo, geo.solidTranslucent, pose, buffers, light, overlay, mc);
            return;
        }
        // Without the baked path every visible block is tesselated each frame.
        drawLoose(be, geo, geo.solid, pose, buffers, light, overlay, mc);
    }

    /** Everything the baked mesh depends on, including the neighbours' paint. */
    private static int bakeKey(TerrariumBlockEntity be, int light) {
        // Folds the grid version, light, interior light, biome, paint, blends and shaped water
        // into one hash, with the paint of adjacent tanks since seams lets the ghost read across
        // them.
        int key = be.clientBlockVersion;
        key = 31 * key + light;
        key = 31 * key + (be.clientLit ? 1 : 0);
        key = 31 * key + be.interiorLight();
        key = 31 * key + Objects.hashCode(be.biomeId());
        key = 31 * key + be.clientPaint.hashCode();
        key = 31 * key + be.clientBlends.hashCode();
        key = 31 * key + be.clientShaped.hashCode();
        for (Direction d : Direction.values()) {
            if (be.getLevel() != null
                    && be.getLevel().getBlockEntity(be.getBlockPos().relative(d)) instanceof TerrariumBlockEntity nb) {
                key = 31 * key + nb.clientPaint.hashCode() + 7 * nb.clientBlends.hashCode();
            }
        }
        return key;
    }

    private void bakeCutout(TerrariumBlockEntity be, TankGeometry geo, Minecraft mc, int light) {
        GhostLevel ghost = ghost(mc);
        int[] blocks = be.clientBlocks;
        int size = geo.size;
        // Without a ghost or grid the mesh is marked empty and left as it was.
        if (ghost == null || blocks == null || blocks.length < size * size * size) {
            geo.bakedHasData = false;
            return;
        }
        // The mesh is recorded in slice-local coordinates; the pose is applied only when it is
        // replayed.
        FrameBuffers.Mesh mesh = new FrameBuffers.Mesh();
        VertexConsumer target = mesh;
        ClipConsumer cut = null;
        TankForm form = be.form();
        if (form != null) {
            ShapeClip.Solid solid = form.clipInBlock(be.formFacing());
            if (!solid.isEmpty()) {
                TankShapes.Aperture ap = TankShapes.interiorInset(be.getBlockState());
                float eSide = ap.side() / 16f;
                float eTop = ap.top() / 16f;
                float eTray = ap.tray() / 16f;
                float eSideZ = ap.sideZ() / 16f;
                float sx = (1f - 2f * eSide) / size;
                float sy = (1f - eTop - eTray) / size;
                float sz = (1f - 2f * eSideZ) / size;
                // Under a form, vertices pass through the clip before reaching the mesh.
                cut = new ClipConsumer(mesh, ShapeClip.cells(solid, eSide, eTray, eSideZ, sx, sy, sz));
                target = cut;
            }
        }
        PoseStack local = new PoseStack();
        for (int i : geo.solidCutout) {
            int x = i % size, z = (i / size) % size, y = i / (size * size);
            BlockState state = Block.stateById(blocks[i]);
            local.pushPose();
            local.translate(x, y, z);
            cursor.set(x, y, z);
            try {
                // One block whose tesselation throws is left out rather than aborting the whole
                // bake.
                BlockDraw.tesselate(ghost, state, cursor, local, target, true, state.getSeed(cursor));
            } catch (Exception ignored) {
            }
            local.popPose();
        }
        if (cut != null) {
            // Clipped geometry is flushed into the mesh before the mesh is stored.
            cut.flush();
        }
        geo.baked = mesh;
        geo.bakedHasData = !mesh.isEmpty();
    }

    private static void drawBaked(TankGeometry geo, PoseStack pose, MultiBufferSource buffers) {
        if (!geo.bakedHasData || geo.baked == null) return;
        // With a collector the mesh is replayed later under this pose; otherwise it is written
        // straight into the cutout buffer.
        SubmitNodeCollector collector = buffers.collector();
        FrameBuffers.Mesh mesh = geo.baked;
        if (collector != null) {
            collector.submitCustomGeometry(pose, Layers.cutoutBlockSheet(), mesh::replay);
        } else {
            mesh.replay(pose.last(), buffers.getBuffer(Layers.cutoutBlockSheet()));
        }
    }

    private void drawLoose(TerrariumBlockEntity be, TankGeometry geo, int[] which, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay, Minecraft mc) {
        int[] blocks = be.clientBlocks;
        int size = geo.size;
        GhostLevel ghost = ghost(mc);
        for (int i : which) {
            int x = i % size, z = (i / size) % size, y = i / (size * size);
            BlockState state = Block.stateById(blocks[i]);
            pose.pushPose();
            pose.translate(x, y, z);
            if (ghost != null) {
                // Each block gets the translucent or cutout sheet on its own.
                RenderType safe = BlockDraw.isTranslucent(state) ? Layers.translucentCullBlockSheet()
                        : Layers.cutoutBlockSheet();
                cursor.set(x, y, z);
                BlockDraw.tesselate(ghost, state, cursor, pose, buffers.getBuffer(safe), true, state.getSeed(cursor));
            } else {
                // Without a ghost the block is drawn as a lone model with the tank's light.
                BlockDraw.renderSingleBlock(state, pose, buffers, light, overlay);
            }
            pose.popPose();
        }
    }

    /** Height of a liquid surface corner, averaged over the four cells sharing it. */
    private static float corner(int[] blocks, boolean[] mask, int size, int cx, int y, int cz, int[] above) {
        // A corner is shared by up to four cells: (cx - 1 or cx) by (cz - 1 or cz); j's low bit
        // picks x and the next bit picks z.
        float sum = 0f;
        int n = 0;
        for (int j = 0; j < 4; j++) {
            int sx = cx - (j & 1);
            int sz = cz - ((j >> 1) & 1);
            if (sx < 0 || sz < 0 || sx >= size || sz >= size) continue;
            // Liquid above any of the cells fills the corner to the top.
            if (y + 1 < size) {
                if (mask[idx(sx, y + 1, sz, size)]) return 1f;
            } else if (above != null && !Block.stateById(above[idx(sx, 0, sz, size)]).getFluidState().isEmpty()) {
                return 1f;
            }
            int i = idx(sx, y, sz, size);
            if (mask[i]) {
                float h = Block.stateById(blocks[i]).getFluidState().getOwnHeight();
                // Near-full cells count ten times. One cell at 0.889 beside one air cell gives
                // (8.89) / (10 + 1) = 0.808; occluding cells are left out.
                if (h >= 0.8f) {
                    sum += h * 10f;
                    n += 10;
                } else {
                    sum += h;
                    n++;
                }
            } else if (!Block.stateById(blocks[i]).canOcclude()) {
                n++;
            }
        }
        // No contributing cells gives height 0.
        return n == 0 ? 0f : sum / n;
    }

    private int renderOtherFluids(TerrariumBlockEntity be, TankGeometry geo, PoseStack pose,
                                  MultiBufferSource buffers, int light, Minecraft mc) {
        int quads = 0;
        boolean[] mask = geo.otherFluid;
        int[] blocks = be.clientBlocks;
        int size = geo.size;
        // A stale grid shorter than the cached size draws nothing.
        if (blocks == null || blocks.length < size * size * size) return 0;
        VertexConsumer buf = buffers.getBuffer(Layers.translucentCullBlockSheet());
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose nrm = pose.last();
        int open = be.clientOpenFaces;
        // No grids across open faces are gathered for these liquids, so their faces at an open
        // edge always show.
        int[][] across = new int[6][];
        for (int ci : geo.otherFluidCells) {
            BlockState st = Block.stateById(blocks[ci]);
            FluidState fluid = st.getFluidState();
            if (fluid.isEmpty()) continue;
            FluidModel fluidModel = mc.getModelManager().getFluidStateModelSet().get(fluid);
            TextureAtlasSprite sprite;
            // A fluid whose model has no usable still sprite is skipped.
            try {
                sprite = fluidModel.stillMaterial().sprite();
            } catch (Throwable ignored) {
                continue;
            }
            // No tint source gives -1, which reads as opaque white; an alpha byte of zero is
            // treated as fully opaque.
            int tint = fluidModel.fluidTintSource() == null ? -1 : fluidModel.fluidTintSource().color(fluid);
            float a = ((tint >>> 24) & 0xFF) / 255f;
            if (a <= 0f) a = 1f;
            float r = ((tint >> 16) & 0xFF) / 255f;
            float g = ((tint >> 8) & 0xFF) / 255f;
            float b = (tint & 0xFF) / 255f;
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            int x = ci % size, z = (ci / size) % size, y = ci / (size * size);
            boolean fUp = exposed(mask, x, y + 1, z, open, FACE_UP, size, across);
            boolean fWest = exposed(mask, x - 1, y, z, open, FACE_WEST, size, across);
            boolean fEast = exposed(mask, x + 1, y, z, open, FACE_EAST, size, across);
            boolean fNorth = exposed(mask, x, y, z - 1, open, FACE_NORTH, size, across);
            boolean fSouth = exposed(mask, x, y, z + 1, open, FACE_SOUTH, size, across);
            boolean fDown = exposed(mask, x, y - 1, z, open, FACE_DOWN, size, across);
            // Cells with no exposed face emit nothing.
            if (!fUp && !fWest && !fEast && !fNorth && !fSouth && !fDown) continue;
            quads += (fUp ? 1 : 0) + (fWest ? 1 : 0) + (fEast ? 1 : 0) + (fNorth ? 1 : 0) + (fSouth ? 1 : 0)
                    + (fDown ? 1 : 0);
            // Corner heights use the other-liquid mask and no grid above.
            float hNW = corner(blocks, mask, size, x, y, z, null);
            float hNE = corner(blocks, mask, size, x + 1, y, z, null);
            float hSW = corner(blocks, mask, size, x, y, z + 1, null);
            float hSE = corner(blocks, mask, size, x + 1, y, z + 1, null);
            if (fUp) {
                quad(buf, mat, nrm, light, u0, v0, u1, v1, r, g, b, a, 0f, 1f, 0f,
                        x, y + hSW, z + 1, x + 1, y + hSE, z + 1, x + 1, y + hNE, z, x, y + hNW, z);
            }
            if (fWest) {
                quad(buf, mat, nrm, light, u0, v0, u1, v1, r, g, b, a, -1f, 0f, 0f,
                        x, y, z + 1, x, y + hSW, z + 1, x, y + hNW, z, x, y, z);
            }
            if (fEast) {
                quad(buf, mat, nrm, light, u0, v0, u1, v1, r, g, b, a, 1f, 0f, 0f,
                        x + 1, y, z, x + 1, y + hNE, z, x + 1, y + hSE, z + 1, x + 1, y, z + 1);
            }
            if (fNorth) {
                quad(buf, mat, nrm, light, u0, v0, u1, v1, r, g, b, a, 0f, 0f, -1f,
                        x, y, z, x, y + hNW, z, x + 1, y + hNE, z, x + 1, y, z);
            }
            if (fSouth) {
                quad(buf, mat, nrm, light, u0, v0, u1, v1, r, g, b, a, 0f, 0f, 1f,
                        x + 1, y, z + 1, x + 1, y + hSE, z + 1, x, y + hSW, z + 1, x, y, z + 1);
            }
            if (fDown) {
                quad(buf, mat, nrm, light, u0, v0, u1, v1, r, g, b, a, 0f, -1f, 0f,
                        x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1);
            }
        }
        return quads;
    }

    /** Lets the ghost read the paint of same-sized neighbouring tanks across the seams. */
    private void seams(GhostLevel gl, TerrariumBlockEntity src, Minecraft mc) {
        // Only adjacent tanks of the same size with paint count; none means the ghost reads
        // nothing past the slice.
        int n = src.size();
        boolean any = false;
        boolean blends = false;
        for (Direction d : Direction.values()) {
            if (mc.level.getBlockEntity(src.getBlockPos().relative(d)) instanceof TerrariumBlockEntity nb
                    && nb.size() == n && !nb.clientPaint.isEmpty()) {
                any = true;
                blends |= !nb.clientBlends.isEmpty();
            }
        }
        if (!any) {
            gl.setBeyond(null, false);
            return;
        }
        BlockPos home = src.getBlockPos();
        gl.setBeyond(new GhostLevel.Beyond() {
            private TerrariumBlockEntity at(int x, int y, int z) {
                // Coordinates past the slice map to the neighbour by floor division. With n = 16,
                // x = -1 gives the block to the west and, through cell, its column 15.
                BlockPos p = home.offset(Math.floorDiv(x, n), Math.floorDiv(y, n), Math.floorDiv(z, n));
                return mc.level.getBlockEntity(p) instanceof TerrariumBlockEntity nb && nb.size() == n ? nb : null;
            }

            private int cell(int x, int y, int z) {
                // Same x, z, y layout as idx, wrapped into the neighbour's grid.
                return Math.floorMod(x, n) + Math.floorMod(z, n) * n + Math.floorMod(y, n) * n * n;
            }

            @Override
            public Identifier biome(int x, int y, int z) {
                TerrariumBlockEntity nb = at(x, y, z);
                return nb == null ? null : nb.clientPaint.get(cell(x, y, z));
            }

            @Override
            public int blend(int x, int y, int z) {
                TerrariumBlockEntity nb = at(x, y, z);
                return nb == null ? 0 : nb.clientBlends.get(cell(x, y, z));
            }
        }, blends);
    }

    /** Loads or refreshes the tank's block entities into the ghost; returns them in list order. */
    private List<BlockEntity> installTiles(TerrariumBlockEntity be, GhostLevel ghost) {
        ListTag list = be.clientBlockEntities;
        int[] blocks = be.clientBlocks;
        int size = be.size();
        // With no listed block entities this tank's tile caches are dropped.
        if (list == null || list.isEmpty()) {
            tiles.remove(cacheKey(be));
            tileData.remove(cacheKey(be));
        }
        // The ghost still gets an empty map, so no other tank's tiles leak into this draw.
        if (list == null || list.isEmpty() || blocks == null || blocks.length < size * size * size) {
            ghost.setBlockEntities(new HashMap<>());
            return List.of();
        }
        Map<Long, BlockEntity> forTank = tiles.computeIfAbsent(cacheKey(be), k -> new HashMap<>());
        Map<Long, Integer> known = tileData.computeIfAbsent(cacheKey(be), k -> new HashMap<>());
        List<BlockEntity> drawOrder = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            // Coordinates are unsigned bytes; cells outside the grid are skipped.
            int x = entry.getByteOr("X", (byte) 0) & 0xFF;
            int y = entry.getByteOr("Y", (byte) 0) & 0xFF;
            int z = entry.getByteOr("Z", (byte) 0) & 0xFF;
            if (x >= size || y >= size || z >= size) continue;
            BlockState state = Block.stateById(blocks[idx(x, y, z, size)]);
            // Entries whose cell holds a block without a block entity are skipped.
            if (!state.hasBlockEntity()) continue;
            long key = BlockPos.asLong(x, y, z);
            BlockEntity tile = forTank.get(key);
            CompoundTag data = entry.getCompoundOrEmpty("D");
            // Reload only when the data changed.
            if (tile != null && tile.getType().isValid(state)
                    && !Objects.equals(known.get(key), data.hashCode())) {
                try {
                    tile.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                            ghost.registryAccess(), data));
                } catch (RuntimeException odd) {
                    tile = null;
                }
                known.put(key, data.hashCode());
            }
            // A missing tile, or one whose type no longer fits the block, is created fresh from
            // the data.
            if (tile == null || !tile.getType().isValid(state)) {
                tile = BlockEntity.loadStatic(new BlockPos(x, y, z), state, data, ghost.registryAccess());
                if (tile == null) continue;
                forTank.put(key, tile);
                known.put(key, data.hashCode());
            }
            // Each tile is attached to the ghost, so its renderer and ticker read the miniature
            // world.
            tile.setLevel(ghost);
            drawOrder.add(tile);
        }
        // The ghost receives this tank's whole cached map for lookups.
        ghost.setBlockEntities(forTank);
        return drawOrder;
    }

    private void renderBlockEntities(TerrariumBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                                     int light, int overlay, float partialTick, Minecraft mc) {
        GhostLevel ghost = ghost(mc);
        if (ghost == null) return;
        List<BlockEntity> drawOrder = installTiles(be, ghost);
        // Nothing to tick or draw without listed tiles.
        if (drawOrder.isEmpty()) return;
        tickTiles(be, ghost, drawOrder, mc);
        for (BlockEntity tile : drawOrder) {
            BlockPos at = tile.getBlockPos();
            pose.pushPose();
            pose.translate(at.getX(), at.getY(), at.getZ());
            try {
                // Beacons draw their own cut beam; any other tile goes through its registered
                // renderer.
                if (!drawBeam(tile, pose, buffers, partialTick, be.size())) {
                    submitTile(mc.getBlockEntityRenderDispatcher().getRenderer(tile), tile, partialTick, pose,
                            buffers, light);
                }
            } catch (Throwable ignored) {
                // A broken block entity renderer skips just that tile.
            }
            pose.popPose();
        }
    }

    /** Draws a beacon's beam cut off at the top of the tank. Returns whether the tile was a beacon. */
    private static boolean drawBeam(BlockEntity tile, PoseStack pose, MultiBufferSource buffers,
                                    float partialTick, int top) {
        if (!(tile instanceof BeaconBlockEntity beacon)) return false;
        SubmitNodeCollector collector = buffers.collector();
        // Without a collector the beacon draws nothing, yet still reports true so it is not passed
        // to its own renderer.
        if (collector == null) return true;
        List<BeaconBeamOwner.Section> sections = beacon.getBeamSections();
        long time = tile.getLevel() == null ? 0L : tile.getLevel().getGameTime();
        // Beam animation cycles every 40 ticks.
        float animation = Math.floorMod(time, 40) + partialTick;
        // Cells from the beacon to the grid top; with top 16 and the beacon at y 3 there are 13.
        int room = top - tile.getBlockPos().getY();
        int y = 0;
        for (int i = 0; i < sections.size() && y < room; i++) {
            BeaconBeamOwner.Section section = sections.get(i);
            // The last section stretches to the top; earlier ones are cut where they would pass
            // it.
            int h = i == sections.size() - 1 ? room - y : Math.min(section.getHeight(), room - y);
            BeaconRenderer.submitBeaconBeam(pose, collector, BeaconRenderer.BEAM_LOCATION, 1f, animation, y, h,
                    section.getColor(), 0.2f, 0.25f);
            y += section.getHeight();
        }
        return true;
    }

    /**
     * Game time of the last tile tick per cacheKey.
     */
    private final Map<Object, Long> tileTicked = new HashMap<>();
    /** Block entity types whose ticker threw once; never ticked again. */
    private static final Set<BlockEntityType<?>> TICK_BROKEN = ConcurrentHashMap.newKeySet();

    /** Ticks the tank's block entities at most once per game tick. */
    @SuppressWarnings("unchecked")
    private void tickTiles(TerrariumBlockEntity be, GhostLevel ghost, List<BlockEntity> drawOrder, Minecraft mc) {
        long now = mc.level.getGameTime();
        // put returns the previous time; an equal one means this tank already ticked this game
        // tick, since renderNow can run many times per tick.
        Long last = tileTicked.put(cacheKey(be), now);
        if (last != null && last == now) return;
        for (BlockEntity tile : drawOrder) {
            if (TICK_BROKEN.contains(tile.getType())) continue;
            try {
                BlockState state = tile.getBlockState();
                BlockEntityTicker<BlockEntity> ticker =
                        state.getTicker(ghost, (BlockEntityType<BlockEntity>) tile.getType());
                if (ticker != null) {
                    ticker.tick(ghost, tile.getBlockPos(), state, tile);
                }
            } catch (Throwable broken) {
                // A throwing ticker bans its whole type for the rest of the session.
                TICK_BROKEN.add(tile.getType());
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void submitTile(@Nullable BlockEntityRenderer renderer, BlockEntity tile, float partialTick,
                                   PoseStack pose, MultiBufferSource buffers, int light) {
        SubmitNodeCollector collector = buffers.collector();
        CameraRenderState camera = buffers.camera();
        // Without a renderer, collector or camera the tile is skipped silently.
        if (renderer == null || collector == null || camera == null) return;
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(tile, state, partialTick, camera.pos, null);
        // The tank's light replaces whatever light the extraction computed.
        state.lightCoords = light;
        renderer.submit(state, pose, collector, camera);
    }

    private int renderWater(TerrariumBlockEntity be, TankGeometry geo, PoseStack pose,
                            MultiBufferSource buffers, int light, Minecraft mc) {
        int quads = 0;
        boolean[] water = geo.water;
        TextureAtlasSprite sprite = Sprites.block(WATER_SPRITE);
        VertexConsumer buf = buffers.getBuffer(HabitatRenderTypes.MINIATURE_WATER);
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose nrm = pose.last();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // Fallback water colour when the ghost is missing or its biome lookup throws.
        int tint = 0x3F76E4;
        GhostLevel ghost = ghost(mc);
        if (ghost != null) {
            try {
                tint = BiomeColors.getAverageWaterColor(ghost, BlockPos.ZERO);
            } catch (Exception ignored) {
            }
        }
        float r = ((tint >> 16) & 0xFF) / 255f;
        float g = ((tint >> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        // Water alpha is fixed; only the colour follows the biome.
        float a = 0.72f;
        int open = be.clientOpenFaces;
        int size = geo.size;
        // Grids of same-sized tanks behind open faces, so water joins across the seam.
        int[][] across = new int[6][];
        // For each open face, a same-sized neighbour's grid is kept so exposed can look into it at
        // the seam.
        for (int f = 0; f < 6; f++) {
            int bit = 1 << f;
            if ((open & bit) == 0) continue;
            Direction dir = FACE_DIRS[f];
            if (mc.level.getBlockEntity(be.getBlockPos().relative(dir)) instanceof TerrariumBlockEntity nb
                    && nb.size() == size) {
                int[] beside = nb.clientBlocks;
                if (beside != null && beside.length >= size * size * size) {
                    across[f] = beside;
                }
            }
        }
        int[] blocks = be.clientBlocks;
        // With paint, colour is resolved per cell through the ghost instead of one colour for the
        // tank.
        boolean paintedWater = ghost != null && !be.clientPaint.isEmpty();
        Int2IntMap shapedWater = be.clientShaped;
        for (int ci : geo.waterCells) {
            int x = ci % size, z = (ci / size) % size, y = ci / (size * size);
            boolean fWest = exposed(water, x - 1, y, z, open, FACE_WEST, size, across);
            boolean fEast = exposed(water, x + 1, y, z, open, FACE_EAST, size, across);
            boolean fDown = exposed(water, x, y - 1, z, open, FACE_DOWN, size, across);
            boolean fUp = exposed(water, x, y + 1, z, open, FACE_UP, size, across);
            boolean fNorth = exposed(water, x, y, z - 1, open, FACE_NORTH, size, across);
            boolean fSouth = exposed(water, x, y, z + 1, open, FACE_SOUTH, size, across);
            if (!fWest && !fEast && !fDown && !fUp && !fNorth && !fSouth) continue;
            float cr = r, cg = g, cb = b;
            if (paintedWater) {
                int c = ghost.getBlockTint(new BlockPos(x, y, z), BiomeColors.WATER_COLOR_RESOLVER);
                cr = ((c >> 16) & 0xFF) / 255f;
                cg = ((c >> 8) & 0xFF) / 255f;
                cb = (c & 0xFF) / 255f;
            }
            quads += (fWest ? 1 : 0) + (fEast ? 1 : 0) + (fDown ? 1 : 0) + (fUp ? 1 : 0) + (fNorth ? 1 : 0)
                    + (fSouth ? 1 : 0);
            // across[1] is the tank above, used by corner for the top layer.
            int[] above = across[1];
            float hNW = corner(blocks, water, size, x, y, z, above);
            float hNE = corner(blocks, water, size, x + 1, y, z, above);
            float hSW = corner(blocks, water, size, x, y, z + 1, above);
            float hSE = corner(blocks, water, size, x + 1, y, z + 1, above);
            // Corner heights before any shaped-water override.
            float rNW = hNW, rNE = hNE, rSW = hSW, rSE = hSE;
            float wu0 = u0, wv0 = v0, wu1 = u1, wv1 = v1;
            float[] flowUv = null;
            // A shaped-water code overrides this cell's surface and texture.
            int shapedCode = shapedWater.isEmpty() ? -1 : shapedWater.getOrDefault(ci, -1);
            if (shapedCode >= 0) {
                int px = ShapedWater.pixelsOf(shapedCode);
                if (px > 0 && fUp) {
                    // A set pixel height flattens the whole surface; 12 pixels gives 0.75.
                    float f = px / 16f;
                    hNW = f;
                    hNE = f;
                    hSW = f;
                    hSE = f;
                }
                Vec3 way = ShapedWater.flow(shapedCode);
                boolean flowing = way.lengthSqr() > 0.0;
                // Shaped water picks a flowing or still sprite at its own speed.
                TextureAtlasSprite own = WaterSpeeds.sprite(flowing ? "water_flow" : "water_still",
                        ShapedWater.speedOf(shapedCode));
                wu0 = own.getU0();
                wv0 = own.getV0();
                wu1 = own.getU1();
                wv1 = own.getV1();
                if (flowing) {
                    flowUv = flowUv(own, way);
                }
            } else if (fUp && ghost != null) {
                BlockPos cell = new BlockPos(x, y, z);
                Vec3 way = ghost.getFluidState(cell).getFlow(ghost, cell);
                if (way.lengthSqr() > 0.0001) {
                    TextureAtlasSprite own = WaterSpeeds.sprite("water_flow", 0);
                    wu0 = own.getU0();
                    wv0 = own.getV0();
                    wu1 = own.getU1();
                    wv1 = own.getV1();
                    flowUv = flowUv(own, way);
                }
            }
            if (fUp) {
                // Step walls where this surface stands above a neighbouring surface.
                float[] nb = new float[4];
                int[][] sides = {{x - 1, z}, {x + 1, z}, {x, z - 1}, {x, z + 1}};
                for (int k = 0; k < 4; k++) {
                    int nx = sides[k][0];
                    int nz = sides[k][1];
                    if (nx < 0 || nz < 0 || nx >= size || nz >= size || !water[idx(nx, y, nz, size)]
                            || (y + 1 < size && water[idx(nx, y + 1, nz, size)])) {
                        continue;
                    }
                    // A shaped neighbour with a pixel height uses that flat height as the wall's
                    // bottom.
                    float flat = -1f;
                    int theirs = shapedWater.isEmpty() ? -1 : shapedWater.getOrDefault(idx(nx, y, nz, size), -1);
                    if (theirs >= 0 && ShapedWater.pixelsOf(theirs) > 0) {
                        flat = ShapedWater.pixelsOf(theirs) / 16f;
                    }
                    // a1 and a2 are this cell's drawn heights at the shared edge; b1 and b2 are
                    // the raw heights there.
                    float a1, a2, b1, b2;
                    switch (k) {
                        case 0:
                            a1 = hSW; a2 = hNW; b1 = rSW; b2 = rNW;
                            break;
                        case 1:
                            a1 = hNE; a2 = hSE; b1 = rNE; b2 = rSE;
                            break;
                        case 2:
                            a1 = hNW; a2 = hNE; b1 = rNW; b2 = rNE;
                            break;
                        default:
                            a1 = hSE; a2 = hSW; b1 = rSE; b2 = rSW;
                            break;
                    }
                    if (flat >= 0f) {
                        b1 = flat;
                        b2 = flat;
                    }
                    // A rise of 0.01 or less on both corners needs no wall; with shaped 14 pixels
                    // (0.875) over a raw corner of 0.8 a wall is drawn.
                    if (a1 <= b1 + 0.01f && a2 <= b2 + 0.01f) continue;
                    // The bottom never goes above the top.
                    b1 = Math.min(b1, a1);
                    b2 = Math.min(b2, a2);
                    switch (k) {
                        case 0:
                            quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr, cg, cb, a, -1f, 0f, 0f,
                                    x, y + b1, z + 1, x, y + a1, z + 1, x, y + a2, z, x, y + b2, z);
                            break;
                        case 1:
                            quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr, cg, cb, a, 1f, 0f, 0f,
                                    x + 1, y + b1, z, x + 1, y + a1, z, x + 1, y + a2, z + 1, x + 1, y + b2,
                                    z + 1);
                            break;
                        case 2:
                            // North and south faces are shaded to 85 percent, as are the step
                            // walls on those sides.
                            quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr * 0.85f, cg * 0.85f,
                                    cb * 0.85f, a, 0f, 0f, -1f,
                                    x, y + b1, z, x, y + a1, z, x + 1, y + a2, z, x + 1, y + b2, z);
                            break;
                        default:
                            quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr * 0.85f, cg * 0.85f,
                                    cb * 0.85f, a, 0f, 0f, 1f,
                                    x + 1, y + b1, z + 1, x + 1, y + a1, z + 1, x, y + a2, z + 1, x, y + b2,
                                    z + 1);
                            break;
                    }
                    quads++;
                }
            }
            if (fWest) {
                quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr, cg, cb, a, -1f, 0f, 0f,
                        x, y, z + 1, x, y + hSW, z + 1, x, y + hNW, z, x, y, z);
            }
            if (fEast) {
                quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr, cg, cb, a, 1f, 0f, 0f,
                        x + 1, y, z, x + 1, y + hNE, z, x + 1, y + hSE, z + 1, x + 1, y, z + 1);
            }
            if (fDown) {
                // The underside is shaded to 70 percent.
                quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr * 0.7f, cg * 0.7f, cb * 0.7f, a, 0f, -1f, 0f,
                        x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1);
            }
            // A flowing surface uses the turned uvs; otherwise the sprite's plain corners.
            if (fUp && flowUv != null) {
                quadUv(buf, mat, nrm, light, flowUv, cr, cg, cb, a, 0f, 1f, 0f,
                        x, y + hSW, z + 1, x + 1, y + hSE, z + 1, x + 1, y + hNE, z, x, y + hNW, z);
            } else if (fUp) {
                quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr, cg, cb, a, 0f, 1f, 0f,
                        x, y + hSW, z + 1, x + 1, y + hSE, z + 1, x + 1, y + hNE, z, x, y + hNW, z);
            }
            if (fNorth) {
                quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr * 0.85f, cg * 0.85f, cb * 0.85f, a, 0f, 0f, -1f,
                        x, y, z, x, y + hNW, z, x + 1, y + hNE, z, x + 1, y, z);
            }
            if (fSouth) {
                quad(buf, mat, nrm, light, wu0, wv0, wu1, wv1, cr * 0.85f, cg * 0.85f, cb * 0.85f, a, 0f, 0f, 1f,
                        x + 1, y, z + 1, x + 1, y + hSE, z + 1, x, y + hSW, z + 1, x, y, z + 1);
            }
        }
        return quads;
    }

    private static boolean connected(BlockState state, BooleanProperty prop) {
        // A missing property reads as not connected.
        return state.hasProperty(prop) && state.getValue(prop);
    }

    private static int interiorBlock(TerrariumBlockEntity be, int packedLight) {
        // A lit tank is full bright; an interior setting of 0 or more overrides; otherwise the
        // block part of the packed light.
        if (be.clientLit) return 15;
        int set = be.interiorLight();
        return set >= 0 ? set : LightCoordsUtil.block(packedLight);
    }

    private static int interiorSky(TerrariumBlockEntity be, int packedLight) {
        // Same rule for the sky part.
        if (be.clientLit) return 15;
        int set = be.interiorLight();
        return set >= 0 ? set : LightCoordsUtil.sky(packedLight);
    }

    private static int idx(int x, int y, int z, int size) {
        // x fastest, then z, then y, matching every grid array and the decoding used elsewhere.
        return x + z * size + y * size * size;
    }

    /** Directions in face-bit order. */
    private static final Direction[] FACE_DIRS = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST};

    /** Whether the liquid face toward the given cell shows; an open face looks into the neighbouring tank. */
    private static boolean exposed(boolean[] water, int nx, int ny, int nz, int openFaces, int faceBit, int size,
                                   int[][] across) {
        // Inside the grid a face shows unless the neighbour is water.
        if (nx >= 0 && nx < size && ny >= 0 && ny < size && nz >= 0 && nz < size) {
            return !water[idx(nx, ny, nz, size)];
        }
        // A closed face always shows its side.
        if ((openFaces & faceBit) == 0) return true;
        int[] blocks = across[Integer.numberOfTrailingZeros(faceBit)];
        // An open face with no matching neighbour grid also shows.
        if (blocks == null) return true;
        // The step is wrapped to the neighbour's opposite edge; nx = -1 reads column size - 1 of
        // the tank to the west.
        int cx = nx < 0 ? size - 1 : nx >= size ? 0 : nx;
        int cy = ny < 0 ? size - 1 : ny >= size ? 0 : ny;
        int cz = nz < 0 ? size - 1 : nz >= size ? 0 : nz;
        BlockState st = Block.stateById(blocks[idx(cx, cy, cz, size)]);
        // The face hides only against water in the neighbour.
        return st.getFluidState().isEmpty() || !st.getFluidState().getType().isSame(Fluids.WATER);
    }

    private static void quad(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, int light,
                             float u0, float v0, float u1, float v1,
                             float r, float g, float b, float a,
                             float nx, float ny, float nz,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4) {
        // Vertices take uv corners in the order (u0, v0), (u0, v1), (u1, v1), (u1, v0).
        buf.addVertex(mat, x1, y1, z1).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nrm, nx, ny, nz);
        buf.addVertex(mat, x2, y2, z2).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nrm, nx, ny, nz);
        buf.addVertex(mat, x3, y3, z3).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nrm, nx, ny, nz);
        buf.addVertex(mat, x4, y4, z4).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nrm, nx, ny, nz);
    }

    private static void quadUv(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, int light, float[] uv,
                               float r, float g, float b, float a,
                               float nx, float ny, float nz,
                               float x1, float y1, float z1, float x2, float y2, float z2,
                               float x3, float y3, float z3, float x4, float y4, float z4) {
        // uv holds four u, v pairs in vertex order.
        float[] xs = {x1, x2, x3, x4};
        float[] ys = {y1, y2, y3, y4};
        float[] zs = {z1, z2, z3, z4};
        for (int i = 0; i < 4; i++) {
            buf.addVertex(mat, xs[i], ys[i], zs[i]).setColor(r, g, b, a).setUv(uv[i * 2], uv[i * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nrm, nx, ny, nz);
        }
    }

    /** Corner uvs of the flowing texture turned to point along the flow. */
    private static float[] flowUv(TextureAtlasSprite sprite, Vec3 way) {
        // The flow angle, less a quarter turn, turns the sampled square.
        float turn = (float) Mth.atan2(way.z, way.x) - 1.5707964f;
        float sn = Mth.sin(turn) * 0.25f;
        float cs = Mth.cos(turn) * 0.25f;
        float du = sprite.getU1() - sprite.getU0();
        float dv = sprite.getV1() - sprite.getV0();
        // Each corner is 0.5 plus or minus 0.25 of rotated axes, a half-size square turned about
        // the sprite centre. Flow along +z gives turn 0 and corners (0.25, 0.75), (0.75, 0.75),
        // (0.75, 0.25), (0.25, 0.25).
        float[] f = {0.5f - cs + sn, 0.5f + cs + sn, 0.5f + cs + sn, 0.5f + cs - sn, 0.5f + cs - sn, 0.5f - cs - sn,
                0.5f - cs - sn, 0.5f - cs + sn};
        float[] out = new float[8];
        for (int i = 0; i < 8; i += 2) {
            out[i] = sprite.getU0() + du * f[i];
            out[i + 1] = sprite.getV0() + dv * f[i + 1];
        }
        return out;
    }

    private void renderEntities(TerrariumBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light,
                                float partialTick, Minecraft mc) {
        ListTag list = be.clientEntities;
        if (list == null || list.isEmpty()) return;
        long now = mc.level.getGameTime();
        // A drive toggle bumps the generation; every view is dropped so each dummy is rebuilt
        // under the new mode.
        if (seenDriveGeneration != driveGeneration) {
            seenDriveGeneration = driveGeneration;
            viewCache.clear();
        }
        GhostLevel ghostLevel = ghost(mc);
        if (ghostLevel != null) {
            // The ghost is re-pointed at this tank before any dummy is built or ticked.
            ghostLevel.setSlice(be.clientBlocks, be.size());
            ghostLevel.setBiome(biomeOf(mc, be));
            ghostLevel.setAmbientLight(interiorBlock(be, light), interiorSky(be, light));
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            int id = t.getIntOr("Id", 0);
            // Full NBT is cached whenever present, for views built from snapshots that lack it.
            if (t.contains("Nbt")) {
                lastNbt.put(id, t.getCompoundOrEmpty("Nbt"));
            }
            ViewEntity pending = viewCache.get(id);
            // A view built without NBT loads it as soon as it arrives, keeping its current place.
            if (pending != null && pending.awaitingNbt && pending.dummy != null) {
                CompoundTag late = lastNbt.get(id);
                if (late != null) {
                    pending.awaitingNbt = false;
                    try {
                        loadKeepingPlace(pending.dummy, late);
                    } catch (Exception ignored) {
                    }
                }
            }
            ViewEntity view = viewCache.computeIfAbsent(id, k -> new ViewEntity());
            view.lastSeen = now;
            BlockPos ownerPos = be.getBlockPos();
            // The entity moved to another tank: shift its local coordinates along.
            if (view.owner != null && !view.owner.equals(ownerPos)) {
                if (be.clientGameTime <= view.ownerTime) continue;
                int s = be.size();
                // Shift is the block offset times the grid size; moving one block up with size 16
                // lowers every stored y by 16.
                float shiftX = (ownerPos.getX() - view.owner.getX()) * s;
                float shiftY = (ownerPos.getY() - view.owner.getY()) * s;
                float shiftZ = (ownerPos.getZ() - view.owner.getZ()) * s;
                view.rx -= shiftX;
                view.ry -= shiftY;
                view.rz -= shiftZ;
                view.prevX -= shiftX;
                view.prevY -= shiftY;
                view.prevZ -= shiftZ;
                view.curX -= shiftX;
                view.curY -= shiftY;
                view.curZ -= shiftZ;
                if (view.networkSteps > 0) {
                    view.networkTargetX -= shiftX;
                    view.networkTargetY -= shiftY;
                    view.networkTargetZ -= shiftZ;
                }
                if (view.dummy != null) {
                    Entity d = view.dummy;
                    d.setPos(d.getX() - shiftX, d.getY() - shiftY, d.getZ() - shiftZ);
                    d.setOldPosAndRot();
                }
            }
            view.owner = ownerPos;
            view.ownerTime = be.clientGameTime;
            ViewportDebug.Sample dbg = null;
            if (ViewportDebug.enabled()) {
                dbg = ViewportDebug.sample(id);
                dbg.type = t.getStringOr("Type", "");
                ViewportDebug.countFrame(dbg);
                ViewportDebug.focus(dbg);
                if (view.dummy != null) {
                    ViewportDebug.observeGecko(dbg, view.dummy);
                }
            }
            if (view.dummy == null) {
                Entity dummy;
                // Player entries are copied by TankPlayers; others are built from their registered
                // type.
                if (TankPlayers.standsIn(t)) {
                    dummy = TankPlayers.copy(mc, t);
                    if (dummy == null) continue;
                } else {
                    EntityType<?> type = EntityTypes.byString(t.getStringOr("Type", "")).orElse(null);
                    if (type == null) {
                        if (LOGGED_TICK_FAILURES.add("type:" + t.getStringOr("Type", ""))) {
                            LOGGER.error("Terrariums: no entity type '{}' for a display copy",
                                    t.getStringOr("Type", ""));
                        }
                        continue;
                    }
                    dummy = LegacyTags.create(type, ghostLevel != null ? ghostLevel : mc.level,
                            EntitySpawnReason.LOAD);
                }
                if (dummy == null) {
                    if (LOGGED_TICK_FAILURES.add("create:" + t.getStringOr("Type", ""))) {
                        LOGGER.error("Terrariums: could not make a display copy of {}", t.getStringOr("Type", ""));
                    }
                    continue;
                }
                // Without a ghost, or for players, the copy gets its own id from GhostLevel.
                if (ghostLevel == null || dummy instanceof Player) {
                    dummy.setId(GhostLevel.nextCopyId());
                }
                if (LegacyTags.getUUID(t, "Uuid").isPresent()) {
                    dummy.setUUID(LegacyTags.getUUID(t, "Uuid").get());
                }
                // NBT from this snapshot or the cache; with neither, non-player views wait for it.
                CompoundTag nbt = t.contains("Nbt") ? t.getCompoundOrEmpty("Nbt") : lastNbt.get(id);
                if (nbt != null) {
                    try {
                        LegacyTags.loadEntity(dummy, nbt);
                    } catch (Exception ignored) {
                    }
                } else if (!t.contains("Player")) {
                    view.awaitingNbt = true;
                }
                applyEntityData(dummy, t);
                // The first snapshot fills every history slot.
                setSnap(view, t, be.clientGameTime, true);
                if (t.contains("Tick")) {
                    dummy.tickCount = Math.max(0, t.getIntOr("Tick", 0));
                }
                // Initial placement at the snapshot position and angles, with body and head set
                // without lerp.
                dummy.snapTo(view.curX, view.curY, view.curZ, t.getFloatOr("Yaw", 0f),
                        t.getFloatOr("Pitch", 0f));
                if (dummy instanceof LivingEntity born) {
                    born.yBodyRot = born.yBodyRotO = view.curYaw;
                    born.yHeadRot = born.yHeadRotO = view.curHead;
                }
                view.dummy = dummy;
                view.lastShownPitch = Float.NaN;
                if (dbg != null) {
                    dbg.rebuilds++;
                }
            }
            // A new snapshot list from the server.
            if (view.lastList != list) {
                view.lastList = list;
                TankPlayers.dress(view.dummy, t);
                view.mirrorPending = true;
                setSnap(view, t, be.clientGameTime, false);
                // Synced data is decoded only when its bytes hash differently.
                int dataHash = t.contains("Data")
                        ? Arrays.hashCode(t.getByteArray("Data").orElse(new byte[0])) : 0;
                if (dataHash != view.lastDataHash) {
                    view.lastDataHash = dataHash;
                    applyEntityData(view.dummy, t);
                }
            }
            // A snapshot without Scale draws at normal size.
            view.scale = t.contains("Scale") ? t.getFloatOr("Scale", 0f) : 1f;
            Entity dummy = view.dummy;
            if (Swimmers.isWaterAnimal(dummy) || t.getBooleanOr("InWater", false)) {
                view.aquaticTrack = true;
            }
            // Linked parts follow their parent and are never lerp-driven.
            boolean parentDriven = MultipartCompat.isLinkedPart(dummy);
            boolean lerpDriven = lerpDrive && dummy instanceof LivingEntity && !parentDriven;
            // Once per game tick: move and tick the dummy.
            if (view.lastTickTime != now) {
                view.lastTickTime = now;
                view.posDirty = true;
                // The aquarium flag marks every dummy in it as in water.
                boolean inWater = t.getBooleanOr("InWater", false) || be.isAquarium();
                boolean freshSnapshot = view.mirrorPending;
                view.mirrorPending = false;
                double tx = view.curX;
                double ty = view.curY;
                double tz = view.curZ;
                // Without a ghost the dummy lives in the real level, so it is parked at the tank
                // block's world position.
                if (ghostLevel == null) {
                    BlockPos bp = be.getBlockPos();
                    tx = bp.getX() + 0.5;
                    ty = bp.getY() + 0.05;
                    tz = bp.getZ() + 0.5;
                }
                if (lerpDriven) {
                    // A fresh snapshot sets the lerp target for ENTITY_SYNC_INTERVAL steps.
                    if (freshSnapshot) {
                        view.networkTargetX = tx;
                        view.networkTargetY = ty;
                        view.networkTargetZ = tz;
                        view.networkYaw = t.getFloatOr("Yaw", 0f);
                        view.networkPitch = t.getFloatOr("Pitch", 0f);
                        view.networkSteps = ENTITY_SYNC_INTERVAL;
                        ((LivingEntity) dummy).lerpHeadTo(t.getFloatOr("YawHead", 0f), ENTITY_SYNC_INTERVAL);
                    }
                } else {
                    // Direct placement sets the old position half the snapshot gap behind; a 0.4
                    // move between snapshots puts it 0.2 back.
                    dummy.setPos(tx, ty, tz);
                    dummy.xo = tx - (view.curX - view.prevX) / 2f;
                    dummy.yo = ty - (view.curY - view.prevY) / 2f;
                    dummy.zo = tz - (view.curZ - view.prevZ) / 2f;
                    dummy.setYRot(view.curYaw);
                    dummy.setXRot(view.curPitch);
                }
                dummy.setOnGround(t.getBooleanOr("OnGround", false));
                dummy.setNoGravity(true);
                dummy.noPhysics = true;
                float mx, my, mz;
                if (t.contains("MotX")) {
                    mx = t.getFloatOr("MotX", 0f);
                    my = t.getFloatOr("MotY", 0f);
                    mz = t.getFloatOr("MotZ", 0f);
                } else {
                    // Without sent motion, half the gap between the two newest snapshots stands in
                    // for velocity.
                    mx = (view.curX - view.prevX) / 2f;
                    my = (view.curY - view.prevY) / 2f;
                    mz = (view.curZ - view.prevZ) / 2f;
                }
                // Easing by 35 percent per tick: from 0 toward 1 the value runs 0.35, then 0.5775.
                view.smoothMotX += (mx - view.smoothMotX) * 0.35f;
                view.smoothMotY += (my - view.smoothMotY) * 0.35f;
                view.smoothMotZ += (mz - view.smoothMotZ) * 0.35f;
                if (Swimmers.isWaterAnimal(dummy)) {
                    float nextPitch = swimPitch(view.smoothMotX, view.smoothMotY, view.smoothMotZ);
                    if (!view.swimPitchReady) {
                        view.currentSwimPitch = nextPitch;
                        view.previousSwimPitch = nextPitch;
                        view.swimPitchReady = true;
                    } else {
                        view.previousSwimPitch = view.currentSwimPitch;
                        view.currentSwimPitch = nextPitch;
                    }
                }
                // Lerp-driven dummies get the raw motion; placed ones the smoothed motion.
                if (lerpDriven) {
                    dummy.setDeltaMovement(mx, my, mz);
                } else {
                    dummy.setDeltaMovement(view.smoothMotX, view.smoothMotY, view.smoothMotZ);
                }
                dummy.setSilent(true);
                applyWaterState(dummy, inWater);
                FieldMirror.read(dummy, t, freshSnapshot);
                float walkBefore = dummy instanceof LivingEntity lw ? lw.walkAnimation.position() : 0f;
                // The display tick must not spawn particles.
                OptionInstance<ParticleStatus> particlesOption = mc.options.particles();
                ParticleStatus prevParticles = particlesOption.get();
                particlesOption.set(ParticleStatus.MINIMAL);
                if (dbg != null) {
                    dbg.tickBlocks++;
                }
                // Water animals keep the lerped position even if their own tick moves them.
                boolean guardAquaticMotion = lerpDriven && view.networkSteps > 0
                        && (Swimmers.isWaterAnimal(dummy) || t.getBooleanOr("InWater", false));
                double networkX = dummy.getX();
                double networkY = dummy.getY();
                double networkZ = dummy.getZ();
                if (guardAquaticMotion) {
                    networkX += (view.networkTargetX - networkX) / view.networkSteps;
                    networkY += (view.networkTargetY - networkY) / view.networkSteps;
                    networkZ += (view.networkTargetZ - networkZ) / view.networkSteps;
                }
                // Old position saved and tickCount advanced by hand; with 2 steps the first moves
                // halfway and the second the rest.
                if (lerpDriven) {
                    dummy.setOldPosAndRot();
                    dummy.tickCount++;
                    if (view.networkSteps > 0) {
                        double f = 1.0 / view.networkSteps;
                        dummy.setPos(Mth.lerp(f, dummy.getX(), view.networkTargetX),
                                Mth.lerp(f, dummy.getY(), view.networkTargetY),
                                Mth.lerp(f, dummy.getZ(), view.networkTargetZ));
                        dummy.setYRot(Mth.rotLerp((float) f, dummy.getYRot(), view.networkYaw) % 360f);
                        dummy.setXRot((float) Mth.lerp(f, dummy.getXRot(), view.networkPitch) % 360f);
                    }
                }
                int tickCountBefore = dummy.tickCount;
                // After a tick throws, ticking pauses for 200 game ticks, logged once per type.
                if (now >= view.tickBrokenUntil) {
                    try {
                        dummy.tick();
                        // When the tentacle angle reaches a full turn, the squid receives entity
                        // event 19.
                        if (dummy instanceof Squid squid && squid.tentacleMovement >= 6.2831855f) {
                            squid.handleEntityEvent((byte) 19);
                        }
                    } catch (Exception ex) {
                        view.tickBrokenUntil = now + 200L;
                        if (LOGGED_TICK_FAILURES.add(t.getStringOr("Type", ""))) {
                            LOGGER.warn("Terrariums: display tick failed for {} \u2014 animations degraded: {}",
                                    t.getStringOr("Type", ""), ex.toString());
                        }
                    }
                }
                if (guardAquaticMotion) {
                    dummy.setPos(networkX, networkY, networkZ);
                    dummy.setDeltaMovement(mx, my, mz);
                }
                if (lerpDriven && view.networkSteps > 0) {
                    view.networkSteps--;
                }
                particlesOption.set(prevParticles);
                if (dbg != null) {
                    dbg.advanced += dummy.tickCount - tickCountBefore;
                }
                // Placed dummies advance at least one tick of clock each game tick.
                if (!lerpDriven && dummy.tickCount == tickCountBefore) {
                    dummy.tickCount = tickCountBefore + 1;
                }
                applyWaterState(dummy, inWater);
                // A new pose must repeat; it is shown on the sixth consecutive tick, or at once
                // when nothing is shown yet.
                byte p = t.getByteOr("Pose", (byte) 0);
                if (be.isAquarium() && Swimmers.isWaterAnimal(dummy)) {
                    p = (byte) Pose.SWIMMING.ordinal();
                }
                if (p != view.candidatePose) {
                    view.candidatePose = p;
                    view.poseStreak = 0;
                } else {
                    view.poseStreak++;
                }
                if (view.shownPose < 0 || view.poseStreak >= 5 && view.shownPose != p) {
                    view.shownPose = p;
                }
                Pose[] poses = Pose.values();
                if (view.shownPose >= 0 && view.shownPose < poses.length) {
                    dummy.setPose(poses[view.shownPose]);
                }
                // Walk speed from distance moved. A move of 0.2 gives moved = 0.1 and target =
                // min(1, 0.4) = 0.4; a sent Limb value can raise it.
                if (!lerpDriven && dummy instanceof LivingEntity living) {
                    float dx = view.curX - view.prevX;
                    float dy = view.curY - view.prevY;
                    float dz = view.curZ - view.prevZ;
                    float moved = Mth.sqrt(dx * dx + dy * dy + dz * dz) / 2f;
                    float target = Math.min(1f, moved * 4f);
                    if (t.contains("Limb")) {
                        target = Math.max(target, Mth.clamp(t.getFloatOr("Limb", 0f), 0f, 1f));
                    }
                    boolean ticked = living.walkAnimation.position() != walkBefore;
                    if (!ticked || living.walkAnimation.speed() < target * 0.75f) {
                        living.walkAnimation.update(target, 0.4f, 1f);
                    }
                }
                CitadelSync.read(dummy, t, freshSnapshot, ENTITY_SYNC_INTERVAL);
                if (dbg != null) {
                    dbg.ticks++;
                    if (dbg.tickCountStart == Integer.MIN_VALUE) {
                        dbg.tickCountStart = dummy.tickCount;
                    }
                    dbg.tickCountEnd = dummy.tickCount;
                    if (dummy instanceof LivingEntity dl) {
                        if (Float.isNaN(dbg.limbPosStart)) {
                            dbg.limbPosStart = dl.walkAnimation.position();
                        }
                        dbg.limbPosEnd = dl.walkAnimation.position();
                        dbg.limbSpeed = dl.walkAnimation.speed();
                    }
                    int cit = CitadelSync.animationTick(dummy);
                    if (cit != Integer.MIN_VALUE) {
                        if (dbg.citStart == Integer.MIN_VALUE) {
                            dbg.citStart = cit;
                        }
                        dbg.citEnd = cit;
                    }
                    if (view.candidatePose != view.shownPose) {
                        dbg.poseFlips++;
                    }
                }
                diagnose(view, dummy, t);
            }
            // Frame time in seconds, clamped to 0.1 and zero on the first frame.
            long nano = System.nanoTime();
            float frameDt = view.lastFrameNanos == 0L ? 0f
                    : Mth.clamp((nano - view.lastFrameNanos) / 1.0e9f, 0f, 0.1f);
            boolean bufferedAquatic = view.currentSnapshotTime != Long.MIN_VALUE && view.aquaticTrack;
            // Lerp-driven dummies render from their own old and new positions.
            if (lerpDriven) {
                view.rx = (float) Mth.lerp(partialTick, dummy.xo, dummy.getX());
                view.ry = (float) Mth.lerp(partialTick, dummy.yo, dummy.getY());
                view.rz = (float) Mth.lerp(partialTick, dummy.zo, dummy.getZ());
                view.ryaw = Mth.rotLerp(partialTick, dummy.yRotO, dummy.getYRot());
                view.rpitch = Mth.rotLerp(partialTick, dummy.xRotO, dummy.getXRot());
                view.rhead = dummy instanceof LivingEntity lh ? Mth.rotLerp(partialTick, lh.yHeadRotO, lh.yHeadRot)
                        : view.ryaw;
                view.renderInit = true;
            } else if (!view.renderInit) {
                view.renderInit = true;
                view.rx = view.curX;
                view.ry = view.curY;
                view.rz = view.curZ;
                view.ryaw = view.curYaw;
                view.rhead = view.curHead;
                view.rpitch = view.curPitch;
            } else if (Math.abs(view.curX - view.rx) <= be.size() && Math.abs(view.curY - view.ry) <= be.size()
                    && Math.abs(view.curZ - view.rz) <= be.size()) {
                // Exponential easing per second; turns are capped at 360 degrees a second.
                float dt = Mth.clamp((nano - view.lastFrameNanos) / 1.0e9f, 0f, 0.1f);
                // With dt = 0.05, alpha = 1 - e^(-0.556) = 0.426 and turns are capped at 18
                // degrees.
                float alpha = 1f - (float) Math.exp(-dt / 0.09f);
                view.rx += (view.curX - view.rx) * alpha;
                view.ry += (view.curY - view.ry) * alpha;
                view.rz += (view.curZ - view.rz) * alpha;
                float cap = 360f * dt;
                view.ryaw += Mth.clamp(Mth.degreesDifference(view.ryaw, view.curYaw) * alpha, -cap, cap);
                view.rhead += Mth.clamp(Mth.degreesDifference(view.rhead, view.curHead) * alpha, -cap, cap);
                view.rpitch += Mth.clamp(Mth.degreesDifference(view.rpitch, view.curPitch) * alpha, -cap, cap);
            } else {
                // Too far to ease: jump.
                view.rx = view.curX;
                view.ry = view.curY;
                view.rz = view.curZ;
            }
            // The track is sampled three ticks behind the newest snapshot, shifted by the view
            // clock offset.
            if (bufferedAquatic) {
                sampleAquaticTrack(view, (double) now + partialTick + TerrariumBlockEntity.viewClockOffset()
                        - AQUATIC_RENDER_DELAY);
                if (view.displayedAimReady && frameDt > 0f) {
                    // Displayed yaw turns at most 240 degrees a second for the body and 360 for
                    // the head.
                    float bodyCap = 240f * frameDt;
                    float headCap = 360f * frameDt;
                    view.displayedBodyYaw += Mth.clamp(Mth.degreesDifference(view.displayedBodyYaw, view.ryaw),
                            -bodyCap, bodyCap);
                    view.displayedHeadYaw += Mth.clamp(Mth.degreesDifference(view.displayedHeadYaw, view.rhead),
                            -headCap, headCap);
                } else {
                    view.displayedBodyYaw = view.ryaw;
                    view.displayedHeadYaw = view.rhead;
                    view.displayedAimReady = true;
                }
            }
            view.lastFrameNanos = nano;
            // Keep the body inside closed faces.
            int vSize = be.size();
            // Body clamp margin: with size 16, width 0.6 and scale 1, m = min(7.2, 0.315 + 1) =
            // 1.315.
            float half = dummy.getBbWidth() * 0.5f * view.scale;
            float pad = vSize * 0.0625f;
            float m = Math.min(vSize * 0.45f, half * 1.05f + pad);
            float ex = view.rx;
            float ey = view.ry;
            float ez = view.rz;
            int openBits = be.clientOpenFaces;
            if ((openBits & FACE_WEST) == 0) {
                ex = Math.max(ex, m);
            }
            if ((openBits & FACE_EAST) == 0) {
                ex = Math.min(ex, vSize - m);
            }
            if ((openBits & FACE_NORTH) == 0) {
                ez = Math.max(ez, m);
            }
            if ((openBits & FACE_SOUTH) == 0) {
                ez = Math.min(ez, vSize - m);
            }
            float bh = dummy.getBbHeight() * view.scale;
            if ((openBits & FACE_DOWN) == 0) {
                ey = Math.max(ey, 0.02f);
            }
            if ((openBits & FACE_UP) == 0) {
                // Under a closed top the body stays low enough that its height fits.
                ey = Math.min(ey, Math.max(0.02f, vSize - bh - pad * 0.5f));
            }
            float bodyYaw = bufferedAquatic ? view.displayedBodyYaw : view.ryaw;
            float head = bufferedAquatic ? view.displayedHeadYaw : view.rhead;
            float pitchFade = 1f;
            String pitchSource;
            float shownPitch;
            if (bufferedAquatic) {
                pitchSource = "buffered";
                // Buffered pitch comes from the sampled velocity; other swimmers use the per-tick
                // history; others use clamped raw pitch.
                shownPitch = swimPitch(view.renderMotX, view.renderMotY, view.renderMotZ);
                pitchFade = lastSwimFade;
            } else if (Swimmers.isWaterAnimal(dummy)) {
                pitchSource = view.swimPitchReady ? "swimlerp" : "swimraw";
                shownPitch = view.swimPitchReady
                        ? Mth.rotLerp(partialTick, view.previousSwimPitch, view.currentSwimPitch)
                        : swimPitch(view.smoothMotX, view.smoothMotY, view.smoothMotZ);
                if (!view.swimPitchReady) {
                    pitchFade = lastSwimFade;
                }
            } else {
                pitchSource = "generic";
                shownPitch = Mth.clamp(Mth.wrapDegrees(view.rpitch), -40f, 40f);
            }
            if (!Float.isNaN(view.lastShownPitch) && frameDt > 0f) {
                // Pitch moves at most 200 degrees a second, but at least 1 degree a frame.
                float maxStep = Math.max(1f, PITCH_DEGREES_PER_SECOND * frameDt);
                float delta = Mth.degreesDifference(view.lastShownPitch, shownPitch);
                float limited = view.lastShownPitch + Mth.clamp(delta, -maxStep, maxStep);
                if (dbg != null && Math.abs(delta) > maxStep) {
                    dbg.pitchClamped++;
                }
                shownPitch = Mth.wrapDegrees(limited);
            }
            view.lastShownPitch = shownPitch;
            if (dbg != null) {
                ViewportDebug.observeTravel(dbg, ex, ey, ez);
                ViewportDebug.observeAim(dbg, bodyYaw, shownPitch);
                dbg.pitchSource = pitchSource;
                dbg.lastSpeed = (float) Math.sqrt(view.smoothMotX * view.smoothMotX
                        + view.smoothMotY * view.smoothMotY + view.smoothMotZ * view.smoothMotZ);
                dbg.slowestSpeed = Math.min(dbg.slowestSpeed, dbg.lastSpeed);
                ViewportDebug.observeRawPitch(dbg, view.curPitch);
                dbg.renderSpeed = (float) Math.sqrt(view.renderMotX * view.renderMotX
                        + view.renderMotY * view.renderMotY + view.renderMotZ * view.renderMotZ);
                dbg.minRenderSpeed = Math.min(dbg.minRenderSpeed, dbg.renderSpeed);
                dbg.pitchFade = pitchFade;
                dbg.minPitchFade = Math.min(dbg.minPitchFade, pitchFade);
            }
            if (!lerpDriven) {
                // Placed dummies take the clamped position once per tick; rotation is written
                // every frame.
                if (view.posDirty) {
                    view.posDirty = false;
                    dummy.setPosRaw(ex, ey, ez);
                }
                dummy.setYRot(bodyYaw);
                dummy.yRotO = bodyYaw;
                dummy.setXRot(shownPitch);
                dummy.xRotO = shownPitch;
                if (dummy instanceof LivingEntity living) {
                    living.yBodyRot = bodyYaw;
                    living.yBodyRotO = bodyYaw;
                    living.yHeadRot = head;
                    living.yHeadRotO = head;
                }
            }
            if (dbg != null && ghostLevel != null) {
                ViewportDebug.countAirQuery(dbg, ghostLevel.isEmptyBlock(BlockPos.containing(ex, ey - 0.2, ez)));
            }
            // The tank's light is used as is unless it is lit or has an interior setting.
            int entityLight = !be.clientLit && be.interiorLight() < 0 ? light
                    : LightCoordsUtil.pack(interiorBlock(be, light), interiorSky(be, light));
            EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
            pose.pushPose();
            pose.translate(ex, ey, ez);
            if (view.scale != 1f) {
                pose.scale(view.scale, view.scale, view.scale);
            }
            // Lerp-driven aquatic entities are drawn with the buffered track's rotation, then restored.
            float trueXRot = dummy.getXRot();
            float trueXRotO = dummy.xRotO;
            float trueYRot = dummy.getYRot();
            float trueYRotO = dummy.yRotO;
            LivingEntity rotatedLiving = dummy instanceof LivingEntity living ? living : null;
            float trueBodyRot = rotatedLiving == null ? 0f : rotatedLiving.yBodyRot;
            float trueBodyRotO = rotatedLiving == null ? 0f : rotatedLiving.yBodyRotO;
            float trueHeadRot = rotatedLiving == null ? 0f : rotatedLiving.yHeadRot;
            float trueHeadRotO = rotatedLiving == null ? 0f : rotatedLiving.yHeadRotO;
            boolean yawSwapped = lerpDriven && bufferedAquatic && rotatedLiving != null;
            if (yawSwapped) {
                rotatedLiving.yBodyRotO = bodyYaw;
                rotatedLiving.yBodyRot = bodyYaw;
                rotatedLiving.yHeadRotO = head;
                rotatedLiving.yHeadRot = head;
            }
            boolean entityYawSwapped = lerpDriven && bufferedAquatic;
            if (entityYawSwapped) {
                dummy.setYRot(view.renderEntityYaw);
                dummy.yRotO = view.renderEntityYaw - view.renderYawDelta;
            }
            boolean pitchSwapped = lerpDriven && bufferedAquatic;
            AquaticPitchCompat.State customPitch = null;
            if (pitchSwapped) {
                dummy.setXRot(shownPitch);
                dummy.xRotO = shownPitch;
                customPitch = AquaticPitchCompat.apply(dummy, shownPitch);
            }
            try {
                submitEntity(dispatcher, dummy, partialTick, pose, buffers, entityLight);
            } catch (Exception e) {
                if (LOGGED_TICK_FAILURES.add("draw:" + t.getStringOr("Type", ""))) {
                    LOGGER.error("Terrariums: drawing {} failed", t.getStringOr("Type", ""), e);
                }
            } finally {
                if (pitchSwapped) {
                    AquaticPitchCompat.restore(dummy, customPitch);
                    dummy.setXRot(trueXRot);
                    dummy.xRotO = trueXRotO;
                }
                if (entityYawSwapped) {
                    dummy.setYRot(trueYRot);
                    dummy.yRotO = trueYRotO;
                }
                if (yawSwapped) {
                    rotatedLiving.yBodyRot = trueBodyRot;
                    rotatedLiving.yBodyRotO = trueBodyRotO;
                    rotatedLiving.yHeadRot = trueHeadRot;
                    rotatedLiving.yHeadRotO = trueHeadRotO;
                }
                pose.popPose();
            }
        }
        // Views unseen for 100 ticks are dropped; the NBT cache is cleared wholesale past 256
        // entries.
        viewCache.values().removeIf(v -> now - v.lastSeen > 100L);
        if (lastNbt.size() > 256) {
            lastNbt.clear();
        }
    }

    /** Logs once per entity type, after 40 ticks, whether the display copy's clock advances. */
    private static void diagnose(ViewEntity view, Entity dummy, CompoundTag t) {
        // The first call records the clock at birth; the check fires on the 40th call and logs
        // once per type.
        if (view.tickCountAtBirth < 0) view.tickCountAtBirth = dummy.tickCount;
        if (++view.ticksLived != 40) return;
        String type = t.getStringOr("Type", "");
        if (!LOGGED_TICK_FAILURES.add("diag:" + type)) return;
        int advanced = dummy.tickCount - view.tickCountAtBirth;
        float limb = dummy instanceof LivingEntity l ? l.walkAnimation.speed() : -1f;
        if (advanced <= 0) {
            LOGGER.error(
                    "Terrariums: {} display copy is NOT ticking (clock frozen at {}) — animations will be stiff",
                    type, dummy.tickCount);
        } else {
            LOGGER.info(
                    "Terrariums: {} display copy healthy — clock +{} in 40 frames, limb={}",
                    type, advanced, String.format("%.3f", limb));
        }
    }

    private static void loadKeepingPlace(Entity dummy, CompoundTag nbt) {
        // Loading NBT can move or turn the entity, so place and rotation are saved and written
        // back.
        double x = dummy.getX(), y = dummy.getY(), z = dummy.getZ();
        double xo = dummy.xo, yo = dummy.yo, zo = dummy.zo;
        float yRot = dummy.getYRot(), xRot = dummy.getXRot();
        LegacyTags.loadEntity(dummy, nbt);
        dummy.setPos(x, y, z);
        dummy.xo = xo;
        dummy.yo = yo;
        dummy.zo = zo;
        dummy.setYRot(yRot);
        dummy.setXRot(xRot);
    }

    /** Replays the snapshot's synced entity data into the dummy. */
    private static void applyEntityData(Entity dummy, CompoundTag t) {
        if (dummy == null || !t.contains("Data")) return;
        try {
            ByteBuf raw = Unpooled.wrappedBuffer(t.getByteArray("Data").orElse(new byte[0]));
            // The bytes are decoded with the entity data packet's own codec, then assigned to the
            // dummy's synced data.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, dummy.registryAccess());
            ClientboundSetEntityDataPacket packet =
                    ClientboundSetEntityDataPacket.STREAM_CODEC.decode(buf);
            dummy.getEntityData().assignValues(packet.packedItems());
            raw.release();
        } catch (Exception ignored) {
            // Undecodable data leaves the copy as it is.
        }
    }

    /** Extracts the entity's render state and submits it to the frame's collector, without shadow. */
    private static void submitEntity(EntityRenderDispatcher dispatcher, Entity dummy,
                                     float partialTick, PoseStack pose, MultiBufferSource buffers,
                                     int light) {
        SubmitNodeCollector collector = buffers.collector();
        CameraRenderState camera = buffers.camera();
        // Missing collector or camera throws, which renderEntities catches and logs once per type.
        if (collector == null || camera == null) {
            throw new IllegalStateException(
                    "no collector/camera from " + buffers.getClass().getSimpleName());
        }
        EntityRenderState state = dispatcher.extractEntity(dummy, partialTick);
        state.lightCoords = light;
        state.shadowRadius = 0.0f;
        // Shadows are removed so the miniature casts none.
        state.shadowPieces.clear();
        dispatcher.submit(state, camera, 0.0, 0.0, 0.0, pose, collector);
    }

    /** Sets the dummy's in-water flags directly. */
    private static void applyWaterState(Entity dummy, boolean inWater) {
        dummy.wasTouchingWater = inWater;
        dummy.wasEyeInWater = inWater;
    }

    /**
     * Written by every swimPitch call and read right after it, so it holds the fade of the latest
     * call.
     */
    private static float lastSwimFade = 1f;
    private static final float PITCH_DEGREES_PER_SECOND = 200f;

    /** Swim pitch from motion, clamped to 25 degrees and faded out at low speed.
     * The fade is left in {@link #lastSwimFade}. */
    private static float swimPitch(float motionX, float motionY, float motionZ) {
        // Motion (0.1, 0.05, 0) gives -26.6 degrees, clamped to -25; speed 0.112 gives full
        // confidence. Speed 0.03 fades the pitch to 40 percent.
        float horizontal = Mth.sqrt(motionX * motionX + motionZ * motionZ);
        float derived = (float) -(Mth.atan2(
                motionY, Math.max(0.02f, horizontal)) * (180f / Math.PI));
        float speed = Mth.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);
        float confidence = Mth.clamp((speed - 0.01f) / 0.05f, 0f, 1f);
        lastSwimFade = confidence;
        return Mth.clamp(derived, -25f, 25f) * confidence;
    }

    private static void sampleAquaticTrack(ViewEntity view, double renderTime) {
        // Nothing to sample before any snapshot.
        if (view.currentSnapshotTime == Long.MIN_VALUE) return;
        long previousTime = view.previousSnapshotTime;
        long currentTime = view.currentSnapshotTime;
        // With one snapshot the position extrapolates along current motion for at most 2 ticks and
        // angles hold.
        if (previousTime == Long.MIN_VALUE || currentTime <= previousTime) {
            double extra = Mth.clamp(renderTime - currentTime, 0.0,
                    MAX_AQUATIC_EXTRAPOLATION);
            view.rx = (float) (view.curX + view.currentMotX * extra);
            view.ry = (float) (view.curY + view.currentMotY * extra);
            view.rz = (float) (view.curZ + view.currentMotZ * extra);
            view.ryaw = view.curYaw;
            view.rhead = view.curHead;
            view.rpitch = view.curPitch;
            view.renderMotX = view.currentMotX;
            view.renderMotY = view.currentMotY;
            view.renderMotZ = view.currentMotZ;
            view.renderEntityYaw = view.currentEntityYaw;
            view.renderYawDelta = view.currentYawRate;
            view.renderInit = true;
            return;
        }

        double interval = currentTime - previousTime;
        long olderTime = view.olderSnapshotTime;
        // A render time before the previous snapshot uses the older segment when there is one.
        if (renderTime <= previousTime && olderTime != Long.MIN_VALUE && olderTime < previousTime) {
            double olderInterval = previousTime - olderTime;
            float alpha = (float) Mth.clamp(
                    (renderTime - olderTime) / olderInterval, 0.0, 1.0);
            sampleSegment(view, alpha, olderInterval,
                    view.olderX, view.olderY, view.olderZ,
                    view.olderYaw, view.olderHead, view.olderPitch,
                    view.olderMotX, view.olderMotY, view.olderMotZ,
                    view.olderEntityYaw, view.olderYawRate,
                    view.prevX, view.prevY, view.prevZ, view.prevYaw,
                    view.prevHead, view.prevPitch, view.previousMotX,
                    view.previousMotY, view.previousMotZ, view.previousEntityYaw,
                    view.previousYawRate);
        } else if (renderTime <= previousTime) {
            // No older snapshot: hold the previous one.
            view.rx = view.prevX;
            view.ry = view.prevY;
            view.rz = view.prevZ;
            view.ryaw = view.prevYaw;
            view.rhead = view.prevHead;
            view.rpitch = view.prevPitch;
            view.renderMotX = view.previousMotX;
            view.renderMotY = view.previousMotY;
            view.renderMotZ = view.previousMotZ;
            view.renderEntityYaw = view.previousEntityYaw;
            view.renderYawDelta = view.previousYawRate;
        } else if (renderTime < currentTime) {
            float alpha = (float) ((renderTime - previousTime) / interval);
            sampleSegment(view, alpha, interval,
                    view.prevX, view.prevY, view.prevZ,
                    view.prevYaw, view.prevHead, view.prevPitch,
                    view.previousMotX, view.previousMotY, view.previousMotZ,
                    view.previousEntityYaw, view.previousYawRate,
                    view.curX, view.curY, view.curZ, view.curYaw,
                    view.curHead, view.curPitch, view.currentMotX,
                    view.currentMotY, view.currentMotZ, view.currentEntityYaw,
                    view.currentYawRate);
        } else {
            // Past the newest snapshot, motion extrapolates up to 2 ticks and angles continue;
            // interval 2 and extra 1 give angularAlpha 1.5.
            double extra = Mth.clamp(renderTime - currentTime, 0.0,
                    MAX_AQUATIC_EXTRAPOLATION);
            view.rx = (float) (view.curX + view.currentMotX * extra);
            view.ry = (float) (view.curY + view.currentMotY * extra);
            view.rz = (float) (view.curZ + view.currentMotZ * extra);
            float angularAlpha = (float) (1.0 + extra / interval);
            view.ryaw = Mth.rotLerp(angularAlpha, view.prevYaw, view.curYaw);
            view.rhead = Mth.rotLerp(angularAlpha, view.prevHead, view.curHead);
            view.rpitch = Mth.rotLerp(angularAlpha, view.prevPitch, view.curPitch);
            view.renderMotX = view.currentMotX;
            view.renderMotY = view.currentMotY;
            view.renderMotZ = view.currentMotZ;
            view.renderEntityYaw = Mth.rotLerp(
                    angularAlpha, view.previousEntityYaw, view.currentEntityYaw);
            view.renderYawDelta = view.currentYawRate;
        }

        // Render motion blends from the older segment's average velocity to the newest one's,
        // between the two segment midpoints.
        long runFrom = view.olderSnapshotTime;
        long runMid = view.previousSnapshotTime;
        long runTo = view.currentSnapshotTime;
        // Render velocity blends between segment averages; with no older snapshot both ends use
        // the newest segment.
        if (runMid != Long.MIN_VALUE && runTo > runMid) {
            float span = runTo - runMid;
            float lastX = (view.curX - view.prevX) / span;
            float lastY = (view.curY - view.prevY) / span;
            float lastZ = (view.curZ - view.prevZ) / span;
            float firstX = lastX;
            float firstY = lastY;
            float firstZ = lastZ;
            double firstMid = runMid - span * 0.5D;
            if (runFrom != Long.MIN_VALUE && runFrom < runMid) {
                float before = runMid - runFrom;
                firstX = (view.prevX - view.olderX) / before;
                firstY = (view.prevY - view.olderY) / before;
                firstZ = (view.prevZ - view.olderZ) / before;
                firstMid = (runFrom + runMid) * 0.5D;
            }
            double lastMid = (runMid + runTo) * 0.5D;
            float blend = (float) Mth.clamp(
                    (renderTime - firstMid) / (lastMid - firstMid), 0.0, 1.0);
            view.renderMotX = Mth.lerp(blend, firstX, lastX);
            view.renderMotY = Mth.lerp(blend, firstY, lastY);
            view.renderMotZ = Mth.lerp(blend, firstZ, lastZ);
        }
        view.renderInit = true;
    }

    private static void sampleSegment(ViewEntity view, float alpha, double interval,
                                      float x0, float y0, float z0,
                                      float yaw0, float head0, float pitch0,
                                      float motX0, float motY0, float motZ0,
                                      float entityYaw0, float yawRate0,
                                      float x1, float y1, float z1, float yaw1,
                                      float head1, float pitch1,
                                      float motX1, float motY1, float motZ1,
                                      float entityYaw1, float yawRate1) {
        // Positions and velocities follow the Hermite curve; angles turn the short way.
        view.rx = hermite(x0, x1, motX0, motX1, interval, alpha);
        view.ry = hermite(y0, y1, motY0, motY1, interval, alpha);
        view.rz = hermite(z0, z1, motZ0, motZ1, interval, alpha);
        view.ryaw = Mth.rotLerp(alpha, yaw0, yaw1);
        view.rhead = Mth.rotLerp(alpha, head0, head1);
        view.rpitch = Mth.rotLerp(alpha, pitch0, pitch1);
        view.renderMotX = hermiteVelocity(x0, x1, motX0, motX1, interval, alpha);
        view.renderMotY = hermiteVelocity(y0, y1, motY0, motY1, interval, alpha);
        view.renderMotZ = hermiteVelocity(z0, z1, motZ0, motZ1, interval, alpha);
        view.renderEntityYaw = Mth.rotLerp(alpha, entityYaw0, entityYaw1);
        view.renderYawDelta = Mth.lerp(alpha, yawRate0, yawRate1);
    }

    private static float hermite(float start, float end,
                                 float startVelocity, float endVelocity,
                                 double interval, float alpha) {
        // Cubic Hermite in alpha from 0 to 1, with tangents as velocity times interval.
        double delta = end - start;
        // Velocities per tick scaled to the segment, with a monotone clamp at three times the delta.
        double startTangent = monotoneTangent(startVelocity, delta, interval);
        double endTangent = monotoneTangent(endVelocity, delta, interval);
        double a2 = alpha * alpha;
        double a3 = a2 * alpha;
        double h00 = 2.0 * a3 - 3.0 * a2 + 1.0;
        double h10 = a3 - 2.0 * a2 + alpha;
        double h01 = -2.0 * a3 + 3.0 * a2;
        double h11 = a3 - a2;
        return (float) (h00 * start + h10 * startTangent
                + h01 * end + h11 * endTangent);
    }

    private static float hermiteVelocity(float start, float end,
                                         float startVelocity, float endVelocity,
                                         double interval, float alpha) {
        // The curve's derivative divided by the interval gives velocity per tick.
        double delta = end - start;
        double startTangent = monotoneTangent(startVelocity, delta, interval);
        double endTangent = monotoneTangent(endVelocity, delta, interval);
        double a2 = alpha * alpha;
        double dh00 = 6.0 * a2 - 6.0 * alpha;
        double dh10 = 3.0 * a2 - 4.0 * alpha + 1.0;
        double dh01 = -dh00;
        double dh11 = 3.0 * a2 - 2.0 * alpha;
        return (float) ((dh00 * start + dh10 * startTangent
                + dh01 * end + dh11 * endTangent) / interval);
    }

    private static double monotoneTangent(float velocity, double delta, double interval) {
        double tangent = velocity * interval;
        // A tangent opposing the move, or a move near zero, gives zero, so the curve never
        // overshoots backward.
        if (Math.abs(delta) < 0.000001 || tangent * delta <= 0.0) return 0.0;
        // Tangent capped at three times the move; delta 1, velocity 0.8 and interval 5 give 4,
        // capped to 3.
        double limit = Math.abs(delta) * 3.0;
        return Math.copySign(Math.min(Math.abs(tangent), limit), tangent);
    }

    private static void setSnap(ViewEntity view, CompoundTag t, long snapshotTime, boolean initial) {
        // Body yaw comes from YawBody when sent, else from Yaw.
        float yaw = t.contains("YawBody")
                ? t.getFloatOr("YawBody", 0f) : t.getFloatOr("Yaw", 0f);
        float entityYaw = t.getFloatOr("Yaw", 0f);
        float x = t.getFloatOr("X", 0f);
        float y = t.getFloatOr("Y", 0f);
        float z = t.getFloatOr("Z", 0f);
        float motionX = t.contains("MotX") ? t.getFloatOr("MotX", 0f) : 0f;
        float motionY = t.contains("MotY") ? t.getFloatOr("MotY", 0f) : 0f;
        float motionZ = t.contains("MotZ") ? t.getFloatOr("MotZ", 0f) : 0f;
        long time = snapshotTime;
        // Without a positive client time the snapshot's Tick stands in.
        if (time <= 0L && t.contains("Tick")) time = t.getIntOr("Tick", 0);
        if (initial || view.currentSnapshotTime == Long.MIN_VALUE) {
            // First observation: every history slot starts here.
            view.curX = x; view.prevX = x;
            view.curY = y; view.prevY = y;
            view.curZ = z; view.prevZ = z;
            view.curYaw = yaw; view.prevYaw = yaw;
            view.currentEntityYaw = entityYaw; view.previousEntityYaw = entityYaw;
            view.renderEntityYaw = entityYaw; view.renderYawDelta = 0f;
            view.currentYawRate = 0f; view.previousYawRate = 0f;
            view.prevHead = view.curHead = t.getFloatOr("YawHead", 0f);
            view.prevPitch = view.curPitch = t.getFloatOr("Pitch", 0f);
            view.currentSnapshotTime = time;
            view.previousSnapshotTime = time;
            view.olderSnapshotTime = Long.MIN_VALUE;
            view.currentMotX = motionX; view.previousMotX = motionX;
            view.currentMotY = motionY; view.previousMotY = motionY;
            view.currentMotZ = motionZ; view.previousMotZ = motionZ;
            return;
        }
        // An older snapshot is dropped; one for the same time refreshes the newest slot.
        if (time <= view.currentSnapshotTime) {
            // A snapshot for the same time refreshes the newest one; an older one is dropped.
            if (time == view.currentSnapshotTime) {
                view.curX = x; view.curY = y; view.curZ = z;
                view.curYaw = yaw; view.currentEntityYaw = entityYaw;
                view.curHead = t.getFloatOr("YawHead", 0f);
                view.curPitch = t.getFloatOr("Pitch", 0f);
                view.currentMotX = motionX;
                view.currentMotY = motionY; view.currentMotZ = motionZ;
                double yawInterval = view.currentSnapshotTime
                        - view.previousSnapshotTime;
                if (yawInterval > 0.0) {
                    view.currentYawRate = Mth.degreesDifference(
                            view.previousEntityYaw, view.currentEntityYaw)
                            / (float) yawInterval;
                }
            }
            return;
        }
        // Newer snapshot: previous shifts to older, current to previous, then the new values fill
        // current.
        view.olderX = view.prevX; view.olderY = view.prevY; view.olderZ = view.prevZ;
        view.olderYaw = view.prevYaw; view.olderHead = view.prevHead;
        view.olderPitch = view.prevPitch;
        view.olderMotX = view.previousMotX; view.olderMotY = view.previousMotY;
        view.olderMotZ = view.previousMotZ;
        view.olderEntityYaw = view.previousEntityYaw;
        view.olderYawRate = view.previousYawRate;
        view.olderSnapshotTime = view.previousSnapshotTime;
        view.prevX = view.curX; view.prevY = view.curY; view.prevZ = view.curZ;
        view.prevYaw = view.curYaw; view.prevHead = view.curHead;
        view.prevPitch = view.curPitch; view.previousEntityYaw = view.currentEntityYaw;
        view.previousYawRate = view.currentYawRate;
        view.previousSnapshotTime = view.currentSnapshotTime;
        view.previousMotX = view.currentMotX; view.previousMotY = view.currentMotY;
        view.previousMotZ = view.currentMotZ;
        view.curX = x; view.curY = y; view.curZ = z;
        view.curYaw = yaw; view.currentEntityYaw = entityYaw;
        view.curHead = t.getFloatOr("YawHead", 0f); view.curPitch = t.getFloatOr("Pitch", 0f);
        view.currentSnapshotTime = time;
        double yawInterval = view.currentSnapshotTime - view.previousSnapshotTime;
        // Yaw rate is degrees per tick between the two newest; a zero interval keeps the previous
        // rate.
        view.currentYawRate = yawInterval > 0.0
                ? Mth.degreesDifference(view.previousEntityYaw, view.currentEntityYaw)
                        / (float) yawInterval
                : view.previousYawRate;
        view.currentMotX = motionX;
        view.currentMotY = motionY; view.currentMotZ = motionZ;
    }

}
