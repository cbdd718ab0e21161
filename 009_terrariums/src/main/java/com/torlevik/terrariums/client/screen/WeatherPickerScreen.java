/*
 * Lets the player pick a tank's weather from a clickable list and tune its rain, snow and
 * lightning settings, all held in the screen's fields until Apply sends them to the server in one
 * packet. Rows are hit-tested in uiMouseClicked and painted in drawContent from the same LIST_TOP
 * and ROW_H arithmetic, so the two must stay in step. The sliders are inner classes that write
 * straight into the screen's fields, and init rebuilds them from those fields, so values survive a
 * layout rebuild. Closing by either button returns to the parent screen.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.weather.HabitatWeather;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The weather choice screen for a tank. Picking a weather only selects it;
 * Apply sends the choice to the server, Back leaves the tank as it is.
 */
public class WeatherPickerScreen extends FixedScaleScreen {

    private static final int PANEL_W = 280;
    private static final int PANEL_H = 300;
    private static final int LIST_TOP = 32;
    private static final int ROW_H = 28;

    private final Screen parent;
    private final BlockPos pos;
    private HabitatWeather pending;
    private int lightningSeconds;
    private boolean stormRain;
    private boolean lightningSound;
    private int density;
    private int size;

    /**
     * The incoming values come from the caller and are clamped here, so every slider opens inside
     * its own range.
     */
    public WeatherPickerScreen(Screen parent, BlockPos pos, String current,
                               int lightningSeconds, boolean stormRain, boolean lightningSound,
                               int density, int size) {
        super(Component.translatable("screen.terrariums.weather_title"));
        this.parent = parent;
        this.pos = pos;
        this.pending = HabitatWeather.byId(current);
        this.lightningSeconds = HabitatWeather.clampLightningSeconds(lightningSeconds);
        this.stormRain = stormRain;
        this.lightningSound = lightningSound;
        this.density = HabitatWeather.clampDensity(density);
        this.size = HabitatWeather.clampSize(size);
    }

    /** The panel's left edge on the downscaled canvas. */
    private int left() {
        return (vw() - PANEL_W) / 2;
    }

    /** The panel's top edge on the downscaled canvas. */
    private int top() {
        return (vh() - PANEL_H) / 2;
    }

    /** The step index nearest a configured interval, so the slider opens on the live value. */
    private static int lightningIndexOf(int seconds) {
        // Strict less-than keeps the earlier step on a tie, so a value halfway between two steps
        // opens on the lower index.
        int best = 0;
        for (int i = 1; i < HabitatWeather.LIGHTNING_STEPS.length; i++) {
            if (Math.abs(HabitatWeather.LIGHTNING_STEPS[i] - seconds)
                    < Math.abs(HabitatWeather.LIGHTNING_STEPS[best] - seconds)) {
                best = i;
            }
        }
        return best;
    }

