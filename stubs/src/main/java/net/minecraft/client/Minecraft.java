// Stand-in for Minecraft's Minecraft (not served here): the client singleton holding the level, player, open screen, font, options and the (do-nothing) render pieces; setScreen really opens and closes screens.
package net.minecraft.client;

import java.io.File;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    /** The open screen (also reachable as {@code gui.screen()}). */
    public Screen screen;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final File gameDirectory;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public HitResult hitResult;

    /** A 1080p window at GUI scale 3: screens are laid out on 640x360. */
    private final Window window = new Window(1920, 1080, 3);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final BlockColors blockColors = BlockColors.createDefault();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderTarget mainRenderTarget = new RenderTarget(1920, 1080);
    private final DeltaTracker deltaTracker = new DeltaTracker.Fixed(0.0F);
    private final GuiLayerManager guiLayerManager = new GuiLayerManager();
    private ResourceManager resourceManager = ResourceManager.EMPTY; // the host sets the client (assets) packs
    private ClientPacketListener connection;
    private boolean shiftDown;

    private Minecraft() {
        // Read from a system property, "run" by default; the game takes its directory from its
        // launch arguments.
        gameDirectory = new File(System.getProperty("standin.gameDir", "run"));
    }

    public static Minecraft getInstance() {
        // Created on first use here; the game sets the instance once while starting up.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (removed()) and opens the given one (init at the window's GUI size); null closes. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        // Null simply closes here. The game instead opens the title screen when no level is
        // loaded, or the death screen when the player is dead.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (old != next) standin.Hooks.screen(next);
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public GuiLayerManager getGuiLayerManager() { return guiLayerManager; }

    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public boolean hasShiftDown() { return shiftDown; }
    public void setShiftDown(boolean down) { this.shiftDown = down; }
    /**
     * Always false here whatever keys are held; the game reads the keyboard.
     */
    public boolean hasControlDown() { return false; }
    public boolean hasAltDown() { return false; }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, particles, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Draws the open screen once onto a recording GuiGraphicsExtractor (mouse at the given GUI
     * position) and returns what was drawn, tooltips last; empty when no screen is open.
     */
    public List<GuiGraphicsExtractor.Drawn> drawScreen(int mouseX, int mouseY) {
        if (screen == null) return List.of();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        screen.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        graphics.flushTooltip();
        return graphics.drawn();
    }

    /** One rendered frame, as the game loop makes after each tick: RenderFrameEvent.Pre, the open screen (mouse away), RenderFrameEvent.Post. */
    public void renderFrame() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(deltaTracker));
        renderEntities();
        if (screen != null) drawScreen(-1, -1);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(deltaTracker));
    }

    private final java.util.Set<net.minecraft.world.entity.EntityType<?>> unrenderable = new java.util.HashSet<>();

    /** The level's entities, extracted and submitted as the level renderer does each frame (nothing reaches a screen); a type whose renderer fails is reported once. */
    private void renderEntities() {
        if (level == null) return;
        var camera = new net.minecraft.client.renderer.state.level.CameraRenderState();
        var features = gameRenderer.getFeatureRenderDispatcher();
        for (net.minecraft.world.entity.Entity e : level.entitiesForRendering()) {
            // The player is always skipped here; the game draws it when the camera is detached, as
            // in third person.
            if (e == player) continue;
            try {
                var state = entityRenderDispatcher.extractEntity(e, 1.0F);
                entityRenderDispatcher.submit(state, camera, e.getX(), e.getY(), e.getZ(), new com.mojang.blaze3d.vertex.PoseStack(),
                        features.getSubmitNodeStorage());
            } catch (RuntimeException | LinkageError broken) {
                // Each failing entity type is logged once, and the rest still render. The game
                // instead raises a crash report.
                if (unrenderable.add(e.getType())) org.slf4j.LoggerFactory.getLogger("frame").warn("can't render {}", e.getType(), broken);
            }
        }
        features.renderAllFeatures();
    }

    /** Draws the in-game HUD once (RenderGuiEvent.Pre, the GUI layers, RenderGuiEvent.Post) and returns what was drawn. */
    public List<GuiGraphicsExtractor.Drawn> drawHud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) {
            guiLayerManager.render(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
        }
        graphics.flushTooltip();
        return graphics.drawn();
    }

    /**
     * Fixed here; the game counts real frames.
     */
    public int getFps() { return 60; }
    /**
     * Always true here; the game reports true only while an integrated server runs.
     */
    public boolean hasSingleplayerServer() { return true; }
    public boolean isSameThread() { return true; }
    public void execute(Runnable task) { task.run(); }
    public boolean isPaused() { return false; }
}
