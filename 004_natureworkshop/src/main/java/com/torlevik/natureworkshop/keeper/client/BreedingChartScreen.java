package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.terrariums.client.screen.FittedScreen;

import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;

/**
 * The vet's breeding chart for an animal: a clipboard with its photo and two stamp toggles, one
 * for "may it breed?" and one for "may it lay?". Pressing the file tab sends both and closes.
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
    private static final class_2960 CLIPBOARD =
            NatureWorkshop.id("textures/gui/vet_clipboard/clipboard.png");

    private final int entityId;
    @Nullable private final class_1309 animal;
    private final String name;
    private boolean breeds;
    private boolean lays;

    public BreedingChartScreen(int entityId, boolean breeds, boolean lays) {
        super(class_2561.method_43471("item.natureworkshop.vet_clipboard"), 260, 218, "vet_clipboard");
        this.entityId = entityId;
        this.breeds = breeds;
        this.lays = lays;
        // The entity is looked up once, at open. If it is not loaded on the client, the photo
        // stays empty and the name shows "?".
        class_1297 e = class_310.method_1551().field_1687 == null ? null
                : class_310.method_1551().field_1687.method_8469(entityId);
        this.animal = e instanceof class_1309 l ? l : null;
        this.name = e == null ? "?" : e.method_5476().getString();
    }

    @Override
    protected void draw(class_332 g, int mx, int my, float partialTick) {
        g.method_25290(CLIPBOARD, 0, 0, 0.0F, 0.0F, W, H, W, H);

        // A small red cross beside the heading.
        g.method_25294(44, 42, 54, 46, RED);
        g.method_25294(47, 39, 51, 49, RED);

        // Header: the heading, the animal's name, its photo.
        text(g, class_2561.method_43471("screen.natureworkshop.breeding.title").getString(), 60, 40, PENCIL);
        // The name is cut to 120 pixels, so at x 44 it ends by 164, before the photo at 174.
        text(g, field_22793.method_27523(name, 120), 44, 56, INK);
        photo(g, 174, 38, partialTick);

        // The two toggles, each an icon, a label and a stamp pad.
        row(g, 0, class_2561.method_43471("screen.natureworkshop.breeding.breeds").getString(), breeds, mx, my, partialTick);
        row(g, 1, class_2561.method_43471("screen.natureworkshop.breeding.lays").getString(), lays, mx, my, partialTick);

        // The file: a paper tab at the foot of the chart.
        int[] f = fileTab();
        boolean fHot = in(mx, my, f[0], f[1], f[2], f[3]);
        g.method_25294(f[0], f[1], f[2], f[3], 0xFF9A7A3C);
        g.method_25294(f[0] + 1, f[1] + 1, f[2] - 1, f[3] - 1, fHot ? 0xFFF0D898 : 0xFFE2C682);
        g.method_25294(f[0] + 1, f[1] + 1, f[2] - 1, f[1] + 2, 0x60FFFFFF); // highlight along the top
        centered(g, class_2561.method_43471("screen.natureworkshop.breeding.file").getString(),
                (f[0] + f[2]) / 2, (f[1] + f[3]) / 2 - 3, 0xFF4A3410);
    }

    /** The animal's photo, held by a paper clip. */
    private void photo(class_332 g, int x, int y, float partialTick) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x + 26f, y + 30f, 0f);
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(4f)); // pinned just a little crooked
        g.method_25294(-24, -28, 28, 32, 0x50000000); // drop shadow
        g.method_25294(-26, -30, 26, 30, 0xFFFDFBF6); // the cream print
        g.method_25294(-22, -26, 22, 18, 0xFF8DBDEB); // background sky
        g.method_25294(-22, 8, 22, 18, 0xFF7FB25E); // tiny floor
        if (animal != null) {
            // Any failure while drawing the mob is swallowed, so the rest of the chart still
            // draws.
            try {
                // Slow spin, so the photo shows the animal from more than one side.
                LookProbe.drawMob(g, animal, 0.0F, -5.0F, 26.0F, 200f + (age + partialTick) * 0.8f, partialTick);
            } catch (Throwable ignored) {
            }
        }
        g.method_25294(-6, -34, 6, -32, 0xFF9AA2AA); // the paper clip
        g.method_25294(-6, -34, -4, -20, 0xFF9AA2AA);
        g.method_25294(4, -34, 6, -24, 0xFF9AA2AA);
        g.method_25294(-2, -30, 0, -22, 0xFF7A828A);
        g.method_51448().method_22909();
    }

    private void row(class_332 g, int i, String label, boolean yes, int mx, int my, float partialTick) {
        // Row 0 sits at 105 and row 1 at 141.
        int ry = 105 + i * 36;

        // The row's icon: two pixel-art hearts for breeding, an egg for laying.
        if (i == 0) {
            heart(g, 44, ry + 2);
            heart(g, 52, ry + 5);
        } else {
            g.method_51427(new class_1799(class_1802.field_8803), 44, ry);
        }
        text(g, label, 66, ry + 4, INK);

        // The stamp: a pad with the verdict on it, which thumps briefly when clicked.
        int[] s = stamp(i);
        boolean hot = in(mx, my, s[0], s[1], s[2], s[3]);
        float since = age + partialTick - stamped[i];
        // Just after a click the pad scales by 1 + (6 - since)/24, which is 1.25 at the click and
        // back to 1 after 6. Since stamped starts at -100, no pad thumps when the chart opens.
        float thump = since < 6f ? 1f + (6f - since) / 24f : 1f;
        int colour = yes ? GREEN : RED;

        g.method_51448().method_22903();
        g.method_51448().method_46416((s[0] + s[2]) / 2f, (s[1] + s[3]) / 2f, 0f);
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees(i == 0 ? -6f : 5f));
        g.method_51448().method_22905(thump, thump, 1f);
        // For a 60 by 22 pad, hw is 30 and hh is 11.
        int hw = (s[2] - s[0]) / 2, hh = (s[3] - s[1]) / 2;
        g.method_25294(-hw, -hh, hw, hh, colour); // the border
        g.method_25294(-hw + 2, -hh + 2, hw - 2, hh - 2, hot ? 0xFFFFFCF2 : PAPER); // the pad, cream inside
        g.method_25294(-hw + 5, -hh + 2, -hw + 9, -hh + 3, PAPER); // two scuffs
        g.method_25294(hw - 12, hh - 3, hw - 7, hh - 2, PAPER);
        String word = class_2561.method_43471(yes ? "screen.natureworkshop.breeding.yes"
                : "screen.natureworkshop.breeding.no").getString().toUpperCase(Locale.ROOT);
        g.method_51448().method_22905(1.5f, 1.5f, 1f); // the verdict, enlarged
        g.method_51433(field_22793, word, -field_22793.method_1727(word) / 2, -4, colour, false);
        g.method_51448().method_22909();
    }

    /** A 7x6 pixel-art heart, dark outline and red fill. */
    private void heart(class_332 g, int x, int y) {
        // X is the dark outline, H is the fill, and a dot is left empty.
        String[] rows = {
                ".XX.XX.",
                "XHHXHHX",
                "XHHHHHX",
                ".XHHHX.",
                "..XHX..",
                "...X..."
        };
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch == '.') continue;
                g.method_25294(x + c, y + r, x + c + 1, y + r + 1, ch == 'X' ? HEART_DARK : HEART);
            }
        }
        g.method_25294(x + 1, y + 1, x + 2, y + 2, 0xFFF4A0A0); // one glint
    }

    /** x0, y0, x1, y1 of stamp pad i. */
    private int[] stamp(int i) {
        return new int[]{164, 100 + i * 36, 224, 122 + i * 36};
    }

    private int[] fileTab() {
        return new int[]{168, 182, 228, 198};
    }

    /**
     * The last click time of each pad, in the same units as age.
     */
    private final int[] stamped = {-100, -100};

    @Override
    protected boolean clicked(double mx, double my, int button) {
        for (int i = 0; i < 2; i++) {
            int[] s = stamp(i);
            if (in(mx, my, s[0], s[1], s[2], s[3])) {
                // A toggle changes only this screen until the file tab is pressed.
                if (i == 0) breeds = !breeds;
                else lays = !lays;
                stamped[i] = age;
                class_310.method_1551().method_1483().method_4873(
                        class_1109.method_4757(class_3417.field_17482, 1.4f, 0.6f));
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

    /**
     * This is the only path that sends the toggles; closing any other way drops them.
     */
    private void done() {
        class_2487 data = new class_2487();
        data.method_10582("Kind", "breeding");
        data.method_10569("Entity", entityId);
        data.method_10556("Breeds", breeds);
        data.method_10556("Lays", lays);
        KeeperClient.send(data);
        method_25419();
    }

    /** Debug: set the toggles headlessly. */
    public void debugSet(boolean breeds, boolean lays) {
        this.breeds = breeds;
        this.lays = lays;
    }

    /** Debug: press the file tab. */
    public void debugDone() {
        done();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // This runs on every close, including the one in done.
        KeeperClient.release();
    }
}