    @Override
    protected void init() {
        int x = left();
        int y = top();
        // inner is the panel width less a 10-pixel margin on each side, 260 here, and every
        // control row below splits it exactly.
        int inner = PANEL_W - 20;
        // Rain and snow get density and size sliders; storms add the Storm Rain
        // toggle on the same row.
        if (pending.precipitates()) {
            if (pending.thunders()) {
                // Storm: rain, density, and size share one row.
                int w = (inner - 8) / 3;
                addRenderableWidget(Button.builder(stormRainLabel(), b -> {
                            stormRain = !stormRain;
                            b.setMessage(stormRainLabel());
                        })
                        .tooltip(Tooltip.create(Component.translatable("screen.terrariums.storm_rain_tip")))
                        .bounds(x + 10, y + 162, w, 20).build());
                addRenderableWidget(new DensitySlider(x + 14 + w, y + 162, w, 20));
                // The last width is computed from what is left rather than reused as w, so any
                // remainder from the integer division lands here and the row still ends at the
                // right margin.
                addRenderableWidget(new SizeSlider(x + 18 + 2 * w, y + 162, inner - 8 - 2 * w, 20));
            } else {
                // half is (260 - 4) / 2 = 128, so density spans x+10 to x+138 and size x+142 to
                // x+270.
                int half = (inner - 4) / 2;
                addRenderableWidget(new DensitySlider(x + 10, y + 162, half, 20));
                addRenderableWidget(new SizeSlider(x + 14 + half, y + 162, inner - 4 - half, 20));
            }
        }
        // The bolt cadence and the thunder sound exist only for thundering weather;
        // switching weather rebuilds the widgets when the layout changes.
        if (pending.thunders()) {
            // Two thirds of 256 gives a 170-wide slider, leaving 86 pixels for the sound toggle at
            // x+184.
            int slider = (inner - 4) * 2 / 3;
            addRenderableWidget(new LightningSlider(x + 10, y + 206, slider, 20));
            addRenderableWidget(Button.builder(lightningSoundLabel(), b -> {
                        lightningSound = !lightningSound;
                        b.setMessage(lightningSoundLabel());
                    })
                    .tooltip(Tooltip.create(Component.translatable("screen.terrariums.lightning_sound_tip")))
                    .bounds(x + 14 + slider, y + 206, inner - 4 - slider, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.terrariums.weather_apply"), b -> {
                    // Every field is sent, including settings whose controls are hidden for the
                    // chosen weather; they keep the values they were opened with or last set to.
                    ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetWeather(
                            pos, pending.id(), lightningSeconds, stormRain, lightningSound,
                            density, size));
                    onClose();
                })
                .bounds(x + 10, y + PANEL_H - 30, 84, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x + PANEL_W - 94, y + PANEL_H - 30, 84, 20).build());
    }

    @Override
    protected boolean uiMouseClicked(double mx, double my, int button) {
        int x = left();
        int y = top();
        if (mx >= x + 10 && mx < x + PANEL_W - 10 && my >= y + LIST_TOP) {
            // Division truncates, so a click 60 pixels under the list top falls in row 2 because
            // 60 / 28 is 2.14.
            int row = (int) ((my - (y + LIST_TOP)) / ROW_H);
            HabitatWeather[] values = HabitatWeather.values();
            // Clicks below the last weather row, such as on the sliders, fall through to the
            // superclass so the widgets still get them.
            if (row >= 0 && row < values.length) {
                // A pick that changes which controls exist rebuilds the panel.
                boolean layoutChanged = pending.thunders() != values[row].thunders()
                        || pending.precipitates() != values[row].precipitates();
                pending = values[row];
                if (layoutChanged) {
                    // Only a change in thunder or precipitation alters which controls exist;
                    // switching between two weathers with the same flags just moves the highlight.
                    rebuildWidgets();
                }
                return true;
            }
        }
        return super.uiMouseClicked(mx, my, button);
    }

    @Override
    protected void drawContent(Gfx gfx, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        panel(gfx, x, y, PANEL_W, PANEL_H);
        write(gfx, font, title, x + 10, y + 9, ink(0xFFFFFF));

        HabitatWeather[] values = HabitatWeather.values();
        for (int i = 0; i < values.length; i++) {
            HabitatWeather weather = values[i];
            int ry = y + LIST_TOP + i * ROW_H;
            boolean hovered = mouseX >= x + 10 && mouseX < x + PANEL_W - 10
                    && mouseY >= ry && mouseY < ry + ROW_H;
            boolean selected = weather == pending;
            // The selected highlight wins over the hover one; both fills carry a translucent alpha
            // so the text stays readable.
            if (selected) {
                gfx.fill(x + 8, ry - 1, x + PANEL_W - 8, ry + ROW_H - 2, ink(0x503C6E8F));
            } else if (hovered) {
                gfx.fill(x + 8, ry - 1, x + PANEL_W - 8, ry + ROW_H - 2, ink(0x30FFFFFF));
            }
            int colour = selected ? ink(0xFFE080) : hovered ? ink(0xFFFFFF) : ink(0xB8C4CE);
            write(gfx, font, Component.translatable(weather.translationKey()),
                    x + 12, ry + 2, colour);
            write(gfx, font, Component.translatable(weather.translationKey() + ".description"),
                    x + 12, ry + 14, ink(0x7F919E));
        }
        // Section headers for the controls that appeared under the weather list.
        if (pending.precipitates()) {
            // Headers sit 12 pixels above their control rows at 162 and 206, so moving a row means
            // moving its header too.
            write(gfx, font, Component.translatable(pending.snows()
                            ? "screen.terrariums.weather_section_snow"
                            : "screen.terrariums.weather_section_rain"),
                    x + 10, y + 150, ink(0xA0C8E0));
        }
        if (pending.thunders()) {
            write(gfx, font, Component.translatable("screen.terrariums.weather_section_lightning"),
                    x + 10, y + 194, ink(0xA0C8E0));
            write(gfx, font, Component.translatable("screen.terrariums.weather_safe"),
                    x + 10, y + 234, ink(0x7F919E));
        }
    }

    @Override
    public void onClose() {
        // Back and Apply both end here; only Apply sends anything first, so Back discards the
        // pending choice.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private Component stormRainLabel() {
        return Component.translatable("screen.terrariums.storm_rain",
                Component.translatable(stormRain ? "screen.terrariums.weather_on" : "screen.terrariums.weather_off"));
    }

    private Component lightningSoundLabel() {
        return Component.translatable("screen.terrariums.lightning_sound",
                Component.translatable(lightningSound ? "screen.terrariums.weather_on" : "screen.terrariums.weather_off"));
    }

    /** Rain and snow density, 25-300%. */
    private class DensitySlider extends SkinnedSlider {
        DensitySlider(int x, int y, int width, int height) {
            // The start position inverts percent(): density 100 gives (100 - 25) / 275, about
            // 0.273.
            super(x, y, width, height, Component.empty(), (density - 25) / 275.0);
            updateMessage();
        }

        private int percent() {
            // The slider's travel is copied to t before the local named value shadows the field.
            double t = value;
            // Half travel gives 25 + 0.5 * 275 = 162.5, which rounds to 163.
            int value = (int) Math.round(25.0 + t * 275.0);
            return HabitatWeather.clampDensity(value);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.terrariums.weather_density", percent()));
        }

        @Override
        protected void applyValue() {
            // The screen field is updated as the slider moves, so a rebuild recreates the slider
            // at the same spot.
            density = percent();
            updateMessage();
        }
    }

    /** Precipitation size, 25-200%. */
    private class SizeSlider extends SkinnedSlider {
        SizeSlider(int x, int y, int width, int height) {
            // Size 100 opens at (100 - 25) / 175, about 0.429.
            super(x, y, width, height, Component.empty(), (size - 25) / 175.0);
            updateMessage();
        }

        private int percent() {
            double t = value;
            // Half travel gives 25 + 0.5 * 175 = 112.5, which rounds to 113.
            int value = (int) Math.round(25.0 + t * 175.0);
            return HabitatWeather.clampSize(value);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.terrariums.weather_size", percent()));
        }

        @Override
        protected void applyValue() {
            size = percent();
            updateMessage();
        }
    }

    /** The seconds-between-bolts slider, effective after this screen applies changes. */
    private class LightningSlider extends SkinnedSlider {
        LightningSlider(int x, int y, int width, int height) {
            // The slider stores a step index scaled to 0..1 rather than seconds, so each step gets
            // equal travel whatever its value.
            super(x, y, width, height, Component.empty(),
                    lightningIndexOf(lightningSeconds) / (double) (HabitatWeather.LIGHTNING_STEPS.length - 1));
            updateMessage();
        }

        private int interval() {
            // Rounding snaps the travel to the nearest step, and the clamp keeps the index inside
            // the step table at either end.
            int index = (int) Math.round(value * (HabitatWeather.LIGHTNING_STEPS.length - 1));
            return HabitatWeather.LIGHTNING_STEPS[Mth.clamp(index, 0, HabitatWeather.LIGHTNING_STEPS.length - 1)];
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.terrariums.lightning_interval", interval()));
        }

        @Override
        protected void applyValue() {
            // This only changes the screen's copy; the tank keeps its old interval until Apply
            // sends it.
            lightningSeconds = interval();
            updateMessage();
        }
    }
}
