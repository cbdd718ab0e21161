/*
 * Lets the player pick a mob from a searchable catalog and settle the tag that describes its look,
 * then passes that tag to a callback and returns to the parent screen. The constructor keeps a
 * copy of the incoming tag; choose() either restores that copy or asks the server for a sample,
 * which comes back through sampled(), and the trait editor returns its result through
 * traitsChosen(). The customLook flag decides whether a late server sample may still overwrite the
 * look, and every change to look rebuilds the preview entity. Drawing slides the drawer and card
 * into place over the first frames, while clicks, keys and scrolling change the search, list,
 * scroll offset and choice.
 */
package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.traiteditor.client.TraitEditorClient;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Picks a mob and its look: a searchable drawer listing every mob, grouped by
 * mod, on the left, and a card on the right with a preview of the chosen mob
 * and stamps to edit its traits or use it.
 */
public class MobPickerScreen extends FittedScreen {
    /**
     * Colours are ARGB ints; most are fully opaque, while BLUE_RULE has alpha 0x4A, so the card's
     * blue rules show the card beneath them.
     */
    private static final int WOOD = 0xFFA9773F;
    private static final int WOOD_DARK = 0xFF6B4622;
    private static final int WOOD_EDGE = 0xFF3E2810;
    private static final int WELL = 0xFF4A3018;
    private static final int BRASS = 0xFFD4AF37;
    private static final int BRASS_DARK = 0xFF7A5A18;
    private static final int CARD = 0xFFF8F1DD;
    private static final int CARD_EDGE = 0xFFCFC2A0;
    private static final int CARD_LIT = 0xFFFFFCF2;
    private static final int INK = 0xFF22335A;
    private static final int PENCIL = 0xFF6E6A66;
    private static final int RED_RULE = 0xFFC84040;
    private static final int BLUE_RULE = 0x4A5F8FC8;
    private static final int STAMP_RED = 0xFFB0302A;
    private static final int STAMP_BLUE = 0xFF2E4F8C;
    /** Header tab colours, cycled per mod. */
    private static final int[] TABS = {0xFFE8B4B4, 0xFFB4D2E8, 0xFFC8E6B4, 0xFFF0DCA0, 0xFFD8C4EC, 0xFFF4C8A8};

    // The drawer (mob list) on the left; the card on the right.
    private static final int DX0 = 10;
    private static final int DY0 = 10;
    private static final int DX1 = 190;
    private static final int DY1 = 214;
    /**
     * The list sits 8 px inside the drawer and is 168 px tall, which holds exactly twelve 14 px
     * rows.
     */
    private static final int LIST_X0 = DX0 + 8;
    private static final int LIST_X1 = DX1 - 8;
    private static final int LIST_Y0 = 38;
    private static final int LIST_Y1 = 206;
    private static final int ROW = 14;

    private static final int KX0 = 200;
    private static final int KY0 = 12;
    private static final int KX1 = 350;
    private static final int KY1 = 212;

    /**
     * Length of the entrance animation, in the same units as age plus partialTick in arrived().
     */
    private static final float ENTRANCE = 8f;

    /**
     * Screen restored by onClose(), whether the player confirms or backs out.
     */
    private final Screen parent;
    private final Consumer<CompoundTag> chosenLook;
    /**
     * Copied, so later changes to the caller's tag do not alter what choose() restores.
     */
    private final CompoundTag start;

    private String search = "";
    /**
     * Catalog lines for the current search; a line with a null mob is a mod header.
     */
    private List<MobCatalog.Line> lines = new ArrayList<>();
    /**
     * Scroll offset of the list in pixels, kept between 0 and maxScroll().
     */
    private int listScroll;

    /**
     * Compared by identity throughout, so it must be an instance handed out by MobCatalog.
     */
    private MobCatalog.Mob chosen;
    private CompoundTag look = new CompoundTag();
    /** {@code true} once the look came from the starting tag or the trait
     *  editor; server samples don't replace it then. */
    private boolean customLook;
    /**
     * Entity built from look for the card; null when there is no client level or the tag does not
     * make a living entity.
     */
    private LivingEntity preview;
    /** Preview rotation, advanced each tick. */
    private float spin = 200f;

