// Stand-in host code (no Minecraft/NeoForge counterpart): one opened world: an integrated server with the overworld and
// one player, and the client (Minecraft, ClientLevel, LocalPlayer) in the same process, kept in step as the network would.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class World {
    /** Block update flags of a block change the client receives from the server (neighbours, clients, known shape). */
    private static final int FROM_SERVER = 19;

    public final Started started;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft mc;
    /** The client's level and player: new ones when the player changes dimension (as the client makes them on respawn). */
    public ClientLevel clientLevel;
    public LocalPlayer localPlayer;
    /** The server level the player is in, whose changes the client receives. */
    private ServerLevel shown;
    private final Level.BlockChangeListener mirror = this::blockChanged;
    public final Commands commands = new Commands();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** Problems met while opening (data files that did not load...), for the console to print. */
    public final List<String> problems = new ArrayList<>();
    private final List<ChunkPos> watched = new ArrayList<>();
    private final Set<ChunkPos> unloaded = new HashSet<>();
    private final Map<Integer, Entity> clientCopies = new HashMap<>();
    private final Map<Integer, CompoundTag> sent = new HashMap<>();
    private final Path playerFile;

    private World(Started started, Path worldDir) {
        this.started = started;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = World.class.getClassLoader();

        // Data-driven registries the level and mods read: biomes and dimension types.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Biomes.defaults().forEach(biomes::register);
        MappedRegistry<DimensionType> dimensionTypes = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        Holder<DimensionType> overworldType = dimensionTypes.register(
                ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld")), DimensionType.OVERWORLD);
        // Server data (tags, loot modifiers) and client assets (language) from every classpath root.
        List<Path> dataRoots = roots(loader, "data");
        // data/<ns>/world_clock and dimension_type files (the mods' own dimensions)
        MappedRegistry<WorldClock> clocks = new MappedRegistry<>(Registries.WORLD_CLOCK);
        dataFiles(dataRoots, "world_clock").forEach((id, f) -> clocks.register(ResourceKey.create(Registries.WORLD_CLOCK, id), new WorldClock()));
        dataFiles(dataRoots, "dimension_type").forEach((id, f) -> {
            JsonObject o = readJson(f).getAsJsonObject();
            // Only these five fields are read, and nothing here checks them. The game's dimension
            // type has more fields and rejects a min_y or height that is not a multiple of 16.
            dimensionTypes.register(ResourceKey.create(Registries.DIMENSION_TYPE, id), new DimensionType(o.get("min_y").getAsInt(),
                    o.get("height").getAsInt(), o.get("has_skylight").getAsBoolean(), o.get("has_ceiling").getAsBoolean(),
                    o.get("ambient_light").getAsFloat()));
        });
        // world-gen registries: the tree features saplings grow; no structures
        MappedRegistry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> features = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        net.minecraft.data.worldgen.features.TreeFeatures.defaults().forEach(features::register);
        MappedRegistry<net.minecraft.world.level.levelgen.structure.Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        RegistryAccess.Frozen access = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, dimensionTypes, clocks, features, structures));
        ResourceManager data = ResourceManager.fromRoots(dataRoots);
        try {
            TagLoader.loadAll(data, access);
        } catch (RuntimeException e) {
            problem("tags: " + Loader.describe(e));
        }
        loadLootModifiers(dataRoots);
        List<Path> assetRoots = roots(loader, "assets");
        loadLanguage(assetRoots);

        this.server = new MinecraftServer(access, worldDir, data);
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(server);
        post(new RegisterCommandsEvent(commands.getDispatcher()));
        this.level = new ServerLevel(server, Level.OVERWORLD, overworldType, 0L);
        server.addLevel(level);
        post(new LevelEvent.Load(level));
        // data/<ns>/dimension files: one more level each, of the named type, over the generator's one biome (no terrain)
        dataFiles(dataRoots, "dimension").forEach((id, f) -> {
            JsonObject o = readJson(f).getAsJsonObject();
            var type = dimensionTypes.get(Identifier.parse(o.get("type").getAsString()));
            if (type.isEmpty()) {
                problem("dimension " + id + ": unknown type " + o.get("type"));
                return;
            }
            JsonObject settings = o.getAsJsonObject("generator").getAsJsonObject("settings");
            var biome = settings != null && settings.has("biome") ? biomes.get(Identifier.parse(settings.get("biome").getAsString())) : Optional.<Holder.Reference<Biome>>empty();
            ChunkGenerator generator = biome.isEmpty() ? null : new ChunkGenerator(new BiomeSource(() -> Set.of(biome.get())), 0,
                    type.get().value().minY(), type.get().value().height());
            ServerLevel extra = new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, id), type.get(), 0L, generator);
            server.addLevel(extra);
            post(new LevelEvent.Load(extra));
        });
        net.neoforged.neoforge.common.world.chunk.TicketController.loadAll(server); // the world's forced chunks come back
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));

        // The client: connection, level, player.
        this.mc = Minecraft.getInstance();
        if (mc.screen != null) { // a fresh client (a world opened before in this process may have left one open)
            mc.screen.removed();
            mc.screen = null;
        }
        mc.setResourceManager(ResourceManager.fromRoots(assetRoots));
        ClientPacketListener connection = new ClientPacketListener(access);
        mc.setConnection(connection);
        this.clientLevel = new ClientLevel(connection, Level.OVERWORLD, overworldType);
        mc.level = clientLevel;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        this.localPlayer = new LocalPlayer(clientLevel, profile);
        mc.player = localPlayer;
        clientLevel.addFreshEntity(localPlayer);

        // The server player logs in: back where it logged out (playerdata/<uuid>.dat, as the server keeps it), else at the world spawn.
        this.playerFile = worldDir.resolve("playerdata").resolve(profile.id() + ".dat");
        CompoundTag saved = null;
        try {
            if (Files.exists(playerFile)) saved = net.minecraft.nbt.NbtIo.readCompressed(playerFile, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            problem("reading the player: " + e);
        }
        ServerLevel at = saved == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(saved.getStringOr("Dimension", "minecraft:overworld"))));
        this.player = new ServerPlayer(server, at != null ? at : level, profile);
        BlockPos spawn = level.getRespawnData().pos();
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        if (at != null) player.load(saved);
        localPlayer.snapTo(player.getX(), player.getY(), player.getZ(), 0.0F, 0.0F);
        Hooks.world = this;
        Payloads.connect(() -> localPlayer, () -> player);
        shown = level;
        level.addBlockChangeListener(mirror);
        server.getPlayerList().addPlayer(player);
        player.level().addFreshEntity(player);
        post(new LevelEvent.Load(clientLevel));
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        post(new RegisterClientCommandsEvent(clientCommands, CommandBuildContext.simple(access)));
        updateWatchedChunks();
        sync();
        // a joined client has ticked before its player can act (client jobs that run on the first tick)
        tick();
    }

    private void problem(String p) {
        problems.add(p);
        Hooks.print("world: " + p);
    }

    private boolean left;

    /** The player leaves the game (the console's `quit`): the client logs out and unloads its level; the server logs the player out and stops. */
    public void leave() {
        if (left) return;
        left = true;
        post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        post(new LevelEvent.Unload(clientLevel));
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        CompoundTag data = player.saveWithoutId(new CompoundTag());
        data.putString("Dimension", player.level().dimension().identifier().toString());
        try {
            Files.createDirectories(playerFile.getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(data, playerFile);
        } catch (IOException e) {
            problem("saving the player: " + e);
        }
        server.stopServer();
    }

    /** Posts a game bus event; a listener's failure is reported (printed) instead of stopping the host. */
    private void post(Event event) {
        try {
            NeoForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError e) {
            problem("error in " + event.getClass().getSimpleName() + ": " + Loader.describe(e));
        }
    }

    /** Opens the world in a fresh temporary folder (or -Dstandin.worldDir). */
    public static World open(Started started) {
        try {
            String dir = System.getProperty("standin.worldDir");
            Path worldDir = dir != null ? Path.of(dir) : Files.createTempDirectory("standin-world");
            Long seed = Long.getLong("standin.seed");
            if (seed != null) RandomSource.SEEDS.setSeed(seed);
            return new World(started, worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- commands ----

    /** The server's command source for the player: feedback goes to the player as system messages. */
    public CommandSourceStack serverSource() {
        CommandSource to = player::sendSystemMessage;
        return new CommandSourceStack(to, player.position(), player.level(), player.permissions(), player.getScoreboardName(),
                player.getDisplayName(), server, player);
    }

    /** The client's command source: feedback is shown to the local player. */
    public CommandSourceStack clientSource() {
        CommandSource to = m -> localPlayer.displayClientMessage(m, false);
        return new CommandSourceStack(to, localPlayer.position(), null, player.permissions(), localPlayer.getScoreboardName(),
                localPlayer.getDisplayName(), null, localPlayer);
    }

    // ---- ticks ----

    /** One game tick: the server (tasks, levels with LevelTickEvent, the player), then the client. */
    public void tick() {
        server.tickServer();
        post(new PlayerTickEvent.Pre(player));
        player.tick();
        post(new PlayerTickEvent.Post(player));
        sync();
        mc.tick();
        post(new LevelTickEvent.Pre(() -> true, clientLevel));
        clientLevel.tickBlockEntities();
        post(new LevelTickEvent.Post(() -> true, clientLevel));
        post(new PlayerTickEvent.Pre(localPlayer));
        localPlayer.tick();
        post(new PlayerTickEvent.Post(localPlayer));
        try {
            mc.renderFrame(); // the frame the game loop renders after the tick
        } catch (RuntimeException | LinkageError e) {
            problem("error in a frame: " + Loader.describe(e));
        }
        sync();
    }

    // ---- keeping the client in step with the server ----

    /** A server block changed (or a block entity asked for an update): the client gets the state and the block entity's update packet. */
    private void blockChanged(Level from, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockState now = shown.getBlockState(pos);
        if (clientLevel.getBlockState(pos) != now) clientLevel.setBlock(pos, now, FROM_SERVER);
        BlockEntity serverBe = shown.getBlockEntity(pos);
        BlockEntity clientBe = clientLevel.getBlockEntity(pos);
        if (serverBe != null && clientBe != null && serverBe.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            clientBe.onDataPacket(null, TagValueInput.create(ProblemReporter.DISCARDING, clientLevel.registryAccess(), packet.getTag()));
        }
    }

    /**
     * What the network carries after each step: the level's time, entities (the client level lists the server's instances),
     * the player's position, inventory and open menu, and menus the server closed.
     */
    public void sync() {
        Payloads.flushToClient();
        if (player.level() != shown) changeDimension(player.level());
        clientLevel.setGameTime(shown.getGameTime()); // the time packet
        syncEntities();
        if (player.getX() != localPlayer.getX() || player.getY() != localPlayer.getY() || player.getZ() != localPlayer.getZ()) {
            localPlayer.setPos(player.getX(), player.getY(), player.getZ());
        }
        Inventory from = player.getInventory();
        Inventory to = localPlayer.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(from.getItem(i), to.getItem(i))) to.setItem(i, from.getItem(i).copy());
        }
        to.setSelectedSlot(from.getSelectedSlot());
        // Only instabuild is copied here. The game's abilities packet also carries flying,
        // may-fly, invulnerability and the fly and walk speeds, so the client keeps whatever
        // values it already had for those.
        localPlayer.getAbilities().instabuild = player.getAbilities().instabuild; // the abilities packet
        AbstractContainerMenu serverMenu = player.containerMenu;
        AbstractContainerMenu clientMenu = localPlayer.containerMenu;
        if (clientMenu != localPlayer.inventoryMenu && serverMenu.containerId != clientMenu.containerId) {
            // the server closed the menu: the client closes its screen
            localPlayer.containerMenu = localPlayer.inventoryMenu;
            if (mc.screen != null) mc.setScreen(null);
        } else if (clientMenu != localPlayer.inventoryMenu) {
            for (int i = 0; i < Math.min(serverMenu.slots.size(), clientMenu.slots.size()); i++) {
                ItemStack s = serverMenu.slots.get(i).getItem();
                if (!ItemStack.matches(s, clientMenu.slots.get(i).getItem())) clientMenu.slots.get(i).set(s.copy());
            }
            clientMenu.setCarried(serverMenu.getCarried().copy());
        }
    }

    /**
     * The client's copy of each server entity (same id), made from its saved data as a spawn packet would, and reloaded
     * when that data changes; copies of entities gone from the server are removed.
     */
    private void syncEntities() {
        Set<Integer> alive = new HashSet<>();
        for (Entity e : shown.getAllEntities()) {
            if (e instanceof ServerPlayer) continue;
            CompoundTag tag = new CompoundTag();
            if (!e.save(tag)) continue;
            alive.add(e.getId());
            Entity copy = clientCopies.get(e.getId());
            if (copy == null) {
                copy = EntityType.create(tag, clientLevel, EntitySpawnReason.LOAD).orElse(null);
                if (copy == null) continue;
                copy.setId(e.getId());
                clientLevel.addFreshEntity(copy);
                clientCopies.put(e.getId(), copy);
                sent.put(e.getId(), tag);
            } else if (!tag.equals(sent.get(e.getId()))) {
                copy.load(tag);
                sent.put(e.getId(), tag);
            }
        }
        for (Integer id : List.copyOf(clientCopies.keySet())) {
            if (alive.contains(id)) continue;
            Entity copy = clientCopies.remove(id);
            sent.remove(id);
            clientLevel.removeEntity(copy);
            copy.discard();
        }
    }

    /**
     * The server moved the player to another level: the client drops its level and entity copies, makes a level for the
     * new dimension with the blocks of its loaded chunks (as the chunks arrive), and a new LocalPlayer in it.
     */
    private void changeDimension(ServerLevel to) {
        ServerLevel from = shown;
        from.removeBlockChangeListener(mirror);
        for (ChunkPos pos : watched) post(new ChunkWatchEvent.UnWatch(player, pos, from));
        watched.clear();
        unloaded.clear();
        clientCopies.clear();
        sent.clear();
        post(new LevelEvent.Unload(clientLevel));
        ClientLevel next = new ClientLevel(mc.getConnection(), to.dimension(), to.dimensionTypeRegistration());
        LocalPlayer old = localPlayer;
        LocalPlayer fresh = new LocalPlayer(next, old.getGameProfile());
        fresh.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        clientLevel = next;
        localPlayer = fresh;
        mc.level = next;
        mc.player = fresh;
        next.addFreshEntity(fresh);
        shown = to;
        for (LevelChunk chunk : List.copyOf(to.loadedChunks())) sendChunk(chunk);
        to.addBlockChangeListener(mirror);
        post(new LevelEvent.Load(next));
        post(new ClientPlayerNetworkEvent.Clone(old, fresh));
        Hooks.print("now in " + to.dimension().identifier());
        updateWatchedChunks();
    }

    /** A chunk's blocks and block entities (their update tags) into the client level. */
    private void sendChunk(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            int baseY = chunk.getMinY() + i * 16;
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                BlockState state = sections[i].getBlockState(x, y, z);
                if (state.isAir()) continue;
                at.set(chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z);
                clientLevel.setBlock(at.immutable(), state, FROM_SERVER);
            }
        }
        for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
            BlockEntity clientBe = clientLevel.getBlockEntity(be.getBlockPos());
            if (clientBe != null) {
                clientBe.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, clientLevel.registryAccess(),
                        be.getUpdateTag(clientLevel.registryAccess())));
            }
        }
    }

    /** The client's copy of a server entity (null if it has none yet). */
    public Entity clientEntity(Entity serverEntity) {
        return clientCopies.get(serverEntity.getId());
    }

    /** The server opened a menu: the client builds its own from the menu type and opens the registered screen. */
    void openClientMenu(AbstractContainerMenu serverMenu, Component title) {
        MenuType<?> type = serverMenu.getType();
        if (type == null) {
            Hooks.print("(menu " + serverMenu.getClass().getSimpleName() + " has no menu type: no screen)");
            return;
        }
        AbstractContainerMenu clientMenu = type.create(serverMenu.containerId, localPlayer.getInventory());
        localPlayer.containerMenu = clientMenu;
        sync();
        if (!MenuScreens.create(type, mc, clientMenu, localPlayer.getInventory(), title)) {
            Hooks.print("(no screen registered for menu " + type + ")");
        }
    }

    void serverSlotClick(AbstractContainerMenu clientMenu, int slotId, int button, ClickType type) {
        if (player.containerMenu.containerId != clientMenu.containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        player.containerMenu.broadcastChanges();
        sync();
    }

    void serverContainerClosed(AbstractContainerMenu clientMenu) {
        if (clientMenu != localPlayer.inventoryMenu) localPlayer.containerMenu = localPlayer.inventoryMenu;
        if (player.containerMenu.containerId == clientMenu.containerId && player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        sync();
    }

    /** The chunks within view distance of the player: newly seen ones post ChunkWatchEvent.Watch, left ones UnWatch. */
    public void updateWatchedChunks() {
        ServerLevel level = shown;
        ChunkPos center = new ChunkPos(player.blockPosition());
        int r = Payloads.viewDistance;
        List<ChunkPos> now = new ArrayList<>();
        // This takes the full square of chunks, (2r+1)² of them (r = 2 gives 25). The game's view
        // distance is round and leaves out the far corners of that square.
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) now.add(new ChunkPos(center.x() + x, center.z() + z));
        for (ChunkPos old : List.copyOf(watched)) {
            if (!now.contains(old)) {
                watched.remove(old);
                post(new ChunkWatchEvent.UnWatch(player, old, level));
                // out of view the chunk unloads (its blocks kept, as if saved); back in view it loads again
                post(new net.neoforged.neoforge.event.level.ChunkEvent.Unload(level.getChunk(old.x(), old.z()), level));
                unloaded.add(old);
            }
        }
        for (ChunkPos pos : now) {
            if (watched.contains(pos)) continue;
            watched.add(pos);
            if (unloaded.remove(pos)) post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(level.getChunk(pos.x(), pos.z()), level));
            post(new ChunkWatchEvent.Watch(player, level.getChunk(pos.x(), pos.z()), level));
            post(new ChunkWatchEvent.Sent(player, level.getChunk(pos.x(), pos.z()), level)); // its data went out with the chunk
        }
    }

    public void teleport(Vec3 to) {
        player.teleportTo(to.x, to.y, to.z);
        localPlayer.setPos(to.x, to.y, to.z);
        updateWatchedChunks();
        sync();
    }

    // ---- data ----

    /** Every classpath root's folder of the given name (directories or jars), in class path order. */
    static List<Path> roots(ClassLoader loader, String folder) {
        List<Path> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(folder))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        FileSystems.newFileSystem(uri, Map.of());
                    }
                }
                Path p = Path.of(uri);
                if (!out.contains(p)) out.add(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't list the classpath's " + folder + " folders", e);
        }
        return out;
    }

    /**
     * NeoForge's global loot modifiers: data/neoforge/loot_modifiers/global_loot_modifiers.json of every root names the
     * modifiers ("entries", "replace"); each is read from data/<ns>/loot_modifiers/<path>.json through its registered codec.
     */
    private void loadLootModifiers(List<Path> roots) {
        List<Identifier> names = new ArrayList<>();
        for (Path root : roots) {
            Path list = root.resolve("neoforge/loot_modifiers/global_loot_modifiers.json");
            if (!Files.isRegularFile(list)) continue;
            JsonObject o = readJson(list).getAsJsonObject();
            if (o.has("replace") && o.get("replace").getAsBoolean()) names.clear();
            for (JsonElement e : o.getAsJsonArray("entries")) {
                Identifier id = Identifier.parse(e.getAsString());
                if (!names.contains(id)) names.add(id);
            }
        }
        Map<Identifier, IGlobalLootModifier> modifiers = new LinkedHashMap<>();
        for (Identifier id : names) {
            Path file = null;
            for (Path root : roots) {
                Path p = root.resolve(id.getNamespace()).resolve("loot_modifiers").resolve(id.getPath() + ".json");
                if (Files.isRegularFile(p)) file = p;
            }
            if (file == null) {
                problem("loot modifier " + id + ": no data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json");
                continue;
            }
            final Identifier name = id;
            IGlobalLootModifier.DIRECT_CODEC.parse(JsonOps.INSTANCE, readJson(file))
                    .ifError(err -> problem("loot modifier " + name + ": " + err.message()))
                    .result().ifPresent(m -> modifiers.put(name, m));
        }
        List<IGlobalLootModifier> list = List.copyOf(modifiers.values());
        LootTable.GLOBAL_MODIFIERS = (loot, context) -> {
            ObjectArrayList<ItemStack> out = loot;
            for (IGlobalLootModifier m : list) out = m.apply(out, context);
            return out;
        };
    }

    /** The client's language: assets/<ns>/lang/en_us.json of every root. */
    private void loadLanguage(List<Path> roots) {
        Map<String, String> entries = new LinkedHashMap<>();
        for (Path root : roots) {
            try (var namespaces = Files.list(root)) {
                for (Path ns : namespaces.toList()) {
                    // Only the default language file is read. The game's client also loads the
                    // selected language on top of this default.
                    Path lang = ns.resolve("lang/" + Language.DEFAULT + ".json");
                    if (!Files.isRegularFile(lang)) continue;
                    try (InputStream in = Files.newInputStream(lang)) {
                        Language.loadFromJson(in, entries::put);
                    }
                }
            } catch (IOException | RuntimeException e) {
                problem("language files under " + root + ": " + e);
            }
        }
        Language.addAll(entries);
    }

    /** data/<ns>/<folder>/<path>.json of every root, by id (later roots win). */
    private static Map<Identifier, Path> dataFiles(List<Path> roots, String folder) {
        Map<Identifier, Path> out = new LinkedHashMap<>();
        for (Path root : roots) {
            try (var namespaces = Files.list(root)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    // Only files directly inside the folder are read. The game's data loading also
                    // reads subfolders and adds their names to the id, so
                    // data/ns/dimension_type/sub/x.json would become ns:sub/x there but is skipped
                    // here.
                    try (var files = Files.list(dir)) {
                        for (Path f : files.sorted().toList()) {
                            String name = f.getFileName().toString();
                            if (name.endsWith(".json")) {
                                out.put(Identifier.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), name.substring(0, name.length() - 5)), f);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    private static JsonElement readJson(Path file) {
        try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
