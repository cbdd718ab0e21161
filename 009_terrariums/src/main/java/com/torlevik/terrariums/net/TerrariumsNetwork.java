/*
 * Defines the mod's client–server packet protocol and the server-side handling of terrarium
 * manager requests. The four client-bound payloads carry manager state, the preset list, habitat
 * weather and shaped-water looks, and their handlers pass them straight to client screens or
 * stores. Most server-bound handlers follow the same path: decode, resolve the target terrarium
 * through validate, change it, then call openManager so the player's screen is rebuilt from the
 * server's state. The NanoSelection map is the only shared state. openManager fills it with the
 * nano slot a player opened, and validate reads it back. A player must therefore open the manager
 * on a nano tank before their edits reach any slot but slot 0.
 */
package com.torlevik.terrariums.net;

import com.torlevik.terrariums.BlockTextureSelection;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.TankGlass;
import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.TerrariumsConfig;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.block.PlateFinish;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.block.entity.TankLightBlockEntity;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.ClientHabitatWeather;
import com.torlevik.terrariums.client.ShapedWaterClient;
import com.torlevik.terrariums.client.screen.ManagerScreen;
import com.torlevik.terrariums.client.screen.PresetScreen;
import com.torlevik.terrariums.habitat.HabitatGroups;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.habitat.PresetStore;
import com.torlevik.terrariums.weather.HabitatWeather;
import com.torlevik.terrariums.weather.HabitatWeatherSync;
import com.torlevik.terrariums.world.ShapedWater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's network packets and their handlers. Server-bound packets that address a block
 * are checked against the sender's distance before they change anything.
 */
public final class TerrariumsNetwork {
    /**
     * Only static members and nested records are used, so the class is never instantiated.
     */
    private TerrariumsNetwork() {}

    /** One creature in a terrarium, as the manager shows it. */
    public record MobEntry(UUID uuid, Component name, float scale, float maxScale, boolean calm) {}

    /**
     * Version string handed to the payload registrar for every packet below. The codecs carry no
     * per-field versioning, so any change to a wire layout here should come with a new value, or
     * old and new builds would read each other's bytes out of step.
     */
    private static final String VERSION = "8";


    /** Registers the packets on the mod event bus. */
    public static void init(IEventBus modBus) {
        // Registration is deferred until NeoForge posts RegisterPayloadHandlersEvent on the mod
        // bus, so init must be called with the mod bus, not the game bus, during mod construction.
        modBus.addListener(TerrariumsNetwork::register);
    }

    /**
     * Pairs each payload type with its codec and handler. Client-bound handlers run on the client,
     * so they touch only client classes; server-bound handlers read the sender from the context.
     */
    private static void register(RegisterPayloadHandlersEvent event) {
        // All payloads share the one registrar, so they all carry the same VERSION.
        PayloadRegistrar r = event.registrar(VERSION);
        // The first four registrations are the only payloads the server sends; everything from
        // SetScale onward is a request from the client.
        r.playToClient(ManagerData.TYPE, ManagerData.STREAM_CODEC, ManagerData::handle);
        r.playToClient(PresetList.TYPE, PresetList.STREAM_CODEC, PresetList::handle);
        r.playToClient(HabitatWeatherData.TYPE, HabitatWeatherData.STREAM_CODEC, HabitatWeatherData::handle);
        r.playToClient(ShapedWaterData.TYPE, ShapedWaterData.STREAM_CODEC, ShapedWaterData::handle);
        // Each server-bound payload must appear here, or the client cannot send it; adding a
        // record without a line in this list leaves it unusable.
        r.playToServer(SetScale.TYPE, SetScale.STREAM_CODEC, SetScale::handle);
        r.playToServer(StoreMob.TYPE, StoreMob.STREAM_CODEC, StoreMob::handle);
        r.playToServer(AddMob.TYPE, AddMob.STREAM_CODEC, AddMob::handle);
        r.playToServer(EnterHabitat.TYPE, EnterHabitat.STREAM_CODEC, EnterHabitat::handle);
        r.playToServer(SetPlateText.TYPE, SetPlateText.STREAM_CODEC, SetPlateText::handle);
        r.playToServer(SetCare.TYPE, SetCare.STREAM_CODEC, SetCare::handle);
        r.playToServer(SetAlone.TYPE, SetAlone.STREAM_CODEC, SetAlone::handle);
        r.playToServer(SetBackdrop.TYPE, SetBackdrop.STREAM_CODEC, SetBackdrop::handle);
        r.playToServer(SetNanoFrame.TYPE, SetNanoFrame.STREAM_CODEC, SetNanoFrame::handle);
        r.playToServer(SetTankSize.TYPE, SetTankSize.STREAM_CODEC, SetTankSize::handle);
        r.playToServer(SetBiome.TYPE, SetBiome.STREAM_CODEC, SetBiome::handle);
        r.playToServer(SetCaveMode.TYPE, SetCaveMode.STREAM_CODEC, SetCaveMode::handle);
        r.playToServer(ReleaseMob.TYPE, ReleaseMob.STREAM_CODEC, ReleaseMob::handle);
        r.playToServer(ToggleCalm.TYPE, ToggleCalm.STREAM_CODEC, ToggleCalm::handle);
        r.playToServer(CenterMob.TYPE, CenterMob.STREAM_CODEC, CenterMob::handle);
        r.playToServer(AddMobType.TYPE, AddMobType.STREAM_CODEC, AddMobType::handle);
        r.playToServer(InteriorDistance.TYPE, InteriorDistance.STREAM_CODEC, InteriorDistance::handle);
        r.playToServer(DeleteMob.TYPE, DeleteMob.STREAM_CODEC, DeleteMob::handle);
        r.playToServer(SetWaterLevel.TYPE, SetWaterLevel.STREAM_CODEC, SetWaterLevel::handle);
        r.playToServer(SetBrightness.TYPE, SetBrightness.STREAM_CODEC, SetBrightness::handle);
        r.playToServer(SetFlatTerrain.TYPE, SetFlatTerrain.STREAM_CODEC, SetFlatTerrain::handle);
        r.playToServer(ClearMobs.TYPE, ClearMobs.STREAM_CODEC, ClearMobs::handle);
        r.playToServer(PickUpTank.TYPE, PickUpTank.STREAM_CODEC, PickUpTank::handle);
        r.playToServer(NudgeTerrain.TYPE, NudgeTerrain.STREAM_CODEC, NudgeTerrain::handle);
        r.playToServer(PresetAction.TYPE, PresetAction.STREAM_CODEC, PresetAction::handle);
        r.playToServer(ClearLoose.TYPE, ClearLoose.STREAM_CODEC, ClearLoose::handle);
        r.playToServer(SetRimStyle.TYPE, SetRimStyle.STREAM_CODEC, SetRimStyle::handle);
        r.playToServer(SetGlassStyle.TYPE, SetGlassStyle.STREAM_CODEC, SetGlassStyle::handle);
        r.playToServer(SetLightStyle.TYPE, SetLightStyle.STREAM_CODEC, SetLightStyle::handle);
        r.playToServer(GenerateTerrain.TYPE, GenerateTerrain.STREAM_CODEC, GenerateTerrain::handle);
        r.playToServer(SetWeather.TYPE, SetWeather.STREAM_CODEC, SetWeather::handle);
        r.playToServer(SetGlobeSnow.TYPE, SetGlobeSnow.STREAM_CODEC, SetGlobeSnow::handle);
    }