    public MobPickerScreen(Screen parent, CompoundTag current, Consumer<CompoundTag> chosenLook) {
        super(Component.translatable("screen.natureworkshop.mob_picker"), 360, 224, "mob_picker");
        this.parent = parent;
        this.chosenLook = chosenLook;
        this.start = current.copy();
        // An empty search yields the full list, so the drawer is filled before any choice is made.
        lines = MobCatalog.lines("");

        // Open on the mob we came with, if any.
        Identifier id = Identifier.tryParse(current.getStringOr("id", ""));
        MobCatalog.Mob mob = MobCatalog.find(id);
        if (mob != null) {
            choose(mob);
            scrollToChosen();
        }
    }

    /**
     * Switches the chosen mob and resets look to match it; choosing the current mob again changes
     * nothing, so an edited look survives repeated clicks.
     */
    private void choose(MobCatalog.Mob mob) {
        if (mob == chosen) {
            return; // already chosen: keep its look as it stands
        }
        this.chosen = mob;
        // The size check needs the starting tag to hold more than its id, so a tag of only {id}
        // takes the other branch and asks for a server sample.
        if (mob.id().toString().equals(start.getStringOr("id", "")) && start.size() > 1) {
            // Reselecting the mob we opened with restores its full starting tag.
            look = start.copy();
            customLook = true;
        } else {
            // Any other mob starts from its id alone.
            look = new CompoundTag();
            look.putString("id", mob.id().toString());
            customLook = false;
            // Ask the server for a sample of this mob; sampled() applies it
            // when it arrives.
            ClientPacketDistributor.sendToServer(new ZooPackets.WantSample(mob.id().toString()));
        }
        // Built straight away, so the card shows a preview before any sample arrives.
        preview = made(look);
    }

    /** Server reply with a sample tag for the given type; ignored if the choice
     *  changed or the look was customised meanwhile. */
    void sampled(String type, CompoundTag sample) {
        // A reply that arrives after the player moved to another mob, or after the look was taken
        // from the start tag or the editor, is dropped.
        if (chosen == null || customLook || !chosen.id().toString().equals(type)) {
            return;
        }
        look = sample.copy();
        preview = made(look);
    }

