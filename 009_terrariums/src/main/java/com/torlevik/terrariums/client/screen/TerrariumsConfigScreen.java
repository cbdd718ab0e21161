package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.TerrariumsClientConfig;
import com.torlevik.terrariums.TerrariumsConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The settings page opened from the mod's entry on the Mods screen. Sliders for the
 * display distances and a button for the glass outline; the gameplay rules below it
 * can be edited from the title screen or in single-player, and stay locked against a server.
 */
public class TerrariumsConfigScreen extends Screen {

    private static final int W = 220;
    private static final int ROW = 22;
    private static final int HEIGHT = 260;

    private final Screen parent;
    private int top;
    private boolean local;

    public TerrariumsConfigScreen(Screen parent) {
        // The title key depends only on whether a mod with the id "natureworkshop" is loaded; the
        // rest of the page uses the terrariums keys either way.
        super(Component.translatable(ModList.get().isLoaded("natureworkshop")
                ? "screen.natureworkshop.config" : "screen.terrariums.config"));
        this.parent = parent;
    }

    /**
     * Registers the screen on the Mods-list "Config" button.
     */
    public static void register(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new TerrariumsConfigScreen(parent));
    }

    @Override
    protected void init() {
        int x = width / 2 - W / 2;
        // Centres the 260-pixel block but never starts it less than 6 pixels from the top, so on a
        // short window the title stays on screen and the bottom rows overflow instead.
        top = Math.max(6, (height - HEIGHT) / 2);
        // Game rules are editable from the title screen or in single-player,
        // and read-only against a server.
        local = minecraft.level == null || minecraft.hasSingleplayerServer();

        int y = top + ROW; // the first row sits under the two section labels
        addRenderableWidget(new IntSlider(x, y, "screen.terrariums.config.terrain", 8, 128, false,
                TerrariumsClientConfig.terrainDistance(),
                TerrariumsClientConfig.TERRAIN_DISTANCE::set));
        y += ROW;
        addRenderableWidget(new IntSlider(x, y, "screen.terrariums.config.interior", 8, 128, false,
                TerrariumsClientConfig.interiorDistance(),
                TerrariumsClientConfig.INTERIOR_DISTANCE::set));
        y += ROW;
        Button outline = Button.builder(onOff("screen.terrariums.config.glass_outline",
                        !TerrariumsClientConfig.hideGlassOutline()), b -> {
                    boolean hide = !TerrariumsClientConfig.hideGlassOutline();
                    TerrariumsClientConfig.HIDE_GLASS_OUTLINE.set(hide);
                    b.setMessage(onOff("screen.terrariums.config.glass_outline", !hide));
                })
                .bounds(x, y, W, 20).build();
        outline.setTooltip(Tooltip.create(
                Component.translatable("screen.terrariums.config.glass_outline_hint")));
        addRenderableWidget(outline);

        // The extra 16 pixels leave room for the rules header. Rows so far sit at top+22, +44 and
        // +66, so the first rule lands at top+104.
        y += ROW + 16; // second section: the gameplay rules
        toggle(x, y, "screen.terrariums.config.manager", TerrariumsConfig::managerDisabled,
                TerrariumsConfig.DISABLE_MANAGER_SCREEN::set);
        y += ROW;
        toggle(x, y, "screen.terrariums.config.terrain_gen", TerrariumsConfig::terrainGenerationDisabled,
                TerrariumsConfig.DISABLE_TERRAIN_GENERATION::set);
        y += ROW;
        toggle(x, y, "screen.terrariums.config.sneak_leave", TerrariumsConfig::sneakToLeaveDisabled,
                TerrariumsConfig.DISABLE_SNEAK_TO_LEAVE::set);
        y += ROW;
        toggle(x, y, "screen.terrariums.config.messages", TerrariumsConfig::messagesDisabled,
                TerrariumsConfig.DISABLE_MESSAGES::set);
        y += ROW;
        // Rules registered by companion mods follow the built-in ones.
        for (Rule rule : RULES) {
            toggle(x, y, rule.key(), rule.disabled(), rule.setDisabled());
            y += ROW;
        }
        // The tank member cap, on a curved slider so small values get more travel.
        IntSlider members = new IntSlider(x, y, "screen.terrariums.config.max_members",
                1, 3375, true, TerrariumsConfig.maxTankMembers(),
                TerrariumsConfig.MAX_TANK_MEMBERS::set);
        ruleState(members);
        addRenderableWidget(members);

        y += ROW + 4;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x, y, W, 20).build());
    }

    /**
     * One gameplay rule a companion mod registers on the settings page, below the
     * built-in rules. Terrariums saves its own rules on close; the rule saves its own.
     *
     * @param key the translation key of the row (its hint follows the "_hint" convention)
     * @param disabled reads the rule as disabled
     * @param setDisabled records the value as the row toggles
     * @param save persists on close
     */
    public record Rule(String key, BooleanSupplier disabled, Consumer<Boolean> setDisabled,
                       Runnable save) {}

    /**
     * Copy-on-write, so init and onClose iterate a snapshot and a rule added meanwhile cannot
     * throw ConcurrentModificationException.
     */
    private static final List<Rule> RULES = new CopyOnWriteArrayList<>();

    /** Adds a gameplay rule row, in registration order below this mod's own rules. */
    public static void addRule(Rule rule) {
        // Duplicates are not filtered: adding the same rule twice gives two rows and runs its save
        // twice.
        RULES.add(rule);
    }

    /** An on/off row for the gameplay rules, locked against a server. */
    private void toggle(int x, int y, String key, BooleanSupplier disabled,
                        Consumer<Boolean> setDisabled) {
        Button button = Button.builder(onOff(key, !disabled.getAsBoolean()), b -> {
                    // Re-reads the stored value on each press instead of keeping a flag, so the
                    // label always reflects what was last recorded.
                    boolean nowDisabled = !disabled.getAsBoolean();
                    setDisabled.accept(nowDisabled);
                    b.setMessage(onOff(key, !nowDisabled));
                })
                .bounds(x, y, W, 20).build();
        button.setTooltip(Tooltip.create(Component.translatable(key + "_hint")));
        ruleState(button);
        addRenderableWidget(button);
    }

    /** Greys a gameplay-rule row out against a server, with the reason on hover. */
    private void ruleState(AbstractWidget widget) {
        if (local) {
            return;
        }
        // Replaces the row's own hint tooltip with the remote-server reason.
        widget.active = false;
        widget.setTooltip(Tooltip.create(Component.translatable("screen.terrariums.config.rules_remote")));
    }

    private static Component onOff(String key, boolean on) {
        return Component.translatable(key,
                Component.translatable(on ? "options.on" : "options.off"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor raw, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(raw, mouseX, mouseY, partialTick);
        Gfx gfx = new Gfx(raw);
        int mid = width / 2;
        gfx.drawCenteredString(font, title, mid, top, 0xFFFFFF);
        gfx.drawCenteredString(font, Component.translatable("screen.terrariums.config.display"), mid,
                top + 11, 0xA0A0A0);
        gfx.drawCenteredString(font, Component.translatable(local
                        ? "screen.terrariums.config.rules" : "screen.terrariums.config.rules_remote"),
                mid, top + ROW + 66 + 4, 0xA0A0A0);
    }

    @Override
    public void onClose() {
        // The rows only record values; they reach disk here, this mod's two specs first, then each
        // companion rule in registration order.
        TerrariumsClientConfig.SPEC.save();
        TerrariumsConfig.SPEC.save();
        for (Rule rule : RULES) {
            rule.save().run();
        }
        minecraft.gui.setScreen(parent);
    }

    /** A drag-slider over a fixed integer range, labelled and saved as it moves. */
    private static final class IntSlider extends AbstractSliderButton {

        private final String key;
        private final int min;
        private final int max;
        private final boolean curved;
        private final Consumer<Integer> set;

        IntSlider(int x, int y, String key, int min, int max, boolean curved,
                  int current, Consumer<Integer> set) {
            // The start position is computed by a static helper because the fields are not yet set
            // during the super call.
            super(x, y, W, 20, Component.empty(), position(current, min, max, curved));
            this.key = key;
            this.min = min;
            this.max = max;
            this.curved = curved;
            this.set = set;
            updateMessage();
            setTooltip(Tooltip.create(Component.translatable(key + "_hint")));
        }

        /** The slider's travel for a value: linear, or square-root curved so small values get more room. */
        private static double position(int value, int min, int max, boolean curved) {
            // Out-of-range config values pin to either end. Curved example over 1..3375: a value
            // of 100 gives t = 99/3374 ≈ 0.029 and a position of about 0.17, so the first hundred
            // members take 17% of the travel.
            double t = Mth.clamp((double) (value - min) / (max - min), 0.0, 1.0);
            return curved ? Math.sqrt(t) : t;
        }

        /** Where the slider stands, mapped back from its travel. */
        private int current() {
            // Squares the travel to undo the square root. A position of 0.5 gives t = 0.25, so 1 +
            // round(843.5) = 845.
            double t = curved ? value * value : value;
            return min + (int) Math.round(t * (max - min));
        }

        @Override
        protected void updateMessage() {
            if (key != null) { // skips calls made before the fields are set
                setMessage(Component.translatable(key, current()));
            }
        }

        @Override
        protected void applyValue() {
            set.accept(current());
        }
    }
}