    /**
     * Builds a payload type whose id is TerrariumsMod.id(path), e.g. "set_scale". Each path must
     * be unique, because two records sharing a path would register the same id twice.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(TerrariumsMod.id(path));
    }

    /** Sends a terrarium's settings and residents to a player's manager screen. */
    public static void openManager(ServerPlayer player, TerrariumBlockEntity be) {
        // Server-side gate: refuse even when a client asks while the manager is disabled.
        if (TerrariumsConfig.managerDisabled()) return;
        // Builds one row per resident: its UUID, display name, the scale the tank stores for it,
        // the largest scale that fits a tank of this size, and whether it is calmed.
        List<MobEntry> entries = new ArrayList<>();
        for (LivingEntity mob : be.residents()) {
            entries.add(new MobEntry(mob.getUUID(), mob.getDisplayName(),
                    be.scaleFor(mob.getUUID()), TerrariumBlockEntity.maxScaleFor(mob, be.size()),
                    be.isCalm(mob.getUUID())));
        }
        // Arguments follow the ManagerData component order exactly; a swapped int goes unnoticed
        // by the compiler. terrainGenerationAllowed is the inverse of the config switch.
        // NanoSelection.remember runs here as a side effect, so each time the manager opens, the
        // player's remembered nano slot is refreshed for later requests.
        PacketDistributor.sendToPlayer(player, new ManagerData(be.getBlockPos(), be.size(), be.biomeId(), be.isAquarium(), be.waterLevel(), be.maxWaterLevel(), be.relief(), be.caveMode(), be.weatherId(), be.lightningSeconds(), be.stormRain(), be.lightningSound(), be.weatherDensity(), be.weatherSize(), TerrariumsConfig.terrainGenerationDisabled() == false, be.interiorLight(), entries, NanoSelection.remember(player, be), be.care(), be.alone(), be.backdropBlock(), be.backdropWalls(), be.nanoFrame()));
    }

    /** Remembers which nano slot each player last opened the manager for. */
    public static final class NanoSelection {
        /**
         * Static holder only; the state lives in SLOTS.
         */
        private NanoSelection() {}
        /**
         * Maps a player's UUID to the nano slot they last opened. A ConcurrentHashMap tolerates
         * access from more than one thread. An entry stays until that player opens the manager on
         * something that is not a nano tank.
         */
        private static final Map<UUID, Integer> SLOTS = new ConcurrentHashMap<>();
        /** Records the nano slot being edited, or forgets it; returns the slot or {@code -1}. */
        static int remember(ServerPlayer player, TerrariumBlockEntity be) {
            // The block at the terrarium's own position decides the case. If it is a nano tank,
            // slotOf reports which of its slots holds this terrarium; otherwise the slot is -1.
            int slot = player.level().getBlockEntity(be.getBlockPos()) instanceof NanoTankBlockEntity nano ? nano.slotOf(be) : -1;
            // A negative slot removes the entry, so a slot left over from an earlier nano tank
            // cannot leak into edits on a regular tank.
            if (slot >= 0) SLOTS.put(player.getUUID(), slot);
            else SLOTS.remove(player.getUUID());
            // The caller puts this value into ManagerData, where -1 crosses the wire as 0 because
            // of the +1 offset.
            return slot;
        }

        /**
         * Players with no entry get slot 0, so validate on a nano tank addresses its first slot
         * until the manager has recorded another.
         */
        static int of(ServerPlayer player) {
            return SLOTS.getOrDefault(player.getUUID(), 0);
        }
    }

    public static void sendHabitatWeather(ServerPlayer player, TerrariumBlockEntity be) {
        // Member offsets are turned into BlockPos values and sorted by Y, then X, then Z, so the
        // list does not depend on the set's iteration order. For example, (1,0,0), (0,1,0),
        // (0,0,0) becomes (0,0,0), (1,0,0), (0,1,0).
        List<BlockPos> members = be.memberOffsetsView().stream()
                .map(v -> new BlockPos(v.getX(), v.getY(), v.getZ()))
                .sorted(Comparator.comparingInt(BlockPos::getY)
                        .thenComparingInt(BlockPos::getX)
                        .thenComparingInt(BlockPos::getZ))
                .toList();
        // Bundles the habitat's current weather, storm flags, id, size and sorted member layout
        // into one client payload.
        HabitatWeatherData data = new HabitatWeatherData(
                be.weatherId(), be.lightningSeconds(), be.stormRain(), be.lightningSound(),
                be.habitatId(), be.size(), members);
        // The data is handed to HabitatWeatherSync before it is sent, so the synced record and the
        // packet hold the same object.
        HabitatWeatherSync.remember(player, be, data);
        // Delegates to the overload below for the actual send.
        sendHabitatWeather(player, data);
    }

    /**
     * Sends a prepared payload without recording it, for callers that already hold the data.
     */
    public static void sendHabitatWeather(ServerPlayer player, HabitatWeatherData data) {
        PacketDistributor.sendToPlayer(player, data);
    }

    /** The server player who sent a packet, or null. */
    @Nullable
    private static ServerPlayer sender(IPayloadContext ctx) {
        // On the server the context's player is the ServerPlayer who sent the packet; any other
        // kind of player yields null, and every handler treats that as "ignore".
        return ctx.player() instanceof ServerPlayer player ? player : null;
    }

    /** The terrarium behind an address — the tank's own, or the remembered nano slot's. */
    @Nullable
    private static TerrariumBlockEntity validate(IPayloadContext ctx, BlockPos pos) {
        // The checks run in order: a sender exists, the manager is enabled, the player is within
        // reach, a block entity is present, and it resolves to a terrarium. The first failure
        // returns null and the handler does nothing.
        ServerPlayer player = sender(ctx);
        if (player == null) return null;
        // The server, not the client, enforces the manager switch.
        if (TerrariumsConfig.managerDisabled()) return null;
        // The limit is a squared distance to the block's centre: 64 means 8 blocks. A player 7
        // blocks away gives 49 and passes; one 8.1 blocks away gives about 65.6 and is refused.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0) return null;
        // A null block entity fails the instanceof, so an empty position returns null.
        if (!(player.level().getBlockEntity(pos) instanceof BlockEntity entity)) return null;
        // For a nano tank, the address is the block, but the terrarium is the one in the player's
        // remembered slot (0 if none). The result is whatever nano.tank returns for that slot, so
        // callers still check for null.
        if (entity instanceof NanoTankBlockEntity nano) return nano.tank(NanoSelection.of(player));
        // Any other block entity type is rejected.
        return entity instanceof TerrariumBlockEntity be ? be : null;
    }