    /**
     * Builds a throwaway entity for display; with no client level there is nothing to build it in.
     */
    private static @Nullable LivingEntity made(CompoundTag look) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        try {
            // LOAD is the spawn reason used to build the entity from a saved tag.
            Entity e = EntityType.create(LegacyTags.input(look, mc.level.registryAccess()), mc.level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, true)).orElse(null);
            if (!(e instanceof LivingEntity living)) {
                return null;
            }
            // Clearing these keeps the preview from being drawn mid-hurt or mid-death.
            living.hurtTime = 0;
            living.deathTime = 0;
            // Aquatic mobs are previewed as if submerged.
            if (LookProbe.aquatic(living)) {
                LookProbe.submerge(living);
            }
            return living;
        } catch (Throwable broken) {
            // A mob that fails to construct just gets no preview.
            return null;
        }
    }

    /**
     * Callback from the trait editor; marking the look custom stops a pending server sample from
     * overwriting it.
     */
    private void traitsChosen(CompoundTag picked) {
        look = picked.copy();
        customLook = true;
        preview = made(look);
    }

    /**
     * Content height minus view height, floored at zero; 20 lines give 20*14 - 168 = 112 px of
     * scroll.
     */
    private int maxScroll() {
        return Math.max(0, lines.size() * ROW - (LIST_Y1 - LIST_Y0));
    }

    /**
     * Scrolls only as far as needed to show the chosen row; with listScroll 0 and the row at y =
     * 182, 182 + 14 > 168, so listScroll becomes 28.
     */
    private void scrollToChosen() {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).mob() == chosen) {
                int y = i * ROW;
                int view = LIST_Y1 - LIST_Y0;
                if (y < listScroll) {
                    listScroll = y;
                } else if (y + ROW > listScroll + view) {
                    listScroll = y + ROW - view;
                }
            }
        }
        listScroll = Mth.clamp(listScroll, 0, maxScroll());
    }

    /**
     * Boxes are {x0, y0, x1, y1}, the same order in() takes, and are shared by drawing and
     * clicking so the hit areas match what is drawn.
     */
    private int[] traitsStamp() {
        return new int[] {KX0 + 14, 158, KX1 - 14, 174};
    }

    private int[] useStamp() {
        return new int[] {KX0 + 14, 179, KX1 - 14, 197};
    }

    private int[] backLink() {
        return new int[] {KX0 + 10, 196, KX0 + 70, 207};
    }

    /**
     * Cubic ease-out from 0 to 1: halfway through, p = 0.5 gives 1 - 0.125 = 0.875.
     */
    private float arrived(float partialTick) {
        float p = Mth.clamp((age + partialTick) / ENTRANCE, 0f, 1f);
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        // While the entrance runs, the mouse x is replaced by -999 so no hover state shows on the
        // moving panels.
        float e = arrived(partialTick);
        gfx.pose().pushPose();
        // The drawer rises from 30 px below its place and the card slides in from 170 px to the
        // right.
        gfx.pose().translate(0, (1f - e) * 30f, 0);
        drawDrawer(gfx, e < 1f ? -999 : mx, my);
        gfx.pose().popPose();

        gfx.pose().pushPose();
        gfx.pose().translate((1f - e) * 170f, 0, 0);
        drawCard(gfx, e < 1f ? -999 : mx, my, partialTick);
        gfx.pose().popPose();
    }

    private void drawDrawer(Gfx gfx, int mx, int my) {
        // Offset translucent shadow, dark edge, then wood face with a faint grain line every 7 px.
        gfx.fill(DX0 + 3, DY0 + 4, DX1 + 3, DY1 + 4, 0x60000000);
        gfx.fill(DX0, DY0, DX1, DY1, WOOD_EDGE);
        gfx.fill(DX0 + 1, DY0 + 1, DX1 - 1, DY1 - 1, WOOD);
        for (int y = DY0 + 4; y < DY1 - 2; y += 7) {
            gfx.fill(DX0 + 2, y, DX1 - 2, y + 1, 0x406B4622);
        }

        // Search box, pencilled on a label.
        int lx0 = DX0 + 12;
        int lx1 = DX1 - 12;
        int ly0 = 16;
        int ly1 = 32;
        gfx.fill(lx0 - 2, ly0 - 2, lx1 + 2, ly1 + 2, BRASS_DARK);
        gfx.fill(lx0 - 1, ly0 - 1, lx1 + 1, ly1 + 1, BRASS);
        gfx.fill(lx0, ly0, lx1, ly1, CARD);
        // Text is cut from the front, so the end being typed stays visible.
        String shown = search;
        while (font.width(shown) > lx1 - lx0 - 10) {
            shown = shown.substring(1);
        }
        if (search.isEmpty()) {
            text(gfx, font.plainSubstrByWidth(Component.translatable(
                    "screen.natureworkshop.soundboard.search").getString(), lx1 - lx0 - 12), lx0 + 7, ly0 + 4,
                    0xFFA8A090);
        } else {
            text(gfx, shown, lx0 + 4, ly0 + 4, INK);
        }
        // The caret blinks, spending 6 units of age on and 6 off.
        if ((age / 6) % 2 == 0) {
            int cx = lx0 + 4 + font.width(shown);
            gfx.fill(cx, ly0 + 3, cx + 2, ly0 + 13, INK);
        }

        // The mob list, recessed into the drawer.
        gfx.fill(LIST_X0 - 2, LIST_Y0 - 2, LIST_X1 + 2, LIST_Y1 + 2, WOOD_EDGE);
        gfx.fill(LIST_X0, LIST_Y0, LIST_X1, LIST_Y1, WELL);
        // Rows partly outside the well are clipped to it.
        scissor(gfx, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1);
        // Starts at -1 and advances on every header before the visibility check, so each mod keeps
        // the same tab colour however far the list is scrolled.
        int tab = -1;
        for (int i = 0; i < lines.size(); i++) {
            MobCatalog.Line line = lines.get(i);
            if (line.mob() == null) {
                tab++;
            }
            int y = LIST_Y0 + i * ROW - listScroll;
            // Rows wholly above or below the well are skipped.
            if (y + ROW < LIST_Y0 || y > LIST_Y1) {
                continue;
            }
            if (line.mob() == null) {
                int colour = TABS[Math.floorMod(tab, TABS.length)];
                // Tab width fits the mod name plus padding, capped so the tab stays inside the
                // list.
                int tw = Math.min(LIST_X1 - LIST_X0 - 12, font.width(line.mod()) + 10);
                gfx.fill(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + ROW, colour);
                gfx.fill(LIST_X0 + 2, y + 1, LIST_X0 + 2 + tw, y + 2, 0x40FFFFFF);
                gfx.fill(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, mix(colour, 0xFF000000, 0.30f));
                text(gfx, font.plainSubstrByWidth(line.mod(), tw - 8), LIST_X0 + 6, y + 4, INK);
                continue;
            }
            boolean chosen = line.mob() == this.chosen;
            // The y test keeps rows that are clipped from the view from lighting up under the
            // pointer.
            boolean hot = my >= LIST_Y0 && my < LIST_Y1 && in(mx, my, LIST_X0, y, LIST_X1, y + ROW);
            // Lift in pixels: the chosen row rises 2, a hovered row 1.
            int lift = chosen ? -2 : hot ? -1 : 0;
            // The chosen card lifts highest and gets a drop shadow.
            if (chosen) {
                gfx.fill(LIST_X0 + 4, y + ROW - 1, LIST_X1 - 2, y + ROW + 1, 0x60000000);
            }
            gfx.fill(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + ROW, chosen ? CARD_LIT : CARD);
            gfx.fill(LIST_X0 + 2, y + lift + 1, LIST_X1 - 2, y + lift + 2, CARD_EDGE);
            gfx.fill(LIST_X0 + 2, y + ROW - 1, LIST_X1 - 2, y + ROW, CARD_EDGE);
            // The mob's egg item, if it has one, is drawn at 70% size as a row icon.
            if (!line.mob().egg().isEmpty()) {
                gfx.pose().pushPose();
                gfx.pose().translate(LIST_X0 + 4, y + lift + 2, 0);
                gfx.pose().scale(0.7f, 0.7f, 1f);
                gfx.raw().item(line.mob().egg(), 0, 0);
                gfx.pose().popPose();
            }
            text(gfx, font.plainSubstrByWidth(line.mob().name(), LIST_X1 - LIST_X0 - 26),
                    LIST_X0 + 18, y + lift + 4, chosen ? STAMP_RED : INK);
        }
        gfx.disableScissor();

        if (lines.isEmpty()) {
            wrapped(gfx, Component.translatable("screen.natureworkshop.soundboard.nothing"),
                    (LIST_X0 + LIST_X1) / 2, 68, LIST_X1 - LIST_X0 - 12, CARD);
        }

        // Thumb height shrinks as content grows but never below 10 px: with max 112, bar =
        // 168*168/280 = 100, and barY runs over the remaining 68 px in proportion to listScroll.
        int max = maxScroll();
        if (max > 0) {
            int track = LIST_Y1 - LIST_Y0;
            int bar = Math.max(10, track * track / (track + max));
            int barY = LIST_Y0 + (track - bar) * listScroll / max;
            gfx.fill(LIST_X1 - 1, barY, LIST_X1 + 1, barY + bar, BRASS);
        }
    }

    /**
     * Draws the ruled index card; with no mob chosen it shows only the title, the instructions and
     * the back link.
     */
    private void drawCard(Gfx gfx, int mx, int my, float partialTick) {
        gfx.fill(KX0 + 3, KY0 + 3, KX1 + 3, KY1 + 3, 0x50000000);
        gfx.fill(KX0, KY0, KX1, KY1, CARD_EDGE);
        gfx.fill(KX0 + 1, KY0 + 1, KX1 - 1, KY1 - 1, CARD);
        for (int y = KY0 + 36; y < KY1 - 6; y += 11) {
            gfx.fill(KX0 + 2, y, KX1 - 2, y + 1, BLUE_RULE);
        }
        gfx.fill(KX0 + 2, KY0 + 24, KX1 - 2, KY0 + 25, RED_RULE);

        int mid = (KX0 + KX1) / 2;
        // Small tab drawn at the foot of the card.
        gfx.fill(mid - 4, KY1 - 9, mid + 4, KY1 - 3, CARD_EDGE);
        gfx.fill(mid - 3, KY1 - 8, mid + 3, KY1 - 4, WELL);

        if (chosen == null) {
            // Nothing chosen yet: title and instructions only.
            centered(gfx, title.getString(), mid, 21, INK);
            wrapped(gfx, Component.translatable("screen.natureworkshop.mob_picker.how"),
                    mid, 62, KX1 - KX0 - 20, PENCIL);
            drawStamps(gfx, mx, my);
            return;
        }

        centered(gfx, font.plainSubstrByWidth(chosen.name(), KX1 - KX0 - 10), mid, 19, INK);
        centered(gfx, font.plainSubstrByWidth(chosen.mod(), KX1 - KX0 - 10), mid, 27, PENCIL);

        // The mob preview in its frame.
        int px0 = KX0 + 14;
        int px1 = KX1 - 14;
        int py0 = 42;
        int py1 = 132;
        gfx.fill(px0, py0, px1, py1, 0xFFE9E4D6);
        gfx.fill(px0 + 2, py0 + 2, px1 - 2, py1 - 2, 0xFFD9E6EC);
        // The mob is drawn inside the inner frame at 62% of its height, 90*0.62 = 55.8, with spin
        // plus the tick fraction so it turns smoothly.
        if (preview != null) {
            scissor(gfx, px0 + 2, py0 + 2, px1 - 2, py1 - 2);
            try {
                LookProbe.drawMob(gfx, preview, (px0 + px1) / 2f, (py0 + py1) / 2f,
                        (py1 - py0) * 0.62f, spin + partialTick * 1.5f);
            } catch (RuntimeException ignored) {
                // A mob that fails to render is just left out of the frame.
            }
            gfx.disableScissor();
        }
        // Four stepped dark corners, 6 px across, frame the preview.
        for (int i = 0; i < 6; i++) {
            gfx.fill(px0, py0 + i, px0 + 6 - i, py0 + i + 1, 0xFF2A2A2A);
            gfx.fill(px1 - 6 + i, py0 + i, px1, py0 + i + 1, 0xFF2A2A2A);
            gfx.fill(px0, py1 - 1 - i, px0 + 6 - i, py1 - i, 0xFF2A2A2A);
            gfx.fill(px1 - 6 + i, py1 - 1 - i, px1, py1 - i, 0xFF2A2A2A);
        }

        // Tells the player whether the look came from the start tag or the editor, or is the
        // default.
        Component lookNote = Component.translatable(customLook
                ? "screen.natureworkshop.mob_picker.custom"
                : "screen.natureworkshop.mob_picker.default");
        centered(gfx, font.plainSubstrByWidth(lookNote.getString(), KX1 - KX0 - 10),
                mid, 140, PENCIL);

        drawStamps(gfx, mx, my);
    }

    /**
     * The traits and use stamps appear only once a mob is chosen; the back link is always drawn.
     */
    private void drawStamps(Gfx gfx, int mx, int my) {
        if (chosen != null) {
            stamp(gfx, traitsStamp(), Component.translatable(
                    "screen.natureworkshop.mob_picker.traits").getString(), STAMP_BLUE, mx, my);
            stamp(gfx, useStamp(), Component.translatable(
                    "screen.natureworkshop.mob_picker.use").getString(), STAMP_RED, mx, my);
        }
        int[] back = backLink();
        boolean hot = in(mx, my, back[0], back[1], back[2], back[3]);
        text(gfx, "\u2190 " + Component.translatable("gui.back").getString(),
                back[0], back[1] + 2, hot ? STAMP_RED : PENCIL);
    }

    /**
     * A hovered stamp is darkened 25% toward black and gets a faint wash.
     */
    private void stamp(Gfx gfx, int[] box, String words, int ink, int mx, int my) {
        boolean hot = in(mx, my, box[0], box[1], box[2], box[3]);
        int c = hot ? mix(ink, 0xFF000000, 0.25f) : ink;
        // Outline, two faint inner rules, and a light wash when hovered.
        gfx.fill(box[0], box[1], box[2], box[1] + 1, c);
        gfx.fill(box[0], box[3] - 1, box[2], box[3], c);
        gfx.fill(box[0], box[1], box[0] + 1, box[3], c);
        gfx.fill(box[2] - 1, box[1], box[2], box[3], c);
        // Masking the alpha byte with 0x80 halves it for the opaque inks, so the inner rules are
        // fainter than the outline.
        gfx.fill(box[0] + 2, box[1] + 2, box[2] - 2, box[1] + 3, c & 0x80FFFFFF);
        gfx.fill(box[0] + 2, box[3] - 3, box[2] - 2, box[3] - 2, c & 0x80FFFFFF);
        if (hot) {
            gfx.fill(box[0] + 1, box[1] + 1, box[2] - 1, box[3] - 1, c & 0x18FFFFFF);
        }
        // Locale.ROOT keeps the stamp words from changing under locale-specific case rules.
        centered(gfx, words.toUpperCase(Locale.ROOT),
                (box[0] + box[2]) / 2, (box[1] + box[3]) / 2 - 4, c);
    }

    /**
     * The back link is tested first, then the stamps, then the list; a click inside the list is
     * taken even when it lands on a header or an empty row.
     */
    @Override
    protected boolean clicked(double mx, double my, int button) {
        int[] back = backLink();
        if (in(mx, my, back[0], back[1], back[2], back[3])) {
            onClose();
            return true;
        }
        if (chosen != null) {
            int[] t = traitsStamp();
            int[] u = useStamp();
            if (in(mx, my, t[0], t[1], t[2], t[3])) {
                TraitEditorClient.pick(chosen.type(), look, this, this::traitsChosen);
                return true;
            }
            if (in(mx, my, u[0], u[1], u[2], u[3])) {
                chosenLook.accept(look);
                onClose();
                return true;
            }
        }
        if (in(mx, my, LIST_X0, LIST_Y0, LIST_X1, LIST_Y1)) {
            int i = (int) Math.floor((my - LIST_Y0 + listScroll) / (double) ROW);
            if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) {
                choose(lines.get(i).mob());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
        // Each wheel step moves 20 px; a positive dy scrolls toward the top.
        listScroll = Mth.clamp(listScroll - (int) (dy * 20), 0, maxScroll());
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters below 32 are ignored, the search stops at 40 characters, and the filtered
        // list goes back to its top.
        char c = (char) event.codepoint();
        if (c >= 32 && search.length() < 40) {
            search = search + c;
            lines = MobCatalog.lines(search);
            listScroll = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int modifiers = event.modifiers();
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            // Control, Alt or Super with backspace clears the whole search.
            boolean word = (modifiers & (org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL | org.lwjgl.glfw.GLFW.GLFW_MOD_ALT
                    | org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER)) != 0;
            search = word ? "" : search.substring(0, search.length() - 1);
            lines = MobCatalog.lines(search);
            // Clamped because the rebuilt list can be a different length than the old one.
            listScroll = Mth.clamp(listScroll, 0, maxScroll());
            return true;
        }
        // Steps through mob lines only, skipping headers; if the chosen mob is missing from the
        // filtered list the first mob is taken, and moving past either end is clamped.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_UP || key == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) {
            List<MobCatalog.Mob> shown = new ArrayList<>();
            for (MobCatalog.Line line : lines) {
                if (line.mob() != null) {
                    shown.add(line.mob());
                }
            }
            if (!shown.isEmpty()) {
                int at = shown.indexOf(chosen);
                choose(shown.get(Mth.clamp(at < 0 ? 0 : at + (key == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : -1),
                        0, shown.size() - 1)));
                scrollToChosen();
            }
            return true;
        }
        // Enter confirms like the use stamp, but only when a mob is chosen.
        if ((key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)
                && chosen != null) {
            chosenLook.accept(look);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Shows the parent screen again instead of closing all screens.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Brass and dark wood colours for the grip supplied to FittedScreen.
     */
    @Override
    protected int gripLight() {
        return BRASS;
    }

    @Override
    protected int gripDark() {
        return WOOD_EDGE;
    }

    @Override
    public void tick() {
        super.tick();
        spin += 1.5f;
        // Reapplied on every tick so an aquatic preview stays submerged.
        if (preview != null && LookProbe.aquatic(preview)) {
            // Keep aquatic previews submerged.
            LookProbe.submerge(preview);
        }
    }

    /** Debug hook: select a mob by id. */
    public void debugChoose(String id) {
        // Same path as the constructor, so the chosen row is scrolled into view.
        MobCatalog.Mob mob = MobCatalog.find(Identifier.tryParse(id));
        if (mob != null) {
            choose(mob);
            scrollToChosen();
        }
    }

    /** Debug hook: open the trait editor for the chosen mob. */
    public void debugTraits() {
        if (chosen != null) {
            // Same action as clicking the traits stamp.
            TraitEditorClient.pick(chosen.type(), look, this, this::traitsChosen);
        }
    }

    /** Debug hook: hand over the current look and close. */
    public void debugUse() {
        // Same action as the use stamp or Enter.
        if (chosen == null) {
            return;
        }
        chosenLook.accept(look);
        onClose();
    }

    /**
     * Blends each colour channel linearly and forces the result opaque; mix(0xFFB0302A,
     * 0xFF000000, 0.25f) gives red 176→132, green 48→36, blue 42→31, so 0xFF84241F.
     */
    private static int mix(int from, int to, float t) {
        int r = (int) (((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t));
        int g = (int) (((from >> 8) & 0xFF) + ((((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t));
        int b = (int) ((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * t));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
