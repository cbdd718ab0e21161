/*
 * Client screen for managing one terrarium at a fixed block position: a searchable resident list
 * on the left, a tabbed control column in the middle, a rotating preview on the right and an
 * action bar below. Server state arrives as ManagerData through open(), which either builds the
 * screen or refreshes an already open one for the same position through take(). Most user actions
 * send payloads to the server and wait for the next refresh instead of changing local fields.
 * Buttons and sliders are rebuilt by layout() on every draw and every click, so their labels and
 * callbacks capture current state. A slider press stores the slider and its value, dragging
 * updates that value, and release commits it through the slider's done callback.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.ClientTanks;
import com.torlevik.terrariums.client.render.TankPreview;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.weather.HabitatWeather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class ManagerScreen extends FittedScreen {

    /**
     * Fixed design size of the screen, passed to the FittedScreen constructor; every layout
     * constant below is an offset inside this 470 by 252 area.
     */
    private static final int W = 470;
    private static final int H = 252;

    /**
     * Left column: the search box runs from SEARCH_Y to LIST_Y0 - 4, and list rows start at
     * LIST_Y0 in ROW_H steps, giving (206 - 52) / 14 = 11 visible rows.
     */
    private static final int LX0 = 16;
    private static final int LX1 = 142;
    private static final int SEARCH_Y = 34;
    private static final int LIST_Y0 = 52;
    private static final int LIST_Y1 = 206;
    private static final int ROW_H = 14;

    /**
     * Middle column for tabs and controls; RX0 to RX1 is 180 wide, which layout splits into two
     * 88-wide halves with a 4-pixel gap, the second starting at 242.
     */
    private static final int RX0 = 150;
    private static final int RX1 = 330;
    private static final int TAB_Y = 34;

    /**
     * Controls stack downward from BODY_Y; each is CTRL_H tall and the next starts ROW lower,
     * leaving a 4-pixel gap.
     */
    private static final int BODY_Y = 54;
    private static final int ROW = 22;
    private static final int CTRL_H = 18;

    /**
     * Right column holding the tank preview; clicks and wheel scrolls between BODY_Y - 4 and
     * BODY_Y + 154 here rotate and zoom instead of acting on the list.
     */
    private static final int PX0 = 338;
    private static final int PX1 = 454;

    /**
     * Bottom action bar row, where layout places six 70-wide buttons from LX0 with 3-pixel gaps.
     */
    private static final int BAR_Y = 218;
    private static final int BAR_H = 18;

    /**
     * Only three tabs show content in this screen; the fourth and fifth tab buttons built in
     * layout open other screens instead of switching tab.
     */
    private enum Tab { RESIDENT, HABITAT, LOOKS }

    private Tab tab = Tab.RESIDENT;

    /**
     * Position of the managed tank; open() compares it with incoming data to decide between
     * refreshing this screen and replacing it.
     */
    private final BlockPos pos;
    /**
     * The fields from here to nanoFrame mirror the latest server data and are overwritten by each
     * take(); only waterLevel, brightness and caveMode are also changed locally when their
     * controls commit.
     */
    private List<TerrariumsNetwork.MobEntry> entries;
    private int tankSize;
    private String biome;
    private boolean aquarium;
    private int waterLevel;
    private int brightness;
    private int maxWaterLevel;
    private int relief;
    private int caveMode;
    private String weather;
    private int lightningSeconds;
    private boolean stormRain;
    private boolean lightningSound;
    private int weatherDensity;
    private int weatherSize;
    private int care;
    private boolean alone;
    private String backdrop;
    private int backdropWalls;
    private boolean terrainGenerationAllowed;
    private int nanoFrame;
    /**
     * True when the data carried a non-negative nano slot; set once in the constructor and not
     * changed by later refreshes.
     */
    private final boolean nano;

    /**
     * Selection is kept by UUID so it survives refreshes and list filtering; take() clears it when
     * that mob is gone.
     */
    private UUID selected;
    /**
     * Index of the first visible row of the filtered list.
     */
    private int scroll;
    private String search = "";
    /**
     * Set when the search box is clicked or text is typed; it only drives the caret and how Escape
     * behaves.
     */
    private boolean searching;
    /**
     * Countdowns for the confirmation warnings; any non-zero value shows its warning and tick()
     * lowers each by one.
     */
    private int deleteHint;
    private int generateHint;
    private int clearMobsHint;

    /**
     * Slider record captured from the layout at press time; since layout rebuilds its list each
     * frame, drawing matches it by id, while drag and release use this copy and its callbacks.
     */
    @Nullable
    private Slider dragging;
    /**
     * Value the held slider currently shows; release commits it through done().
     */
    private int dragValue;

    /**
     * Visual theme chosen once from the aquarium flag in the constructor, so a later refresh that
     * changes that flag keeps the original skin.
     */
    private final TankSkin skin;

    // Scales set locally, kept until the server reports a matching value back.
    private final Map<UUID, Float> scaleSet = new HashMap<>();

    /**
     * Yaw advances 0.6 per tick unless the preview is dragged or previewStill is counting down;
     * zoom stays between 0.5 and 4.
     */
    private float previewYaw = 35.0F;
    private float previewZoom = 1.0F;
    private boolean previewDrag;
    /**
     * Ticks left before auto-rotation resumes after a preview drag; each drag step resets it to
     * 40.
     */
    private int previewStill;

    /**
     * Reads the nano flag and position, then takes every other value through take(); a tank with
     * no residents opens on the Habitat tab, since the Resident tab would only show the selection
     * hint.
     */
    private ManagerScreen(TerrariumsNetwork.ManagerData data) {
        super(Component.translatable("screen.terrariums.manager"), W, H, "habitat_manager");
        this.nano  = data.nanoSlot() >= 0;
        this.pos   = data.pos();
        take(data);
        this.skin  = TankSkin.wear(aquarium);
        if (entries.isEmpty()) tab = Tab.HABITAT;
    }

    /**
     * Copies a server snapshot into the fields without touching tab, scroll, search or an active
     * drag, so a refresh does not disturb what the user is doing.
     */
    private void take(TerrariumsNetwork.ManagerData data) {
        entries = data.entries();
        tankSize = data.size();
        biome    = data.biome();
        aquarium = data.aquarium();
        waterLevel = data.waterLevel();
        brightness = data.interiorLight();
        // At least 1 so the water slider always has a range; floorMod keeps caveMode a valid
        // DEPTH_KEYS index, e.g. -1 becomes 2.
        maxWaterLevel = Math.max(1, data.maxWaterLevel());
        relief = data.relief();
        caveMode = java.lang.Math.floorMod(data.caveMode(), 3);
        weather = data.weather();
        lightningSeconds = data.lightningSeconds();
        stormRain = data.stormRain();
        lightningSound = data.lightningSound();
        weatherDensity = data.weatherDensity();
        weatherSize = data.weatherSize();
        care     = data.care();
        alone    = data.alone();
        backdrop = data.backdrop();
        backdropWalls = data.backdropWalls();
        terrainGenerationAllowed = data.terrainGenerationAllowed();
        nanoFrame = data.nanoFrame();
        // Drops the selection only when the selected mob is no longer among the entries.
        if (selected != null && entries.stream().noneMatch(e -> e.uuid().equals(selected))) {
            selected = null;
        }
        // Pending local scales are forgotten once the server reports a value within 0.01 of them;
        // until then the scale slider keeps the local value rather than jumping back to an older
        // server value.
        for (TerrariumsNetwork.MobEntry e : entries) {
            Float sent = scaleSet.get(e.uuid());
            if (sent != null && Math.abs(sent - e.scale()) < 0.01F) scaleSet.remove(e.uuid());
        }
    }

    /**
     * Called for each server message: tells ClientTanks which nano slot is being managed, then
     * refreshes the open screen if it manages the same position, or opens a new one otherwise.
     */
    public static void open(TerrariumsNetwork.ManagerData data) {
        Minecraft mc = Minecraft.getInstance();
        ClientTanks.managing(data.nanoSlot());
        if (mc.gui.screen() instanceof ManagerScreen m && m.pos.equals(data.pos())) {
            m.take(data);
        } else {
            mc.gui.setScreen(new ManagerScreen(data));
        }
    }

    /**
     * Length of the opening animation in the units of age: 8 for aquariums, 14 otherwise; draw and
     * clicked both use it.
     */
    private float opening() {
        return aquarium ? 8.0F : 14.0F;
    }

    private static void send(CustomPacketPayload message) {
        ClientPacketDistributor.sendToServer(message);
    }

    /**
     * Resolves a translation key with arguments to a plain string for labels.
     */
    private String say(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Looks up the client-side tank at pos; null when there is no level or the block entity is not
     * a terrarium, which callers treat as no form and default styles.
     */
    @Nullable
    private TerrariumBlockEntity here() {
        return Minecraft.getInstance().level != null
                && ClientTanks.at(Minecraft.getInstance().level, pos)
                instanceof TerrariumBlockEntity t ? t : null;
    }

    /**
     * A form with a positive fixed size allows only that size; otherwise each of 4, 8 and 16 is
     * kept if it reaches the form's minimum, e.g. a minimum of 6 gives {8, 16}, and with no form
     * all three stay.
     */
    private int[] sizesHere() {
        TerrariumBlockEntity be = here();
        TankForm form = be == null ? null : be.form();
        if (form != null && form.fixedSize() > 0) return new int[] { form.fixedSize() };
        int min = form == null ? 0 : form.minSize();
        return Arrays.stream(new int[] { 4, 8, 16 }).filter(s -> s >= min).toArray();
    }

    /**
     * Case-insensitive substring match of the trimmed query against each display name; an empty
     * query returns the entries list itself.
     */
    private List<TerrariumsNetwork.MobEntry> filtered() {
        String q = search.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) return entries;
        List<TerrariumsNetwork.MobEntry> out = new ArrayList<>();
        for (TerrariumsNetwork.MobEntry e : entries) {
            if (e.name().getString().toLowerCase(Locale.ROOT).contains(q)) out.add(e);
        }
        return out;
    }

    /**
     * Searches the full entries rather than the filtered list, so a selected mob stays editable
     * while the search hides it.
     */
    @Nullable
    private TerrariumsNetwork.MobEntry selectedEntry() {
        if (selected == null) return null;
        for (TerrariumsNetwork.MobEntry e : entries) {
            if (e.uuid().equals(selected)) return e;
        }
        return null;
    }

    private int rows() {
        return (LIST_Y1 - LIST_Y0) / ROW_H;
    }

    /**
     * Largest first-row index that still fills the view, e.g. 15 matches and 11 rows give 4; zero
     * when everything fits.
     */
    private int maxScroll() {
        return Math.max(0, filtered().size() - rows());
    }

    /**
     * Clickable rectangle with label, enabled state, optional tooltip and action; accent marks the
     * active tab and the last two bar buttons.
     */
    private record Button(int x0, int y0, int x1, int y1, String label,
            boolean enabled, @Nullable net.minecraft.network.chat.Component tip,
            Runnable action, boolean accent) {
            /**
             * The accessor override only carries the nullable annotation for the tooltip.
             */
            @Nullable
                        public net.minecraft.network.chat.Component tip() { return tip; }
    }

    /**
     * Horizontal slider over an integer range: live runs during a drag when the value changes,
     * done runs once on release, and id lets a held slider be recognised after layout rebuilds the
     * list.
     */
    private record Slider(String id, int x0, int y0, int x1, int y1,
            int min, int max, int value, IntFunction<String> label,
            @Nullable IntConsumer live,
            IntConsumer done) {
            @Nullable
                        public IntConsumer live() { return live; }
    }

    /**
     * Cleared and refilled by every layout() call.
     */
    private final List<Button> buttons = new ArrayList<>();
    private final List<Slider> sliders = new ArrayList<>();

    /**
     * Adds a standard-height, non-accent button whose bottom edge is y0 + CTRL_H.
     */
    private void button(int x0, int y0, int x1, String label, boolean enabled,
            @Nullable net.minecraft.network.chat.Component tip, Runnable action) {
        buttons.add(new Button(x0, y0, x1, y0 + CTRL_H, label, enabled, tip, action, false));
    }

    /**
     * Builds the tab row, the current tab's controls and the bottom bar from current state; it
     * runs at the start of each draw, each click and debugPress, so callbacks never hold stale
     * values.
     */
    private void layout() {
        buttons.clear();
        sliders.clear();

        int half = (RX1 - RX0 - 4) / 2;
        int mid = RX0 + half + 4;

        String[] tabs = { "tab_resident", "tab_habitat", "tab_looks", "tab_weather", "tab_options" };
        int tw = 58;
        // Five tabs 58 wide with 3-pixel gaps from RX0; only indices 0 to 2 map to Tab values, and
        // only the active one of those is accented.
        for (int i = 0; i < 5; i++) {
            int x0 = RX0 + i * (tw + 3);
            final int index = i;

            // The weather tab's tooltip names the current weather and the options tab has a fixed
            // tip; the three content tabs have none.
            buttons.add(new Button(x0, TAB_Y, x0 + tw, TAB_Y + 15, say("screen.terrariums." + tabs[i]),
                    true, index == 3 ? net.minecraft.network.chat.Component.translatable("screen.terrariums.weather_current",
                            net.minecraft.network.chat.Component.translatable(HabitatWeather.byId(weather).translationKey()))
                            : index == 4 ? net.minecraft.network.chat.Component.translatable("screen.terrariums.options_tip") : null,
                    () -> {
                        // Indices 0 to 2 switch tab; 3 opens the weather picker and 4 the options
                        // screen at its safety section, each passing this screen as parent along
                        // with the current values.
                        if (index < 3) tab = Tab.values()[index];
                        else if (index == 3) Minecraft.getInstance().gui.setScreen(new WeatherPickerScreen(this, pos,
                                weather, lightningSeconds, stormRain, lightningSound, weatherDensity, weatherSize));
                        else Minecraft.getInstance().gui.setScreen(new TankOptionsScreen(this, pos, care, alone, nano,
                                backdrop, backdropWalls, TankOptionsScreen.Section.SAFETY));
                    }, index < 3 && tab.ordinal() == index));
        }

        int y = BODY_Y;
        TerrariumsNetwork.MobEntry sel = selectedEntry();
        if (tab == Tab.RESIDENT && sel != null) {
            // Leaves room above the controls for the mob name that drawBody draws.
            y += 14;

            // A pending local scale wins over the server value so the slider does not jump while
            // the change is in flight.
            float shown = scaleSet.getOrDefault(sel.uuid(), sel.scale());
            // Position 0 to 100 covers 0.25 up to maxScale, e.g. maxScale 2.25 and scale 1.25 give
            // 1.0 / 2.0 * 100 = 50; the 0.01 floor avoids dividing by zero when maxScale is 0.25.
            sliders.add(new Slider("scale", RX0, y, RX1, y + CTRL_H, 0, 100,
                    java.lang.Math.round((shown - 0.25F) / java.lang.Math.max(0.01F, sel.maxScale() - 0.25F) * 100.0F),
                            v -> say("screen.terrariums.scale", String.format(Locale.ROOT, "%.2f", scaleAt(sel, v))),
                            v -> { scaleSet.put(sel.uuid(), scaleAt(sel, v));
                                    // While dragging, each changed value is recorded as pending
                                    // and sent at once, so the server rescales the mob live;
                                    // release only records the final value.
                                    send(new TerrariumsNetwork.SetScale(pos, sel.uuid(), scaleAt(sel, v))); },
                            v -> scaleSet.put(sel.uuid(), scaleAt(sel, v))));
            y += ROW;

            // Calm, store, release, center and delete all name the mob by UUID and leave the
            // visible result to the next server refresh.
            button(RX0, y, RX1, say(sel.calm() ? "screen.terrariums.calm_on"
                            : "screen.terrariums.calm_off"), true, null,
                    () -> send(new TerrariumsNetwork.ToggleCalm(pos, sel.uuid())));
            y += ROW;

            button(RX0, y, RX0 + half, say("screen.terrariums.store"), true, null,
                    () -> send(new TerrariumsNetwork.StoreMob(pos, sel.uuid())));
            button(mid, y, RX1, say("screen.terrariums.release"), true, null,
                    () -> send(new TerrariumsNetwork.ReleaseMob(pos, sel.uuid())));
            y += ROW;

            button(RX0, y, RX0 + half, say("screen.terrariums.center"), true,
                    net.minecraft.network.chat.Component.translatable("screen.terrariums.center_tip"),
                    () -> send(new TerrariumsNetwork.CenterMob(pos, sel.uuid())));
            // Deleting needs Shift held; a plain click instead shows the delete warning for 60
            // ticks.
            button(mid, y, RX1, say("screen.terrariums.delete"), true, null, () -> {
                if (Minecraft.getInstance().hasShiftDown()) {
                    send(new TerrariumsNetwork.DeleteMob(pos, sel.uuid()));
                } else {
                    deleteHint = 60;
                }
            });
        } else if (tab == Tab.HABITAT) {
            // Only aquariums get the water slider; it commits on release, updating waterLevel
            // locally and sending only when the value changed.
            if (aquarium) {
                sliders.add(new Slider("water", RX0, y, RX1, y + CTRL_H, 0, maxWaterLevel, waterLevel,
                        v -> say("screen.terrariums.water", v, maxWaterLevel), null,
                        v -> { if (v != waterLevel) { waterLevel = v;
                                send(new TerrariumsNetwork.SetWaterLevel(pos, v)); } }));
                y += ROW;
            }
            // The relief button leaves room for two 20-wide nudge buttons at the right edge; it
            // cycles 0, 1, 2 by sending (relief + 1) % 3 without changing relief locally.
            int nudge = 20;
            button(RX0, y, RX1 - 2 * (nudge + 2),
                    say(relief == 2 ? "screen.terrariums.relief_true_flat"
                            : relief == 1 ? "screen.terrariums.relief_flat"
                            : "screen.terrariums.relief_natural"),
                    true, net.minecraft.network.chat.Component.translatable("screen.terrariums.relief_tip"),
                    () -> send(new TerrariumsNetwork.SetFlatTerrain(pos, (relief + 1) % 3)));
            button(RX1 - 2 * nudge - 2, y, RX1 - nudge - 2, "\u25BC", true, null,
                    () -> send(new TerrariumsNetwork.NudgeTerrain(pos, -1)));
            button(RX1 - nudge, y, RX1, "\u25B2", true, null,
                    () -> send(new TerrariumsNetwork.NudgeTerrain(pos, 1)));
            y += ROW;
            button(RX0, y, RX1, say("screen.terrariums.biome", shortBiome(biome)), true, null,
                    () -> Minecraft.getInstance().gui.setScreen(new BiomePickerScreen(this, pos, biome)));
            y += ROW;
            // caveMode is advanced locally before sending so the label changes on the next frame,
            // wrapping 2 back to 0.
            button(RX0, y, RX1, say("screen.terrariums.depth", Component.translatable(DEPTH_KEYS[caveMode])),
                    true, null, () -> { caveMode = (caveMode + 1) % 3;
                            send(new TerrariumsNetwork.SetCaveMode(pos, caveMode)); });
            y += ROW;
            // Generation is disabled when the server disallows it or the tank's form takes no
            // terrain, and the tooltip gives the server reason first; Shift is required to run it,
            // otherwise an 80-tick warning appears.
            TerrariumBlockEntity habitatTank = here();
            boolean shapeOnly = habitatTank != null && habitatTank.form() != null
                    && !habitatTank.form().takesTerrain();
            button(RX0, y, RX1, say("screen.terrariums.generate"),
                    terrainGenerationAllowed && !shapeOnly,
                    !terrainGenerationAllowed
                            ? Component.translatable("message.terrariums.terrain_disabled")
                            : shapeOnly ? Component.translatable("message.terrariums.terrain_shape") : null,
                    () -> {
                if (Minecraft.getInstance().hasShiftDown()) send(new TerrariumsNetwork.GenerateTerrain(pos));
                else generateHint = 80;
            });
            y += ROW;

            // The presets button spans RX0 to 206 so the size control fits beside it from 210.
            button(RX0, y, 206, say("screen.terrariums.presets"), true, null,
                    () -> send(new TerrariumsNetwork.PresetAction(pos, 0, "")));
            // With several allowed sizes the slider starts at the one nearest the current size,
            // keeping the earlier on ties, e.g. {8, 16} with size 10 gives index 0; release sends
            // only a different size, and a single allowed size shows as a disabled button.
            int[] sizes = sizesHere();
            if (sizes.length > 1) {
                int at = 0;
                for (int i = 1; i < sizes.length; i++)
                    if (java.lang.Math.abs(sizes[i] - tankSize) < java.lang.Math.abs(sizes[at] - tankSize)) at = i;
                sliders.add(new Slider("size", 210, y, RX1, y + CTRL_H, 0, sizes.length - 1, at,
                        v -> say("screen.terrariums.size", sizes[v]), null,
                        v -> { if (sizes[v] != tankSize) send(new TerrariumsNetwork.SetTankSize(pos, sizes[v])); }));
            } else {
                button(210, y, RX1, say("screen.terrariums.size_fixed", sizes[0]), false, null, () -> {});
            }
        } else if (tab == Tab.LOOKS) {
            // A nano tank or a crafted form has its own glass, so the rim button spans the full
            // width and no glass button is added.
            TerrariumBlockEntity look = here();
            boolean ownGlass = nano || (look != null && look.form() != null && look.form().crafted());
            // Nano tanks open the frame picker; others open the rim picker at the tank's rim
            // style, or 0 when the tank is not loaded.
            button(RX0, y, ownGlass ? RX1 : RX0 + half, say("screen.terrariums.rim"), true, null,
                    () -> { if (nano) Minecraft.getInstance().gui.setScreen(new NanoFrameScreen(this, pos, nanoFrame));
                            else RimPickerScreen.open(this, pos, look == null ? 0 : look.rimStyle()); });
            if (!ownGlass) {
                button(mid, y, RX1, say("screen.terrariums.glass"), true, null,
                        () -> GlassPickerScreen.open(this, pos, look == null ? 0 : look.glassStyle()));
            }
            y += ROW;
            // Backdrop options are enabled only for a loaded, non-nano, non-round tank without a
            // form; otherwise the tooltip explains the restriction.
            boolean backdropOk = !nano && look != null && look.form() == null && !look.isRound();
            button(RX0, y, RX1, say("screen.terrariums.backdrop_button"), backdropOk,
                    backdropOk ? null : net.minecraft.network.chat.Component.translatable(
                            "screen.terrariums.backdrop_box_only"),
                    () -> Minecraft.getInstance().gui.setScreen(new TankOptionsScreen(this, pos, care, alone, nano,
                            backdrop, backdropWalls, TankOptionsScreen.Section.BACKDROP)));
            y += ROW;
            // The range starts at -1, which the label shows as automatic; 0 to 15 are explicit
            // levels, sent on release only when changed.
            sliders.add(new Slider("light", RX0, y, RX1, y + CTRL_H, -1, 15, brightness,
                    v -> v < 0 ? say("screen.terrariums.brightness_auto")
                            : say("screen.terrariums.brightness", v), null,
                    v -> { if (v != brightness) { brightness = v; send(new TerrariumsNetwork.SetBrightness(pos, v)); } }));
        }

        // Six bar buttons reaching x = 451; lift is disabled for nano tanks with an explanatory
        // tooltip, and enter and done are accented.
        String[] bar = { "screen.terrariums.add_mob", "screen.terrariums.clear_mobs",
                "screen.terrariums.clear", "screen.terrariums.lift", "screen.terrariums.enter", "gui.done" };
        int bw = 70;
        for (int i = 0; i < 6; i++) {
            int x0 = LX0 + i * (bw + 3);

            final int index = i;
            boolean enabled = i != 3 || !nano;
            buttons.add(new Button(x0, BAR_Y, x0 + bw, BAR_Y + BAR_H, say(bar[index]), enabled,
                    i == 3 && nano ? net.minecraft.network.chat.Component.translatable("screen.terrariums.nano_lift") : null,
                    () -> bar(index), i >= 4));
        }
    }

    /**
     * Clearing mobs needs Shift like delete; entering closes the screen before sending, and index
     * 5 or any other index just closes.
     */
    private void bar(int index) {
        switch (index) {
            case 0 -> Minecraft.getInstance().gui.setScreen(new MobPickerScreen(this, pos));
            case 1 -> {
                if (Minecraft.getInstance().hasShiftDown()) send(new TerrariumsNetwork.ClearMobs(pos));
                else clearMobsHint = 80;
            }
            case 2 -> send(new TerrariumsNetwork.ClearLoose(pos));
            case 3 -> send(new TerrariumsNetwork.PickUpTank(pos));
            case 4 -> { onClose(); send(new TerrariumsNetwork.EnterHabitat(pos)); }
            default -> onClose();
        }
    }

    /**
     * Linear map from slider position to scale, e.g. v = 25 with maxScale 1.25 gives 0.25 + 0.25 *
     * 1.0 = 0.5.
     */
    private static float scaleAt(TerrariumsNetwork.MobEntry e, int v) {
        return 0.25F + (v / 100.0F) * (e.maxScale() - 0.25F);
    }

    /**
     * Labels for caveMode 0, 1 and 2 in that order.
     */
    private static final String[] DEPTH_KEYS = { "screen.terrariums.depth_auto",
            "screen.terrariums.depth_surface", "screen.terrariums.depth_cave" };

    /**
     * Drops any namespace before the colon and cuts the rest to 15 characters, e.g.
     * minecraft:dark_forest becomes dark_forest.
     */
    private static String shortBiome(String id) {
        int i = id.indexOf(':');
        String path = i >= 0 ? id.substring(i + 1) : id;
        return path.length() > 15 ? path.substring(0, 15) : path;
    }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        float time = age + partialTick;
        // Opening progress rises from 0 to 1 over opening(), e.g. an aquarium at time 4 gives 0.5.
        float open = Mth.clamp(time / opening(), 0.0F, 1.0F);
        layout();

        skin.back(gfx, 0, 0, W, H, time, open);
        // Contents appear once progress passes 0.3, or at once for skins that do not reveal from
        // below; for skins that do, everything above the skin's water line is clipped so the
        // contents rise into view.
        if (open > 0.3F || !skin.revealsFromBelow()) {

            int cut = skin.revealsFromBelow() ? skin.waterLine(open, 0, H) : 0;
            if (cut > 0) scissor(gfx, 0, cut, W, H);
            drawHeader(gfx);
            drawList(gfx, mx, my);
            drawBody(gfx, mx, my);
            drawControls(gfx, mx, my);
            if (cut > 0) gfx.disableScissor();

            // Drawn after the scissor is released because drawPreview sets its own clip, passing
            // the water line along.
            drawPreview(gfx, partialTick, cut);
        }

        skin.front(gfx, 0, 0, W, H, time, open);
        drawStatus(gfx, time);

        // Tooltips are suppressed while a slider is held; when several buttons contain the cursor,
        // the last in the list wins.
        if (dragging == null) {
            for (Button b : buttons) {
                if (b.tip() != null && in(mx, my, b.x0(), b.y0(), b.x1(), b.y1())) tooltip = b.tip();
            }
        }
    }

    /**
     * Title plaque on the left and resident count plaque ending at PX1, each sized to its text
     * plus 16 pixels.
     */
    private void drawHeader(Gfx gfx) {
        skin.plaque(gfx, font, LX0, 15, LX0 + font.width(title) + 16, 29, title.getString());
        String count = say("screen.terrariums.residents", entries.size());
        skin.plaque(gfx, font, PX1 - font.width(count) - 16, 15, PX1, 29, count);
    }

    private void drawList(Gfx gfx, int mx, int my) {

        // Empty search shows a faint placeholder, otherwise the query cut to 116 pixels; while
        // focused the caret toggles every 6 counts of age.
        skin.panel(gfx, LX0, SEARCH_Y, LX1, LIST_Y0 - 4, true);
        boolean empty = search.isEmpty();
        String shown = empty ? say("screen.terrariums.search_mobs") : font.plainSubstrByWidth(search, 116);
        text(gfx, shown, LX0 + 4, SEARCH_Y + 3, empty ? skin.faint() : skin.ink());
        if (searching && (age / 6) % 2 == 0) {
            int cx = empty ? LX0 + 2 : LX0 + 4 + font.width(shown) + 1;
            gfx.fill(cx, SEARCH_Y + 2, cx + 2, SEARCH_Y + 12, skin.ink());
        }

        skin.panel(gfx, LX0, LIST_Y0 - 2, LX1, LIST_Y1 + 2, false);
        List<TerrariumsNetwork.MobEntry> list = filtered();
        // Draws up to rows() entries starting at scroll, stopping at the end of the filtered list;
        // calm mobs get a small marker at the right.
        for (int i = 0; i < rows(); i++) {
            int idx = scroll + i;
            if (idx >= list.size()) break;
            TerrariumsNetwork.MobEntry e = list.get(idx);
            int y = LIST_Y0 + i * ROW_H;
            boolean chosen = e.uuid().equals(selected);
            boolean hot   = in(mx, my, LX0, y, LX1 - 6, y + ROW_H);
            skin.row(gfx, LX0 + 2, y, LX1 - 6, y + ROW_H, chosen, hot);
            text(gfx, font.plainSubstrByWidth(e.name().getString(), LX1 - LX0 - 24),
                    LX0 + 6, y + 3, chosen ? skin.accentInk() : hot ? skin.ink() : skin.soft());
            if (e.calm()) text(gfx, "z", LX1 - 16, y + 3, skin.faint());
        }

        // The empty message tells a tank with no residents apart from a search that matched none.
        if (list.isEmpty()) {
            wrapped(gfx, net.minecraft.network.chat.Component.translatable(
                    entries.isEmpty() ? "screen.terrariums.no_residents" : "screen.terrariums.no_match"),
                    (LX0 + LX1) / 2, LIST_Y0 + 30, LX1 - LX0 - 12, skin.faint());
        }
        // Knob height is track * rows / matches, at least 12, e.g. 154 * 11 / 15 = 112, and its
        // top moves down by (154 - 112) * scroll / maxScroll, 21 pixels at scroll 2 of 4.
        if (maxScroll() > 0) {
            int track = LIST_Y1 - LIST_Y0;
            int knob = Math.max(12, track * rows() / Math.max(1, list.size()));
            int ky = LIST_Y0 + (track - knob) * scroll / maxScroll();
            gfx.fill(LX1 - 5, LIST_Y0, LX1 - 3, LIST_Y1, 0x30000000);
            gfx.fill(LX1 - 5, ky, LX1 - 3, ky + knob, skin.accent());
        }
    }

    /**
     * On the Resident tab the body shows either a prompt to pick a mob or the selected mob's name
     * in the space layout reserved.
     */
    private void drawBody(Gfx gfx, int mx, int my) {
        skin.panel(gfx, RX0 - 4, BODY_Y - 4, RX1 + 4, BODY_Y + 154, false);
        if (tab == Tab.RESIDENT) {
            TerrariumsNetwork.MobEntry sel = selectedEntry();
            if (sel == null) {
                wrapped(gfx, net.minecraft.network.chat.Component.translatable("screen.terrariums.select_hint"),
                        (RX0 + RX1) / 2, BODY_Y + 40, RX1 - RX0 - 20, skin.faint());
            } else {
                fitted(gfx, sel.name().getString(), (RX0 + RX1) / 2.0F, BODY_Y + 5, RX1 - RX0 - 8, skin.accentInk());
            }
        }
    }

    /**
     * Tab buttons are told apart by sitting at TAB_Y and get tab styling; hover is ignored for
     * disabled buttons and while any slider is held.
     */
    private void drawControls(Gfx gfx, int mx, int my) {
        for (Button b : buttons) {
            boolean hot = b.enabled() && dragging == null
                    && in(mx, my, b.x0(), b.y0(), b.x1(), b.y1());
            boolean isTab = b.y0() == TAB_Y;
            if (isTab) skin.tab(gfx, b.x0(), b.y0(), b.x1(), b.y1(), b.accent(), hot);
            else skin.button(gfx, b.x0(), b.y0(), b.x1(), b.y1(), hot, b.enabled(), b.accent());
            int colour = !b.enabled() ? skin.faint()
                    : isTab ? skin.tabInk(b.accent()) : skin.buttonInk();
            // Tab labels draw at 0.75 scale, so the fit width is divided by the scale, e.g. (58 -
            // 6) / 0.75 = 69 unscaled units.
            float s = isTab ? 0.75F : 1.0F;
            gfx.pose().pushPose();
            gfx.pose().translate((b.x0() + b.x1()) / 2.0F, (b.y0() + b.y1()) / 2.0F + 0.5F, 0);
            gfx.pose().scale(s, s, 1.0F);
            fitted(gfx, b.label(), 0, 0, (int) ((b.x1() - b.x0() - 6) / s), colour);
            gfx.pose().popPose();
        }
        for (Slider sl : sliders) {
            // Matched by id because layout makes new records each frame; the held slider shows
            // dragValue, others their stored value clamped to range, and an empty range fills 0.
            boolean held = dragging != null && dragging.id().equals(sl.id());
            int value = held ? dragValue : Mth.clamp(sl.value(), sl.min(), sl.max());
            float t = sl.max() == sl.min() ? 0.0F
                    : (float) (value - sl.min()) / (sl.max() - sl.min());
            boolean hot = held || (dragging == null
                    && in(mx, my, sl.x0(), sl.y0(), sl.x1(), sl.y1()));
            skin.slider(gfx, sl.x0(), sl.y0(), sl.x1(), sl.y1(), t, hot);

            fitted(gfx, sl.label().apply(value), (sl.x0() + sl.x1()) / 2.0F,
                    (sl.y0() + sl.y1()) / 2.0F + 0.5F, sl.x1() - sl.x0() - 8, skin.buttonInk());
        }
    }

    private void drawStatus(Gfx gfx, float time) {
        // Only one warning shows at a time, delete before generate before clear mobs.
        String hint = deleteHint > 0 ? "screen.terrariums.delete_confirm"
            : generateHint > 0 ? "screen.terrariums.generate_confirm"
            : clearMobsHint > 0 ? "screen.terrariums.clear_mobs_confirm" : null;
        if (hint != null) skin.warning(gfx, font, say(hint), 235, BAR_Y - 18, time);
    }

    private void drawPreview(Gfx gfx, float partialTick, int waterline) {
        int y0 = BODY_Y - 4;
        int y1 = BODY_Y + 154;
        skin.panel(gfx, PX0, y0, PX1, y1, false);
        fitted(gfx, say("screen.terrariums.preview"), (PX0 + PX1) / 2, y0 + 7, PX1 - PX0 - 8, skin.soft());
        // The clip starts below the title or at the water line, whichever is lower, so the model
        // stays hidden below the water during the reveal.
        int top = Math.max(y0 + 13, waterline);
        scissor(gfx, PX0 + 2, top, PX1 - 2, y1 - 2);
        // Between ticks the yaw is interpolated at the same 0.6 per tick that tick() adds, except
        // while dragged or paused.
        float yaw = previewYaw + (previewDrag || previewStill > 0 ? 0.0F : partialTick * 0.6F);
        boolean drew = TankPreview.draw(gfx, pos, PX0 + 4, y0 + 16, PX1 - 4, y1 - 4,
                yaw, 28.0F, previewZoom, partialTick);
        // A false result from TankPreview means nothing was drawn, so a placeholder message is
        // shown.
        if (!drew) wrapped(gfx, net.minecraft.network.chat.Component.translatable("screen.terrariums.preview_none"),
                (PX0 + PX1) / 2, (y0 + y1) / 2, PX1 - PX0 - 12, skin.faint());
        gfx.disableScissor();
    }

    /**
     * Clicks are swallowed until age reaches half of opening(); hit testing then runs search box,
     * sliders, buttons, preview, list, and the first hit consumes the click.
     */
    @Override
    protected boolean clicked(double mx, double my, int button) {
        if (age < opening() * 0.5F) return true;
        layout();

        // Every click sets focus: inside the search box it focuses, anywhere else it unfocuses
        // before further handling.
        searching = in(mx, my, LX0, SEARCH_Y, LX1, LIST_Y0 - 4);
        if (searching) return true;

        for (Slider sl : sliders) {
            // Pressing a slider starts a drag from its stored value and immediately jumps it to
            // the cursor.
            if (in(mx, my, sl.x0(), sl.y0(), sl.x1(), sl.y1())) {
                dragging = sl;
                dragValue = sl.value();
                drag(mx);
                return true;
            }
        }
        for (Button b : buttons) {
            // A disabled button still consumes the click but plays no sound and runs nothing.
            if (!in(mx, my, b.x0(), b.y0(), b.x1(), b.y1())) continue;
            if (b.enabled()) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(skin.click(), 1.0F, 0.5F));
                b.action().run();
            }
            return true;
        }

        if (in(mx, my, PX0, BODY_Y - 4, PX1, BODY_Y + 154)) {
            previewDrag = true;
            return true;
        }

        // Row from click height, e.g. my = 80 at scroll 2 gives 2 + 28 / 14 = 4; a valid row
        // selects that mob and shows the Resident tab, while clicks below the last row are
        // consumed with no effect.
        if (in(mx, my, LX0, LIST_Y0, LX1 - 6, LIST_Y1)) {
            int idx = scroll + (int) ((my - LIST_Y0) / (double) ROW_H);
            List<TerrariumsNetwork.MobEntry> list = filtered();
            if (idx >= 0 && idx < list.size()) {
                selected = list.get(idx).uuid();
                tab = Tab.RESIDENT;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps the cursor onto the track inset 3 pixels on each side and rounds into range, e.g. a
     * 180-wide slider at 150 with mx 240 gives t = 87 / 174 = 0.5, so the -1 to 15 light range
     * yields 7; live runs only on a changed value.
     */
    private void drag(double mx) {
        Slider sl = dragging;
        if (sl == null) return;
        float t = Mth.clamp((float) ((mx - sl.x0() - 3.0) / (sl.x1() - sl.x0() - 6)), 0.0F, 1.0F);
        int value = sl.min() + Math.round(t * (sl.max() - sl.min()));
        if (value != dragValue || sl.value() != value) {
            dragValue = value;
            if (sl.live() != null) sl.live().accept(value);
        }
    }

    /**
     * Preview drags win over sliders: yaw turns by twice the horizontal delta and auto-rotation
     * pauses for 40 ticks after each step.
     */
    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (previewDrag) {
            previewYaw += (float) dx * 2.0F;
            previewStill = 40;
            return true;
        }
        if (dragging == null) return false;
        drag(mx);
        return true;
    }

    /**
     * Ends any preview drag, then commits the held slider's value through done once and clears the
     * hold so later drags start fresh.
     */
    @Override
    protected void released() {
        previewDrag = false;
        if (dragging == null) return;
        dragging.done().accept(dragValue);
        dragging = null;
    }

    /**
     * Screen coordinates are converted with bx and by first; over the preview the wheel zooms in
     * by 1.15 or out by the smaller factor, clamped to 0.5 to 4, elsewhere each notch scrolls the
     * list one row, wheel up toward the top, clamped to 0 to maxScroll.
     */
    @Override
    public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
        if (in(bx(screenX), by(screenY), PX0, BODY_Y - 4, PX1, BODY_Y + 154)) {

            previewZoom = (float) Mth.clamp(previewZoom * (dy > 0 ? 1.15 : 0.8695652173913044D), 0.5, 4.0);
            return true;
        }
        scroll = Mth.clamp(scroll - (int) Math.signum(dy), 0, maxScroll());
        return true;
    }

    /**
     * Typing feeds the search regardless of focus: codepoints below 32 are rejected and the query
     * stops at 32 characters; each accepted character focuses the box and returns to the top of
     * the list.
     */
    public boolean charTyped(CharacterEvent event) {
        if (event.codepoint() < 32 || search.length() >= 32) return false;
        search += event.codepointAsString();
        searching = true;
        scroll = 0;
        return true;
    }

    /**
     * Backspace removes one character, or clears the whole query when Control, Alt or the other
     * tested modifier bits are held; scroll resets because the filtered list changes.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {

            search = event.hasControlDown() || event.hasAltDown()
                    || (event.modifiers() & 0xC00) != 0
                    ? "" : search.substring(0, search.length() - 1);
            scroll = 0;
            return true;
        }
        // Escape first clears an active, non-empty search; only otherwise does it reach the base
        // handling.
        if (event.isEscape() && searching && !search.isEmpty()) {
            search = "";
            searching = false;
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Counts down the three warnings and the preview pause; while neither paused nor dragged, the
     * preview turns 0.6 per tick.
     */
    @Override
    public void tick() {
        super.tick();
        if (deleteHint > 0) deleteHint--;
        if (generateHint > 0) generateHint--;
        if (clearMobsHint > 0) clearMobsHint--;
        if (previewStill > 0) previewStill--;
        else if (!previewDrag) previewYaw += 0.6F;
    }

    @Override
    protected int gripLight() { return skin.gripLight(); }

    @Override
    protected int gripDark() { return skin.gripDark(); }

    /**
     * Runs the first enabled button whose translated label contains the text, skipping the click
     * sound and the opening delay that clicked applies.
     */
    public boolean debugPress(String label) {
        layout();
        for (Button b : buttons) {
            if (b.enabled() && b.label().contains(label)) {
                b.action().run();
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the first resident of the unfiltered list regardless of search and shows the
     * Resident tab; does nothing without residents.
     */
    public void debugSelectFirst() {
        if (!entries.isEmpty()) {
            selected = entries.get(0).uuid();
            tab = Tab.RESIDENT;
        }
    }
}
