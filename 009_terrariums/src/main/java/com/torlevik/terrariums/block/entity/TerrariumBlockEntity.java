/*
 * Holds the per-block state of a tank that mirrors one cubic slice of a region in a separate
 * habitat dimension, and keeps a group of such slices in step. Each setting lives on every slice,
 * but getters read the group's master and setters write the master first, then copy the value to
 * each loaded member found from masterPos, groupOffset and memberOffsets. On the server,
 * serverTick forces the habitat region while a player is near, cares for and contains residents,
 * re-hashes the slice's blocks and builds entity snapshots. getUpdateTag and getUpdatePacket pack
 * those snapshots, the blocks, block entities and biome paint into the sync tag. On the client,
 * readTag unpacks that tag into the client* fields, and refreshRoundModel then redraws the tank
 * when its shape or skin changed.
 */
package com.torlevik.terrariums.block.entity;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.TankGlass;
import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.TerrariumsConfig;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.block.FormTankBlock;
import com.torlevik.terrariums.block.PlateFinish;
import com.torlevik.terrariums.block.ShapedTankBlock;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.compat.CitadelSync;
import com.torlevik.terrariums.compat.FieldMirror;
import com.torlevik.terrariums.compat.FossilSleepCompat;
import com.torlevik.terrariums.compat.MultipartCompat;
import com.torlevik.terrariums.compat.PaletteTints;
import com.torlevik.terrariums.compat.PastureGuard;
import com.torlevik.terrariums.compat.StoredMob;
import com.torlevik.terrariums.cryo.CryoCellItem;
import com.torlevik.terrariums.habitat.FormMask;
import com.torlevik.terrariums.habitat.FormShape;
import com.torlevik.terrariums.habitat.HabitatGroups;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.habitat.Overhang;
import com.torlevik.terrariums.habitat.PlayerResync;
import com.torlevik.terrariums.habitat.RoundMask;
import com.torlevik.terrariums.habitat.RoundShape;
import com.torlevik.terrariums.habitat.Swimmers;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.habitat.TerrainNudge;
import com.torlevik.terrariums.habitat.TerrainSampler;
import com.torlevik.terrariums.item.CritterNetItem;
import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.registry.ModBlockEntities;
import com.torlevik.terrariums.registry.ModBlocks;
import com.torlevik.terrariums.weather.HabitatWeather;
import com.torlevik.terrariums.world.ShapedWater;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * Block entity behind terrarium and aquarium tanks: habitat settings, group membership,
 * resident management, and the view snapshot mirrored to clients.
 *
 * <p>Client state on the block entity:
 * <ul>
 *   <li>{@link #clientBlocks} — the slice's interior block state ids, refreshed when
 *       {@code serverTick()} calls {@code blockChanged(pos)}, which sends a fresh update packet.</li>
 *   <li>{@link #clientEntities} — entity snapshots from the same packet, with slice-local positions.</li>
 *   <li>{@link #clientGameTime} — server game time captured with each entity snapshot.</li>
 * </ul>
 */
public class TerrariumBlockEntity extends BlockEntity {
    /** Default and largest interior size in blocks. */
    public static final int SIZE = 16;
    /** Entity snapshots are built every this many ticks while watched. */
    private static final int ENTITY_SYNC_INTERVAL = 2;
    /** How often, in ticks, the server re-hashes the slice's blocks. */
    private static final int BLOCK_SCAN_INTERVAL = 40;
    /** Most block entities mirrored per slice. */
    private static final int MAX_VIEW_BLOCK_ENTITIES = 1024;
    /** Largest serialized size of a single mirrored block entity; bigger ones are skipped. */
    private static final int MAX_VIEW_BE_BYTES = 4096;
    /** Total byte budget for one block entity scan. */
    private static final int MAX_VIEW_BE_TOTAL_BYTES = 48 * 1024;

    public static final float MIN_SCALE = 0.25F;

    /**
     * -1 means no habitat: hasHabitat() tests for zero or above, and evacuateTo sets it back to
     * -1. HabitatManager.originOf turns the id into the region's origin in the habitat dimension,
     * and serverTick adds it to the game time so tanks snapshot on different ticks.
     */
    private long habitatId = -1L;
    /**
     * Raw stored size, saved and carried as is; size() clamps it to 4–16 whenever it is read, so a
     * stored 2 behaves as 4 and a stored 20 as 16.
     */
    private int interiorSize = SIZE;
    /** Biome id used for terrain generation. */
    private String biomeId = "minecraft:plains";
    /** Active weather — see {@link HabitatWeather}. */
    private String weatherId = HabitatWeather.CLEAR.id();
    /** Seconds between lightning strikes in a storm. */
    private int lightningSeconds = HabitatWeather.DEFAULT_LIGHTNING_SECONDS;
    /** Whether a storm also rains. Default on. */
    private boolean stormRain = true;
    /** Whether lightning is audible. Default on. */
    private boolean lightningSound = true;
    /** Storm density, clamped by {@link HabitatWeather#clampDensity}. */
    private int weatherDensity = 100;
    /** Backdrop block id, "" for none. */
    private String backdropBlock = "";
    /** Which walls carry the backdrop, as a 5-bit mask. */
    private int backdropWalls;
    /** Nano frame material index 0–15, or -1 for none. */
    private int nanoFrame = -1;
    /** "Travel alone" flag. */
    private boolean alone;
    /** Care bitmask; bit 0 keeps residents' air topped up. */
    private int care = 7;
    /** Weather size, clamped by {@link HabitatWeather#clampSize}. */
    private int weatherSize = 100;
    /** Rim style index — see {@link TankRims}. */
    private int rimStyle = 0;
    /** The rim's block id, "" for none. */
    private String rimBlockId = "";
    /** Glass style, clamped by {@link TankGlass}. */
    private int glassStyle = 0;
    /** The glass block id, "" for none. */
    private String glassBlockId = "";
    /**
     * Whether the glass top is drawn textured; setGlassStyle copies it to every member, and a
     * try-on look can override it on the client.
     */
    private boolean glassTopTextured;
    /** Water level in cells; -1 = unset (the defaults in {@link #waterLevel()} apply). */
    private int waterLevel = -1;
    /** Interior light level 0–15, or -1 = unset. */
    private int interiorLight = -1;
    /** Cave decor override: 0 automatic, 1 surface, 2 underground. */
    private int caveMode = 0;
    /**
     * Whether a plate is mounted; while false, plaque() and plaque2() return "" even though the
     * stored text is kept.
     */
    private boolean plate;
    private String plaque = "";  // main line
    private String plaque2 = "";  // second line
    /**
     * setPlateText stores the finish's ordinal here, and plateFinish() maps it back through
     * PlateFinish.byIndex.
     */
    private int plateFinish = 0;  // index into PlateFinish
    /** The horizontal face the plate is mounted on. */
    private Direction plaqueFace = Direction.NORTH;
    /**
     * setRelief wraps the value with floorMod, so -1 is stored as 2 and 3 as 0.
     */
    private int relief;  // 0–2; above 0 also saved as flat terrain
    /**
     * Read only through the master and never copied to other members; it is saved by writeTag but
     * left out of writeCarry.
     */
    private boolean terrainUnderground;
    /**
     * World position of the group's master block; a slice is its own master when this equals its
     * worldPosition, which is also the test serverTick uses for master-only work.
     */
    private BlockPos masterPos = BlockPos.ZERO;
    /**
     * This slice's cell in the group grid; multiplied by size() it gives the slice's offset from
     * the habitat origin, and it is also the value written as an entity's claim.
     */
    private Vec3i groupOffset = Vec3i.ZERO;
    /**
     * Grid cells of every slice in the group. The starting set holds only the zero cell, so a
     * fresh block counts as a single slice and openFaces finds no neighbours.
     */
    private Set<Vec3i> memberOffsets = new HashSet<>(Set.of(Vec3i.ZERO));
    /** Per-mob scale keyed by UUID; read from the master. */
    private final Map<UUID, Float> mobScales = new HashMap<>();
    /** Captured terrain overhang, carried through terrain nudges. */
    @Nullable
    private Overhang overhang;

    /**
     * Counts server ticks only while a habitat is attached; it drives the once-a-second owner and
     * master work, the 40-tick block scan and the 20-tick full-NBT refresh.
     */
    private int tickCounter;
    /** Whether the owner currently holds a forced habitat region. */
    private boolean regionForced;
    /**
     * Starts at Long.MIN_VALUE / 2 so that "now minus last watched" cannot overflow and stays far
     * above UNLOAD_GRACE until a player first comes near.
     */
    private long lastWatchedGameTime = Long.MIN_VALUE / 2;
    /**
     * Ticks the region stays forced after the last watched tick. The owner checks this only every
     * 20 ticks, so the release happens between 100 and 119 ticks after the last watcher leaves.
     */
    private static final int UNLOAD_GRACE = 100;
    /**
     * 0 means "not hashed yet" and makes serverTick scan on its next call; wireGroup and
     * finishTerrain reset it to 0 to force a prompt rescan.
     */
    private long lastBlockHash;
    /** Set when the slice's blocks need to be resent to clients. */
    private boolean blocksDirty = true;
    /** Latest entity snapshot, sent with the next update packet. */
    private ListTag pendingEntities = new ListTag();
    /** Cached full entity NBT by entity id, rebuilt every 20 ticks. */
    private final Map<Integer, CompoundTag> entityFullNbt = new HashMap<>();

    /**
     * Client-side copy of the slice's interior as block state ids, indexed as
     * {@code x + z*size + y*size*size}.
     */
    public int[] clientBlocks;

    /** Client-side block entity snapshots: X/Y/Z slice-local bytes and the "D" update tag
     *  (with its "id"). */
    public ListTag clientBlockEntities = new ListTag();
    /** Bumps each time the client view data changes. */
    public int clientBlockVersion;

    /** Client-side biome paint per slice cell, plus blend and shaped-water values per cell. */
    public Int2ObjectMap<Identifier> clientPaint = Int2ObjectMaps.emptyMap();
    /**
     * Cell index to blend value and cell index to shaped-water value, both built by pairs() from
     * the flat arrays in the paint tag and replaced as a whole on each paint update.
     */
    public Int2IntMap clientBlends = new Int2IntOpenHashMap();
    public Int2IntMap clientShaped = new Int2IntOpenHashMap();

    /** Hash of the last paint tag sent in an update packet. */
    private int sentPaintHash = 0;

    /** Client-side entity snapshots from the last update. */
    public ListTag clientEntities = new ListTag();
    /** Server game time of the last entity snapshot. */
    public long clientGameTime;

    /** Viewer range in blocks, per player. Unset = 64; clamped to 64–128. */
    private static final Map<UUID, Integer> VIEW_RANGES = new ConcurrentHashMap<>();

    /**
     * Stores the player's range clamped to 64–128, so a request of 200 is kept as 128 and one of
     * 10 as 64. The map is static and keyed by UUID, so the setting applies to every tank.
     */
    public static void setViewRange(ServerPlayer player, int blocks) {
        VIEW_RANGES.put(player.getUUID(), Math.max(64, Math.min(blocks, 128)));
    }

    /** True within the view range of any living, non-spectator player. */
    private static boolean watchedFrom(ServerLevel level, double x, double y, double z) {
        // Walks all players in the tank's own level; one player inside range is enough.
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            // Compares squared distances to avoid a square root: with the default range of 64 the
            // limit is 4096, so a player 70 blocks away (4900) does not count as watching.
            double range = VIEW_RANGES.getOrDefault(p.getUUID(), 64);
            if (p.distanceToSqr(x, y, z) < range * range) return true;
        }
        return false;
    }

    /**
     * Smoothed server-minus-client game time. NaN until the first snapshot arrives; a jump of
     * more than four ticks re-bases it, smaller differences only nudge it.
     */
    private static double viewClockOffset = Double.NaN;
    /**
     * Client game time of the last sample; a second snapshot in the same client tick is ignored,
     * so several tanks updating together do not pull the offset harder than one would.
     */
    private static long viewClockSampledAt = Long.MIN_VALUE;

    /**
     * Returns 0 until the first sample arrives, so callers can add the offset without checking for
     * NaN.
     */
    public static double viewClockOffset() {
        return Double.isNaN(viewClockOffset) ? 0.0 : viewClockOffset;
    }

    /**
     * Called from readTag on the client with the server time carried in the snapshot.
     */
    private static void observeViewClock(long serverTime, long clientNow) {
        if (clientNow == viewClockSampledAt) return;
        viewClockSampledAt = clientNow;
        double measured = serverTime - clientNow;
        // Example: with an offset of 10.0, a measurement of 12 nudges it by (12 - 10) * 0.05 to
        // 10.1, while a measurement of 20 differs by more than 4 and replaces the offset outright.
        if (Double.isNaN(viewClockOffset) || Math.abs(measured - viewClockOffset) > 4.0) {
            viewClockOffset = measured;
        } else {
            viewClockOffset += (measured - viewClockOffset) * 0.05;
        }
    }

    public long shakenAt;
    public int shakes;

    public Object clientFlurry;
    /** Client copy of {@link #openFaces()}: bit set where a group member adjoins, in the order
     *  -Y,+Y,-Z,+Z,-X,+X. */
    public byte clientOpenFaces;
    /** Client copy of {@link #litFromAbove()}. */
    public boolean clientLit;

    /** Replaces the block's form while set. */
    private transient TankForm formOverride;

    /**
     * Form tanks take their starting rim style from the form's material, so a newly placed block
     * draws in its own material before any style has been stored.
     */
    public TerrariumBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TERRARIUM.get(), pos, state);
        if (state.getBlock() instanceof FormTankBlock f) {
            rimStyle = f.form().material();
        }
    }

    /**
     * The override wins; otherwise a FormTankBlock supplies its form and any other block yields
     * null, which is the test the rest of the class uses to choose the form path.
     */
    @org.jetbrains.annotations.Nullable
    public TankForm form() {
        if (formOverride != null) return formOverride;
        return getBlockState().getBlock() instanceof FormTankBlock f ? f.form() : null;
    }

    /**
     * The override is transient and not saved, so it lasts only as long as this object; passing
     * null falls back to the placed block.
     */
    public void setFormOverride(TankForm form) {
        this.formOverride = form;
    }

    /** The group's span, marked hung when the block hangs. */
    public FormShape.Span formSpan() {
        // The span is computed from all members relative to this slice; the hung flag follows the
        // block's hanging state.
        var span = FormShape.spanOf(memberOffsets, groupOffset);
        return FormTankBlock.hanging(getBlockState()) ? span.hung(true) : span;
    }

    public Direction formFacing() {
        return FormTankBlock.facing(getBlockState());
    }

    /** Material last handed to the model; -1 = not yet drawn. */
    private int materialDrawn = -1;
    /** Round shape, skin and form data last handed to the model, cached so model data only
     *  changes when they do. */
    private transient RoundShape.Key modelShape;
    /**
     * These caches start null (formSizeDrawn at 0) meaning "not yet drawn"; getModelData fills
     * them lazily, and refreshRoundModel replaces them only when the live values differ. size() is
     * at least 4, so a real drawn size is never 0.
     */
    private transient RoundShape.Skin modelSkin;
    private transient FormShape.Skin formSkin;
    private transient FormShape.Span formSpanDrawn;
    private transient int formSizeDrawn;

    /** True while the tank is being lifted; removal then skips evacuation. */
    public transient boolean lifting;
    /** True while the block is swapped for another style; {@link #setRemoved} then keeps the area. */
    public transient boolean swapping;

    /**
     * Client-only look override; null fields fall through to the tank's own values. Only applies
     * on the thread that set it.
     */
    public record TryOn(@org.jetbrains.annotations.Nullable Integer rim,
                        @org.jetbrains.annotations.Nullable String rimBlock,
                        @org.jetbrains.annotations.Nullable Integer glass,
                        @org.jetbrains.annotations.Nullable String glassBlock,
                        @org.jetbrains.annotations.Nullable Boolean texturedTop) {}

    /**
     * Static, so one look applies to every tank that builds model data on the thread that set it,
     * until tryOn(null) clears it.
     */
    private static TryOn tryOn;
    private static Thread tryOnThread;

    /**
     * Passing null clears both the look and its thread, so wearing() then matches no thread.
     */
    public static void tryOn(@org.jetbrains.annotations.Nullable TryOn look) {
        tryOn = look;
        tryOnThread = look == null ? null : Thread.currentThread();
    }

    /** The current look override, or null off its thread or outside the client. */
    @org.jetbrains.annotations.Nullable
    private TryOn wearing() {
        // Reads the static once, so the value tested and the value returned are the same even if
        // another thread changes it in between.
        var t = tryOn;
        return t != null && Thread.currentThread() == tryOnThread && level != null && level.isClientSide()
                ? t : null;
    }

    /**
     * Clamps the rim style into the MATERIALS array; with eight materials, for example, a style of
     * 12 gives 7 and -3 gives 0.
     */
    public int beamMaterial() {
        return Math.max(0, Math.min(ModBlocks.MATERIALS.length - 1, rimStyle()));
    }

    public boolean isRound() {
        return getBlockState().getBlock() instanceof ShapedTankBlock t && t.shape().round();
    }

    /** The slice's round shape, computed from the group members. */
    public RoundShape.Key roundShape() {
        // A new key is built on each call; refreshRoundModel compares it with the cached one
        // through equals to detect a change.
        return new RoundShape.Key(RoundShape.grid(memberOffsets, groupOffset, size()));
    }

    /**
     * Multi-slice aquariums use the floor pixel count for the interior size; every other tank,
     * including a single-slice aquarium, uses a base of 2.
     */
    public int roundBase() {
        return isAquarium() && memberOffsets.size() > 1
                ? RoundShape.floorPixels(size()) : 2;
    }

    /** True when no member sits directly below this slice. */
    public boolean isBottomSlice() {
        return !memberOffsets.contains(groupOffset.below());
    }

    /**
     * Null block ids are turned into "" before they go into the skin, so the comparison in
     * refreshRoundModel sees a missing id and an empty one as the same.
     */
    private FormShape.Skin formSkinNow() {
        return new FormShape.Skin(
                TankRims.materialStyle(rimStyle()),
                rimBlockId() == null ? "" : rimBlockId(),
                glassStyle(), glassBlockId() == null ? "" : glassBlockId());
    }

    /**
     * Same "" fallback as formSkinNow; the beam material is already clamped by beamMaterial().
     */
    private RoundShape.Skin roundSkin() {
        return new RoundShape.Skin(rimBlockId() == null ? "" : rimBlockId(), glassStyle(),
                glassBlockId() == null ? "" : glassBlockId(), beamMaterial());
    }

    /** Uncached model data, used while a look override is active. */
    private ModelData modelDataWorn() {
        // Builds fresh data on every call and leaves the form, skin and material caches untouched,
        // so a try-on look never lands in the values that getModelData and refreshRoundModel
        // compare against.
        if (form() != null) return ModelData.builder()
                .with(FormShape.MODEL_SKIN, formSkinNow())
                .with(FormShape.MODEL_SPAN, formSpan())
                .with(FormShape.MODEL_SIZE, size())
                .build();
        if (!isRound()) {
            return getBlockState().getBlock() instanceof ShapedTankBlock
                    ? ModelData.builder().with(ShapedTankBlock.MODEL_MATERIAL, beamMaterial()).build()
                    : super.getModelData();
        }
        // clientRoundShape still fills the shared shape cache; only the skin is rebuilt live,
        // because the try-on look affects the skin and not the shape.
        return ModelData.builder()
                .with(RoundShape.MODEL_KEY, clientRoundShape())
                .with(RoundShape.MODEL_SKIN, roundSkin())
                .with(RoundShape.MODEL_BASE, roundBase()).build();
    }

    /**
     * Fills modelShape on first use and returns the cached key afterwards.
     */
    public RoundShape.Key clientRoundShape() {
        return modelShape != null ? modelShape : (modelShape = roundShape());
    }

    @Override
    public ModelData getModelData() {
        // A try-on look on this thread bypasses the caches entirely.
        if (wearing() != null) return modelDataWorn();
        // Form tanks: each cache is filled once here and kept until refreshRoundModel replaces it,
        // so the model keeps showing what was drawn until a client update changes it.
        if (form() != null) {
            if (formSkin == null) formSkin = formSkinNow();
            if (formSpanDrawn == null) formSpanDrawn = formSpan();
            if (formSizeDrawn == 0) formSizeDrawn = size();
            return ModelData.builder()
                    .with(FormShape.MODEL_SKIN, formSkin)
                    .with(FormShape.MODEL_SPAN, formSpanDrawn)
                    .with(FormShape.MODEL_SIZE, formSizeDrawn).build();
        }
        // Square tanks: only ShapedTankBlock carries model data, here just the beam material; any
        // other block uses the default model data.
        if (!isRound()) {
            if (!(getBlockState().getBlock() instanceof ShapedTankBlock)) return super.getModelData();
            if (materialDrawn < 0) materialDrawn = beamMaterial();
            return ModelData.builder().with(ShapedTankBlock.MODEL_MATERIAL, materialDrawn).build();
        }
        // Round tanks; the base is not cached and is recomputed on each call.
        if (modelShape == null) modelShape = roundShape();
        if (modelSkin == null) modelSkin = roundSkin();
        return ModelData.builder()
                .with(RoundShape.MODEL_KEY, modelShape)
                .with(RoundShape.MODEL_SKIN, modelSkin)
                .with(RoundShape.MODEL_BASE, roundBase()).build();
    }

    /**
     * Client only: re-renders when the drawn shape, skin or material changed, and passes the
     * outline to a tank light above.
     */
    private void refreshRoundModel() {
        // Does nothing on the server or before the level is set, since it only affects rendering.
        if (level == null || !level.isClientSide()) return;
        if (form() != null) {
            var skin = formSkinNow(); var span = formSpan();
            // Any difference in skin, span or size triggers a redraw; UPDATE_IMMEDIATE asks for
            // the section to be re-rendered right away instead of on the next pass.
            if (!skin.equals(formSkin) || !span.equals(formSpanDrawn) || size() != formSizeDrawn) {
                formSkin = skin; formSpanDrawn = span; formSizeDrawn = size();
                requestModelDataUpdate();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
            }
            // A tank light directly above gets the outline on every refresh, whether or not the
            // model changed.
            if (level.getBlockEntity(worldPosition.above())
                    instanceof TankLightBlockEntity lamp) {
                lamp.tankOutlineChanged(
                        FormShape.lampOutline(form(), formFacing(), formSpan()));
            }
            return;
        }
        if (!isRound()) {
            // Returns early for blocks without model data or when the material matches what was
            // last drawn.
            if (!(getBlockState().getBlock() instanceof ShapedTankBlock) || beamMaterial() == materialDrawn)
                return;
            materialDrawn = beamMaterial();
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
            return;
        }
        var now = roundShape();
        var skin = roundSkin();
        if (!now.equals(modelShape) || !skin.equals(modelSkin)) {
            modelShape = now;
            modelSkin = skin;
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_IMMEDIATE);
        }
        if (level.getBlockEntity(worldPosition.above()) instanceof TankLightBlockEntity lamp)
            lamp.tankOutlineChanged(now);
    }

    /** A nano form override decides; otherwise the placed block does. */
    public boolean isAquarium() {
        // Overrides that are not nano forms fall through to the placed block's own aquarium flag.
        if (formOverride != null && formOverride.nano()) return formOverride.isAquarium();
        return getBlockState().getBlock() instanceof TerrariumBlock t && t.isAquarium();
    }

    public boolean hasHabitat() { return habitatId >= 0L; }
    /**
     * Clamps the stored size to 4–16; every slice calculation goes through this rather than the
     * raw field.
     */
    public int size() { return Math.max(4, Math.min(16, interiorSize)); }

    /** The effective water level, falling back to the form's default or one under the maximum
     *  when unset. */
    public int waterLevel() {
        // Reads the master's stored value. When unset, form tanks fill whole levels below the top
        // one plus the form's default cells: a crafted form two levels high at size 16 gives 16 +
        // defaultWaterCells(16), capped at the maximum.
        var m = master();
        int raw = m == null ? waterLevel : m.waterLevel;
        int max = maxWaterLevel();
        var wf = form();
        if (wf != null && raw < 0) { // unset, not "set to zero"
            int levels = wf.crafted() ? Math.max(1, formSpan().levels()) : 1;
            return java.lang.Math.min(max, (levels - 1) * size() + wf.defaultWaterCells(size()));
        }
        // Non-form tanks: unset means one cell below the maximum, so two stacked slices of 16 (max
        // 32) give 31; a stored 40 is capped to 32.
        return raw < 0 ? java.lang.Math.max(0, max - 1) : java.lang.Math.min(raw, max);
    }

    /** The stored setting; below 0 means unset. */
    public int waterLevelSetting() {
        // Unlike waterLevel(), returns the raw stored value, so -1 still marks "unset".
        var m = master();
        return m == null ? waterLevel : m.waterLevel;
    }

    /** Highest settable water level in cells. */
    public int maxWaterLevel() {
        // Uncrafted forms, and crafted ones one level high, cap at the form's own ceiling for one
        // slice; crafted multi-level forms add a full size for each lower level.
        var form = form();
        if (form != null && (!form.crafted() || formSpan().levels() <= 1))
            return form.waterCeilingCells(size());
        if (form != null)
            return (formSpan().levels() - 1) * size() + form.waterCeilingCells(size());
        // Other tanks use the vertical extent of the members: cells at y 0 and 2 give (2 - 0 + 1)
        // * 16 = 48 at size 16, even if nothing is at y 1. An empty set leaves minY above maxY and
        // returns one slice's worth.
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (Vec3i offset : memberOffsets) {
            minY = Math.min(minY, offset.getY());
            maxY = Math.max(maxY, offset.getY());
        }
        if (minY > maxY) return size();
        return (maxY - minY + 1) * size();
    }
    public int interiorLight() {
        var m = master();
        return m == null ? interiorLight : m.interiorLight;
    }
    /** Sets the light level for the whole group (-1 = unset). */
    public void setInteriorLight(int value) {
        // Negative values become -1 (unset) and values above 15 become 15; the clamped value goes
        // to the master first, then to each loaded member.
        var m = master();
        var target = m == null ? this : m;
        int clamped = value < 0 ? -1 : Math.min(value, 15);
        target.interiorLight = clamped;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                // Member world position is masterPos plus the member's offset minus the master's
                // groupOffset: with the master at cell (1,0,0), member (0,0,0) is one block west
                // of the master. The same formula is used by every group setter below.
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.interiorLight = clamped;
                    be.setChanged();
                    // UPDATE_ALL sends the change to clients, so each slice redraws with the new
                    // light.
                    sl.sendBlockUpdated(p, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /** Sets the water level for the whole group, then resurfaces the residents. */
    public void setWaterLevel(int value) {
        var m = master();
        var target = m == null ? this : m;
        // Clamps to 0 through the master's maximum, so this setter cannot store the "unset" -1;
        // clearing back to the default needs the raw field.
        int clamped = Math.max(0, Math.min(value, target.maxWaterLevel()));
        target.waterLevel = clamped;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.waterLevel = clamped;
                    be.setChanged(); // each member saves its own copy
                }
            }
            // Runs once for the whole group, after every loaded member holds the new level.
            HabitatGroups.resurface(sl, target);
        }
    }

    /** True when this slice is the only member of its group. */
    public boolean isSingleSlice() {
        // An empty member set also counts as a single slice.
        return memberOffsets.size() <= 1;
    }

    /** Residents are evacuated on removal unless the tank is being lifted. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // TerrariumBlock is told about the removal and the lifting flag before the early return,
        // so lifts are reported too.
        TerrariumBlock.removing(pos, lifting);
        if (lifting) return;
        // Evacuation runs only on the server, where residents can be found and moved.
        if (level instanceof ServerLevel serverLevel) evacuateTo(serverLevel, pos);
    }

    /** Moves all residents to just above {@code where}, then clears the scales and detaches the habitat. */
    public void evacuateTo(ServerLevel world, BlockPos where) {
        try {
            if (hasHabitat()) {
                // Loads the habitat region first so residents in unloaded chunks are present for
                // residents() to find.
                HabitatManager.loadRegion(
                        habitatLevel(),
                        HabitatManager.originOf(habitatId),
                        memberOffsets, size());
            }
            double dx = where.getX() + 0.5, dy = where.getY() + 1.0, dz = where.getZ() + 0.5;
            for (var mob : residents()) {
                // Mobs already in the target level move with teleportTo; those in another level
                // need a TeleportTransition to change level.
                if (mob.level() == world) mob.teleportTo(dx, dy, dz);
                else mob.teleport(new TeleportTransition(
                        world, new Vec3(dx, dy, dz), Vec3.ZERO,
                        mob.getYRot(), mob.getXRot(),
                        TeleportTransition.DO_NOTHING));
            }
        } catch (Exception ignored) {}
        // These run even when the block above threw, so the tank always ends detached with its
        // scales cleared.
        mobScales.clear();
        habitatId = -1L;
        setChanged();
    }

    /** Whether this tank holds anything worth keeping: residents, scales, or non-empty blocks. */
    public boolean carriesHabitat() {
        // Checks go from cheapest to dearest: stored scales, then residents (only on the server,
        // since residents() reads the habitat level), then a scan of every block in the slice.
        if (habitatId == 0L) return false;
        if (!mobScales.isEmpty()) return true;
        if (level instanceof ServerLevel && !residents().isEmpty()) return true;
        for (int id : serializeBlocks()) {
            BlockState st = Block.stateById(id);
            // Barrier blocks do not count, just like air, so a slice holding only air and barriers
            // carries nothing.
            if (!st.isAir() && !st.is(Blocks.BARRIER)) return true;
        }
        return false;
    }

    /** Writes the settings and scales that travel with a carried tank. */
    public void writeCarry(CompoundTag tag) {
        // Uses the same keys as writeTag, so the same tag shape can be read back; the group wiring
        // (master, offsets, members) and TerrainUnder are not written here.
        tag.putLong("HabitatId", habitatId);
        tag.putInt("Size", interiorSize);
        tag.putString("Biome", biomeId);
        tag.putString("Weather", weatherId);
        tag.putInt("LightningSeconds", lightningSeconds);
        tag.putBoolean("StormRain", stormRain);
        tag.putBoolean("LightningSound", lightningSound);
        tag.putInt("WeatherDensity", weatherDensity);
        tag.putInt("WeatherSize", weatherSize);
        tag.putInt("Care", care);
        tag.putBoolean("Alone", alone);
        tag.putInt("NanoFrame", nanoFrame);
        tag.putString("Backdrop", backdropBlock);
        tag.putInt("BackdropWalls", backdropWalls);
        tag.putInt("WaterLevel", waterLevel);
        tag.putInt("Bright", interiorLight);
        tag.putInt("CaveMode", caveMode);
        tag.putBoolean("Plate", plate);
        tag.putString("Plaque", plaque);
        tag.putString("Plaque2", plaque2);
        tag.putInt("PlateFinish", plateFinish);
        tag.putString("PlaqueFace", plaqueFace.getSerializedName());
        tag.putBoolean("FlatTerrain", relief > 0);
        tag.putInt("Relief", relief);
        tag.putInt("Rim", rimStyle);
        tag.putString("RimBlock", rimBlockId);
        tag.putInt("Glass", glassStyle);
        tag.putString("GlassBlock", glassBlockId);
        tag.putBoolean("GlassTop", glassTopTextured);
        CompoundTag scales = new CompoundTag();
        mobScales.forEach((id, sc) -> scales.putFloat(id.toString(), sc));
        tag.put("MobScales", scales);
    }

    /** Forces a block resend on the next tick. */
    public void markTerrainChanged() {
        // blocksDirty makes the next update packet include ViewBlocks and ViewBE; blockChanged
        // queues that packet for nearby clients.
        blocksDirty = true;
        setChanged();
        if (level instanceof ServerLevel sl) {
            sl.getChunkSource().blockChanged(worldPosition);
        }
    }

    /** Discards every resident and returns how many there were. */
    public int clearResidents() {
        // Counts the residents before discarding them; the scale map cleared is this block
        // entity's own.
        List<LivingEntity> mobs = residents();
        for (LivingEntity mob : mobs) mob.discard();
        mobScales.clear();
        setChanged();
        return mobs.size();
    }

    /** Reads back what {@link #writeCarry} wrote; the habitat id is not restored. */
    public void restoreCarried(CompoundTag tag) {
        // Each key is read only when present, so a missing key keeps the current value; the clamps
        // match those in readTag.
        if (tag.contains("Size")) interiorSize = tag.getIntOr("Size", 0);
        if (tag.contains("Biome")) biomeId = tag.getStringOr("Biome", "");
        if (tag.contains("Weather")) weatherId = HabitatWeather.byId(tag.getStringOr("Weather", "")).id();
        if (tag.contains("LightningSeconds")) lightningSeconds = HabitatWeather.clampLightningSeconds(tag.getIntOr("LightningSeconds", 0));
        if (tag.contains("StormRain")) stormRain = tag.getBooleanOr("StormRain", false);
        if (tag.contains("WeatherDensity")) weatherDensity = HabitatWeather.clampDensity(tag.getIntOr("WeatherDensity", 0));
        if (tag.contains("Alone")) alone = tag.getBooleanOr("Alone", false);
        if (tag.contains("NanoFrame")) nanoFrame = Math.max(-1, Math.min(15, tag.getIntOr("NanoFrame", 0)));
        if (tag.contains("Backdrop")) backdropBlock = tag.getStringOr("Backdrop", "");
        if (tag.contains("BackdropWalls")) backdropWalls = tag.getIntOr("BackdropWalls", 0) & 0x1F;
        if (tag.contains("Care")) care = tag.getIntOr("Care", 0) & 7;
        if (tag.contains("WeatherSize")) weatherSize = HabitatWeather.clampSize(tag.getIntOr("WeatherSize", 0));
        if (tag.contains("LightningSound")) lightningSound = tag.getBooleanOr("LightningSound", false);
        if (tag.contains("WaterLevel")) waterLevel = tag.getIntOr("WaterLevel", 0);
        if (tag.contains("Bright")) interiorLight = tag.getIntOr("Bright", 0);
        if (tag.contains("CaveMode")) caveMode = tag.getIntOr("CaveMode", 0);
        readPlaque(tag);
        // Relief is always recomputed: the stored Relief if present, else 1 when FlatTerrain is
        // true, else 0.
        relief = tag.getIntOr("Relief", tag.getBooleanOr("FlatTerrain", false) ? 1 : 0);
        if (tag.contains("Rim")) rimStyle = tag.getIntOr("Rim", 0);
        if (tag.contains("RimBlock")) rimBlockId = tag.getStringOr("RimBlock", "");
        if (tag.contains("Glass")) glassStyle = TankGlass.clamp(tag.getIntOr("Glass", 0));
        if (tag.contains("GlassBlock")) glassBlockId = tag.getStringOr("GlassBlock", "");
        if (tag.contains("GlassTop")) glassTopTextured = tag.getBooleanOr("GlassTop", false);
        // MobScales replaces the whole map; keys that do not parse as UUIDs are skipped and the
        // rest still load.
        if (tag.contains("MobScales")) {
            CompoundTag scales = tag.getCompoundOrEmpty("MobScales");
            mobScales.clear();
            for (String key : scales.keySet()) {
                try { mobScales.put(UUID.fromString(key), scales.getFloatOr(key, 1.0F)); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        // HabitatId is written by writeCarry but not read back here, so the tank keeps the id it
        // already has.
        setChanged();
    }

    /** The group's member positions in the world. */
    public List<BlockPos> groupPositions() {
        // Resolves through the master, so every member of a group returns the same list.
        TerrariumBlockEntity m = master();
        TerrariumBlockEntity target = m == null ? this : m;
        List<BlockPos> out = new ArrayList<>();
        for (Vec3i off : target.memberOffsets) {
            out.add(target.masterPos.offset(
                    off.getX() - target.groupOffset.getX(),
                    off.getY() - target.groupOffset.getY(),
                    off.getZ() - target.groupOffset.getZ()));
        }
        return out;
    }

    /** A copy of the master's member offsets. */
    public Set<Vec3i> memberOffsetsView() {
        TerrariumBlockEntity m = master();
        // Returns a copy, so callers cannot change the group's membership through it.
        return new HashSet<>((m == null ? this : m).memberOffsets);
    }

    /**
     * Each look getter checks the try-on field first (only on its own thread on the client), then
     * reads the master's value.
     */
    public int rimStyle() { var t = wearing(); return t != null && t.rim() != null ? t.rim() : (master() == null ? rimStyle : master().rimStyle); }

    public String rimBlockId() { var t = wearing(); return t != null && t.rimBlock() != null ? t.rimBlock() : (master() == null ? rimBlockId : master().rimBlockId); }

    /**
     * The clamp is applied after the choice, so a try-on glass index out of range is clamped as
     * well.
     */
    public int glassStyle() { var t = wearing(); return TankGlass.clamp(t != null && t.glass() != null ? t.glass() : (master() == null ? glassStyle : master().glassStyle)); }

    public String glassBlockId() { var t = wearing(); return t != null && t.glassBlock() != null ? t.glassBlock() : (master() == null ? glassBlockId : master().glassBlockId); }

    public boolean glassTopTextured() { var t = wearing(); return t != null && t.texturedTop() != null ? t.texturedTop() : (master() == null ? glassTopTextured : master().glassTopTextured); }

    /** Sets the glass style on every member of the group. */
    public void setGlassStyle(int style, String blockId, boolean texturedTop) {
        var m = master(); var target = m == null ? this : m;
        // Values are normalised once so every member stores the same style, id and flag.
        int s = TankGlass.clamp(style);
        var id = blockId == null ? "" : blockId;
        target.glassStyle = s; target.glassBlockId = id; target.glassTopTextured = texturedTop;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(off.getX() - target.groupOffset.getX(), off.getY() - target.groupOffset.getY(), off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.glassStyle = s; be.glassBlockId = id; be.glassTopTextured = texturedTop; be.setChanged();
                    // blockChanged resends the member's update packet, and the client's
                    // refreshRoundModel then sees the new skin.
                    sl.getChunkSource().blockChanged(p);
                }
            }
        }
    }

    /** Sets the rim style on every member of the group and swaps each block to match. */
    public void setRimStyle(int style, String blockId) {
        var m = master();
        var target = m == null ? this : m;
        // Clamps the style through TankRims and treats a null block id as "".
        int s = TankRims.clamp(style);
        var id = blockId == null ? "" : blockId;
        target.rimStyle = s;
        target.rimBlockId = id;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.rimStyle = s;
                    be.rimBlockId = id;
                    be.setChanged();
                    // May replace the member's block and block entity; the fields were stored just
                    // before, so the saved data carried across already holds the new style.
                    applyRimStyleToBlock(sl, p, s);
                    sl.getChunkSource().blockChanged(p);
                }
            }
            // Form tanks also update this block entity and resend its block.
            if (form() != null) {
                // Form tanks also write the style to this block entity and send a full block
                // update for its position, after the member loop has finished.
                var st = sl.getBlockState(worldPosition);
                rimStyle = s; rimBlockId = id;
                setChanged();
                sl.sendBlockUpdated(worldPosition, st, st, Block.UPDATE_ALL);
            }
        }
    }

    /** Swaps the tank block for the one matching the style, carrying the block entity's data across. */
    private static void applyRimStyleToBlock(ServerLevel sl, BlockPos p, int style) {
        BlockState st = sl.getBlockState(p);
        // Only tank blocks are changed; anything else at the position is left alone.
        if (!(st.getBlock() instanceof TerrariumBlock)) return;
        Block want = blockForStyle(st, style);
        if (want == null) return;
        // Same block: only the STYLE property changes, capped to the last material index, e.g.
        // style 9 with eight materials becomes 7.
        if (st.is(want)) {
            if (st.hasProperty(TerrariumBlock.STYLE))
                sl.setBlock(p, st.setValue(TerrariumBlock.STYLE, Math.min(style, TankRims.materialCount() - 1)), Block.UPDATE_ALL);
            return;
        }
        BlockState next = want.defaultBlockState();
        // Copies every property both the old and the new block define, so the new block keeps the
        // old state's values.
        for (var prop : st.getProperties())
            if (next.hasProperty(prop)) next = copyProperty(st, next, prop);
        if (next.hasProperty(TerrariumBlock.STYLE))
            next = next.setValue(TerrariumBlock.STYLE, Math.min(style, TankRims.materialCount() - 1));
        // Save the old block entity so setBlock does not lose the habitat.
        CompoundTag saved = null;
        boolean wasForced = false;
        long lastWatched = Long.MIN_VALUE / 2;
        ListTag lastSnapshot = null;
        // swapping stops setRemoved from releasing the habitat area, and lifting stops
        // preRemoveSideEffects from evacuating residents. The forced flag, watch time and last
        // snapshot are not part of the saved tag, so they are copied by hand.
        if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity old) {
            wasForced = old.regionForced;
            lastWatched = old.lastWatchedGameTime;
            lastSnapshot = old.pendingEntities;
            old.swapping = true;
            saved = old.saveWithoutMetadata(sl.registryAccess());
            old.lifting = true;
        }
        // setBlock removes the old block entity and creates a fresh, empty one at the same
        // position.
        sl.setBlock(p, next, Block.UPDATE_ALL);
        if (saved != null && sl.getBlockEntity(p) instanceof TerrariumBlockEntity fresh) {
            // The fresh entity loads the saved data, then lifting is cleared; carrying
            // regionForced over stops serverTick from forcing the region a second time.
            fresh.loadWithComponents(LegacyTags.input(saved, sl.registryAccess()));
            fresh.lifting = false;
            fresh.regionForced = wasForced;
            fresh.lastWatchedGameTime = lastWatched;
            if (lastSnapshot != null) fresh.pendingEntities = lastSnapshot;
            fresh.setChanged();
        }
    }

    /**
     * Generic helper that captures the property's type as T, which setValue needs; the wildcard
     * property in the caller's loop cannot be passed to setValue directly.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to, Property<T> prop) {
        return to.setValue(prop, from.getValue(prop));
    }

    /** The tank block for a style: form and shaped tanks keep their block, others map to the
     *  plain aquarium or terrarium. */
    @org.jetbrains.annotations.Nullable
    public static Block blockForStyle(BlockState current, int material) {
        // Non-tank blocks give null. Form and shaped tanks keep their own block; plain tanks map
        // to the aquarium or terrarium block by their aquarium flag, and the STYLE property then
        // carries the material.
        if (!(current.getBlock() instanceof TerrariumBlock tank)) return null;
        int s = Math.max(0, Math.min(TankRims.materialCount() - 1, material));
        if (current.getBlock() instanceof FormTankBlock) return current.getBlock();
        if (current.getBlock() instanceof ShapedTankBlock) return current.getBlock();
        return (Block) (tank.isAquarium() ? ModBlocks.AQUARIUM : ModBlocks.TERRARIUM).get();
    }

    /** The cave-decor override: 0 automatic, 1 surface, 2 underground. */
    public int caveMode() {
        var m = master();
        return m == null ? caveMode : m.caveMode;
    }

    /** null when automatic, otherwise whether the underground setting is chosen. */
    @Nullable
    public Boolean caveOverride() {
        // Mode 0 gives null, 2 gives true, and any other stored value, 1 included, gives false.
        int mode = caveMode();
        return mode == 0 ? null : mode == 2;
    }

    public int relief() {
        var m = master();
        return m == null ? relief : m.relief;
    }

    public void setRelief(int r) {
        var m = master();
        var target = m == null ? this : m;
        // floorMod keeps the result in 0–2 even for negative input: -1 is stored as 2 and 4 as 1.
        target.relief = Math.floorMod(r, 3);
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.relief = target.relief;
                    be.setChanged();
                    // Each member resends its packet so clients pick up the new relief.
                    sl.getChunkSource().blockChanged(p);
                }
            }
        }
    }

    /** Shifts the terrain by {@code dy}, rebuilds the shell, and marks every member for resend. */
    public void nudgeTerrain(int dy) {
        // Does nothing for a zero shift, on the client, or for a tank with no habitat.
        if (dy == 0) return;
        var m = master();
        var target = m == null ? this : m;
        if (!(target.level instanceof ServerLevel sl) || !target.hasHabitat()) return;
        var habitat = HabitatManager.habitatLevel(sl.getServer());
        BlockPos origin =
                HabitatManager.originOf(target.habitatId());
        // shift receives the previous overhang and returns the one to keep, which is stored on the
        // master.
        target.overhang = TerrainNudge.shift(
                habitat, origin, target.memberOffsets, target.size(),
                dy, target.isAquarium(), target.overhang);
        // The shell is rebuilt after the shift, and residents are resurfaced after that.
        HabitatManager.buildShellOnly(
                habitat, origin, target.memberOffsets, target.size());
        target.setChanged();
        HabitatGroups.resurface(sl, target);
        // Every member is marked dirty, not just this one, because the shift moves terrain in all
        // slices.
        for (Vec3i off : target.memberOffsets) {
            BlockPos p = target.masterPos.offset(
                    off.getX() - target.groupOffset.getX(),
                    off.getY() - target.groupOffset.getY(),
                    off.getZ() - target.groupOffset.getZ());
            if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                be.blocksDirty = true;
                be.setChanged();
                sl.getChunkSource().blockChanged(p);
            }
        }
    }

    public void setCaveMode(int mode) {
        var m = master();
        var target = m == null ? this : m;
        // Stored without a clamp; caveOverride treats any value other than 0 and 2 as the surface
        // setting.
        target.caveMode = mode;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.caveMode = mode;
                    be.setChanged();
                    sl.getChunkSource().blockChanged(p);
                }
            }
        }
    }

    /** Stored on the master only. */
    public boolean terrainUnderground() {
        var m = master();
        return m == null ? terrainUnderground : m.terrainUnderground;
    }

    public void setTerrainUnderground(boolean value) {
        var m = master();
        var target = m == null ? this : m;
        // Stored on the master only, with no block update; callers read it back through
        // terrainUnderground().
        target.terrainUnderground = value;
        target.setChanged();
    }

    public boolean hasPlate() { return plate; }
    public String plaque() { return plate ? plaque : ""; }
    public String plaque2() { return plate ? plaque2 : ""; }
    public Direction plaqueFace() { return plaqueFace; }

    public void putPlate(Direction face) {
        plate = true;
        // A null or vertical face keeps the face already stored.
        if (face != null && face.getAxis().isHorizontal()) plaqueFace = face;
        plateChanged();
    }

    public PlateFinish plateFinish() { return PlateFinish.byIndex(plateFinish); }

    public void setPlateText(String line1, String line2, PlateFinish finish) {
        // Null lines are stored as ""; finish must not be null, since its ordinal is taken.
        plaque = line1 == null ? "" : line1;
        plaque2 = line2 == null ? "" : line2;
        plateFinish = finish.ordinal();
        plateChanged();
    }

    /**
     * The finish and face are kept, so putting a plate back later shows the same finish and face.
     */
    public void removePlate() {
        plate = false;
        plaque = "";
        plaque2 = "";
        plateChanged();
    }

    /**
     * Marks for saving on both sides, but only the server sends the block update that carries the
     * plate to clients.
     */
    private void plateChanged() {
        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Reads the plate fields; without a "Plate" key, a non-empty plaque counts as a plate. */
    private void readPlaque(CompoundTag tag) {
        if (tag.contains("Plaque")) plaque = tag.getStringOr("Plaque", "");
        if (tag.contains("Plaque2")) plaque2 = tag.getStringOr("Plaque2", "");
        if (tag.contains("PlateFinish")) plateFinish = tag.getIntOr("PlateFinish", 0);
        // Without a "Plate" key, a plate is assumed exactly when the main line has text.
        plate = tag.contains("Plate") ? tag.getBooleanOr("Plate", false) : !plaque.isEmpty();
        if (tag.contains("PlaqueFace")) {
            // Unknown names and vertical faces leave the stored face unchanged.
            var d = Direction.byName(tag.getStringOr("PlaqueFace", ""));
            if (d != null && d.getAxis().isHorizontal()) plaqueFace = d;
        }
    }

    public String biomeId() {
        var m = master();
        return m == null ? biomeId : m.biomeId;
    }

    public void setBiomeId(String id) {
        var m = master();
        var target = m == null ? this : m;
        // Each loaded member gets only the field; nothing is resent to clients here.
        target.biomeId = id;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.biomeId = id;
                }
            }
        }
    }

    /** Active {@link HabitatWeather} id. */
    public String weatherId() { var m = master(); return m == null ? weatherId : m.weatherId; }
    /** Seconds between lightning strikes in a storm. */
    public int lightningSeconds() { var m = master(); return HabitatWeather.clampLightningSeconds(m == null ? lightningSeconds : m.lightningSeconds); }
    public boolean stormRain() { var m = master(); return m == null ? stormRain : m.stormRain; }
    public boolean lightningSound() { var m = master(); return m == null ? lightningSound : m.lightningSound; }
    /** The backdrop block's id, or "" for none. */
    public String backdropBlock() { var m = master(); return m == null ? backdropBlock : m.backdropBlock; }
    /** Which walls carry the backdrop; 0 while there is none. */
    public int backdropWalls() { var m = master(); return backdropBlock().isEmpty() ? 0 : (m == null ? backdropWalls : m.backdropWalls); }

    /** Sets the backdrop block and its wall mask for the whole group. */
    public void setBackdrop(String block, int walls) {
        String id = block == null ? "" : block;
        // An empty id forces the mask to 0; otherwise only the low five bits are kept, so 0x3F
        // becomes 0x1F.
        int bits = id.isEmpty() ? 0 : (walls & 0x1F);
        var m = master();
        var target = m == null ? this : m;
        target.backdropBlock = id;
        target.backdropWalls = bits;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            // The master's own position is resent first, then every loaded member in turn.
            sl.getChunkSource().blockChanged(target.worldPosition);
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.backdropBlock = id;
                    be.backdropWalls = bits;
                    be.setChanged();
                    sl.getChunkSource().blockChanged(p);
                }
            }
        }
    }

    public int nanoFrame() { return nanoFrame; }

    public void setNanoFrame(int material) {
        // Clamped to -1..15, so 20 is stored as 15 and -5 as -1; this block entity only, not the
        // group.
        nanoFrame = Math.max(-1, Math.min(15, material));
        setChanged();
        // Sends a block update on either side whenever the block is in a level.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public boolean alone() { return alone; }
    /**
     * Applies to this block entity only and sends nothing to clients.
     */
    public void setAlone(boolean alone) { this.alone = alone; setChanged(); }

    /** Every world position of this tank's group; just this block when no members are recorded. */
    public List<BlockPos> groupMembers() {
        // Same positions as groupPositions, except that an empty member set still yields this
        // block's own position.
        List<BlockPos> out = new ArrayList<>();
        var m = master();
        var target = m == null ? this : m;
        if (target.memberOffsets.isEmpty()) {
            out.add(worldPosition);
            return out;
        }
        for (Vec3i off : target.memberOffsets) {
            out.add(target.masterPos.offset(off.getX() - target.groupOffset.getX(), off.getY() - target.groupOffset.getY(), off.getZ() - target.groupOffset.getZ()));
        }
        return out;
    }

    /** Care bitmask (3 bits). Default 7. */
    public int care() { var m = master(); return m == null ? care : m.care; }

    public void setCare(int bits) {
        // Only the three care bits are kept: 9 is stored as 1 and 15 as 7.
        int value = bits & 7;
        var m = master();
        var target = m == null ? this : m;
        target.care = value;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.care = value;
                    be.setChanged();
                    sl.getChunkSource().blockChanged(p);
                }
            }
            // Keep the habitat manager's copy in step.
            if (target.hasHabitat()) {
                // Also updates the habitat manager's copy right away instead of waiting for the
                // master's once-a-second push in serverTick.
                HabitatManager.get(sl.getServer()).setCare(target.habitatId, value);
            }
        }
    }

    public int weatherSize() { var m = master(); return m == null ? weatherSize : m.weatherSize; }
    public int weatherDensity() { var m = master(); return m == null ? weatherDensity : m.weatherDensity; }

    /** Sets the weather and its options together for the whole group. */
    public void setWeather(String id, int lightningSeconds, boolean stormRain, boolean lightningSound,
                           int weatherDensity, int weatherSize) {
        // Every value is cleaned once before any copy, so all members store identical values; the
        // id goes through HabitatWeather.byId and its id is stored.
        int density = HabitatWeather.clampDensity(weatherDensity);
        int size = HabitatWeather.clampSize(weatherSize);
        var m = master();
        var target = m == null ? this : m;
        String cleanId = HabitatWeather.byId(id).id();
        int cleanSeconds = HabitatWeather.clampLightningSeconds(lightningSeconds);
        target.weatherId = cleanId;
        target.lightningSeconds = cleanSeconds;
        target.stormRain = stormRain;
        target.lightningSound = lightningSound;
        target.weatherDensity = density;
        target.weatherSize = size;
        target.setChanged();
        if (target.level instanceof ServerLevel sl) {
            for (Vec3i off : target.memberOffsets) {
                BlockPos p = target.masterPos.offset(
                        off.getX() - target.groupOffset.getX(),
                        off.getY() - target.groupOffset.getY(),
                        off.getZ() - target.groupOffset.getZ());
                if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity be) {
                    be.weatherId = cleanId;
                    be.lightningSeconds = cleanSeconds;
                    be.stormRain = stormRain;
                    be.lightningSound = lightningSound;
                    be.weatherDensity = density;
                    be.weatherSize = size;
                    be.setChanged();
                    sl.getChunkSource().blockChanged(p);
                }
            }
        }
    }

    /** Floor thickness for an interior size: one layer per 8 blocks, at least one. */
    public static int floorLayers(int size) {
        // Integer division: size 16 gives 2, size 12 gives 1, and size 4 would give 0 but is
        // raised to 1.
        return Math.max(1, size / 8);
    }

    /** The habitat id; negative until a group is wired. */
    public long habitatId() { return habitatId; }

    public BlockPos masterPos() { return masterPos; }

    public Vec3i groupOffset() { return groupOffset; }

    /**
     * Returns the live set, unlike memberOffsetsView, so changes made through it reach the group's
     * membership.
     */
    public Set<Vec3i> memberOffsets() { return memberOffsets; }

    /**
     * The live map; changes made through it change the stored scales.
     */
    public Map<UUID, Float> mobScales() { return mobScales; }

    /** This slice's origin in the habitat dimension. */
    public BlockPos sliceOrigin() {
        // Example: size 16 and groupOffset (1,0,2) put the slice at the habitat origin plus
        // (16,0,32).
        int s = size();
        return HabitatManager.originOf(habitatId).offset(
                groupOffset.getX() * s,
                groupOffset.getY() * s,
                groupOffset.getZ() * s);
    }

    /**
     * A cube one slice wide from the slice's origin; used for claims and snapshots.
     */
    private AABB sliceBounds() {
        BlockPos origin = sliceOrigin();
        int s = size();
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + s, origin.getY() + s, origin.getZ() + s);
    }

    private AABB groupBounds() {
        // The box spans the members' extremes, so it also covers empty cells in an uneven group:
        // cells (0,0,0), (1,0,0) and (0,1,0) at size 16 give a box 32 × 32 × 16 from the origin.
        BlockPos origin = HabitatManager.originOf(habitatId);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Vec3i off : memberOffsets) {
            minX = Math.min(minX, off.getX());
            maxX = Math.max(maxX, off.getX());
            minY = Math.min(minY, off.getY());
            maxY = Math.max(maxY, off.getY());
            minZ = Math.min(minZ, off.getZ());
            maxZ = Math.max(maxZ, off.getZ());
        }
        int s = size();
        return new AABB(
                origin.getX() + minX * s, origin.getY() + minY * s, origin.getZ() + minZ * s,
                origin.getX() + (maxX + 1) * s, origin.getY() + (maxY + 1) * s, origin.getZ() + (maxZ + 1) * s);
    }

    private ServerLevel habitatLevel() {
        // Uses this tank's level to reach the server, so the tank must already be in a level.
        return HabitatManager.habitatLevel(level.getServer());
    }

    /** The group's master, or this block entity when the master is not loaded. */
    @Nullable
    private TerrariumBlockEntity master() {
        // A slice at the master position is its own master. Otherwise, when the master's block
        // entity is not loaded or is not a tank, this slice answers for itself from its local
        // copies, which the group setters keep in step.
        if (worldPosition.equals(masterPos)) return this;
        return level.getBlockEntity(masterPos) instanceof TerrariumBlockEntity be ? be : this;
    }

    /** Wires this slice into a group. */
    public void wireGroup(long habitatId, BlockPos master, Vec3i offset, Set<Vec3i> offsets,
                          @Nullable Map<UUID, Float> scales, int size) {
        // Copies the master position, offset and member set, so later changes by the caller do not
        // reach this slice; null scales keep the current map.
        this.habitatId = habitatId;
        this.interiorSize = size;
        this.masterPos = master.immutable();
        this.groupOffset = new Vec3i(offset.getX(), offset.getY(), offset.getZ());
        this.memberOffsets = new HashSet<>(offsets);
        if (scales != null) {
            this.mobScales.clear();
            this.mobScales.putAll(scales);
        }
        // Hash, dirty flag and full-NBT cache are reset so the next packet carries a complete view
        // for the newly wired slice.
        this.lastBlockHash = 0L;
        this.blocksDirty = true;
        this.entityFullNbt.clear();
        setChanged();
        if (level instanceof ServerLevel sl) {
            sl.getChunkSource().blockChanged(worldPosition);
        }
    }

    public float scaleFor(UUID uuid) {
        TerrariumBlockEntity m = master();
        // Reads from the master; mobs with no stored scale get 1.0.
        return m == null ? 1.0F : m.mobScales.getOrDefault(uuid, 1.0F);
    }

    public void setScale(UUID uuid, float scale) {
        TerrariumBlockEntity m = master();
        if (m != null) {
            // Stored on the master without a clamp; callers use maxScaleFor to bound it.
            m.mobScales.put(uuid, scale);
            m.setChanged();
        }
    }

    /** Largest scale that keeps the mob's larger dimension under {@code size - 1}, capped at 20. */
    public static float maxScaleFor(Entity entity, int size) {
        // The larger of width and height must fit in size - 1: a 0.6 × 1.8 mob in a 16 slice gets
        // 15 / 1.8 ≈ 8.33. A footprint under 0.05 is treated as 0.05, so 0.01 gives 300, capped to
        // 20.
        float width = entity.getBbWidth();
        float height = entity.getBbHeight();
        float footprint = Math.max(width, height);
        float fit = (size - 1.0F) / Math.max(0.05F, footprint);
        return Math.min(20.0F, fit);
    }

    /**
     * The slice's middle in habitat coordinates. For form tanks it is the interior cell nearest
     * the interior's centroid, cached per form, facing, span and size.
     */
    public Vec3 keptMiddle() {
        // Plain tanks return the cube's centre; for form tanks the result is cached per form,
        // facing, span and size.
        BlockPos origin = sliceOrigin();
        int s = size();
        var form = form();
        if (form == null)
            return new Vec3(origin.getX() + s * 0.5, origin.getY() + s * 0.5, origin.getZ() + s * 0.5);
        // The key joins everything the mask depends on, so a change in facing, span or size makes
        // it differ and forces a recompute.
        String key = form.name() + "/" + formFacing() + "/" + formSpan() + "/" + s;
        if (!key.equals(keptMiddleFor)) {
            // The centroid itself may lie outside the shape, so pick the nearest inside cell.
            double sx = 0, sy = 0, sz = 0;
            int n = 0;
            for (int y = 0; y < s; y++)
                for (int z = 0; z < s; z++)
                    for (int x = 0; x < s; x++)
                        if (FormMask.inside(form, formFacing(), formSpan(), x, y, z, s)) {
                            sx += x + 0.5; sy += y + 0.5; sz += z + 0.5; n++;
                        }
            Vec3 cell = new Vec3(s * 0.5, s * 0.5, s * 0.5);   // no inside cells: the plain centre
            if (n > 0) {
                double mx = sx / n, my = sy / n, mz = sz / n;
                double best = Double.MAX_VALUE;
                // Second pass over the s³ cells: the strict < keeps the first nearest cell in y,
                // z, x order when two cells tie.
                for (int y = 0; y < s; y++)
                    for (int z = 0; z < s; z++)
                        for (int x = 0; x < s; x++)
                            if (FormMask.inside(form, formFacing(), formSpan(), x, y, z, s)) {
                                double d = (x + 0.5 - mx) * (x + 0.5 - mx)
                                        + (y + 0.5 - my) * (y + 0.5 - my)
                                        + (z + 0.5 - mz) * (z + 0.5 - mz);
                                if (d < best) { best = d; cell = new Vec3(x + 0.5, y + 0.5, z + 0.5); }
                            }
            }
            keptMiddleCell = cell;
            keptMiddleFor = key;
        }
        return new Vec3(origin.getX() + keptMiddleCell.x,
                origin.getY() + keptMiddleCell.y,
                origin.getZ() + keptMiddleCell.z);
    }

    /**
     * Not saved; both are rebuilt on first use after loading, and keptMiddleFor being null
     * guarantees the first call computes.
     */
    private Vec3 keptMiddleCell;
    private String keptMiddleFor;

    /** Teleports residents that left the group's slices back into this slice. */
    private void containResidents() {
        // Runs on the master from serverTick; residents that stray from any slice of the group are
        // brought back to this slice.
        if (!hasHabitat()) return;
        ServerLevel habitat = habitatLevel();
        int s = size();
        BlockPos base = HabitatManager.originOf(habitatId);
        BlockPos home = sliceOrigin();
        // The group box is widened by 4 blocks to catch mobs that have just crossed a wall.
        AABB sweep = groupBounds().inflate(4.0);

        for (LivingEntity mob : habitat.getEntitiesOfClass(LivingEntity.class, sweep,
                entity -> !(entity instanceof Player))) {
            // floorDiv keeps negative positions in the right cell: a mob one block west of the
            // base at size 16 gives floorDiv(-1, 16) = -1, outside cell 0.
            int ox = Math.floorDiv((int) Math.floor(mob.getX()) - base.getX(), s);
            int oy = Math.floorDiv((int) Math.floor(mob.getY()) - base.getY(), s);
            int oz = Math.floorDiv((int) Math.floor(mob.getZ()) - base.getZ(), s);
            if (memberOffsets.contains(new Vec3i(ox, oy, oz))) continue;
            if (form() != null) {
                Vec3 mid = keptMiddle();
                mob.teleportTo(mid.x, mid.y, mid.z);
            } else {
                // Plain tanks send strays to the slice's centre, just above the floor: at size 16
                // that is half a block above two floor layers, y + 2.5.
                mob.teleportTo(home.getX() + s * 0.5, home.getY() + floorLayers(s) + 0.5, home.getZ() + s * 0.5);
            }
            // Motion is zeroed so a teleported mob does not carry its old speed back out through
            // the wall.
            mob.setDeltaMovement(0, 0, 0);
        }
    }

    /**
     * The claim is stored in the entity's persistent data as the claiming slice's [x, y, z] group
     * offset.
     */
    private static final String CLAIM_KEY = "TerrariumsClaim";
    /**
     * The margin makes an entity on a slice boundary stay with its current slice instead of
     * switching on every snapshot.
     */
    private static final double CLAIM_MARGIN = 0.375;

    /**
     * Whether this slice owns the entity for snapshots. An entity stays with the slice it is
     * claimed by while within that slice's bounds plus a margin; otherwise the first slice that
     * contains it claims it.
     */
    private boolean claims(Entity entity, AABB bounds) {
        double x = entity.getX(), y = entity.getY(), z = entity.getZ();
        var data = entity.getPersistentData();
        // A missing tag, or one that is not three ints, counts as unclaimed.
        var held = data.contains(CLAIM_KEY) ? offsetFromTag(data.getIntArray(CLAIM_KEY).orElse(new int[0])) : null;

        // Claimed by this slice: keep it while it is inside this slice's bounds plus the margin.
        if (held != null && held.equals(groupOffset)) return bounds.inflate(CLAIM_MARGIN).contains(x, y, z);
        if (held != null && memberOffsets.contains(held) && sliceBoundsOf(held).inflate(CLAIM_MARGIN).contains(x, y, z))
            return false; // still within its own slice

        // Unclaimed, claimed by a slice no longer in the group, or beyond its old slice's margin:
        // the slice that checks first and strictly contains the entity writes its claim.
        if (!bounds.contains(x, y, z)) return false;
        data.putIntArray(CLAIM_KEY, new int[]{groupOffset.getX(), groupOffset.getY(), groupOffset.getZ()});
        return true;
    }

    /**
     * Anything other than exactly three ints, including the empty fallback, gives null.
     */
    private static Vec3i offsetFromTag(int[] raw) { return raw.length == 3 ? new Vec3i(raw[0], raw[1], raw[2]) : null; }

    /**
     * Same cube as sliceBounds, but for any member cell; coordinates are computed in double.
     */
    private AABB sliceBoundsOf(Vec3i slice) {
        BlockPos base = HabitatManager.originOf(habitatId);
        int s = size();
        double ox = base.getX() + (double) slice.getX() * s;
        double oy = base.getY() + (double) slice.getY() * s;
        double oz = base.getZ() + (double) slice.getZ() * s;
        return new AABB(ox, oy, oz, ox + s, oy + s, oz + s);
    }

    /** Every non-player living entity within the group's bounds. */
    public List<LivingEntity> residents() {
        // Uses the group box, so it returns residents of every slice; players are excluded and an
        // unwired tank has none.
        if (!hasHabitat()) return List.of();
        return habitatLevel().getEntitiesOfClass(LivingEntity.class, groupBounds(),
                entity -> !(entity instanceof Player));
    }

    /** Releases the mob stored in the cell into the habitat. */
    public void insertFromCell(ItemStack cell, ServerPlayer player) {
        if (!hasHabitat()) return;
        ServerLevel habitat = habitatLevel();
        // spawnSpot gives the kept middle in aquariums and the entry spot otherwise.
        Vec3 spot = spawnSpot(habitat);

        // Each outcome, released, failed or empty cell, sends the player exactly one notice.
        if (StoredMob.has(cell)) {
            Entity released = StoredMob.release(cell, habitat, spot.x, spot.y, spot.z);
            if (released != null) {
                Notices.tell(player,
                        Component.translatable("message.terrariums.mob_added", released.getDisplayName()), true);
            } else {
                Notices.tell(player, Component.translatable("message.terrariums.add_failed"), true);
            }
        } else {
            Notices.tell(player, Component.translatable("message.terrariums.cell_empty"), true);
        }
    }

    /** Inserts from the first filled cell or net in the player's inventory. */
    public boolean insertFromInventory(ServerPlayer player) {
        // Slots are scanned in index order and only the first filled cell or net is used; the
        // result is true once one is found, whatever the release then does.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if ((stack.getItem() instanceof CryoCellItem || stack.getItem() instanceof CritterNetItem)
                    && StoredMob.has(stack)) {
                insertFromCell(stack, player);
                return true;
            }
        }
        Notices.tell(player, Component.translatable("message.terrariums.no_filled_cell"), true);
        return false;
    }

    /** Stores the last resident into an empty cell. */
    public void ejectIntoCell(ItemStack cell, ServerPlayer player) {
        if (StoredMob.has(cell)) {
            Notices.tell(player, Component.translatable("message.terrariums.cell_occupied"), true);
            return;
        }
        List<LivingEntity> mobs = residents();
        if (mobs.isEmpty()) {
            Notices.tell(player, Component.translatable("message.terrariums.empty"), true);
            return;
        }
        // The "last" resident is the last entry in the entity query's order.
        storeMob(mobs.get(mobs.size() - 1).getUUID(), cell, player);
    }

    /** Stores the mob into the first empty cell or net in the player's inventory. */
    public boolean storeMobFromInventory(UUID uuid, ServerPlayer player) {
        // Uses the first empty cell or net in slot order and returns storeMob's result for it.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if ((stack.getItem() instanceof CryoCellItem || stack.getItem() instanceof CritterNetItem)
                    && !StoredMob.has(stack)) {
                return storeMob(uuid, stack, player);
            }
        }
        Notices.tell(player, Component.translatable("message.terrariums.no_empty_cell"), true);
        return false;
    }

    /**
     * Requests terrain generation for the group; {@link TerrainSampler} calls
     * {@link #finishTerrain} when done.
     */
    public boolean generateTerrain(ServerPlayer player) {
        // Checks run in order: config switch, wiring, then whether the form takes terrain; each
        // refusal except the wiring check tells the player why.
        if (TerrariumsConfig.terrainGenerationDisabled()) {
            Notices.show(player,
                    Component.translatable("message.terrariums.terrain_disabled"), false);
            return false;
        }
        if (!hasHabitat()) return false;
        if (form() != null && !form().takesTerrain()) {
            Notices.show(player, Component.translatable("message.terrariums.terrain_shape"), true);
            return false;
        }
        // Returns the sampler's answer to the request; the actual terrain is laid later, when
        // finishTerrain is called.
        return TerrainSampler.request(player.level().getServer(), this, biomeId(), memberOffsets, player);
    }

    /** Clears the shell, lays the floor, plants the terrain and rebuilds the shell. */
    public void finishTerrain(ServerPlayer player) {
        // Terrain arrives later through TerrainSampler, so the block may have been removed or
        // unwired in between.
        if (isRemoved() || !hasHabitat()) return;
        ServerLevel habitat = habitatLevel();
        HabitatManager.clearShell(habitat, HabitatManager.originOf(habitatId()), memberOffsets, size());
        // The floor is laid with the current water level before the terrain is planted.
        HabitatManager.ensureFloor(habitat,
                HabitatManager.originOf(habitatId()), memberOffsets, size(), isAquarium(), waterLevel());
        TerrainSampler.plant(
                player.level().getServer(), this, biomeId(), memberOffsets);
        // Capture the overhang before the shell is rebuilt.
        var ownerBE = master() == null ? this : master();
        ownerBE.overhang = Overhang.capture(
                habitat, HabitatManager.originOf(habitatId()), memberOffsets, size());
        ownerBE.setChanged();

        // The shell is rebuilt only after the overhang is captured, and residents are moved to the
        // spawn spot only after both.
        HabitatManager.buildShellOnly(habitat, HabitatManager.originOf(habitatId()), memberOffsets, size());
        Vec3 spot = spawnSpot(habitat);
        for (var mob : residents()) mob.teleportTo(spot.x, spot.y, spot.z);
        clearLoose();
        // Resetting the hash forces a rescan on the next tick, and the dirty flag makes the next
        // packet carry the new blocks.
        lastBlockHash = 0L; blocksDirty = true; setChanged();
    }

    /** Discards items, experience orbs, falling blocks and primed TNT in and around the group. */
    public int clearLoose() {
        if (!hasHabitat()) return 0;
        ServerLevel habitat = habitatLevel();
        // Widened by 2 blocks to catch drops that sit just outside the walls.
        var junk = habitat.getEntitiesOfClass(Entity.class, groupBounds().inflate(2.0),
                e -> e instanceof ItemEntity
                        || e instanceof ExperienceOrb
                        || e instanceof FallingBlockEntity
                        || e instanceof PrimedTnt);
        for (Entity e : junk) e.discard();
        return junk.size();
    }

    public boolean deleteMob(UUID uuid, ServerPlayer player) {
        if (!hasHabitat()) return false;
        // The lookup by UUID searches the whole habitat level, not only this group's bounds.
        Entity found = habitatLevel().getEntity(uuid);
        if (!(found instanceof LivingEntity living)) return false;
        Component name = living.getDisplayName();
        living.discard();
        var own = master();
        // The scale entry is removed from the master so it does not build up for a mob that no
        // longer exists.
        if (own != null) { own.mobScales.remove(uuid); own.setChanged(); }
        Notices.tell(player, Component.translatable("message.terrariums.mob_deleted", name), true);
        return true;
    }

    /** Captures the mob into the cell, splitting one off a stack. */
    private boolean storeMob(UUID uuid, ItemStack cell, ServerPlayer player) {
        if (!hasHabitat()) return false;
        Entity found = habitatLevel().getEntity(uuid);
        if (!(found instanceof LivingEntity living)) return false;
        Component name = living.getDisplayName();
        // With a stack, a one-item copy is filled; the stack shrinks and the copy goes to the
        // inventory, or is dropped at the player when that fails. A single cell is filled in
        // place.
        var single = cell.getCount() > 1 ? cell.copyWithCount(1) : cell;
        if (!StoredMob.capture(single, living)) return false;
        if (single != cell) {
            cell.shrink(1);
            if (!player.getInventory().add(single)) player.drop(single, false, Prediction.SERVER_ONLY);
        }
        var own = master();
        if (own != null) { own.mobScales.remove(uuid); own.setChanged(); }
        Notices.tell(player, Component.translatable("message.terrariums.mob_removed", name), true);
        return true;
    }

    /**
     * Moves a resident out above the tank using its saved data. If the spawn fails, the mob is
     * restored where it was and false is returned.
     */
    public boolean releaseMob(UUID uuid, ServerPlayer player) {
        if (!hasHabitat()) return false;
        Entity found = habitatLevel().getEntity(uuid);
        if (!(found instanceof LivingEntity living)) return false;
        Component name = living.getDisplayName();
        // The data is saved before removal so the same mob can be respawned on either side.
        CompoundTag saved = StoredMob.save(living);
        double hx = living.getX(), hy = living.getY(), hz = living.getZ();
        float hyaw = living.getYRot();
        living.remove(Entity.RemovalReason.DISCARDED);
        // If removal did not take effect, the method stops before spawning, so the mob is never
        // doubled.
        if (!living.isRemoved()) return false;
        BlockPos above = worldPosition.above();
        Entity spawned = StoredMob.spawn(player.level(), living.getType(), saved,
                above.getX() + 0.5, above.getY(), above.getZ() + 0.5, player.getYRot());
        if (spawned == null) {
            // On a failed spawn, the mob is recreated at its old position and yaw in the habitat;
            // that second spawn's result is not checked.
            StoredMob.spawn(habitatLevel(), living.getType(), saved, hx, hy, hz, hyaw);
            return false;
        }
        var own = master();
        if (own != null) { own.mobScales.remove(uuid); own.setChanged(); }
        Notices.tell(player, Component.translatable("message.terrariums.mob_released", name), true);
        return true;
    }

    /**
     * Moves a resident to the horizontal centre of the group, onto the highest solid surface
     * found there. Returns whether the entity was found.
     */
    public boolean centerMob(UUID uuid) {
        if (!hasHabitat()) return false;
        ServerLevel habitat = habitatLevel();
        Entity found = habitat.getEntity(uuid);
        if (found == null) return false;

        int s = size();
        BlockPos base = HabitatManager.originOf(habitatId);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        Set<Vec3i> members = memberOffsets.isEmpty() ? Set.of(groupOffset) : memberOffsets;
        for (Vec3i off : members) {
            minX = Math.min(minX, off.getX()); maxX = Math.max(maxX, off.getX());
            minY = Math.min(minY, off.getY()); maxY = Math.max(maxY, off.getY());
            minZ = Math.min(minZ, off.getZ()); maxZ = Math.max(maxZ, off.getZ());
        }
        // Horizontal centre of the member box: members with x from 0 to 1 at size 16 give (0 + 1 +
        // 1) * 16 / 2 = 16 blocks from the base.
        double cx = base.getX() + (minX + maxX + 1) * s / 2.0;
        double cz = base.getZ() + (minZ + maxZ + 1) * s / 2.0;
        // A single-slice form tank uses the kept middle instead, since the box centre may lie
        // outside the form.
        if (form() != null && members.size() == 1) {
            var mid = keptMiddle();
            cx = mid.x;
            cz = mid.z;
        }

        // Walk down from the top of the group, probing the 2x2 columns around the centre, and
        // stop at the first layer with a solid surface (air, barriers and habitat glass don't count).
        int yTop = base.getY() + (maxY + 1) * s - 1, yBottom = base.getY() + minY * s;
        double stand = Double.NaN;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // The scan stops at the first layer that has a solid top, taking the highest top among the
        // four columns on that layer.
        for (int y = yTop; y >= yBottom && Double.isNaN(stand); y--) {
            for (int dx = -1; dx <= 0; dx++) {
                for (int dz = -1; dz <= 0; dz++) {
                    probe.set((int) Math.floor(cx) + dx, y, (int) Math.floor(cz) + dz);
                    var fb = habitat.getBlockState(probe);
                    if (fb.isAir() || fb.is(Blocks.BARRIER) || fb.is(ModBlocks.HABITAT_GLASS.get())) continue;
                    VoxelShape fshape = fb.getCollisionShape(habitat, probe);
                    if (fshape.isEmpty()) continue;
                    double top = y + fshape.max(Direction.Axis.Y);
                    if (Double.isNaN(stand) || top > stand) stand = top;
                }
            }
        }
        // When nothing solid is found, the mob is placed one block above the group's bottom.
        if (Double.isNaN(stand)) stand = yBottom + 1.0;
        found.teleportTo(cx, stand, cz);
        found.setDeltaMovement(Vec3.ZERO);
        // Fall distance and navigation are reset so the mob takes no fall damage from the teleport
        // and does not walk back to its old path target.
        found.fallDistance = 0;
        if (found instanceof Mob mob) mob.getNavigation().stop();
        return true;
    }

    /** Toggles the mob's AI off or on. */
    public boolean toggleCalm(UUID uuid) {
        if (!hasHabitat()) return false;
        if (!(habitatLevel().getEntity(uuid) instanceof Mob mob)) return false;
        mob.setNoAi(!mob.isNoAi());
        // Motion is zeroed as well, so a mob calmed mid-move does not keep drifting.
        mob.setDeltaMovement(Vec3.ZERO);
        return true;
    }

    public boolean isCalm(UUID uuid) {
        return hasHabitat()
                && habitatLevel().getEntity(uuid) instanceof Mob mob
                && mob.isNoAi();
    }

    /**
     * Creates a mob of the given type in the habitat, applying {@code extra} data when given,
     * otherwise finalizing the spawn as usual.
     */
    public boolean addByType(EntityType<?> type, @Nullable CompoundTag extra,
                             ServerPlayer player) {
        if (!hasHabitat()) return false;
        ServerLevel habitat = habitatLevel();
        // A null result means the type could not be created here; nothing is spawned.
        Entity created = LegacyTags.create(type, habitat, EntitySpawnReason.SPAWN_ITEM_USE);
        if (created == null) return false;
        if (extra != null && !extra.isEmpty()) {
            CompoundTag carried = extra.copy();
            // The copy drops UUID, Pos and Motion so the new entity keeps its own identity and the
            // position chosen below.
            carried.remove("UUID"); carried.remove("Pos"); carried.remove("Motion");
            try { LegacyTags.loadEntity(created, carried); } catch (Exception ignored) {}
        }
        Vec3 spot = spawnSpot(habitat);
        // The yaw is random in 0–360 degrees.
        created.snapTo(spot.x, spot.y, spot.z, habitat.getRandom().nextFloat() * 360.0F, 0);
        // finalizeSpawn runs only without extra data, so it cannot overwrite data that was just
        // loaded; its errors are ignored like the load's.
        if (created instanceof Mob mob && (extra == null || extra.isEmpty())) {
            try { mob.finalizeSpawn(habitat, habitat.getCurrentDifficultyAt(BlockPos.containing(spot)), EntitySpawnReason.SPAWN_ITEM_USE, null); }
            catch (Exception ignored) {}
        }
        // StoredMob.keep runs before the entity is added to the level; a refused add returns false
        // with no notice.
        StoredMob.keep(created);
        if (!habitat.addFreshEntity(created)) return false;
        Notices.tell(player, Component.translatable("message.terrariums.mob_added", created.getDisplayName()), true);
        return true;
    }

    /** Teleports the player into this slice, recording where to return to. */
    public void enter(ServerPlayer player) {
        if (!hasHabitat()) return;
        ServerLevel habitat = habitatLevel();
        BlockPos o = sliceOrigin();
        // getCompoundOrEmpty may return a new empty tag, so the result is put back into the
        // persistent data after editing.
        CompoundTag persisted = player.getPersistentData()
                .getCompoundOrEmpty("PlayerPersisted");
        CompoundTag ret = new CompoundTag();
        ret.putString("Dim", player.level().dimension().identifier().toString());
        ret.putDouble("X", player.getX());
        ret.putDouble("Y", player.getY());
        ret.putDouble("Z", player.getZ());
        ret.putFloat("Yaw", player.getYRot());
        ret.putFloat("Pitch", player.getXRot());
        ListTag back = new ListTag();
        // Entering from the overworld or any other level starts an empty stack; entering from
        // inside a habitat keeps the stack and records the habitat being left.
        if (player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)) {
            // Entering from inside a habitat: keep the existing return stack and note the current habitat.
            back = persisted.getListOrEmpty("TerrariumsReturns");
            if (persisted.contains("TerrariumsHabitatId"))
                ret.putLong("Habitat", persisted.getLongOr("TerrariumsHabitatId", 0L));
        }
        // The return stack holds at most 16 entries.
        while (back.size() >= 16) back.remove(0);
        back.add(ret);
        persisted.put("TerrariumsReturns", back);
        persisted.put("TerrariumsReturn", ret);          // innermost
        persisted.putLong("TerrariumsHabitatId", habitatId());
        player.getPersistentData().put("PlayerPersisted", persisted);
        BlockPos entry = findEntryPos(habitat, o);
        player.teleportTo(habitat, entry.getX() + 0.5, entry.getY() + 0.05, entry.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        // Resync and weather are sent after the teleport, so they reach the player in the habitat.
        PlayerResync.afterTeleport(player);
        TerrariumsNetwork.sendHabitatWeather(player, this);
        Notices.tell(player, Component.translatable(
                TerrariumsConfig.sneakToLeaveDisabled()
                        ? "message.terrariums.entered_no_sneak"
                        : "message.terrariums.entered"), false);
    }

    /** Where new residents appear: the kept middle in aquariums, otherwise the entry spot. */
    private Vec3 spawnSpot(ServerLevel habitat) {
        BlockPos o = sliceOrigin();
        int s = size();
        // Aquariums place new residents in the kept middle, where the water is, instead of on the
        // floor.
        if (isAquarium()) return keptMiddle();
        BlockPos feet = findEntryPos(habitat, o);
        return new Vec3(feet.getX() + 0.5, feet.getY() + 0.05, feet.getZ() + 0.5);
    }

    /**
     * Finds the cell nearest the centre, searching outward in rings and top-down, whose feet and
     * head cells are passable with solid ground below. The outermost ring is skipped.
     */
    private BlockPos findEntryPos(ServerLevel habitat, BlockPos o) {
        int s = size();
        int center = s / 2;
        // Rings are square outlines around the centre: ring 0 is the centre cell and ring r covers
        // the cells whose larger axis distance is r.
        for (int ring = 0; ring <= s / 2; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = center + dx, z = center + dz;
                    // The outer wall layer is skipped: at size 16 the centre is 8, so ring 8
                    // reaches 0 and 16 and is skipped whole, and ring 7 keeps only x and z from 1
                    // to 14.
                    if (x < 1 || x > s - 2 || z < 1 || z > s - 2) continue;
                    // Each column is searched from just under the top downward, so the highest
                    // standing spot wins.
                    for (int y = s - 2; y >= 1; y--) {
                        BlockPos feet = o.offset(x, y, z);
                        if (habitat.getBlockState(feet).getCollisionShape(habitat, feet).isEmpty()
                                && habitat.getBlockState(feet.above()).getCollisionShape(habitat, feet.above()).isEmpty()
                                && !habitat.getBlockState(feet.below()).getCollisionShape(habitat, feet.below()).isEmpty()) {
                            return feet;
                        }
                    }
                }
            }
        }
        // Nothing found: fall back to the centre.
        return o.offset(s / 2, 1, s / 2);
    }

    @Override
    public void setRemoved() {
        // A style swap keeps the habitat area; any other removal releases it.
        if (!this.swapping && hasHabitat() && this.level instanceof ServerLevel sl) {
            HabitatManager.releaseArea(
                    HabitatManager.habitatLevel(sl.getServer()),
                    HabitatManager.originOf(habitatId));
        }
        this.regionForced = false;
        this.lastWatchedGameTime = Long.MIN_VALUE / 2;
        super.setRemoved();
    }

    /**
     * Server tick: keeps the habitat region forced while watched, cares for and contains
     * residents, re-hashes the slice's blocks, and pushes snapshots to watchers.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TerrariumBlockEntity be) {
        // Nothing happens on the client or while the tank has no habitat.
        if (!(level instanceof ServerLevel serverLevel) || !be.hasHabitat()) return;
        be.tickCounter++;

        // Each slice checks from its own position; any watched slice refreshes the owner's watch
        // time, so one player near any slice keeps the whole region loaded.
        boolean watched = TerrariumBlockEntity.watchedFrom(serverLevel,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // For a slice whose master is not loaded, owner is this slice, which then forces and
        // releases the region itself.
        TerrariumBlockEntity owner = be.master();

        if (watched) {
            owner.lastWatchedGameTime = serverLevel.getGameTime();
        }

        // The owner forces the region while it was watched within the grace period, and releases
        // it otherwise. Checked once a second.
        if (owner == be && be.tickCounter % 20 == 0) {
            boolean want = serverLevel.getGameTime() - be.lastWatchedGameTime < UNLOAD_GRACE;
            // Force and release are called only when the wanted state changes, so each happens
            // once per transition.
            if (want != be.regionForced) {
                var habitatLevel = HabitatManager.habitatLevel(serverLevel.getServer()); BlockPos regionOrigin = HabitatManager.originOf(be.habitatId);
                if (want) {
                    HabitatManager.forceRegion(habitatLevel, regionOrigin,
                            be.memberOffsets, be.size(), true);
                    HabitatManager.loadRegion(habitatLevel, regionOrigin,
                            be.memberOffsets, be.size());
                } else {
                    HabitatManager.releaseArea(habitatLevel, regionOrigin);
                }
                be.regionForced = want;
            }
        }
        // Every slice stops here while the owner's region is not forced, so no care, scans or
        // snapshots touch an unloaded habitat.
        if (!owner.regionForced) return;

        // Master only, once a second: care for residents and keep them inside.
        if (be.worldPosition.equals(be.masterPos) && be.tickCounter % 20 == 0) {
            // The care bits are pushed to the habitat manager every second, on top of the push in
            // setCare.
            HabitatManager.get(serverLevel.getServer()).setCare(be.habitatId, be.care);
            boolean air = (be.care & 1) != 0;
            for (LivingEntity mob : be.residents()) {
                // Resetting the idle time and marking the mob persistent keep residents from
                // despawning inside the habitat.
                mob.setNoActionTime(0);
                if (air) mob.setAirSupply(mob.getMaxAirSupply());
                if (mob instanceof Mob m) m.setPersistenceRequired();
                // Water animals outside the water in an aquarium go back to the middle.
                if (be.isAquarium() && Swimmers.isWaterAnimal(mob)
                        && mob.canBreatheUnderwater() && !mob.isInWater()) {
                    Vec3 mid = be.keptMiddle();
                    mob.teleportTo(mid.x, mid.y, mid.z);
                }
            }
            be.containResidents();
        }

        // Re-stamp the mask and re-hash the blocks periodically, or right away without a hash.
        boolean changed = false;
        // A hash of 0 triggers the scan at once, for example right after wiring or finishTerrain.
        if (be.tickCounter % BLOCK_SCAN_INTERVAL == 0 || be.lastBlockHash == 0L) {
            // The round mask gets the water level local to this slice: group level 20 in the slice
            // at y 1, size 16, gives 4. The form mask gets the group level.
            if (be.isRound() && be.hasHabitat())
                RoundMask.stamp(be.habitatLevel(),
                        be.sliceOrigin(), be.size(),
                        be.roundShape(), be.isBottomSlice(), be.isAquarium(), be.waterLevel() - be.groupOffset().getY() * be.size());
            else if (be.form() != null && be.hasHabitat())
                FormMask.stamp(be.habitatLevel(),
                        be.sliceOrigin(), be.size(), be.form(), be.formFacing(), be.formSpan(),
                        be.isBottomSlice(), be.isAquarium(), be.waterLevel(), false);
            long h = be.computeBlockHash();
            // Block entity data is folded in so changes without block state changes are caught.
            h = h * 31L + be.serializeBlockEntities().hashCode();
            if (h != be.lastBlockHash) {
                be.lastBlockHash = h;
                be.blocksDirty = true;
            }
        }
        // Offset by habitat id so tanks don't all snapshot on the same tick.
        if (watched && Math.floorMod(level.getGameTime() + be.habitatId(), ENTITY_SYNC_INTERVAL) == 0L) {
            be.pendingEntities = be.buildEntitySnapshots();
            changed = true;
        }

        // blockChanged queues getUpdatePacket for the chunk's watchers; otherwise no packet is
        // sent this tick.
        if (changed || be.blocksDirty) {
            serverLevel.getChunkSource().blockChanged(pos);
        }
    }

    /** FNV-1a hash of the slice's block state ids; never 0. */
    private long computeBlockHash() {
        ServerLevel habitat = habitatLevel();
        BlockPos o = sliceOrigin();
        // The FNV-1a 64-bit offset basis and prime; cells are visited in the same y, z, x order as
        // serializeBlocks.
        long h = 1469598103934665603L;
        int s = size();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int y = 0; y < s; y++)
            for (int z = 0; z < s; z++)
                for (int x = 0; x < s; x++) {
                    mp.set(o.getX() + x, o.getY() + y, o.getZ() + z);
                    h = (h ^ Block.getId(habitat.getBlockState(mp))) * 1099511628211L;
                }
        return h == 0L ? 1L : h;
    }

    /** Serialized size of the tag in bytes, or -1 when it cannot be written. */
    private static int nbtBytes(CompoundTag tag) {
        // A stream that discards every byte; DataOutputStream.size() still counts what was
        // written.
        OutputStream counter = new OutputStream() {
            @Override public void write(int b) {}
            @Override public void write(byte[] b, int off, int len) {}
        };
        try (DataOutputStream out = new DataOutputStream(counter)) {
            NbtIo.write(tag, out);
            return out.size();
        } catch (Throwable t) {
            // Any failure, including errors, gives -1, which scanBlockEntities treats as too
            // large.
            return -1;
        }
    }

    /** Collects the slice's biome paint, blends and shaped water for clients. */
    private CompoundTag serializePaint() {
        CompoundTag out = new CompoundTag();
        ServerLevel habitat = habitatLevel();
        if (habitat == null) return out;
        var store = PaletteTints.store(habitat);
        BlockPos o = sliceOrigin();
        int s = size();
        List<Identifier> biomes = new ArrayList<>();
        IntArrayList cells = new IntArrayList();
        IntArrayList blends = new IntArrayList();
        IntArrayList shaped = new IntArrayList();
        var water = ShapedWater.of(habitat);
        // Walks every chunk column that overlaps the slice: >> 4 turns block x 20–35 into chunk x
        // 1–2.
        for (int cx = o.getX() >> 4; cx <= (o.getX() + s - 1) >> 4; cx++)
            for (int cz = o.getZ() >> 4; cz <= (o.getZ() + s - 1) >> 4; cz++) {
                long chunk = ChunkPos.pack(cx, cz);
                for (var e : store.blendsIn(chunk).long2ByteEntrySet()) {
                    int at = sliceCell(o, s, BlockPos.of(e.getLongKey()));
                    // Blend entries are stored as (cell, value) pairs, and zero blends are left
                    // out.
                    if (at >= 0 && e.getByteValue() != 0) { blends.add(at); blends.add(e.getByteValue()); }
                }
                for (var e : water.inChunk(new ChunkPos(cx, cz)).entrySet()) {
                    int at = sliceCell(o, s, BlockPos.of(e.getKey()));
                    if (at >= 0) {
                        shaped.add(at);
                        shaped.add(e.getValue());
                    }
                }
                for (var e : store.entriesIn(chunk).long2ObjectEntrySet()) {
                    BlockPos p = BlockPos.of(e.getLongKey());
                    int x = p.getX() - o.getX(), y = p.getY() - o.getY(), z = p.getZ() - o.getZ();
                    if (x < 0 || y < 0 || z < 0 || x >= s || y >= s || z >= s) continue;
                    // Biome ids are deduplicated into a name list, and each cell is stored as a
                    // (cell, index) pair into it.
                    int at = biomes.indexOf(e.getValue());
                    if (at < 0) { at = biomes.size(); biomes.add(e.getValue()); }
                    cells.add(x + z * s + y * s * s);
                    cells.add(at);
                }
            }
        // Shaped water is written even when there is no paint, while Blends and Biomes appear only
        // when some cell is painted.
        if (!shaped.isEmpty()) out.putIntArray("Shaped", shaped.toIntArray());
        if (cells.isEmpty()) return out;
        ListTag names = new ListTag();
        for (Identifier b : biomes) names.add(StringTag.valueOf(b.toString()));
        out.put("Biomes", names);
        out.putIntArray("Cells", cells.toIntArray());
        if (!blends.isEmpty()) out.putIntArray("Blends", blends.toIntArray());
        return out;
    }

    private static Int2IntMap pairs(int[] flat) {
        var map = new Int2IntOpenHashMap();
        // Reads (key, value) pairs; an odd trailing value is ignored.
        for (int i = 0; i + 1 < flat.length; i += 2) map.put(flat[i], flat[i + 1]);
        return map;
    }

    /** Slice-local cell index of {@code p}, or -1 when outside the slice. */
    private int sliceCell(BlockPos o, int s, BlockPos p) {
        int x = p.getX() - o.getX(), y = p.getY() - o.getY(), z = p.getZ() - o.getZ();
        // Example: at size 16, local (3, 2, 5) gives 3 + 5*16 + 2*256 = 595.
        return x < 0 || y < 0 || z < 0 || x >= s || y >= s || z >= s ? -1 : x + z * s + y * s * s;
    }

    private int[] serializeBlocks() {
        ServerLevel habitat = habitatLevel();
        BlockPos o = sliceOrigin();
        int s = size();
        // Index order y, z, x matches sliceCell's x + z*s + y*s*s and the client's clientBlocks
        // layout.
        int[] ids = new int[s * s * s];
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int i = 0;
        for (int y = 0; y < s; y++)
            for (int z = 0; z < s; z++)
                for (int x = 0; x < s; x++) {
                    mp.set(o.getX() + x, o.getY() + y, o.getZ() + z);
                    ids[i++] = Block.getId(habitat.getBlockState(mp));
                }
        return ids;
    }

    /**
     * Every synched data value of the entity, read reflectively from {@link SynchedEntityData}'s
     * item storage (an {@code Int2ObjectMap} or a {@code DataItem[]}). Falls back to
     * {@code getNonDefaultValues()} when the field is missing or unrecognized.
     */
    private static List<SynchedEntityData.DataValue<?>> allSynchedValues(Entity e) {
        // getNonDefaultValues leaves out values still at their defaults, so it is used only as the
        // fallback; the reflective read returns every value.
        SynchedEntityData data = e.getEntityData();
        try {
            if (ITEMS_BY_ID == null) return data.getNonDefaultValues();
            Object items = ITEMS_BY_ID.get(data);
            Iterable<?> values;
            if (items instanceof Int2ObjectMap<?> m) values = m.values();
            else if (items instanceof Object[] arr) values = Arrays.asList(arr);
            else return data.getNonDefaultValues();
            List<SynchedEntityData.DataValue<?>> out = new ArrayList<>();
            for (Object o : values)
                if (o instanceof SynchedEntityData.DataItem<?> di) {
                    out.add(di.value());
                }
            // An empty reflective result also falls back, as does any throwable during the read.
            return out.isEmpty() ? data.getNonDefaultValues() : out;
        } catch (Throwable t) {
            return data.getNonDefaultValues();
        }
    }

    /**
     * Resolved once when the class loads; null makes allSynchedValues use the fallback for every
     * entity.
     */
    private static final Field ITEMS_BY_ID = findItemsById();

    private static Field findItemsById() {
        // Takes the first declared field that is an Int2ObjectMap or a DataItem array; if
        // setAccessible fails, it gives up instead of trying later fields.
        for (Field f : SynchedEntityData.class.getDeclaredFields()) {
            boolean map = Int2ObjectMap.class.isAssignableFrom(f.getType());
            boolean array = f.getType().isArray()
                    && f.getType().getComponentType() == SynchedEntityData.DataItem.class;
            if (map || array) {
                try {
                    f.setAccessible(true);
                    return f;
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Builds the snapshot list of entities claimed by this slice, with slice-local positions. */
    private ListTag buildEntitySnapshots() {
        ServerLevel habitat = habitatLevel();
        BlockPos o = sliceOrigin();
        ListTag list = new ListTag();
        AABB bounds = sliceBounds();
        // Searches the slice plus the claim margin, leaving out multipart parts and spectating
        // players; claims() writes the claim tag as a side effect.
        List<Entity> found = new ArrayList<>(habitat.getEntitiesOfClass(Entity.class,
                bounds.inflate(CLAIM_MARGIN),
                e1 -> !(e1 instanceof PartEntity<?>)
                        && !(e1 instanceof Player watcher && watcher.isSpectator())
                        // Multipart entities are claimed through their owner.
                        && claims(MultipartCompat.snapshotOwner(e1), bounds)));
        // Pull in linked parts whose owner stands in this slice.
        if (MultipartCompat.present()
                && found.stream().anyMatch(MultipartCompat::inLinkedChain)) {
            for (Entity part : habitat.getEntitiesOfClass(Entity.class,
                    bounds.inflate(size()), MultipartCompat::isLinkedPart)) {
                Entity owner = MultipartCompat.snapshotOwner(part);
                if (bounds.contains(owner.getX(), owner.getY(), owner.getZ())
                        && !found.contains(part)) found.add(part);
            }
        }
        for (Entity e : found) {
            FossilSleepCompat.reconcile(e);
            CompoundTag t = new CompoundTag();
            t.putInt("Id", e.getId());
            LegacyTags.putUUID(t, "Uuid", e.getUUID());
            t.putString("Type", EntityType.getKey(e.getType()).toString());
            // Positions are relative to the slice's origin, so the client can place them in its
            // own view of the slice.
            t.putFloat("X", (float) (e.getX() - o.getX()));   // slice-local
            t.putFloat("Y", (float) (e.getY() - o.getY()));
            t.putFloat("Z", (float) (e.getZ() - o.getZ()));
            t.putFloat("Yaw", e.getYRot());
            t.putFloat("Pitch", e.getXRot());
            Vec3 mot = e.getDeltaMovement();
            t.putFloat("MotX", (float) mot.x);
            t.putFloat("MotY", (float) mot.y);
            t.putFloat("MotZ", (float) mot.z);
            CitadelSync.write(e, t);
            FieldMirror.write(e, t);
            if (e instanceof LivingEntity living) {
                t.putFloat("YawHead", living.yHeadRot);
                t.putFloat("YawBody", living.yBodyRot);
                t.putFloat("Limb", living.walkAnimation.speed());
                t.putFloat("LimbPos", living.walkAnimation.position());
            }
            t.putInt("Tick", e.tickCount);
            t.putByte("Pose", (byte) e.getPose().ordinal());
            t.putBoolean("InWater", e.isInWater());
            t.putBoolean("OnGround", e.onGround());
            // The scale is read from the master, or 1.0 when none is stored.
            t.putFloat("Scale", scaleFor(e.getUUID()));
            if (e instanceof Player player) {
                // Players travel by name plus their non-empty equipment.
                CompoundTag who = new CompoundTag();
                who.putString("Name", player.getGameProfile().name());
                CompoundTag gear = new CompoundTag();
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = player.getItemBySlot(slot);
                    if (stack.isEmpty()) continue;
                    ItemStack.CODEC.encodeStart(
                                    e.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack)
                            .result().ifPresent(enc -> gear.put(slot.getName(), enc));
                }
                who.put("Gear", gear);
                t.put("Player", who);
            } else {
                // Full NBT is rebuilt on a cache miss or every 20 ticks, and only sent when rebuilt.
                CompoundTag full = entityFullNbt.get(e.getId());
                // Snapshots run every other tick, so exactly one of the ticks where tickCounter %
                // 20 is 0 or 1 rebuilds the full NBT, about once a second; entities new to the
                // cache are built at once.
                boolean fresh = full == null || this.tickCounter % 20 < ENTITY_SYNC_INTERVAL;
                if (fresh) {
                    full = LegacyTags.saveEntity(e);
                    PastureGuard.prepareDisplaySnapshot(e, full);
                    // Position, motion and UUID are removed, since the snapshot already carries
                    // them in slice-local form.
                    full.remove("Pos"); full.remove("Motion"); full.remove("UUID");
                    entityFullNbt.put(e.getId(), full);
                }
                if (fresh) t.put("Nbt", full);
            }

            // Synched entity data, encoded with the vanilla packet codec.
            List<SynchedEntityData.DataValue<?>> vals = allSynchedValues(e);
            if (vals != null && !vals.isEmpty()) {
                // The values are encoded with the vanilla entity-data codec into a byte array, and
                // the buffer is released right after the bytes are copied.
                ByteBuf raw = Unpooled.buffer();
                RegistryFriendlyByteBuf buf =
                        new RegistryFriendlyByteBuf(raw, e.registryAccess());
                ClientboundSetEntityDataPacket.STREAM_CODEC
                        .encode(buf, new ClientboundSetEntityDataPacket(e.getId(), vals));
                byte[] arr = new byte[buf.readableBytes()];
                buf.readBytes(arr);
                raw.release();
                t.putByteArray("Data", arr);
            }
            list.add(t);
        }
        return list;
    }

    /** True when a tank light sits on top of the stack of tank blocks above this one. */
    private boolean litFromAbove() {
        BlockPos p = worldPosition.above();
        // Climbs through tank blocks, at most 20 of them; any other block ends the climb with
        // false.
        for (int n = 0; n < 20; n++) {   // bounded climb
            BlockState above = level.getBlockState(p);
            if (above.is(ModBlocks.TANK_LIGHT.get())) return true;
            if (!(above.getBlock() instanceof TerrariumBlock)) return false;
            p = p.above();
        }
        return false;
    }

    /** Six bits, in the order -Y,+Y,-Z,+Z,-X,+X, set where a group member adjoins this slice. */
    private byte openFaces() {
        int bits = 0;
        var o = groupOffset;
        var dirs = new Vec3i[]{new Vec3i(0, -1, 0), new Vec3i(0, 1, 0),
                new Vec3i(0, 0, -1), new Vec3i(0, 0, 1), new Vec3i(-1, 0, 0), new Vec3i(1, 0, 0)};
        for (int i = 0; i < 6; i++) {
            // Example: a member only in the cell above sets bit 1, giving 0b10 = 2.
            if (memberOffsets.contains(new Vec3i(o.getX() + dirs[i].getX(), o.getY() + dirs[i].getY(), o.getZ() + dirs[i].getZ())))
                bits |= 1 << i;
        }
        return (byte) bits;
    }


    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        CompoundTag tag = new CompoundTag();
        // RegistryAccess.EMPTY stands in when the block entity is saved before it has a level.
        writeTag(tag, level != null ? level.registryAccess() : RegistryAccess.EMPTY);
        // The overhang is saved only here, and only when it holds something; the sync tags never
        // carry it.
        if (overhang != null && !overhang.isEmpty()) tag.put("Overhang", overhang.save());
        LegacyTags.write(out, tag);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        CompoundTag tag = LegacyTags.read(in);
        readTag(tag, in.lookup());
        // A tag without "Overhang" clears any overhang held before.
        overhang = tag.contains("Overhang")
                ? Overhang.load(tag.getCompoundOrEmpty("Overhang"),
                        in.lookup().lookupOrThrow(Registries.BLOCK))
                : null;
    }

    /** Writes this entity's fields (shared by save and the client sync tag). */
    protected void writeTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Shared by save, getUpdateTag and getUpdatePacket, so clients also receive every setting
        // and the group wiring.
        tag.putLong("HabitatId", habitatId);
        tag.putInt("Size", interiorSize);
        tag.putString("Biome", biomeId);
        tag.putString("Weather", weatherId);
        tag.putInt("LightningSeconds", lightningSeconds);
        tag.putBoolean("StormRain", stormRain);
        tag.putBoolean("LightningSound", lightningSound);
        tag.putInt("WeatherDensity", weatherDensity);
        tag.putInt("WeatherSize", weatherSize);
        tag.putInt("Care", care);
        tag.putBoolean("Alone", alone);
        tag.putInt("NanoFrame", nanoFrame);
        tag.putString("Backdrop", backdropBlock);
        tag.putInt("BackdropWalls", backdropWalls);
        tag.putInt("Rim", rimStyle);
        tag.putString("RimBlock", rimBlockId);
        tag.putInt("Glass", glassStyle);
        tag.putString("GlassBlock", glassBlockId);
        tag.putBoolean("GlassTop", glassTopTextured);
        tag.putInt("WaterLevel", waterLevel);
        tag.putInt("Bright", interiorLight);
        // "FlatTerrain" is the older boolean form of "Relief".
        tag.putBoolean("FlatTerrain", relief > 0);
        tag.putInt("Relief", relief);
        tag.putInt("CaveMode", caveMode);
        tag.putBoolean("Plate", plate);
        tag.putString("Plaque", plaque);
        tag.putString("Plaque2", plaque2);
        tag.putInt("PlateFinish", plateFinish);
        tag.putString("PlaqueFace", plaqueFace.getSerializedName());
        tag.putBoolean("TerrainUnder", terrainUnderground);
        tag.putLong("MasterPos", masterPos.asLong());
        tag.putInt("OffX", groupOffset.getX());
        tag.putInt("OffY", groupOffset.getY());
        tag.putInt("OffZ", groupOffset.getZ());
        long[] members = memberOffsets.stream()
                .mapToLong(v -> BlockPos.asLong(v.getX(), v.getY(), v.getZ()))
                .toArray();
        tag.put("Members", new LongArrayTag(members));
        CompoundTag scales = new CompoundTag();
        for (Map.Entry<UUID, Float> e : mobScales.entrySet()) scales.putFloat(e.getKey().toString(), e.getValue());
        tag.put("MobScales", scales);
    }

    /** Reads this entity's fields plus any client view data (shared by load and sync). */
    protected void readTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Most keys are read only when present, so a partial tag keeps the other fields;
        // groupOffset is always reset, falling back to zero for missing keys.
        if (tag.contains("HabitatId")) habitatId = tag.getLongOr("HabitatId", 0L);
        if (tag.contains("Size")) interiorSize = tag.getIntOr("Size", 0);
        if (tag.contains("Biome")) biomeId = tag.getStringOr("Biome", "");
        readPlaque(tag);
        if (tag.contains("Weather")) weatherId = HabitatWeather.byId(tag.getStringOr("Weather", "")).id();
        if (tag.contains("LightningSeconds")) lightningSeconds = HabitatWeather.clampLightningSeconds(tag.getIntOr("LightningSeconds", 0));
        if (tag.contains("StormRain")) stormRain = tag.getBooleanOr("StormRain", false);
        if (tag.contains("WeatherDensity")) weatherDensity = HabitatWeather.clampDensity(tag.getIntOr("WeatherDensity", 0));
        if (tag.contains("Alone")) alone = tag.getBooleanOr("Alone", false);
        if (tag.contains("NanoFrame")) nanoFrame = Math.max(-1, Math.min(15, tag.getIntOr("NanoFrame", 0)));
        if (tag.contains("Backdrop")) backdropBlock = tag.getStringOr("Backdrop", "");
        if (tag.contains("BackdropWalls")) backdropWalls = tag.getIntOr("BackdropWalls", 0) & 0x1F;
        if (tag.contains("Care")) care = tag.getIntOr("Care", 0) & 7;
        if (tag.contains("WeatherSize")) weatherSize = HabitatWeather.clampSize(tag.getIntOr("WeatherSize", 0));
        if (tag.contains("LightningSound")) lightningSound = tag.getBooleanOr("LightningSound", false);
        if (tag.contains("Rim")) rimStyle = tag.getIntOr("Rim", 0);
        if (tag.contains("RimBlock")) rimBlockId = tag.getStringOr("RimBlock", "");
        if (tag.contains("Glass")) glassStyle = TankGlass.clamp(tag.getIntOr("Glass", 0));
        if (tag.contains("GlassBlock")) glassBlockId = tag.getStringOr("GlassBlock", "");
        if (tag.contains("GlassTop")) glassTopTextured = tag.getBooleanOr("GlassTop", false);
        if (tag.contains("WaterLevel")) waterLevel = tag.getIntOr("WaterLevel", 0);
        if (tag.contains("Bright")) interiorLight = tag.getIntOr("Bright", 0);
        // Falls back to the older "FlatTerrain" flag.
        relief = tag.getIntOr("Relief", tag.getBooleanOr("FlatTerrain", false) ? 1 : 0);
        if (tag.contains("CaveMode")) caveMode = tag.getIntOr("CaveMode", 0);
        if (tag.contains("TerrainUnder")) terrainUnderground = tag.getBooleanOr("TerrainUnder", false);
        if (tag.contains("MasterPos")) masterPos = BlockPos.of(tag.getLongOr("MasterPos", 0L));
        groupOffset = new Vec3i(tag.getIntOr("OffX", 0), tag.getIntOr("OffY", 0), tag.getIntOr("OffZ", 0));
        if (tag.contains("Members")) {
            memberOffsets = new HashSet<>();
            for (long l : tag.getLongArray("Members").orElse(new long[0])) {
                BlockPos p = BlockPos.of(l);
                memberOffsets.add(new Vec3i(p.getX(), p.getY(), p.getZ()));
            }
            // A Members key with no entries still leaves the zero cell, so the slice counts as a
            // single-member group.
            if (memberOffsets.isEmpty()) memberOffsets.add(Vec3i.ZERO);
        }
        // Scales are merged into the existing map rather than replacing it; keys that are not
        // UUIDs are skipped.
        CompoundTag scales = tag.getCompoundOrEmpty("MobScales");
        for (String key : scales.keySet()) {
            try { mobScales.put(UUID.fromString(key), scales.getFloatOr(key, 1.0F)); }
            catch (IllegalArgumentException ignored) {}
        }
        // The View* keys appear only in sync tags, never in saved data; each one that arrives
        // bumps clientBlockVersion.
        if (tag.contains("ViewEntities")) {
            clientEntities = tag.getListOrEmpty("ViewEntities");
            clientGameTime = tag.getLongOr("ViewTime", 0L);
            if (level != null && level.isClientSide()) observeViewClock(clientGameTime, level.getGameTime());
        }
        if (tag.contains("ViewBE")) {
            clientBlockEntities = tag.getListOrEmpty("ViewBE");
            clientBlockVersion++;
        }
        if (tag.contains("ViewPaint")) {
            CompoundTag paint = tag.getCompoundOrEmpty("ViewPaint");
            ListTag names = paint.getListOrEmpty("Biomes");
            int[] cells = paint.getIntArray("Cells").orElse(new int[0]);
            var map = new Int2ObjectOpenHashMap<Identifier>();
            // Biome indexes at or beyond the name list are skipped, as are names that do not
            // parse.
            for (int i = 0; i + 1 < cells.length; i += 2)       // (cell, biome index) pairs
                if (cells[i + 1] < names.size()) {
                    var id = Identifier.tryParse(names.getStringOr(cells[i + 1], ""));
                    if (id != null) map.put(cells[i], id);
                }
            clientPaint = map;
            clientBlends = pairs(paint.getIntArray("Blends").orElse(new int[0]));
            clientShaped = pairs(paint.getIntArray("Shaped").orElse(new int[0]));
            clientBlockVersion++;
        }
        if (tag.contains("ViewBlocks")) {
            // The mask uses size, form and span, which were already read from this same tag above.
            clientBlocks = tag.getIntArray("ViewBlocks").orElse(new int[0]);
            // Round and form tanks mask the received blocks to their shape.
            if (isRound())
                RoundMask.maskClient(clientBlocks, size(), roundShape());
            else if (form() != null)
                FormMask.maskClient(clientBlocks, size(),
                        form(), formFacing(), formSpan());
            clientBlockVersion++;
        }
        if (tag.contains("OpenFaces")) clientOpenFaces = tag.getByteOr("OpenFaces", (byte) 0);
        if (tag.contains("Lit")) clientLit = tag.getBooleanOr("Lit", false);
    }

    /** Full snapshot: fields plus, on the server, entities, blocks, block entities and paint. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full tag carries the whole view on every call.
        CompoundTag tag = new CompoundTag();
        writeTag(tag, registries);
        if (level instanceof ServerLevel && hasHabitat()) {
            // Start the full-NBT cache afresh so every entity's data is included.
            entityFullNbt.clear();
            tag.put("ViewEntities", buildEntitySnapshots());
            tag.putLong("ViewTime", level.getGameTime());
            tag.putIntArray("ViewBlocks", serializeBlocks());
            tag.put("ViewBE", serializeBlockEntities());
            CompoundTag paint = serializePaint();
            // The paint's hash is recorded so the next packet leaves out paint that has not
            // changed.
            sentPaintHash = paint.hashCode();
            tag.put("ViewPaint", paint);
            tag.putByte("OpenFaces", openFaces());
            tag.putBoolean("Lit", litFromAbove());
        }
        return tag;
    }

    /**
     * Incremental update: the pending entity snapshot always, blocks and block entities only
     * when dirty, paint only when its hash changed.
     */
    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The lambda runs when the packet is built, reading the tank's state at that moment.
        return ClientboundBlockEntityDataPacket.create(this, (be, registries) -> {
            TerrariumBlockEntity t = (TerrariumBlockEntity) be;
            CompoundTag tag = new CompoundTag();
            t.writeTag(tag, registries);
            if (t.level instanceof ServerLevel && t.hasHabitat()) {
                tag.put("ViewEntities", t.pendingEntities);
                tag.putLong("ViewTime", t.level.getGameTime());
                tag.putByte("OpenFaces", t.openFaces());
                tag.putBoolean("Lit", t.litFromAbove());
                if (t.blocksDirty) {
                    tag.putIntArray("ViewBlocks", t.serializeBlocks());
                    tag.put("ViewBE", t.serializeBlockEntities());
                    // The dirty flag is cleared only once the blocks are in the packet, so it
                    // means "not yet sent".
                    t.blocksDirty = false;
                }
                // Paint is serialized on every packet so its hash can be compared with the last
                // one sent.
                CompoundTag paint = t.serializePaint();
                if (paint.hashCode() != t.sentPaintHash) {
                    t.sentPaintHash = paint.hashCode();
                    tag.put("ViewPaint", paint);
                }
            }
            return tag;
        });
    }

    /**
     * Block entities in the slice with their update tags and slice-local positions, for client
     * mirroring. Re-entrant calls return an empty list.
     */
    private ListTag serializeBlockEntities() {
        // A nested scan on the same thread, for example through a block entity's own update tag,
        // gets an empty list.
        if (SCANNING.get()) return new ListTag();
        SCANNING.set(Boolean.TRUE);
        try { return scanBlockEntities(); }
        finally { SCANNING.set(Boolean.FALSE); }
    }

    /**
     * Thread-local, so a scan on one thread does not block scans on another.
     */
    private static final ThreadLocal<Boolean> SCANNING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ListTag scanBlockEntities() {
        ServerLevel habitat = habitatLevel();
        BlockPos o = sliceOrigin();
        int s = size();
        ListTag out = new ListTag();
        // The 48 KiB budget is shared by the whole slice; single entries over 4096 bytes are
        // skipped without using it.
        int totalBytes = MAX_VIEW_BE_TOTAL_BYTES;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int y = 0; y < s; y++)
            for (int z = 0; z < s; z++)
                for (int x = 0; x < s; x++) {
                    mp.set(o.getX() + x, o.getY() + y, o.getZ() + z);
                    if (!habitat.getBlockState(mp).hasBlockEntity()) continue;
                    BlockEntity be = habitat.getBlockEntity(mp);
                    // Nested tanks are skipped.
                    if (be == null || be instanceof TerrariumBlockEntity) continue;
                    CompoundTag data;
                    try { data = be.getUpdateTag(habitat.registryAccess()); }
                    catch (Throwable ignored) { continue; }   // skip this block entity only
                    if (data == null) continue;
                    Identifier type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
                    if (type == null) continue;
                    data.putString("id", type.toString());
                    int bytes = nbtBytes(data);
                    if (bytes < 0 || bytes > MAX_VIEW_BE_BYTES) continue;
                    totalBytes -= bytes;
                    // An entry that would bring the remaining budget to zero or below is dropped
                    // and the scan ends with what was added so far.
                    if (totalBytes <= 0) return out;   // budget spent — keep whatever fit
                    CompoundTag entry = new CompoundTag();
                    // Local coordinates fit in a byte because size() is at most 16.
                    entry.putByte("X", (byte) x);
                    entry.putByte("Y", (byte) y);
                    entry.putByte("Z", (byte) z);
                    entry.put("D", data);
                    out.add(entry);
                    if (out.size() >= MAX_VIEW_BLOCK_ENTITIES) return out;
                }
        return out;
    }

    /** Client: applies the server's update packet and refreshes the model. */
    public void onDataPacket(Connection net, ValueInput in) {
        // readTag fills the client fields first, then refreshRoundModel compares them with what
        // was last drawn.
        CompoundTag tag = LegacyTags.read(in);
        readTag(tag, in.lookup());
        refreshRoundModel();
    }

    /** Applies a sync tag and refreshes the model. */
    public void acceptSync(CompoundTag tag, HolderLookup.Provider registries) {
        readTag(tag, registries);
        refreshRoundModel();
    }

    @Override
    public void handleUpdateTag(ValueInput in) {
        // The parent class loads the tag through loadAdditional, so readTag has already run when
        // refreshRoundModel compares.
        super.handleUpdateTag(in);
        refreshRoundModel();
    }
}
