package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.weather.HabitatWeather;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Snow settings for a terrarium, drawn as a snow globe: a snowy pine under a glass dome, an on/off
 * switch and sliders for snow density and flake size on the glass, and the manager and Done buttons
 * on the base. The settings are sent to the server when the screen closes.
 */
public class SnowGlobeScreen extends FittedScreen {
    private static final int W = 232, H = 212;           // panel size
    // The dome's centre and radius in the screen's coordinates, so the drawing and the click tests agree.
    private static final int CX = 116, CY = 96, R = 88;

    private static final int TX0 = 58, TX1 = 174;        // left and right ends of the slider tracks
    private static final int AMOUNT_Y = 84;              // the density slider
    private static final int SIZE_Y = 112;               // the flake size slider
    private static final int INK = 0xFFF4F8FC, SOFT = 0xFFB8CCE0;

    private final BlockPos pos;
    private boolean snow;                    // does it snow at all?
    private int density;                     // 25..300: snow density in percent
    private int size;                        // 25..200: flake size in percent
    private int dragging;                    // 1/2: which slider is being dragged, 0 for none
    private boolean manager;                 // set when the manager button closed the screen

    public SnowGlobeScreen(BlockPos pos) {
        super(Component.translatable("screen.terrariums.snow_globe.title"), W, H, "snow_globe");
        // Fixed here because pos is sent to the server only when the screen closes.
        this.pos = pos.immutable();
        Minecraft mc = Minecraft.getInstance();
        // With no level, or no terrarium at pos, the screen starts with snow on at 100% density
        // and size.
        TerrariumBlockEntity tank = mc.level != null && mc.level.getBlockEntity(pos) instanceof TerrariumBlockEntity t ? t : null;
        this.snow = tank == null || HabitatWeather.byId(tank.weatherId()).snows();
        this.density = tank == null ? 100 : HabitatWeather.clampDensity(tank.weatherDensity());
        this.size = tank == null ? 100 : HabitatWeather.clampSize(tank.weatherSize());
    }

    public static void open(BlockPos pos) {
        Minecraft.getInstance().gui.setScreen(new SnowGlobeScreen(pos));
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override protected int gripLight() { return 0xFFD8B890; }
    @Override protected int gripDark() { return 0xFF3A2414; }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        drawDome(gfx, partialTick);
        drawControls(gfx, mx, my);
        drawBase(gfx, mx, my);
    }

