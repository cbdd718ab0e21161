/*
 * Shows the clipboard breeding sheet for one entity and lets the player flip its two reports
 * before filing them to the server. The constructor looks the entity id up in the client level to
 * get the name and the photo. Each frame, draw paints the board, the photo, both stamp rows and
 * the file tab. clicked toggles a report when its stamp is hit, or files the sheet when the tab is
 * hit. Filing sends a "breeding" payload with the current flags through KeeperClient.send and
 * closes the screen; removed then sends "release", as it does however the sheet goes away.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The clipboard's breeding sheet. Two reports: whether it breeds at all, and whether it lays.
 * Each is a row with a stamp -- GREEN or RED -- beside a photo of the animal.
 */
public class BreedingChartScreen extends FittedScreen {

    private static final int PAPER = 0xFFF8F2E2;
    private static final int INK = 0xFF22335A;
    private static final int PENCIL = 0xFF6E6A66;
    private static final int RED = 0xFFB8322A;
    private static final int GREEN = 0xFF3C8C3A;
    private static final int HEART = 0xFFD63A3A;
    private static final int HEART_DARK = 0xFF8E1E1E;

    private static final int PX0 = 22, PY0 = 26, PX1 = 238, PY1 = 204;

    private static final Identifier CLIPBOARD =
            NatureWorkshop.id("textures/gui/vet_clipboard/clipboard.png");

    /**
     * Kept apart from animal, so filing still carries the id even when the entity was not found on
     * the client.
     */
    private final int entityId;
    private final @Nullable LivingEntity animal;
    private final String name;
    private boolean breeds;
    /**
     * Both flags start from the values passed in and are flipped by clicking their stamp; done
     * sends whatever they hold at that moment.
     */
    private boolean lays;
    /** Age at which each stamp landed; the slam fades over a few ticks. */
    private final int[] stamped = {-100, -100};