    /** Everything the manager needs to draw one terrarium. */
    public record ManagerData(BlockPos pos, int size, String biome, boolean aquarium, int waterLevel, int maxWaterLevel,
                              int relief, int caveMode, String weather, int lightningSeconds, boolean stormRain,
                              boolean lightningSound, int weatherDensity, int weatherSize,
                              boolean terrainGenerationAllowed, int interiorLight, List<MobEntry> entries, int nanoSlot, int care, boolean alone, String backdrop, int backdropWalls, int nanoFrame) implements CustomPacketPayload {
        /**
         * Client-bound snapshot of everything the manager screen draws. The writer and reader
         * below must list the fields in the same order and with the same encodings.
         */
        public static final CustomPacketPayload.Type<ManagerData> TYPE = payloadType("manager_data");

        /**
         * The writer and reader are hand-written in parallel; inserting a field means changing
         * both at the same place in the sequence, or every later field is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ManagerData> STREAM_CODEC = StreamCodec
                .of(
                        (buf, msg) -> {
                            // Position is echoed back so later requests from the screen can
                            // address this tank.
                            buf.writeBlockPos(msg.pos);
                            buf.writeVarInt(msg.size);
                            // Biome id as a string, the form SetBiome stores with setBiomeId.
                            buf.writeUtf(msg.biome);
                            buf.writeBoolean(msg.aquarium);
                            buf.writeVarInt(msg.waterLevel);
                            buf.writeVarInt(msg.maxWaterLevel);
                            buf.writeVarInt(msg.relief);
                            buf.writeVarInt(msg.caveMode);
                            // Weather id string; HabitatWeather.byId maps it back on the server.
                            buf.writeUtf(msg.weather);
                            buf.writeVarInt(msg.lightningSeconds);
                            buf.writeBoolean(msg.stormRain);
                            buf.writeBoolean(msg.lightningSound);
                            buf.writeVarInt(msg.weatherDensity);
                            buf.writeVarInt(msg.weatherSize);
                            // Tells the screen whether terrain generation is allowed on this
                            // server; the server enforces the same switch in PresetAction.
                            buf.writeBoolean(msg.terrainGenerationAllowed);
                            // Offset by one, as SetBrightness does, so a light value of -1 goes on
                            // the wire as 0; the reader subtracts one.
                            buf.writeVarInt(msg.interiorLight + 1);
                            // The entry count precedes the entries so the reader knows how many to
                            // read.
                            buf.writeVarInt(msg.entries.size());
                            for (MobEntry e : msg.entries) {
                                buf.writeUUID(e.uuid);
                                // Names are full chat components, encoded with the registry-aware
                                // component codec; that is why this codec uses
                                // RegistryFriendlyByteBuf.
                                ComponentSerialization.STREAM_CODEC.encode(buf, e.name);
                                buf.writeFloat(e.scale);
                                buf.writeFloat(e.maxScale);
                                buf.writeBoolean(e.calm);
                            }
                            // The nano slot is -1 for non-nano tanks, so it is offset by one like
                            // the light level.
                            buf.writeVarInt(msg.nanoSlot + 1);
                            buf.writeVarInt(msg.care);
                            buf.writeBoolean(msg.alone);
                            buf.writeUtf(msg.backdrop);
                            buf.writeVarInt(msg.backdropWalls);
                            // The frame index may be -1, as SetNanoFrame allows, so it too is
                            // offset by one.
                            buf.writeVarInt(msg.nanoFrame + 1);},
                        buf -> {
                            // Reads mirror the writes one for one: fixed fields, the offset light
                            // value, the entry list, then the trailing nano fields.
                            BlockPos pos = buf.readBlockPos();
                            int size = buf.readVarInt();
                            String biome = buf.readUtf();
                            boolean aquarium = buf.readBoolean();
                            int waterLevel = buf.readVarInt();
                            int maxWaterLevel = buf.readVarInt();
                            int relief = buf.readVarInt();
                            int caveMode = buf.readVarInt();
                            String weather = buf.readUtf();
                            int lightningSeconds = buf.readVarInt();
                            boolean stormRain = buf.readBoolean();
                            boolean lightningSound = buf.readBoolean();
                            int weatherDensity = buf.readVarInt();
                            int weatherSize = buf.readVarInt();
                            boolean terrainGenerationAllowed = buf.readBoolean();
                            // Undoes the +1 applied when writing; 0 on the wire becomes -1.
                            int interiorLight = buf.readVarInt() - 1;
                            int n = buf.readVarInt();
                            // The list is pre-sized to the count just read.
                            List<MobEntry> entries = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) {
                                // Java evaluates arguments left to right, so the reads happen in
                                // the written order: UUID, name, scale, max scale, calm.
                                entries.add(new MobEntry(buf.readUUID(),
                                        ComponentSerialization.STREAM_CODEC.decode(buf),
                                        buf.readFloat(), buf.readFloat(), buf.readBoolean()));
                            }
                            // Undoes the +1 offset; a regular tank's 0 becomes -1 again.
                            int nanoSlot = buf.readVarInt() - 1;
                            int care = buf.readVarInt();
                            boolean alone = buf.readBoolean();
                            String backdrop = buf.readUtf();
                            int backdropWalls = buf.readVarInt();
                            // Same offset reversal for the frame index.
                            int nanoFrame = buf.readVarInt() - 1;
                            return new ManagerData(pos, size, biome, aquarium, waterLevel, maxWaterLevel, relief, caveMode, weather, lightningSeconds, stormRain, lightningSound, weatherDensity, weatherSize, terrainGenerationAllowed, interiorLight, entries, nanoSlot, care, alone, backdrop, backdropWalls, nanoFrame);});

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(ManagerData msg, IPayloadContext ctx) {
            // Runs on the client and hands the whole snapshot to the manager screen, which is
            // reopened or refreshed from it.
            ManagerScreen.open(msg);
        }
    }

    /** One habitat's weather and member layout, sent to players inside that habitat. */
    public record HabitatWeatherData(String weather, int lightningSeconds, boolean stormRain,
                                     boolean lightningSound, long habitatId, int size,
                                     List<BlockPos> members) implements CustomPacketPayload {
        /**
         * Client-bound weather snapshot for one habitat, built by sendHabitatWeather.
         */
        public static final CustomPacketPayload.Type<HabitatWeatherData> TYPE = payloadType("habitat_weather_data");

        public static final StreamCodec<RegistryFriendlyByteBuf, HabitatWeatherData> STREAM_CODEC = StreamCodec
                .of(
                        (buf, msg) -> {
                            buf.writeUtf(msg.weather);
                            buf.writeVarInt(msg.lightningSeconds);
                            buf.writeBoolean(msg.stormRain);
                            buf.writeBoolean(msg.lightningSound);
                            // Habitat id as a full 8-byte long, since it is compared exactly
                            // against the id in a player's persisted data.
                            buf.writeLong(msg.habitatId);
                            buf.writeVarInt(msg.size);
                            // Members are written as a count followed by that many positions, in
                            // the sorted order built by sendHabitatWeather.
                            buf.writeVarInt(msg.members.size());
                            for (BlockPos member : msg.members) buf.writeBlockPos(member);},
                        buf -> {
                            String weather = buf.readUtf();
                            int lightningSeconds = buf.readVarInt();
                            boolean stormRain = buf.readBoolean();
                            boolean lightningSound = buf.readBoolean();
                            long habitatId = buf.readLong();
                            int size = buf.readVarInt();
                            // The reader keeps the count within 0 to 64: a negative count gives an
                            // empty list, and 70 gives 64.
                            int count = Math.min(64, Math.max(0, buf.readVarInt()));
                            List<BlockPos> members = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) members.add(buf.readBlockPos());
                            return new HabitatWeatherData(weather, lightningSeconds, stormRain,
                                    lightningSound, habitatId, size, members);
                        });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(HabitatWeatherData msg, IPayloadContext ctx) {
            // Runs on the client; the snapshot goes straight to the client-side habitat weather
            // state.
            ClientHabitatWeather.apply(msg);
        }
    }