    /** Fills a pixel-rounded disc of radius r centred on (cx, cy). */
    private static void disc(Gfx gfx, int cx, int cy, int r, int colour) {
        for (int dy = -r; dy <= r; dy++) {
            // The extra r * 0.5 rounds the edge outwards so the top and bottom rows are not single
            // pixels. For r = 4 the middle row has w = floor(sqrt(18)) = 4, and the rows at dy =
            // ±4 have w = floor(sqrt(2)) = 1, three pixels wide.
            int w = (int) Math.floor(Math.sqrt((double) r * r + r * 0.5 - (double) dy * dy));
            gfx.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, colour);
        }
    }

    /** The dome's half-width at row y. Returns -1 off the dome. */
    private static int halfAt(int y) {
        int dy = y - CY;
        // This is the same formula as disc, so the sky and ground rows fill exactly the disc of
        // radius R, one pixel inside the glass disc of R + 1.
        return dy * dy > R * R ? -1 : (int) Math.floor(Math.sqrt((double) R * R + R * 0.5 - (double) dy * dy));
    }

    /** Shadow, rim and glass, the sky, a snowy pine on snowy ground, the falling snow and a highlight on the glass. */
    private void drawDome(Gfx gfx, float partialTick) {
        disc(gfx, CX + 3, CY + 4, R + 2, 0x50000000);   // drop shadow
        disc(gfx, CX, CY, R + 2, 0xFF16222E);
        disc(gfx, CX, CY, R + 1, 0xFFC8E0F0);
        // Sky gradient inside the glass.
        for (int y = CY - R; y <= CY + R; y++) {
            int w = halfAt(y);
            if (w < 0) continue;
            float k = (y - (CY - R)) / (2.0f * R);
            gfx.fill(CX - w, y, CX + w + 1, y + 1, lerp(0xFF1A2E4E, 0xFF5A86B0, k));
        }
        int ground = CY + 64;
        // A pine in three tiers, each tier wider than the one above, with a line of snow where a tier starts.
        for (int y = ground - 40; y < ground; y++) {
            int fromTop = y - (ground - 40);
            int tier = fromTop < 12 ? 0 : fromTop < 24 ? 1 : 2;
            int start = tier == 0 ? 0 : tier == 1 ? 12 : 24;
            // Each tier starts narrower than the one above ended. Tier 0 goes from 2 to 9, tier 1
            // from 5 to 16, tier 2 from 8 to 28.
            int span = 2 + (fromTop - start) * (tier + 2) / 3 + tier * 3;
            gfx.fill(CX - span, y, CX + span + 1, y + 1,
                    (fromTop - start) % 13 == 0 && fromTop > 0 ? 0xFFDCEAF2 : 0xFF2C5A3E);
        }
        gfx.fill(CX - 2, ground - 4, CX + 3, ground + 2, 0xFF5A3A22);   // trunk
        // Snow on the ground, with a slightly darker top edge.
        for (int y = ground - 2; y <= CY + R; y++) {
            int w = halfAt(y);
            if (w < 0) continue;
            gfx.fill(CX - w, y, CX + w + 1, y + 1, y < ground ? 0xFFC8DCEA : 0xFFE8F2F8);
        }
        // The snow: flakes drifting down inside the dome, stopping at the ground.
        if (snow) {
            // 64 flakes at 100%, so 16 at 25% and 192 at 300%.
            int flakes = Math.round(64 * density / 100.0f);
            // Flake squares are 1 px at size 25, 2 px at 100 and 4 px at 200.
            int px = Math.max(1, Math.round(size / 50.0f));
            float t = age + partialTick;
            for (int i = 0; i < flakes; i++) {
                // The hash inputs are fixed per index, so each flake keeps its column, phase and
                // speed from frame to frame. Three distinct inputs per flake keep a, b and c
                // apart.
                float a = hash(i * 3 + 1), b = hash(i * 3 + 2), c = hash(i * 3 + 3);
                // The fall position wraps modulo 2R, so a flake leaving the bottom comes back at
                // the top. b spreads the starting heights, and c sets a speed of 0.5 to 1.1 pixels
                // per unit of t.
                float fall = (b * 2 * R + t * (0.5f + c * 0.6f)) % (2 * R);
                int y = Math.round(CY - R + fall);
                int x = Math.round(CX - R + a * 2 * R + (float) Math.sin(t * 0.05f + i) * 3);
                int dx = x - CX, dy = y - CY;
                // R - 3 keeps flakes off the rim.
                if (dx * dx + dy * dy > (R - 3) * (R - 3) || y > ground) continue;   // inside the glass, above the ground
                gfx.fill(x, y, x + px, y + px, 0xF0FFFFFF);
            }
        }
        // A highlight along the left of the glass.
        for (int y = 22; y < 70; y++) {
            int w = halfAt(y);
            gfx.fill(CX - w + 6, y, CX - w + 10, y + 1, 0x30FFFFFF);
        }
    }

    /** A small integer hash onto [0, 1). */
    private static float hash(int n) {
        int h = n * 0x9E3779B1;
        h ^= h >>> 15; h *= 0x85EBCA6B; h ^= h >>> 13;
        // The low 24 bits are divided by 2^24, so the result is always below 1. The same n always
        // gives the same value.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    private static int lerp(int a, int b, float k) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * k);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * k);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        // Alpha is always opaque. k = 0 gives a and k = 1 gives b.
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    private int[] switchBox() { return new int[]{CX - 26, 44, CX + 26, 58}; }

    /** The controls on the glass: the on/off switch and the density and flake size sliders. */
    private void drawControls(Gfx gfx, int mx, int my) {
        centered(gfx, title.getString(), CX, 26, INK);
        int[] b = switchBox();
        boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
        rounded(gfx, b[0], b[1], b[2], b[3], 4, 0xFF0E1A2A);
        rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 3, snow ? (hot ? 0xFF7AB8E0 : 0xFF5A9CCC) : (hot ? 0xFF4A5A6A : 0xFF36444F));
        int knob = snow ? b[2] - 8 : b[0] + 7;
        disc(gfx, knob, (b[1] + b[3]) / 2, 5, 0xFFFFFFFF);
        String state = Component.translatable(snow ? "screen.terrariums.weather_on" : "screen.terrariums.weather_off").getString();
        int sx = snow ? b[0] + 6 : b[2] - 6 - font.width(state);
        text(gfx, state, sx, b[1] + 3, INK);
        String snowWord = Component.translatable("screen.terrariums.snow_globe.snow").getString();
        text(gfx, snowWord, b[0] - 6 - font.width(snowWord), b[1] + 3, SOFT);
        // This maps 25..300 onto 0..1. For example, 100 gives 75 / 275 ≈ 0.27.
        slider(gfx, mx, my, AMOUNT_Y, (density - 25) / 275f, Component.translatable("screen.terrariums.weather_density", density).getString(), 1);
        slider(gfx, mx, my, SIZE_Y, (size - 25) / 175f, Component.translatable("screen.terrariums.snow_globe.flakes", size).getString(), 2);
    }

    private void slider(Gfx gfx, int mx, int my, int y, float k, String label, int which) {
        // When snow is off, the sliders are dimmed and never show as hot.
        int alpha = snow ? 0xFF000000 : 0x70000000;
        centered(gfx, label, CX, y - 11, (snow ? INK : SOFT) & 0xFFFFFF | alpha);
        int x0 = TX0, x1 = TX1;
        rounded(gfx, x0, y - 2, x1, y + 3, 2, 0xFFFFFF | (snow ? 0x60 : 0x28) << 24);
        int fill = Math.round(x0 + (x1 - x0) * k);
        if (snow) rounded(gfx, x0, y - 2, fill, y + 3, 2, 0xC0FFFFFF);
        // This hit area must match the one in clicked: 4 px past each end, 7 above and 8 below the
        // track.
        boolean hot = snow && (dragging == which || in(mx, my, x0 - 4, y - 7, x1 + 4, y + 8));
        disc(gfx, fill, y, hot ? 5 : 4, 0xFF0E1A2A);
        disc(gfx, fill, y, hot ? 4 : 3, snow ? 0xFFFFFFFF : 0xFF8090A0);
    }

    /** The manager and Done buttons on the base, as {x0, y0, x1, y1}. */
    private int[] doneBox() { return new int[]{CX + 6, 186, CX + 66, 200}; }

    private int[] managerBox() { return new int[]{CX - 66, 186, CX - 6, 200}; }

    private void drawBase(Gfx gfx, int mx, int my) {
        // The stand under the globe, widening downwards, with the two buttons on it.
        for (int y = 170; y < 210; y++) {
            // The stand is 66 wide at row 170 and gains 2 px every 5 rows, reaching 81 at row 209.
            int half = 66 + (y - 170) * 2 / 5;
            int colour = y < 174 ? 0xFF8A6038 : y < 176 ? 0xFF3A2414 : y > 205 ? 0xFF3A2414
                    : (y % 5 == 0 ? 0xFF5E3E24 : 0xFF6A4628);
            gfx.fill(CX - half, y, CX + half + 1, y + 1, colour);
            gfx.fill(CX - half - 1, y, CX - half, y + 1, 0xFF24160C);
            gfx.fill(CX + half + 1, y, CX + half + 2, y + 1, 0xFF24160C);
        }
        plate(gfx, managerBox(), Component.translatable("screen.terrariums.snow_globe.manager").getString(), mx, my);
        plate(gfx, doneBox(), Component.translatable("gui.done").getString(), mx, my);
    }

    /** One button plate on the base. */
    private void plate(Gfx gfx, int[] b, String word, int mx, int my) {
        boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
        rounded(gfx, b[0], b[1], b[2], b[3], 2, 0xFF3A2410);
        rounded(gfx, b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, 1, hot ? 0xFFF0CC70 : 0xFFD8B050);
        gfx.fill(b[0] + 2, b[1] + 1, b[2] - 2, b[1] + 2, hot ? 0xFFFFE8A8 : 0xFFF0D488);
        fitted(gfx, word, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 + 1, b[2] - b[0] - 6, 0xFF3A2410);
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        if (button != 0) return false;
        int[] b = switchBox();
        if (in(mx, my, b[0], b[1], b[2], b[3])) { snow = !snow; click(); return true; }
        // Sliders only grab while snow is on. dragging keeps the drag going after the pointer
        // leaves the track.
        if (snow && in(mx, my, TX0 - 4, AMOUNT_Y - 7, TX1 + 4, AMOUNT_Y + 8)) { dragging = 1; slide(mx); return true; }
        if (snow && in(mx, my, TX0 - 4, SIZE_Y - 7, TX1 + 4, SIZE_Y + 8)) { dragging = 2; slide(mx); return true; }
        b = doneBox();
        if (in(mx, my, b[0], b[1], b[2], b[3])) { click(); onClose(); return true; }
        b = managerBox();
        // The flag must be set before onClose, because removed() puts it in the packet.
        if (in(mx, my, b[0], b[1], b[2], b[3])) { click(); manager = true; onClose(); return true; }
        return false;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        // Drags that did not start on a slider are left to others.
        if (dragging == 0) return false;
        slide(mx);
        return true;
    }

    @Override
    protected void released() { dragging = 0; }

    private void slide(double mx) {
        // The pointer is clamped, so dragging past an end gives the minimum or maximum. At mx =
        // 116 (mid-track), k = 0.5, so density = round(162.5) = 163 and size = round(112.5) = 113.
        float k = Mth.clamp((float) ((mx - TX0) / (double) (TX1 - TX0)), 0, 1);
        if (dragging == 1) density = HabitatWeather.clampDensity(Math.round(25 + k * 275));
        else if (dragging == 2) size = HabitatWeather.clampSize(Math.round(25 + k * 175));
    }

    private void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
    }

    /** Sends the settings whenever the screen closes, however it was closed. */
    @Override
    public void removed() {
        super.removed();
        // This also runs for Escape and any other close, so the settings are never lost. manager
        // is false unless the manager button was used.
        ClientPacketDistributor.sendToServer(
                new TerrariumsNetwork.SetGlobeSnow(pos, snow, density, size, manager));
    }

    /** Sets the controls directly, without input. */
    public void debugSet(boolean snow, int density, int size) {
        this.snow = snow;
        // This clamps the same way as dragging, so out-of-range values cannot reach the packet.
        this.density = HabitatWeather.clampDensity(density);
        this.size = HabitatWeather.clampSize(size);
    }
}