    public BreedingChartScreen(int entity, boolean breeds, boolean lays) {
        super(Component.translatable("item.natureworkshop.vet_clipboard"), 260, 218, "vet_clipboard");
        this.entityId = entity;
        this.breeds = breeds;
        this.lays = lays;
        // With no client level or no such entity, e is null, so the photo stays empty and the name
        // shows as "?". A non-living entity still gives a name but no photo.
        Entity e = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(entity);
        this.animal = e instanceof LivingEntity living ? living : null;
        this.name = e == null ? "?" : e.getDisplayName().getString();
    }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float tickDelta) {
        // The clipboard texture fills the whole W by H screen at one texel per pixel, and
        // everything after is drawn on top of it.
        gfx.blit(CLIPBOARD, 0, 0, W, H, 0, 0, W, H, W, H);

        // A red cross beside the title.
        gfx.fill(44, 42, 54, 46, 0xFFB8322A);
        gfx.fill(47, 39, 51, 49, 0xFFB8322A);

        text(gfx, Component.translatable("screen.natureworkshop.breeding.title").getString(),
                60, 40, PENCIL);
        // Names wider than 120 pixels are cut to fit, so they don't run into the photo, whose
        // paper begins at x 174.
        text(gfx, font.plainSubstrByWidth(name, 120), 44, 56, INK);

        photo(gfx, 174, 38, tickDelta);

        row(gfx, 0, Component.translatable("screen.natureworkshop.breeding.breeds").getString(),
                breeds, mx, my, tickDelta);
        row(gfx, 1, Component.translatable("screen.natureworkshop.breeding.lays").getString(),
                lays, mx, my, tickDelta);

        // The file tab.
        int[] f = fileTab();
        // The tab rectangle comes from fileTab, which clicked also tests, so the drawn tab and its
        // hit area stay in step.
        boolean hot = in(mx, my, f[0], f[1], f[2], f[3]);
        gfx.fill(f[0], f[1], f[2], f[3], 0xFF9A7A3C);
        gfx.fill(f[0] + 1, f[1] + 1, f[2] - 1, f[3] - 1, hot ? 0xFFF0D898 : 0xFFE2C682);
        gfx.fill(f[0] + 1, f[1] + 1, f[2] - 1, f[1] + 2, 0x60FFFFFF);
        centered(gfx, Component.translatable("screen.natureworkshop.breeding.file").getString(),
                (f[0] + f[2]) / 2, (f[1] + f[3]) / 2 - 3, 0xFF4A3410);
    }

    /** A tilted photo of the animal, slowly turning, clipped to the board. */
    private void photo(Gfx gfx, int x, int y, float tickDelta) {
        gfx.pose().pushPose();
        // Moves the origin to the photo's centre, (200, 68) for the call in draw, so the 4 degree
        // tilt turns it about its middle. Every fill below is an offset from that centre, and
        // popPose at the end undoes both.
        gfx.pose().translate(x + 26, y + 30, 0);
        gfx.raw().pose().rotate((float) Math.toRadians(4));

        // Shadow and paper.
        gfx.fill(-24, -28, 28, 32, 0x50000000);
        // The shadow before this is offset 2 pixels right and down from the paper, so it shows
        // only on those sides. Grass is drawn after the sky and covers the sky's lower band from 8
        // to 18.
        gfx.fill(-26, -30, 26, 30, 0xFFFDFBF6);
        gfx.fill(-22, -26, 22, 18, 0xFF8DBDEB);   // sky
        gfx.fill(-22, 8, 22, 18, 0xFF7FB25E);     // grass
        if (animal != null) {
            // A failure drawing the mob leaves the photo empty.
            try {
                // The sixth argument starts at 200 and grows by 0.8 per tick, with tickDelta
                // smoothing it between ticks, which gives the slow turn.
                LookProbe.drawMob(
                        gfx, animal, 0, -5, 26, 200 + (age + tickDelta) * 0.8f, tickDelta);
            } catch (Throwable ignored) {
            }
        }
        // Clip at the top.
        gfx.fill(-6, -34, 6, -32, 0xFF9AA2AA);
        // The clip is drawn after the mob so that it sits on top of the photo.
        gfx.fill(-6, -34, -4, -20, 0xFF9AA2AA);
        gfx.fill(4, -34, 6, -24, 0xFF9AA2AA);
        gfx.fill(-2, -30, 0, -22, 0xFF7A828A);
        gfx.pose().popPose();
    }

    private void row(Gfx gfx, int i, String label, boolean yes, int mx, int my, float tickDelta) {
        // Rows are 36 pixels apart, like the stamp rectangles: row 0 at y 105 sits beside its
        // stamp at 100..122, and row 1 at 141 beside 136..158.
        int ry = 105 + i * 36;

        // The icon for the report: hearts for breeding, an egg for laying.
        if (i == 0) {
            heart(gfx, 44, ry + 2);
            heart(gfx, 52, ry + 5);
        } else {
            gfx.raw().item(new ItemStack(Items.EGG), 44, ry);
        }
        text(gfx, label, 66, ry + 4, INK);

        int[] s = stamp(i);
        boolean hot = in(mx, my, s[0], s[1], s[2], s[3]);

        // The stamp slams: scale 1.25 -> 1.0 over the first few ticks, on a little tilt.
        float since = age + tickDelta - stamped[i];
        // Worked through: since 0 gives 1.25, since 3 gives 1.125, and from 6 on it stays 1. A
        // stamp never clicked reads since = age + 100 + tickDelta, so for any age of zero or more
        // it shows no slam.
        float thump = since < 6 ? 1f + (6 - since) / 24f : 1f;
        int colour = yes ? GREEN : RED;

        gfx.pose().pushPose();
        // Translate, then tilt, then scale, so the slam grows and shrinks about the stamp's centre
        // and not its corner. For every 60 by 22 stamp, hw is 30 and hh is 11.
        gfx.pose().translate((s[0] + s[2]) / 2f, (s[1] + s[3]) / 2f, 0);
        gfx.raw().pose().rotate((float) Math.toRadians(i == 0 ? -6 : 5));
        gfx.pose().scale(thump, thump, 1f);
        int hw = (s[2] - s[0]) / 2, hh = (s[3] - s[1]) / 2;
        gfx.fill(-hw, -hh, hw, hh, colour);
        // The inner panel leaves a 2 pixel border in the stamp colour and lightens while hovered.
        gfx.fill(-hw + 2, -hh + 2, hw - 2, hh - 2, hot ? 0xFFFFFCF2 : PAPER);
        gfx.fill(-hw + 5, -hh + 2, -hw + 9, -hh + 3, PAPER);   // worn bit of ink
        gfx.fill(hw - 12, hh - 3, hw - 7, hh - 2, PAPER);
        String word = Component.translatable(yes ? "screen.natureworkshop.breeding.yes"
                : "screen.natureworkshop.breeding.no").getString().toUpperCase(Locale.ROOT);
        // This 1.5 scale applies on top of thump; drawing at minus half the word's width and -4
        // centres it on the stamp in these scaled units.
        gfx.pose().scale(1.5f, 1.5f, 1f);
        gfx.drawString(font, word, -font.width(word) / 2, -4, colour, false);
        gfx.pose().popPose();
    }

    private void heart(Gfx gfx, int x, int y) {
        // Each string is one pixel row of a 7 by 6 heart: 'X' is the dark outline, 'H' is the fill
        // and '.' is skipped. The single pixel at offset 1,1 afterwards lightens the top-left
        // lobe.
        String[] rows = {".XX.XX.", "XHHXHHX", "XHHHHHX", ".XHHHX.", "..XHX..", "...X..."};
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch == '.') continue;
                gfx.fill(x + c, y + r, x + c + 1, y + r + 1, ch == 'X' ? HEART_DARK : HEART);
            }
        }
        gfx.fill(x + 1, y + 1, x + 2, y + 2, 0xFFF4A0A0);
    }

    private int[] stamp(int i) {
        // Left, top, right and bottom of stamp i. Both row and clicked use it, so moving a stamp
        // also moves its hit area.
        return new int[]{164, 100 + i * 36, 224, 122 + i * 36};
    }

    private int[] fileTab() {
        return new int[]{168, 182, 228, 198};
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Stamps are tested before the tab; a click that lands on neither returns false.
        for (int i = 0; i < 2; i++) {
            int[] s = stamp(i);
            if (in(mx, my, s[0], s[1], s[2], s[3])) {
                if (i == 0) {
                    breeds = !breeds;
                } else {
                    lays = !lays;
                }
                // Storing the current age makes the slam in row start again for this stamp.
                stamped[i] = age;
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.BOOK_PUT, 1.4f, 0.6f));
                return true;
            }
        }
        int[] f = fileTab();
        if (in(mx, my, f[0], f[1], f[2], f[3])) {
            done();
            return true;
        }
        return false;
    }

    private void done() {
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "breeding");
        data.putInt("Entity", entityId);
        data.putBoolean("Breeds", breeds);
        data.putBoolean("Lays", lays);
        // Sent before onClose, so this payload goes out ahead of the "release" that removed sends.
        KeeperClient.send(data);
        onClose();
    }

    /**
     * debugSet replaces both flags without the slam or the sound; debugDone files the sheet
     * exactly as the tab does.
     */
    public void debugSet(boolean breeds, boolean lays) { this.breeds = breeds; this.lays = lays; }
    public void debugDone() { done(); }

    @Override
    public void removed() {
        // Runs on every removal, so the server gets a release whether the sheet was filed or just
        // dismissed.
        super.removed();
        KeeperClient.release();
    }
}