    /** Resize one resident, clamped to what fits the tank. */
    public record SetScale(BlockPos pos, UUID uuid, float scale) implements CustomPacketPayload {
        /**
         * Payload type for a request to resize one resident.
         */
        public static final CustomPacketPayload.Type<SetScale> TYPE = payloadType("set_scale");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetScale> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUUID(msg.uuid);
                    buf.writeFloat(msg.scale);
                },
                buf -> new SetScale(buf.readBlockPos(), buf.readUUID(), buf.readFloat()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Only terrariums that already have a habitat can be resized, because the resident is
         * looked up in the habitat level.
         */
        public static void handle(SetScale msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null || !be.hasHabitat()) return;
            // Residents live in the habitat dimension, so the entity is looked up there by UUID,
            // not in the player's level.
            Entity entity = HabitatManager.habitatLevel(player.level().getServer()).getEntity(msg.uuid);
            // If the resident is not found, the upper bound falls back to 4.
            float max = entity != null ? TerrariumBlockEntity.maxScaleFor(entity, be.size()) : 4f;
            // Clamps to the range 0.25 to max. With max 2.5, a request of 10 becomes 2.5 and 0.1
            // becomes 0.25. With no entity found, 6 becomes 4.
            float clamped = Math.max(0.25f, Math.min(max, msg.scale));
            // The clamped value is stored under the UUID even when the entity was not found.
            be.setScale(msg.uuid, clamped);
        }
    }

    /** Store a mob from the player's inventory in the terrarium. */
    public record StoreMob(BlockPos pos, UUID uuid) implements CustomPacketPayload {
        /**
         * Payload type for storing a specific inventory mob, named by UUID, into the tank.
         */
        public static final CustomPacketPayload.Type<StoreMob> TYPE = payloadType("store_mob");
        public static final StreamCodec<RegistryFriendlyByteBuf, StoreMob> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUUID(msg.uuid);
                },
                buf -> new StoreMob(buf.readBlockPos(), buf.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The UUID and the player go to storeMobFromInventory; how an item is matched and consumed
         * is up to that method.
         */
        public static void handle(StoreMob msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.storeMobFromInventory(msg.uuid, player);
            // The manager is reopened whether or not anything was stored, so the screen shows the
            // server's resident list.
            openManager(player, be);
        }
    }

    /** Insert a mob from the player's inventory. */
    public record AddMob(BlockPos pos) implements CustomPacketPayload {
        /**
         * Payload type for inserting whatever mob the player's inventory offers, with no UUID
         * chosen.
         */
        public static final CustomPacketPayload.Type<AddMob> TYPE = payloadType("add_mob");
        public static final StreamCodec<RegistryFriendlyByteBuf, AddMob> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBlockPos(msg.pos), buf -> new AddMob(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Unlike StoreMob, no particular mob is named; insertFromInventory picks from the player's
         * inventory.
         */
        public static void handle(AddMob msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // The result is not checked; the refresh below shows whatever changed.
            be.insertFromInventory(player);
            openManager(player, be);
        }
    }

    /** New size for an existing terrarium, snapped to the nearest of 4, 8 and 16. */
    public record SetTankSize(BlockPos pos, int size) implements CustomPacketPayload {
        /**
         * Payload type for changing a terrarium's size.
         */
        public static final CustomPacketPayload.Type<SetTankSize> TYPE = payloadType("set_tank_size");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetTankSize> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.size);
                },
                buf -> new SetTankSize(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The requested size is free-form on the wire and is snapped to 4, 8 or 16 before use.
         */
        public static void handle(SetTankSize msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // The search starts at 16, and a candidate replaces it only when strictly closer. So
            // ties go to 4 between 4 and 8, but to 16 between 8 and 16. Examples: 6 gives 4, 10
            // gives 8, 12 gives 16, -5 gives 4, 100 gives 16.
            int size = 16;
            for (int candidate : new int[]{4, 8, 16}) {
                if (Math.abs(candidate - msg.size) < Math.abs(size - msg.size)) size = candidate;
            }
            // Resizing goes through HabitatGroups at the addressed position, and only when the
            // snapped size differs, so reselecting the current size changes nothing.
            if (size != be.size()) HabitatGroups.resize(player.level(), msg.pos, size);
            // The refresh reports whatever size the block entity holds after the resize.
            openManager(player, be);
        }
    }

    /**
     * The biome the habitat is set to. Its ID is validated against the registry so only a
     * real biome can be set.
     */
    public record SetBiome(BlockPos pos, String biome) implements CustomPacketPayload {
        /**
         * Payload type for setting a habitat's biome by id string.
         */
        public static final CustomPacketPayload.Type<SetBiome> TYPE = payloadType("set_biome");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetBiome> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUtf(msg.biome);
                },
                buf -> new SetBiome(buf.readBlockPos(), buf.readUtf()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Malformed or unknown biome ids are dropped silently; no refresh is sent in those cases.
         */
        public static void handle(SetBiome msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // tryParse returns null for strings that are not valid identifiers, such as ones with
            // uppercase letters or spaces.
            Identifier id = Identifier.tryParse(msg.biome);
            if (id == null) return; // not a valid id: ignore
            // The lookup uses the running server's biome registry, so datapack biomes count as
            // known.
            boolean known = player.level().getServer()
                    .registryAccess().lookupOrThrow(Registries.BIOME).containsKey(id);
            if (!known) return; // not in the server's biome registry
            // The parsed form is stored, not the raw text: "plains" parses with the default
            // namespace and is saved as "minecraft:plains".
            be.setBiomeId(id.toString());
            openManager(player, be);
        }
    }

    /** Switch a habitat between snow and clear weather. */
    public record SetGlobeSnow(BlockPos pos, boolean snow, int density, int size, boolean manager)
            implements CustomPacketPayload {
        /**
         * Payload type for the snow toggle; it also carries the weather density and size to apply.
         */
        public static final CustomPacketPayload.Type<SetGlobeSnow> TYPE = payloadType("set_globe_snow");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetGlobeSnow> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeBoolean(msg.snow);
                    buf.writeVarInt(msg.density);
                    buf.writeVarInt(msg.size);
                    buf.writeBoolean(msg.manager);
                },
                buf -> new SetGlobeSnow(buf.readBlockPos(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The snow flag picks between the two fixed weathers. The lightning settings are kept from
         * the current state, while density and size come from the packet.
         */
        public static void handle(SetGlobeSnow msg, IPayloadContext ctx) {
            ServerPlayer requester = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || requester == null) return;
            be.setWeather((msg.snow ? HabitatWeather.SNOW : HabitatWeather.CLEAR).id(),
                    be.lightningSeconds(), be.stormRain(), be.lightningSound(),
                    msg.density, msg.size);
            // Every online player standing in the habitat dimension whose persisted habitat id
            // matches this terrarium's habitat gets a fresh weather snapshot, so the change shows
            // at once for those inside.
            for (ServerPlayer player : requester.level().getServer().getPlayerList().getPlayers()) {
                // getCompoundOrEmpty gives an empty tag when the player has no PlayerPersisted
                // data, so the id read below falls back to the default.
                CompoundTag persisted = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
                if (player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)
                        && persisted.getLongOr("TerrariumsHabitatId", 0L)
                                == be.habitatId()) sendHabitatWeather(player, be);
            }
            // The manager flag lets the caller skip the refresh, for requests sent while the
            // manager screen is not open.
            if (msg.manager) openManager(requester, be);
        }
    }

    /** Habitat weather and storm settings for one terrarium habitat. */
    public record SetWeather(BlockPos pos, String weather, int lightningSeconds, boolean stormRain,
                             boolean lightningSound, int density, int size)
            implements CustomPacketPayload {
        /**
         * Payload type for setting the full weather: id, lightning interval, storm flags, density
         * and size.
         */
        public static final CustomPacketPayload.Type<SetWeather> TYPE = payloadType("set_weather");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetWeather> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUtf(msg.weather);
                    buf.writeVarInt(msg.lightningSeconds);
                    buf.writeBoolean(msg.stormRain);
                    buf.writeBoolean(msg.lightningSound);
                    buf.writeVarInt(msg.density);
                    buf.writeVarInt(msg.size);
                },
                buf -> new SetWeather(buf.readBlockPos(), buf.readUtf(), buf.readVarInt(),
                        buf.readBoolean(), buf.readBoolean(), buf.readVarInt(),
                        buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Same shape as SetGlobeSnow, except every weather field comes from the packet and the
         * manager is always refreshed.
         */
        public static void handle(SetWeather msg, IPayloadContext ctx) {
            ServerPlayer requester = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || requester == null) return;
            // The raw string is mapped through HabitatWeather.byId, and the canonical id of the
            // result is stored, not the client's text.
            HabitatWeather weather = HabitatWeather.byId(msg.weather);
            be.setWeather(weather.id(), msg.lightningSeconds, msg.stormRain,
                    msg.lightningSound, msg.density, msg.size);
            // Pushes the new weather to each player currently inside this habitat, using the same
            // persisted-id test as SetGlobeSnow.
            for (ServerPlayer player : requester.level().getServer().getPlayerList().getPlayers()) {
                CompoundTag persisted = player.getPersistentData()
                        .getCompoundOrEmpty("PlayerPersisted");
                if (player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)
                        && persisted.getLongOr("TerrariumsHabitatId", 0L)
                                == be.habitatId()) sendHabitatWeather(player, be);
            }
            // The requester's manager is refreshed even when the requester is not inside the
            // habitat.
            openManager(requester, be);
        }
    }

    /** Which of the three cave styles this terrarium's land uses. */
    public record SetCaveMode(BlockPos pos, int mode) implements CustomPacketPayload {
        /**
         * Payload type for choosing one of three cave modes.
         */
        public static final CustomPacketPayload.Type<SetCaveMode> TYPE = payloadType("set_cave_mode");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetCaveMode> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.mode);
                },
                buf -> new SetCaveMode(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(SetCaveMode msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // floorMod maps any integer into 0 to 2, even negative ones: -1 gives 2, 3 gives 0, 5
            // gives 2.
            be.setCaveMode(Math.floorMod(msg.mode, 3));
            openManager(player, be);
        }
    }

    /** The rim style and rim block of a terrarium. */
    public record SetRimStyle(BlockPos pos, int style, String block) implements CustomPacketPayload {
        /**
         * Payload type for the rim style index and the rim block id.
         */
        public static final CustomPacketPayload.Type<SetRimStyle> TYPE = payloadType("set_rim_style");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetRimStyle> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.style);
                    // Both sides cap the block string at 256 characters; the reader rejects a
                    // longer string while decoding.
                    buf.writeUtf(msg.block, 256);
                },
                buf -> new SetRimStyle(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(256)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Style and block are each checked; either failing drops the request without a refresh.
         */
        public static void handle(SetRimStyle msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            int style = msg.style;
            // The style must be a valid index into TankRims, from 0 to count minus one.
            if (style < 0 || style >= TankRims.count()) return;
            // normalize returns null for block strings it rejects; otherwise its normalized form,
            // not the raw text, is stored.
            String block = BlockTextureSelection.normalize(msg.block);
            if (block == null) return;
            be.setRimStyle(style, block);
            openManager(player, be);
        }
    }

    /** The chosen glass set: which variant, which block, and whether the top is textured. */
    public record SetGlassStyle(BlockPos pos, int style, String block, boolean texturedTop) implements CustomPacketPayload {
        /**
         * Payload type for glass style index, glass block id and the textured-top flag.
         */
        public static final CustomPacketPayload.Type<SetGlassStyle> TYPE = payloadType("set_glass_style");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetGlassStyle> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.style);
                    // Block id capped at 256 characters on both sides, like the rim block.
                    buf.writeUtf(msg.block, 256);
                    buf.writeBoolean(msg.texturedTop);
                },
                buf -> new SetGlassStyle(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(256), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Same checks as SetRimStyle, against the TankGlass index range and the shared block
         * normalizer.
         */
        public static void handle(SetGlassStyle msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // Valid styles run from 0 to TankGlass.count() minus one.
            if (msg.style < 0 || msg.style >= TankGlass.count()) return;
            String block = BlockTextureSelection.normalize(msg.block);
            if (block == null) return;
            be.setGlassStyle(msg.style, block, msg.texturedTop);
            openManager(player, be);
        }
    }

    /** The light strip's shape, colour, and frame block. */
    public record SetLightStyle(BlockPos pos, int style, int colour, String block) implements CustomPacketPayload {
        /**
         * Payload type for a tank light's style, colour and frame block.
         */
        public static final CustomPacketPayload.Type<SetLightStyle> TYPE = payloadType("set_light_style");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetLightStyle> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBlockPos(m.pos);
                    buf.writeVarInt(m.style);
                    // The colour is a fixed four-byte int, not a VarInt, so the reader must use
                    // readInt to match.
                    buf.writeInt(m.colour);
                    buf.writeUtf(m.block, 256);
                },
                buf -> new SetLightStyle(buf.readBlockPos(), buf.readVarInt(), buf.readInt(), buf.readUtf(256)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * This handler addresses a TankLightBlockEntity, not a terrarium, so it does its own
         * checks instead of calling validate. As a result the manager switch and the nano slot
         * play no part, and no manager refresh is sent.
         */
        public static void handle(SetLightStyle m, IPayloadContext ctx) {
            ServerPlayer sender = sender(ctx);
            // The loaded check comes before the block entity lookup. The distance limit is the
            // same 8 blocks (64 squared) to the block centre used by validate.
            if (sender == null || !sender.level().isLoaded(m.pos)
                    || sender.distanceToSqr(m.pos.getX() + 0.5, m.pos.getY() + 0.5, m.pos.getZ() + 0.5) > 64.0) return;
            if (sender.level().getBlockEntity(m.pos) instanceof TankLightBlockEntity be) {
                // An unaccepted block string leaves the light unchanged; style and colour are
                // passed as received.
                String block = BlockTextureSelection.normalize(m.block);
                if (block != null) be.configure(m.style, m.colour, block);
            }
        }
    }

    /** Release one resident from the tank. */
    public record ReleaseMob(BlockPos pos, UUID uuid) implements CustomPacketPayload {
        /**
         * Payload type for releasing one resident by UUID.
         */
        public static final CustomPacketPayload.Type<ReleaseMob> TYPE = payloadType("release_mob");
        public static final StreamCodec<RegistryFriendlyByteBuf, ReleaseMob> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUUID(msg.uuid);
                },
                buf -> new ReleaseMob(buf.readBlockPos(), buf.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * releaseMob gets the player as well as the UUID; the refresh afterwards shows the
         * remaining residents.
         */
        public static void handle(ReleaseMob msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.releaseMob(msg.uuid, player);
            openManager(player, be);
        }
    }

    /** Calm or uncalm one creature. */
    public record ToggleCalm(BlockPos pos, UUID uuid) implements CustomPacketPayload {
        /**
         * Payload type for flipping one resident's calm flag.
         */
        public static final CustomPacketPayload.Type<ToggleCalm> TYPE = payloadType("toggle_calm");
        public static final StreamCodec<RegistryFriendlyByteBuf, ToggleCalm> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUUID(msg.uuid);
                },
                buf -> new ToggleCalm(buf.readBlockPos(), buf.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Flips rather than sets, so two quick packets cancel each other out.
         */
        public static void handle(ToggleCalm msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.toggleCalm(msg.uuid);
            openManager(player, be);
        }
    }

    /** Centre one creature in its tank. */
    public record CenterMob(BlockPos pos, UUID uuid) implements CustomPacketPayload {
        /**
         * Payload type for moving one resident to the tank's centre.
         */
        public static final CustomPacketPayload.Type<CenterMob> TYPE = payloadType("center_mob");
        public static final StreamCodec<RegistryFriendlyByteBuf, CenterMob> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUUID(msg.uuid);
                },
                buf -> new CenterMob(buf.readBlockPos(), buf.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Centring is left to the block entity; the refresh shows the resulting state.
         */
        public static void handle(CenterMob msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.centerMob(msg.uuid);
            openManager(player, be);
        }
    }

    /** Stock a terrarium from an entity type; creative mode only. */
    public record AddMobType(BlockPos pos, String entityId) implements CustomPacketPayload {
        /**
         * Payload type for adding a resident by entity type id; only creative players may use it.
         */
        public static final CustomPacketPayload.Type<AddMobType> TYPE = payloadType("add_mob_type");
        public static final StreamCodec<RegistryFriendlyByteBuf, AddMobType> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUtf(msg.entityId);
                },
                buf -> new AddMobType(buf.readBlockPos(), buf.readUtf()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The creative check comes after validate, so a player out of reach gets no notice at all.
         */
        public static void handle(AddMobType msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // Non-creative players are told why, and nothing changes.
            if (!player.isCreative()) {
                Notices.tell(player, Component.translatable("message.terrariums.creative_only"), true);
                return;
            }
            // Malformed ids and ids missing from the entity type registry are dropped silently.
            Identifier id = Identifier.tryParse(msg.entityId);
            if (id == null) return;
            EntityType<?> type =
                    BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type == null) return;
            // The resolved type and the player go to addByType; the null middle argument is passed
            // as is.
            be.addByType(type, null, player);
            openManager(player, be);
        }
    }

    /** The player's view range for terrarium interiors, in blocks. */
    public record InteriorDistance(int blocks) implements CustomPacketPayload {
        /**
         * Payload type for the client's interior view distance; it names no tank.
         */
        public static final CustomPacketPayload.Type<InteriorDistance> TYPE = payloadType("interior_distance");
        public static final StreamCodec<RegistryFriendlyByteBuf, InteriorDistance> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeVarInt(msg.blocks),
                buf -> new InteriorDistance(buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * There is no position, so validate is skipped: no distance check and no manager switch.
         * The value is passed to setViewRange as received.
         */
        public static void handle(InteriorDistance msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            if (player != null) TerrariumBlockEntity.setViewRange(player, msg.blocks);
        }
    }

    /** Delete one resident. */
    public record DeleteMob(BlockPos pos, UUID uuid) implements CustomPacketPayload {
        /**
         * Payload type for deleting one resident by UUID.
         */
        public static final CustomPacketPayload.Type<DeleteMob> TYPE = payloadType("delete_mob");
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteMob> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUUID(msg.uuid);
                },
                buf -> new DeleteMob(buf.readBlockPos(), buf.readUUID()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * deleteMob gets the player as well as the UUID; the refresh shows the updated resident
         * list.
         */
        public static void handle(DeleteMob msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.deleteMob(msg.uuid, player);
            openManager(player, be);
        }
    }

    /** The interior light level; sent offset by one so {@code -1} stays non-negative on the wire. */
    public record SetBrightness(BlockPos pos, int level) implements CustomPacketPayload {
        /**
         * Payload type for a terrarium's interior light level.
         */
        public static final CustomPacketPayload.Type<SetBrightness> TYPE = payloadType("set_brightness");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetBrightness> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    // A level of -1 is written as 0 and read back as -1.
                    buf.writeVarInt(msg.level + 1);
                },
                buf -> new SetBrightness(buf.readBlockPos(), buf.readVarInt() - 1));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The decoded level goes to setInteriorLight unchanged; ManagerData sends it back with the
         * same offset.
         */
        public static void handle(SetBrightness msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.setInteriorLight(msg.level);
            openManager(player, be);
        }
    }

    /** The water line of the terrarium. */
    public record SetWaterLevel(BlockPos pos, int level) implements CustomPacketPayload {
        /**
         * Payload type for setting the water line.
         */
        public static final CustomPacketPayload.Type<SetWaterLevel> TYPE = payloadType("set_water_level");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetWaterLevel> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.level);
                },
                buf -> new SetWaterLevel(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The level is passed to setWaterLevel as received; the screen learns the allowed top from
         * ManagerData.maxWaterLevel.
         */
        public static void handle(SetWaterLevel msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.setWaterLevel(msg.level);
            openManager(player, be);
        }
    }

    /** The terrain's relief setting. */
    public record SetFlatTerrain(BlockPos pos, int relief) implements CustomPacketPayload {
        /**
         * Payload type for the terrain relief value.
         */
        public static final CustomPacketPayload.Type<SetFlatTerrain> TYPE = payloadType("set_flat_terrain");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetFlatTerrain> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.relief);
                },
                buf -> new SetFlatTerrain(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The relief value is passed to setRelief as received; ManagerData reports the stored
         * value back.
         */
        public static void handle(SetFlatTerrain msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.setRelief(msg.relief);
            openManager(player, be);
        }
    }

    /** Remove every resident and report how many went. */
    public record ClearMobs(BlockPos pos) implements CustomPacketPayload {
        /**
         * Payload type for removing all residents at once.
         */
        public static final CustomPacketPayload.Type<ClearMobs> TYPE = payloadType("clear_mobs");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearMobs> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBlockPos(msg.pos), buf -> new ClearMobs(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * clearResidents returns how many were removed, and that number fills the notice, e.g. "3"
         * when three mobs went.
         */
        public static void handle(ClearMobs msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            int removed = be.clearResidents();
            Notices.tell(player,
                    Component.translatable("message.terrariums.mobs_cleared", removed), true);
            openManager(player, be);
        }
    }

    /** Lift the whole tank into one item, unless creatures still live in it. */
    public record PickUpTank(BlockPos pos) implements CustomPacketPayload {
        /**
         * Payload type for lifting a whole tank group into one item.
         */
        public static final CustomPacketPayload.Type<PickUpTank> TYPE = payloadType("pick_up_tank");
        public static final StreamCodec<RegistryFriendlyByteBuf, PickUpTank> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBlockPos(msg.pos), buf -> new PickUpTank(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Order matters here: the tank is checked empty, its shape is captured, the item is built,
         * the blocks are removed, the habitat area is released, and the item is handed over last.
         */
        public static void handle(PickUpTank msg, IPayloadContext ctx) {
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            ServerPlayer player = sender(ctx);
            if (be == null || player == null) return;
            // Nano tanks are not picked up this way.
            if (player.level().getBlockEntity(msg.pos) instanceof NanoTankBlockEntity) return;
            // Every step below needs a ServerLevel; elsewhere the packet does nothing.
            if (be.getLevel() instanceof ServerLevel sl) {
                long habitat = be.habitatId();
                Set<Vec3i> offs = be.memberOffsetsView();
                // The habitat region is loaded from its origin, member offsets and size before
                // residents() is asked, so the count is taken with the area loaded.
                HabitatManager.loadRegion(HabitatManager.habitatLevel(sl.getServer()),
                        HabitatManager.originOf(habitat), offs, be.size());
                int living = be.residents().size();
                // Any living resident blocks the lift, and the notice reports how many remain.
                if (living > 0) {
                    Notices.tell(player,
                            Component.translatable("message.terrariums.occupied", living), true);
                    return;
                }
                // Capture the shape before anything is torn down.
                List<BlockPos> group = be.groupPositions();
                // Finds the group's lowest corner on each axis, so the shape can be stored
                // relative to it.
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
                for (BlockPos p : group) {
                    minX = Math.min(minX, p.getX());
                    minY = Math.min(minY, p.getY());
                    minZ = Math.min(minZ, p.getZ());
                }
                // The shape is a flat array of x, y, z triples relative to the corner. For
                // (10,64,5), (11,64,5), (10,65,5) the corner is (10,64,5) and the array is [0,0,0,
                // 1,0,0, 0,1,0].
                int[] shape = new int[group.size() * 3];
                for (int k = 0; k < group.size(); k++) {
                    BlockPos p = group.get(k);
                    shape[k * 3] = p.getX() - minX;
                    shape[k * 3 + 1] = p.getY() - minY;
                    shape[k * 3 + 2] = p.getZ() - minZ;
                }
                // The item is the tank's own block; the carried data is attached below.
                ItemStack stack = new ItemStack(be.getBlockState().getBlock());
                CompoundTag carried = new CompoundTag();
                // writeCarry fills the tag with the tank's saved state; the shape and the player's
                // facing are added next to it.
                be.writeCarry(carried);
                carried.putIntArray("Shape", shape);
                // Facing is the player's horizontal direction as its 2D index (south 0, west 1,
                // north 2, east 3), stored as a byte.
                carried.putByte("Facing", (byte) player.getDirection().get2DDataValue());
                // Stored as block entity data typed with this tank's block entity type, so it
                // belongs to this kind of block entity.
                stack.set(DataComponents.BLOCK_ENTITY_DATA,
                        TypedEntityData.of(be.getType(), carried));
                be.size();
                // Each slice still present gets its lifting flag set immediately before its block
                // is removed; positions without a terrarium are removed anyway.
                for (BlockPos p : group) {
                    if (sl.getBlockEntity(p) instanceof TerrariumBlockEntity slice) slice.lifting = true;
                    // The second argument is the isMoving flag, passed as false.
                    sl.removeBlock(p, false);
                }
                // The habitat area at this habitat's origin is released only after all slices are
                // gone.
                HabitatManager.releaseArea(
                        HabitatManager.habitatLevel(sl.getServer()), HabitatManager.originOf(habitat));
                // If the inventory has no room, the item drops at the player's feet.
                if (!player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
                // Any open screen is closed, since the tank it showed no longer exists.
                player.closeContainer();
                Notices.tell(player, Component.translatable("message.terrariums.lifted"), true);
                return;
            }
        }
    }

    /** Raise or lower the whole terrain by one step (+1 up, -1 down). */
    public record NudgeTerrain(BlockPos pos, int dy) implements CustomPacketPayload {
        /**
         * Payload type for shifting the whole terrain one step up or down.
         */
        public static final CustomPacketPayload.Type<NudgeTerrain> TYPE = payloadType("nudge_terrain");
        public static final StreamCodec<RegistryFriendlyByteBuf, NudgeTerrain> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    // The step is written as a fixed four-byte int; the reader uses readInt to
                    // match.
                    buf.writeInt(msg.dy);
                },
                buf -> new NudgeTerrain(buf.readBlockPos(), buf.readInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * signum reduces any value to -1, 0 or +1, so 5 moves up one step, -9 down one, and 0 asks
         * for no shift.
         */
        public static void handle(NudgeTerrain msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.nudgeTerrain(Integer.signum(msg.dy));
            openManager(player, be);
        }
    }

    /** A saved layout as the preset screen lists it. */
    public record PresetEntry(String name, int slicesX, int slicesY, int slicesZ, int interior) {}

    /** The saved presets plus the terrarium they would be applied to. */
    public record PresetList(BlockPos pos, int spanX, int spanY, int spanZ, int interior, boolean terrainGenerationAllowed,
                             List<PresetEntry> presets) implements CustomPacketPayload {
        /**
         * Client-bound list of saved presets, plus the span and interior size of the terrarium
         * they would apply to.
         */
        public static final CustomPacketPayload.Type<PresetList> TYPE = payloadType("preset_list");
        public static final StreamCodec<RegistryFriendlyByteBuf, PresetList> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.spanX);
                    buf.writeVarInt(msg.spanY);
                    buf.writeVarInt(msg.spanZ);
                    buf.writeVarInt(msg.interior);
                    buf.writeBoolean(msg.terrainGenerationAllowed);
                    // The preset count comes first, then each entry's name, three slice counts and
                    // interior, in that order.
                    buf.writeVarInt(msg.presets.size());
                    for (PresetEntry e : msg.presets) {
                        buf.writeUtf(e.name);
                        buf.writeVarInt(e.slicesX);
                        buf.writeVarInt(e.slicesY);
                        buf.writeVarInt(e.slicesZ);
                        buf.writeVarInt(e.interior);
                    }
                },
                buf -> {
                    // Reads mirror the writes; the three spans are read in x, y, z order within
                    // one declaration.
                    BlockPos pos = buf.readBlockPos();
                    int sx = buf.readVarInt(), sy = buf.readVarInt(), sz = buf.readVarInt();
                    int interior = buf.readVarInt();
                    boolean terrainGenerationAllowed = buf.readBoolean();
                    int n = buf.readVarInt();
                    List<PresetEntry> out = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Left-to-right argument evaluation keeps the reads in written order:
                        // name, slicesX, slicesY, slicesZ, interior.
                        out.add(new PresetEntry(buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
                                buf.readVarInt(), buf.readVarInt()));
                    }
                    return new PresetList(pos, sx, sy, sz, interior, terrainGenerationAllowed, out);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs on the client and opens the preset screen with the list.
         */
        public static void handle(PresetList msg, IPayloadContext ctx) {
            PresetScreen.open(msg);
        }
    }

    /** Save the terrarium now, apply a saved layout, or delete one. */
    public record PresetAction(BlockPos pos, int kind, String name) implements CustomPacketPayload {
        /**
         * Payload type for a preset action whose kind is one of the constants below.
         */
        public static final CustomPacketPayload.Type<PresetAction> TYPE = payloadType("preset_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, PresetAction> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.kind);
                    buf.writeUtf(msg.name);
                },
                buf -> new PresetAction(buf.readBlockPos(), buf.readVarInt(), buf.readUtf()));

        /**
         * Wire values for kind. Any other number reaches the default branch, does nothing, and
         * still triggers the list refresh.
         */
        public static final int SAVE = 1, APPLY = 2, DELETE = 3;

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Only APPLY is gated by the terrain generation switch. SAVE and DELETE go through even
         * when generation is disabled.
         */
        public static void handle(PresetAction msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // A refused apply still resends the list, so the screen stays current and shows the
            // disabled state.
            if (msg.kind == APPLY && TerrariumsConfig.terrainGenerationDisabled()) {
                // The serverside gate: a crafted packet cannot regenerate what this server switched off.
                Notices.show(player, Component.translatable("message.terrariums.terrain_disabled"), false);
                sendPresets(player, be);
                return;
            }
            switch (msg.kind) {
                case SAVE -> {
                    // The save result picks the message, and the preset name fills it in either
                    // case.
                    boolean ok = PresetStore.save(player.level().getServer(), be, msg.name);
                    Notices.tell(player, Component.translatable(
                            ok ? "message.terrariums.preset_saved" : "message.terrariums.preset_failed",
                            msg.name), false);
                }
                case APPLY -> {
                    // apply returns false when the saved layout does not fit this terrarium, which
                    // is reported as the wrong-shape message.
                    boolean ok = PresetStore.apply(player.level().getServer(), be, msg.name);
                    if (ok) {
                        // finishTerrain runs only after a successful apply, with the acting player
                        // passed along.
                        be.finishTerrain(player);
                        Notices.tell(player, Component.translatable("message.terrariums.preset_loaded", msg.name), false);
                    } else {
                        Notices.tell(player, Component.translatable("message.terrariums.preset_wrong_shape"), false);
                    }
                }
                // Deletion goes by name alone; no message is sent, and the list refresh shows the
                // result.
                case DELETE -> PresetStore.delete(msg.name);
                default -> { }
            }
            // Every valid request ends with a fresh list, so the screen never shows a stale set of
            // presets.
            sendPresets(player, be); // refresh the list either way
        }
    }

    /** Put the preset screen's contents in front of a player. */
    public static void sendPresets(ServerPlayer player, TerrariumBlockEntity be) {
        // Span is the largest member offset on each axis plus one, with the maxima starting at 0.
        // Offsets (0,0,0) and (1,0,0) give a span of 2 by 1 by 1.
        int maxX = 0, maxY = 0, maxZ = 0;
        for (Vec3i off : be.memberOffsets()) {
            maxX = Math.max(maxX, off.getX());
            maxY = Math.max(maxY, off.getY());
            maxZ = Math.max(maxZ, off.getZ());
        }
        List<PresetEntry> entries = new ArrayList<>();
        // Each stored preset's metadata becomes one entry: name, slice counts on each axis, and
        // interior size.
        for (PresetStore.Meta meta : PresetStore.list()) {
            entries.add(new PresetEntry(meta.name(), meta.slicesX(), meta.slicesY(), meta.slicesZ(), meta.interior()));
        }
        // The interior value sent is the terrarium's size, and the generation flag is the inverse
        // of the config switch, as in ManagerData.
        PacketDistributor.sendToPlayer(player, new PresetList(
                be.getBlockPos(), maxX + 1, maxY + 1, maxZ + 1, be.size(),
                !TerrariumsConfig.terrainGenerationDisabled(), entries));
    }

    /** How closely the player keeps this terrarium — {@link TerrariumBlockEntity#care()}. */
    public record SetCare(BlockPos pos, int care) implements CustomPacketPayload {
        /**
         * Payload type for the care setting.
         */
        public static final CustomPacketPayload.Type<SetCare> TYPE = payloadType("set_care");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetCare> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.care);
                },
                buf -> new SetCare(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The care value goes to setCare as received; the refreshed manager reports the stored
         * value.
         */
        public static void handle(SetCare msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.setCare(msg.care);
            openManager(player, be);
        }
    }

    /**
     * Applies the solitary flag across every member of the group, then updates the block joins,
     * and finally regroups when solitude is turned off.
     */
    private static void applyAlone(ServerLevel level, TerrariumBlockEntity be, boolean alone) {
        // Members are listed once, before any change, so both loops work on the same set of
        // positions.
        List<BlockPos> members = be.groupMembers();
        for (BlockPos p : members) {
            // Positions that no longer hold a terrarium are skipped.
            if (level.getBlockEntity(p) instanceof TerrariumBlockEntity t) t.setAlone(alone);
        }
        // Joins are refreshed in a second pass, after every member has its new flag, so no refresh
        // sees a neighbour still holding the old value.
        for (BlockPos p : members) TerrariumBlock.refreshJoins(level, p);
        // Regrouping starts from the addressed terrarium, so it can link up with neighbours again.
        if (!alone) HabitatGroups.regroupFrom(level, be.getBlockPos());
    }

    /** Mark a terrarium solitary so it stops linking to neighbours, or let it regroup. */
    public record SetAlone(BlockPos pos, boolean alone) implements CustomPacketPayload {
        /**
         * Payload type for the solitary flag.
         */
        public static final CustomPacketPayload.Type<SetAlone> TYPE = payloadType("set_alone");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetAlone> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeBoolean(msg.alone);
                },
                buf -> new SetAlone(buf.readBlockPos(), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(SetAlone msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // applyAlone needs a ServerLevel; elsewhere the request is ignored.
            if (!(be.getLevel() instanceof ServerLevel level)) return;
            applyAlone(level, be, msg.alone);
            // The block entity is looked up again at the addressed position after applyAlone. The
            // refresh is sent only if a terrarium is still found there.
            if (level.getBlockEntity(msg.pos) instanceof TerrariumBlockEntity now) openManager(player, now);
        }
    }

    /** The backdrop block (empty for none) and which walls show it. */
    public record SetBackdrop(BlockPos pos, String block, int walls) implements CustomPacketPayload {
        /**
         * Payload type for the backdrop block and a walls value; an empty block string means no
         * backdrop.
         */
        public static final CustomPacketPayload.Type<SetBackdrop> TYPE = payloadType("set_backdrop");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetBackdrop> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    // Block id capped at 256 characters on both sides.
                    buf.writeUtf(msg.block, 256);
                    buf.writeVarInt(msg.walls);
                },
                buf -> new SetBackdrop(buf.readBlockPos(), buf.readUtf(256), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(SetBackdrop msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            // A null block is treated as empty, i.e. no backdrop.
            String id = msg.block == null ? "" : msg.block;
            // A non-empty id must parse and name a registered block; otherwise the request is
            // dropped without a refresh.
            if (!id.isEmpty()) {
                Identifier rl = Identifier.tryParse(id);
                if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) return;
            }
            // The walls value is stored as received, with the id exactly as sent.
            be.setBackdrop(id, msg.walls);
            openManager(player, be);
        }
    }

    /** The nano frame's material index; may be {@code -1}. */
    public record SetNanoFrame(BlockPos pos, int material) implements CustomPacketPayload {
        /**
         * Payload type for the nano frame material index.
         */
        public static final CustomPacketPayload.Type<SetNanoFrame> TYPE = payloadType("set_nano_frame");
        public static final StreamCodec<RegistryFriendlyByteBuf, SetNanoFrame> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeVarInt(msg.material + 1); // offset by one, since the material may be -1
                },
                buf -> new SetNanoFrame(buf.readBlockPos(), buf.readVarInt() - 1));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The material, possibly -1, goes to setNanoFrame; ManagerData sends it back with the same
         * +1 offset.
         */
        public static void handle(SetNanoFrame msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.setNanoFrame(msg.material);
            openManager(player, be);
        }
    }

    /**
     * Server-derived shaped-water look data for one chunk, stored on the client and used to
     * redraw the affected positions.
     */
    public record ShapedWaterData(long chunk, boolean whole, long[] positions, int[] looks)
            implements CustomPacketPayload {
        /**
         * Client-bound look data for one chunk's shaped water.
         */
        public static final CustomPacketPayload.Type<ShapedWaterData> TYPE = payloadType("shaped_water");
        public static final StreamCodec<RegistryFriendlyByteBuf, ShapedWaterData> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeLong(msg.chunk);
                    buf.writeBoolean(msg.whole);
                    // Positions and looks are written as two separate length-prefixed arrays. Each
                    // handler call passes both on, along with the chunk and whole flag.
                    buf.writeLongArray(msg.positions);
                    buf.writeVarIntArray(msg.looks);
                },
                buf -> new ShapedWaterData(buf.readLong(), buf.readBoolean(),
                        buf.readLongArray(), buf.readVarIntArray()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Runs on the client. The data is stored first, then the affected positions are redrawn,
         * so the redraw happens after the new looks are in place.
         */
        public static void handle(ShapedWaterData msg, IPayloadContext ctx) {
            ShapedWater.receive(msg.chunk, msg.whole, msg.positions, msg.looks);
            ShapedWaterClient.redraw(msg.chunk, msg.whole, msg.positions);
        }
    }

    /** Clear loose contents from the habitat and report how many were removed. */
    public record ClearLoose(BlockPos pos) implements CustomPacketPayload {
        /**
         * Payload type for clearing loose contents from the habitat.
         */
        public static final CustomPacketPayload.Type<ClearLoose> TYPE = payloadType("clear_loose");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearLoose> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBlockPos(msg.pos), buf -> new ClearLoose(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * clearLoose returns the number removed, which fills the notice, before the manager is
         * refreshed.
         */
        public static void handle(ClearLoose msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            int removed = be.clearLoose();
            Notices.tell(player, Component.translatable("message.terrariums.cleared", removed), true);
            openManager(player, be);
        }
    }

    /** Generate a fresh landscape for the habitat. */
    public record GenerateTerrain(BlockPos pos) implements CustomPacketPayload {
        /**
         * Payload type for generating a new landscape.
         */
        public static final CustomPacketPayload.Type<GenerateTerrain> TYPE = payloadType("generate_terrain");
        public static final StreamCodec<RegistryFriendlyByteBuf, GenerateTerrain> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBlockPos(msg.pos), buf -> new GenerateTerrain(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The player is passed to generateTerrain, and the manager is refreshed afterwards either
         * way.
         */
        public static void handle(GenerateTerrain msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null) return;
            be.generateTerrain(player);
            openManager(player, be); // refresh the manager
        }
    }

    /** Step into this tank's habitat. */
    public record EnterHabitat(BlockPos pos) implements CustomPacketPayload {
        /**
         * Payload type for entering the tank's habitat.
         */
        public static final CustomPacketPayload.Type<EnterHabitat> TYPE = payloadType("enter_habitat");
        public static final StreamCodec<RegistryFriendlyByteBuf, EnterHabitat> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeBlockPos(msg.pos), buf -> new EnterHabitat(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Entering needs an existing habitat. No manager refresh is sent, since the player is
         * moved by enter.
         */
        public static void handle(EnterHabitat msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            TerrariumBlockEntity be = validate(ctx, msg.pos);
            if (be == null || player == null || !be.hasHabitat()) return;
            be.enter(player);
        }
    }

    /**
     * The two engravable lines. Lengths are enforced on read and again when cleaned, so a
     * crafted packet cannot make the plate enormous.
     * {@code finish} is the index of the {@link PlateFinish} to engrave with.
     */
    public record SetPlateText(BlockPos pos, String line1, String line2, int finish) implements CustomPacketPayload {
        /**
         * Character limits for the two plate lines, used by both the codec and clean.
         */
        public static final int LINE1 = 32;
        public static final int LINE2 = 40;
        public static final CustomPacketPayload.Type<SetPlateText> TYPE = payloadType("set_plate_text");
        /**
         * writeUtf and readUtf take the same caps, so a longer line is refused while encoding and
         * while decoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetPlateText> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> {
                    buf.writeBlockPos(msg.pos);
                    buf.writeUtf(msg.line1, LINE1);
                    buf.writeUtf(msg.line2, LINE2);
                    buf.writeVarInt(msg.finish);
                },
                buf -> new SetPlateText(buf.readBlockPos(),
                        buf.readUtf(LINE1), buf.readUtf(LINE2), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Plate text addresses the block itself rather than going through validate. The reach
         * limit (8 blocks, 64 squared) still applies, but the manager switch and the nano slot do
         * not.
         */
        public static void handle(SetPlateText msg, IPayloadContext ctx) {
            ServerPlayer player = sender(ctx);
            if (player == null) return;
            if (player.distanceToSqr(Vec3.atCenterOf(msg.pos)) > 64.0) return;
            // The block must be a terrarium that has a plate; anything else is ignored.
            if (!(player.level().getBlockEntity(msg.pos) instanceof TerrariumBlockEntity be)
                    || !be.hasPlate()) return;
            // Each line is cleaned against its own limit, and the finish index is mapped through
            // PlateFinish.byIndex.
            be.setPlateText(clean(msg.line1, LINE1), clean(msg.line2, LINE2),
                    PlateFinish.byIndex(msg.finish));
        }

        /**
         * A null line becomes empty. Characters StringUtil.filterText rejects are removed, and
         * surrounding whitespace is stripped. The result is then cut to the limit, so a
         * 45-character second line keeps its first 40.
         */
        private static String clean(String s, int most) {
            String t = StringUtil.filterText(s == null ? "" : s).strip();
            return t.length() > most ? t.substring(0, most) : t;
        }
    }
}
