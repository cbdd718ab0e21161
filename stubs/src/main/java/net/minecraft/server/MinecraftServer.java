// Stand-in for Minecraft's MinecraftServer (not served here): holds the registries, the levels by dimension, the
// player list, the resource manager and the world folder; tasks given to execute() run on the next tick().
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements java.util.concurrent.Executor {
    private final RegistryAccess.Frozen registryAccess;
    private final Path worldPath;
    private ResourceManager resourceManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerClockManager clockManager = new ServerClockManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(RegistryAccess.Frozen registryAccess, Path worldPath, ResourceManager resourceManager) {
        this.registryAccess = registryAccess;
        this.worldPath = worldPath;
        this.resourceManager = resourceManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    /** Adds a level (the host posts LevelEvent.Load). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        ServerLevel l = levels.get(Level.OVERWORLD);
        // Falls back to the first level added when there is no overworld, and throws
        // NoSuchElementException when there are no levels at all; Minecraft just looks up the
        // overworld.
        return l != null ? l : levels.values().iterator().next();
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return worldPath;
    }

    // ---- tasks and ticks ----
    @Override
    public void execute(Runnable task) {
        // Always queued until runAllTasks, even on the server thread; Minecraft runs the task at
        // once when execute is called from its own thread.
        tasks.add(task);
    }

    public void executeIfPossible(Runnable task) {
        execute(task);
    }

    public void submit(Runnable task) {
        execute(task);
    }

    public boolean isSameThread() {
        // Fixed true here; Minecraft compares the current thread with the server thread.
        return true;
    }

    /** Runs every queued task (including tasks queued while running). */
    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One server tick: queued tasks, then each level's tick, then clocks. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        for (ServerLevel level : List.copyOf(levels.values())) {
            bus.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(() -> true, level));
            level.tick(() -> true);
            bus.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(() -> true, level));
        }
        clockManager.tick();
        runAllTasks();
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        // The wait flag is ignored; Minecraft joins the server thread when it is set.
        running = false;
    }

    /** Stops: saves every level's data, then posts LevelEvent.Unload for each level. */
    public void stopServer() {
        runAllTasks();
        saveAllChunks(false, true, true);
        for (ServerLevel level : levels.values()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        }
        running = false;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }

    /** Writes every level's saved data, and the chunks mods force-load (NeoForge keeps those with the world). */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.save(null, flush, false);
        net.neoforged.neoforge.common.world.chunk.TicketController.saveAll(this);
        return true;
    }
}
