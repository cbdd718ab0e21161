/*
 * Shows a two-page book screen that lists catalogue mobs, lets the player tick them off, and shows
 * the picked mob as a turning model with an About page and a Habitat page. Every pick goes through
 * choose, whether it comes from a click, an arrow key, the constructor or a test hook. choose
 * rebuilds the model, measures it into caseScale and Facts, and asks the server for habitats; the
 * reply comes back through habitat(kind, biomes) and is dropped if the player has since picked
 * another mob. Drawing reads that shared state each frame, and drawPage records the tab hit boxes
 * that clicked tests later, so tab clicks only work after a first frame. Ticks change the local
 * set at once and are sent on through KeeperClient, while clicks are swallowed until the opening
 * animation has run for OPEN_TICKS.
 */
package com.torlevik.natureworkshop.zoo.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.client.KeeperClient;
import com.torlevik.natureworkshop.traiteditor.client.LookProbe;
import com.torlevik.natureworkshop.zoo.CatalogueItem;
import com.torlevik.natureworkshop.zoo.ZooPackets;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The catalogue book: the mob list with search and tick boxes on the left page, a spinning model of the
 * chosen mob on the right, with About / Habitat tabs on the page below it.
 */
public class CatalogueScreen extends FittedScreen {

    private static final Identifier BOOK   = NatureWorkshop.id("textures/gui/catalogue/book.png");
    private static final Identifier COVER  = NatureWorkshop.id("textures/gui/catalogue/cover.png");
    /**
     * Length of the opening animation in ticks: draw turns age into 0..1 progress over it, and
     * clicked refuses clicks until age reaches it.
     */
    private static final float OPEN_TICKS = 14f;

    // List column.
    private static final int LX0 = 24, LY0 = 52, LX1 = 180, LY1 = 214;
    /**
     * Height of one list row in pixels. Scrolling, hit tests and culling all multiply or divide by
     * it; the 162px list window (LY1 - LY0) holds about 14 rows.
     */
    private static final int ROW = 11;
    /** Model case on the right, and the page below it */
    private static final int CX0 = 208, CY0 = 22, CX1 = 362, CY1 = 114;
    /**
     * Page box below the case. mouseScrolled tests it to decide whether the wheel moves the
     * habitat list, and its bottom PY1 bounds the habitat view.
     */
    private static final int PX0 = 206, PY0 = 118, PX1 = 364, PY1 = 214;

    // The last mob looked at, so the book reopens on it
    @Nullable private static Identifier last;

    /**
     * Capped at 40 characters by charTyped; every change rebuilds lines through MobCatalog.lines.
     */
    private String search = "";
    private List<MobCatalog.Line> lines;
    /**
     * Measured in pixels, not rows, and kept within 0..maxScroll().
     */
    private int listScroll;
    @Nullable private MobCatalog.Mob chosen;
    /**
     * The live entity drawn in the case. It is null when creation failed or a draw threw, and then
     * drawPlate shows a question mark instead.
     */
    @Nullable private LivingEntity shown;
    @Nullable private Facts facts;
    /**
     * Habitats: null while waiting for the server's answer
     */
    @Nullable private List<String> habitats;
    /**
     * spin is the yaw in degrees added to the idle turn. caseScale keeps 40 until fit has measured
     * a created mob.
     */
    private float spin = 200f, spinFrom, caseScale = 40f;   // case scale: blocks to on-screen px
    /**
     * True between a click on the case and the release; while set, the idle turn is frozen and
     * drags change spin.
     */
    private boolean turning;
    /**
     * Mob id strings ticked off. The set is seeded from the held catalogue item and toggled by
     * tick.
     */
    private final Set<String> checked = new HashSet<>();

    /**
     * 0 shows the About page, 1 the Habitat page.
     */
    private int tab;
    private int habitatScroll;
    /**
     * Hit boxes {x0, y0, x1, y1} for the two tabs. drawPage writes them each frame and clicked
     * reads them; both are null until the first draw.
     */
    private final int[][] tabBoxes = new int[2][];

    public CatalogueScreen(@Nullable Identifier start) {
        super(Component.translatable("screen.natureworkshop.catalogue"), 384, 232, "catalogue");
        // The list starts unfiltered, matching the empty search field.
        this.lines = MobCatalog.lines("");
        Minecraft game = Minecraft.getInstance();
        if (game.player != null) {
            // Ticks are read from the catalogue item the player holds, so earlier marks show again
            // on opening.
            checked.addAll(CatalogueItem.checked(CatalogueItem.held(game.player)));
        }
        // Page-turn sound as the book opens
        game.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
        // Opens on the requested mob, else on last from a previous opening. When neither resolves,
        // the first line that carries a mob is used, skipping header lines.
        MobCatalog.Mob mob = MobCatalog.find(start != null ? start : last);
        if (mob == null) {
            for (MobCatalog.Line line : lines) {
                if (line.mob() != null) { mob = line.mob(); break; }
            }
        }
        if (mob != null) {
            choose(mob);
            // Choose comes first, because scrollToChosen looks the chosen mob up in lines.
            scrollToChosen();
        }
    }

    // Picking
    private void choose(MobCatalog.Mob mob) {
        // Everything tied to the old mob is cleared first, so a failed creation below leaves an
        // empty case and no facts rather than the previous mob's.
        chosen = mob;
        // Static, so it outlives this screen and the next opening lands on this mob.
        last = mob.id();
        shown = null;
        facts = null;
        habitats = null;
        habitatScroll = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            try {
                Entity e = LegacyTags.create(mob.type(), mc.level, EntitySpawnReason.LOAD);
                if (e instanceof LivingEntity living) {
                    // Submerging happens before facts and fit, so the model is measured in the
                    // pose it will be drawn in.
                    if (LookProbe.aquatic(living)) LookProbe.submerge(living);
                    shown = living;
                    facts = facts(living);
                    // fit renders up to 24 probe images (8 angles, up to 3 zooms), so it runs once
                    // per choice, not per frame.
                    caseScale = fit(living);
                }
            } catch (Throwable odd) {
                // Some mobs fail to even be created client-side. An empty case is better than a dead screen
            }
        }
        // Habitats need the server's biome data. Ask; the reply arrives through habitat(kind, biomes)
        ClientPacketDistributor.sendToServer(new ZooPackets.WantHabitat(mob.id().toString()));
    }

    /**
     * How big to draw this mob so the whole thing fits the case. The bounding box alone misleads,
     * so render it from several angles and measure the real pixel bounds by their alpha.
     */
    private static float fit(LivingEntity e) {
        // The mob's larger size in blocks, with width weighted by 1.2 and a floor of 0.2. For
        // example, a 0.6 by 1.8 mob gives max(1.8, 0.72) = 1.8.
        float extent = Math.max(0.2f, Math.max(e.getBbHeight(), e.getBbWidth() * 1.2f));
        float zoom = 0.45f;                               // start wide: oversized beats clipped
        for (int tries = 0; tries < 3; tries++) {
            // Converts blocks to probe-image pixels at this zoom; the pixel measurements below
            // divide by it to get back to blocks. At zoom 0.45 and extent 1.8 it is 40.32 * 0.45 /
            // 1.8 = 10.08.
            float probe = 40.32f * zoom / extent;
            float centre = 48f;
            float half = 0, tall = 0;
            boolean overflowed = false;
            // Eight views 45 degrees apart. The widest reach and tallest span across all of them
            // are kept, so a long mob seen end-on is still sized by its side view.
            for (float yaw = 0; yaw < 360f; yaw += 45f) {
                NativeImage image = LookProbe.render(e, new LookProbe.Framing(zoom, centre, centre), yaw);
                if (image == null) continue;
                int minX = image.getWidth(), maxX = -1, minY = image.getHeight(), maxY = -1;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // Only the alpha byte is read: any pixel that is not fully transparent
                        // counts as part of the mob.
                        if ((image.getPixel(x, y) >>> 24) == 0) continue;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
                // A drawn pixel on any image edge means the model was cut off at this zoom. The
                // maxX >= 0 test keeps an empty render from counting as overflow.
                overflowed |= maxX >= 0 && (minX == 0 || minY == 0
                        || maxX == image.getWidth() - 1 || maxY == image.getHeight() - 1);
                image.close();
                // A fully transparent render leaves maxX at -1 and adds nothing to the measure.
                if (maxX < 0) continue;
                // half is the reach from the centre column to the farther side, so an off-centre
                // model is sized by its longer arm. tall is the full vertical span; both are in
                // blocks.
                half = Math.max(half, Math.max(centre - minX, maxX + 1 - centre) / probe);
                tall = Math.max(tall, (maxY - minY + 1) / probe);
            }
            // On the third try, an edge-touching measure is accepted as it stands rather than
            // zooming out again.
            if (overflowed && tries < 2) {      // touched the edge: zoom out and look again
                zoom *= 0.5f;
                continue;
            }
            // If no probe produced a pixel, the bounding box is used instead, with 25% extra
            // width. For example, half 0.6 and tall 1.8 give min(130 / 1.2, 62 / 1.8) = min(108.3,
            // 34.4), so 34.4 px per block.
            if (half <= 0) { half = e.getBbWidth() * 1.25f; tall = e.getBbHeight(); }
            // Fit the full width into 130px and the height into 62px
            return Math.min(130f / Math.max(0.1f, half * 2), 62f / Math.max(0.1f, tall));
        }
        return 1f;
    }

    /**
     * Read "flies" off the class by reflection: a no-arg boolean {@code isFlying} anywhere below
     * LivingEntity counts, as does a no-arg boolean {@code isFlyer}, but only when it returns true.
     */
    private static boolean saysItFlies(LivingEntity e) {
        // Walks from the runtime class up through its superclasses and stops before LivingEntity,
        // so methods declared on LivingEntity or its ancestors are never looked at.
        for (Class<?> k = e.getClass(); k != null && k != LivingEntity.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Only no-argument methods returning primitive boolean qualify; one returning a
                // boxed Boolean is skipped.
                if (m.getParameterCount() != 0 || m.getReturnType() != boolean.class) continue;

                if (m.getName().equals("isFlying")) return true;
                if (!m.getName().equals("isFlyer")) continue;
                try {
                    // setAccessible lets a private isFlyer be called. If the call fails, that
                    // method is skipped and the walk carries on.
                    m.setAccessible(true);
                    if ((boolean) m.invoke(e)) return true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // not readable; skip it
                }
            }
        }
        return false;
    }

    /**
     * Server reply with habitats. Ignored if the player has moved on to another mob
     */
    void habitat(String kind, List<String> biomes) {
        // The reply is matched by the id string sent in WantHabitat, so a late answer for a mob
        // the player already left is dropped instead of showing under the new one.
        if (chosen == null || !chosen.id().toString().equals(kind)) return;
        habitats = biomes;
    }

    private static Facts facts(LivingEntity e) {
        // Flying is judged from the concrete class, then the navigator type, then the reflective
        // name check; the cheap checks short-circuit the reflection.
        boolean flies = e instanceof net.minecraft.world.entity.monster.Ghast
                || e instanceof net.minecraft.world.entity.monster.Phantom
                || e instanceof Mob m && m.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.FlyingPathNavigation
                || saysItFlies(e);
        // Counts water animals and mobs whose navigation is water-bound or amphibious, so
        // amphibious mobs are also marked as swimmers.
        boolean swims = e instanceof WaterAnimal
                || e instanceof Mob m && (m.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation
                        || m.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation);
        // What it eats: every item its isFood accepts, asked of the mob rather than guessed from names
        List<ItemStack> diet = new ArrayList<>();
        // Only Animal subclasses get a diet; any other mob gets an empty list and no Eats row.
        if (e instanceof net.minecraft.world.entity.animal.Animal animal) {
            // Items are tried in registry order, so when more than ten match, the first ten
            // registered are kept.
            for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
                ItemStack stack = new ItemStack(item);
                try {
                    // An isFood that throws for some stack just leaves that item out.
                    if (!stack.isEmpty() && animal.isFood(stack)) diet.add(stack);
                } catch (Throwable ignored) { }
                if (diet.size() >= 10) break;   // a shelf, not an encyclopaedia
            }
        }
        // tame covers tamable animals and horses, breeds is simply being an Animal, and hostile
        // means implementing Enemy.
        return new Facts(
                e.getMaxHealth(), e.getBbWidth(), e.getBbHeight(),
                base(e, Attributes.MOVEMENT_SPEED),
                base(e, Attributes.ARMOR),
                base(e, Attributes.ATTACK_DAMAGE),
                flies, swims,
                e instanceof net.minecraft.world.entity.TamableAnimal
                        || e instanceof net.minecraft.world.entity.animal.equine.AbstractHorse,
                e instanceof net.minecraft.world.entity.animal.Animal,
                e instanceof Enemy,
                diet);
    }

    private static double base(LivingEntity e, net.minecraft.core.Holder<Attribute> attribute) {
        AttributeInstance instance = e.getAttribute(attribute);
        // -1 means this creature has no such stat at all
        return instance == null ? -1 : instance.getBaseValue();
    }

    private int maxScroll() {
        // Pixels the list can scroll: the total row height minus the 162px window, never below
        // zero. For example, 30 lines give 330 - 162 = 168.
        return Math.max(0, lines.size() * ROW - (LY1 - LY0));
    }

    private void scrollToChosen() {
        // Scrolls only as far as needed. If the chosen row is above the window it moves up to that
        // row's top; if below, its bottom is set at the window's bottom.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).mob() == chosen) {
                // For example, row 20 with listScroll 0 gives y = 220; since 231 > 162, listScroll
                // becomes 231 - 162 = 69.
                int y = i * ROW;
                int view = LY1 - LY0;
                if (y < listScroll) listScroll = y;
                else if (y + ROW > listScroll + view) listScroll = y + ROW - view;
            }
        }
        // Clamped afterwards, which also keeps an old scroll in range when the chosen mob is not
        // in the filtered list.
        listScroll = Mth.clamp(listScroll, 0, maxScroll());
    }

    // Paint
    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        // Open progress t runs from 0 to 1 over OPEN_TICKS, smoothed by partialTick. debugOpenAt
        // replaces it when it is not negative.
        float t = debugOpenAt >= 0 ? debugOpenAt : Math.min(1f, (age + partialTick) / OPEN_TICKS);
        // Once open, the full spread is drawn in this order: pages, list, model, then page text.
        if (t >= 1f) {
            gfx.blit(BOOK, 0, 0, W, H, 0, 0, W, H, W, H);
            drawIndex(gfx, mx, my);
            drawPlate(gfx, mx, my, partialTick);
            drawPage(gfx, mx, my);
            return;
        }

        int spine = W / 2;
        // During the animation the right half is drawn first, clipped to the right of the spine,
        // so the turning cover or page lies over it.
        scissor(gfx, spine, 0, W, H);
        gfx.blit(BOOK, 0, 0, W, H, 0, 0, W, H, W, H);
        drawPlate(gfx, mx, my, partialTick);
        drawPage(gfx, mx, my);
        gfx.disableScissor();

        gfx.pose().pushPose();
        gfx.pose().translate(spine, 0, 0);
        // First half: the cover's width is scaled by cos(t * pi), from 1 at t = 0 to 0 at t = 0.5.
        // The translate pair pivots the scale on the spine, and the z push of 400 keeps the cover
        // in front of the right page.
        if (t < 0.5f) {
            gfx.pose().translate(0, 0, 400);
            gfx.pose().scale((float) Math.cos(t * Math.PI), 1, 1);
            gfx.pose().translate(-spine, 0, 0);
            gfx.blit(COVER, spine, 0, 192, 232, 0, 0, 192, 232, 192, 232);
            String title = Component.translatable("screen.natureworkshop.catalogue")
                    .getString().toUpperCase(Locale.ROOT);
            fitted(gfx, title, spine + 98, 79f, 108, 0xFFE2BE60);
        } else {
            // Second half: the left page widens from the spine by k(2 - k), which eases out. For
            // example, t = 0.75 gives k = 0.5 and a width scale of 0.75.
            float k = (t - 0.5f) * 2f;
            gfx.pose().scale(k * (2f - k), 1, 1);
            gfx.pose().translate(-spine, 0, 0);
            scissor(gfx, 0, 0, spine, H);
            gfx.blit(BOOK, 0, 0, W, H, 0, 0, W, H, W, H);
            drawIndex(gfx, mx, my);
            gfx.disableScissor();
        }
        gfx.pose().popPose();
    }

    private void drawIndex(Gfx gfx, int mx, int my) {
        int mid = 102;
        gfx.pose().pushPose();
        gfx.pose().translate(mid, 15, 0);
        gfx.pose().scale(1.25f, 1.25f, 1f);
        String title = Component.translatable("screen.natureworkshop.catalogue").getString();
        gfx.drawString(font, title, -font.width(title) / 2, 0, 0xFF2F5A3A, false);
        gfx.pose().popPose();

        // Search box
        int sy = 37;
        // Shows the tail of the search: leading characters are dropped until it fits the 148px
        // field, so the text being typed stays in view.
        String shown = search;
        while (font.width(shown) > (LX1 - LX0 - 8)) shown = shown.substring(1);
        if (search.isEmpty()) {
            text(gfx, font.plainSubstrByWidth(
                    Component.translatable("screen.natureworkshop.catalogue.search").getString(),
                    LX1 - LX0 - 8), LX0 + 2, sy, 0xFF8A7A60);
        } else {
            text(gfx, shown, LX0 + 2, sy, 0xFF3A2C1C);
        }
        // The caret blinks, shown for 6 ticks and hidden for 6, and sits after the visible text.
        if (age / 6 % 2 == 0) gfx.fill(LX0 + 2 + font.width(shown), sy - 1,
                LX0 + 2 + font.width(shown) + 1, sy + 9, 0xFF3A2C1C);
        gfx.fill(LX0, sy + 10, LX1, sy + 11, 0x806E5E48);

        // The list, clipped to its column
        scissor(gfx, LX0 - 4, LY0, LX1 + 2, LY1);
        for (int i = 0; i < lines.size(); i++) {
            MobCatalog.Line line = lines.get(i);
            int y = LY0 + i * ROW - listScroll;
            // Rows wholly outside the window are skipped; partly visible ones are drawn and cut
            // off by the scissor.
            if (y + ROW < LY0 || y > LY1) continue;
            // Lines without a mob are mod headers: an upper-cased name and a rule, with no tick
            // box.
            if (line.mob() == null) {
                small(gfx, line.mod().toUpperCase(Locale.ROOT), LX0 + 1, y + 3, 0xFF2F5A3A, LX1 - LX0 - 2);
                gfx.fill(LX0, y + ROW - 1, LX1, y + ROW, 0x602F5A3A);
                continue;
            }
            boolean chosen = line.mob() == this.chosen;
            // Also requires the pointer inside the list band, so a row half-scrolled out of view
            // does not light up under a pointer outside the clip.
            boolean hot = my >= LY0 && my < LY1 && in(mx, my, LX0, y, LX1, y + ROW);
            boolean ticked = checked.contains(line.mob().id().toString());
            String name = font.plainSubstrByWidth(line.mob().name(), LX1 - LX0 - 17);
            int nx = LX0 + 13;
            if (chosen) {
                // A torn-edge brush-stroke band, not a Windows selection box
                int w = font.width(name) + 6;
                gfx.fill(nx - 3, y + 1, nx - 3 + w, y + ROW - 1, 0x66F2D24E);
                gfx.fill(nx - 4, y + 2, nx - 3, y + ROW - 2, 0x66F2D24E);
                gfx.fill(nx - 3 + w, y + 3, nx - 1 + w, y + ROW - 2, 0x66F2D24E);
            } else if (hot && mx >= nx - 2) {
                gfx.fill(nx - 3, y + ROW - 2, nx + font.width(name), y + ROW - 1, 0x506E5E48);
            }
            // The box lights only when the pointer is left of nx - 2. clicked uses the same split
            // (LX0 + NAME_X - 2), so the highlight matches what a click will do.
            tickBox(gfx, LX0 + 2, y + 2, ticked, hot && mx < nx - 2);
            text(gfx, name, nx, y + 2, ticked ? 0xFF8A7A60 : 0xFF3A2C1C);
            // A ticked mob is struck through as well as faded.
            if (ticked) {
                gfx.fill(nx - 1, y + 5, nx + font.width(name) + 1, y + 6, 0xC03A2C1C);
            }
        }
        gfx.disableScissor();
        int max = maxScroll();
        if (max > 0) {
            int track = LY1 - LY0;
            // Knob length is the window height squared over the content height, at least 10. For
            // example, 162 * 162 / 330 = 79 px, placed in proportion to listScroll / max.
            int knob = Math.max(10, track * track / (lines.size() * ROW));
            int ky = LY0 + (int) ((track - knob) * ((float) listScroll / max));
            gfx.fill(LX1 + 3, LY0, LX1 + 4, LY1, 0x306E5E48);
            gfx.fill(LX1 + 2, ky, LX1 + 5, ky + knob, 0xA06E5E48);
        }

    }

    /**
     * Must equal the 13px offset that drawIndex puts before names; clicked uses it to split tick
     * clicks from picking clicks.
     */
    private static final int NAME_X = 13;

    /**
     * When not negative, freezes the opening animation at this progress (for tests)
     */
    public static float debugOpenAt = -1f;
    private static final int GOLD = 0xFFC9A04A, GOLD_DARK = 0xFF8A6A1E,
            PARCHMENT = 0xFFF4EAD2, PARCHMENT_EDGE = 0xFFC8B48C;

    private static final int INK = 0xFF3A2C1C, FADED = 0xFF8A7A60, HEADING = 0xFF2F5A3A,
            MARKER = 0x66F2D24E;

    /** Test hook: toggles a tick the way a click on its box does */
    public void debugTick(String id) {
        tick(id);
    }

    private void tick(String id) {
        // Set.add reports whether the id was absent, which makes this a toggle: an absent id
        // becomes on, and a present one is removed and becomes off.
        boolean on = checked.add(id);       // add = was absent = now on
        if (!on) checked.remove(id);
        // The local set has already changed. The server learns of it through a tag carrying Kind
        // catalogue_check, the mob id and the new state; no reply is waited for.
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.putString("Kind", "catalogue_check");
        data.putString("Mob", id);
        data.putBoolean("On", on);
        KeeperClient.send(data);
        // Ticking on plays at a higher pitch than ticking off.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, on ? 1.4f : 1.1f, 0.4f));
    }

    /** Pencil in a parchment tick box. Miniature version */
    private void tickBox(Gfx gfx, int x, int y, boolean ticked, boolean hot) {
        // Pencil outline
        int c = hot ? 0xFF3A2C1C : 0xA06E5E48;
        // A 7 by 7 outline, darker while the pointer is over it.
        gfx.fill(x, y, x + 7, y + 1, c);
        gfx.fill(x, y + 6, x + 7, y + 7, c);
        gfx.fill(x, y, x + 1, y + 7, c);
        gfx.fill(x + 6, y, x + 7, y + 7, c);
        if (!ticked) return;
        // The tick, pixel by pixel, with a faint shadow under it
        int[][] tick = {{1, 3}, {2, 4}, {3, 5}, {4, 4}, {5, 3}, {6, 2}, {7, 1}, {8, 0}};
        // Each point is {dx, dy}, and the tick reaches x offsets 7 and 8, past the box's right
        // edge. The second pass draws every point again one pixel lower in a translucent shade.
        for (int[] p : tick) gfx.fill(x + p[0], y + p[1], x + p[0] + 1, y + p[1] + 1, 0xFF2F5A3A);
        for (int[] p : tick) gfx.fill(x + p[0], y + p[1] + 1, x + p[0] + 1, y + p[1] + 2, 0x802F5A3A);
    }

    private void drawPlate(Gfx gfx, int mx, int my, float partialTick) {
        int mid = 285, ground = 106;
        // With no model the case shows a question mark; this also happens after a draw has thrown.
        if (shown == null) {
            centered(gfx, "?", mid, 64, FADED);
            return;
        }
        // Ground shadow: a small ellipse sized from the mob's width
        float h = shown.getBbHeight();
        float w = shown.getBbWidth();
        float extent = Math.max(h, w * 1.2f);
        // Shadow width is 80% of the scaled bounding-box width, kept between 8 and 134 px.
        int sw = (int) Math.max(8, Math.min(134, w * caseScale * 0.8f));
        for (int y = -2; y <= 2; y++) {
            // Five one-pixel rows of an ellipse with vertical radius 3. For example, sw 40 gives a
            // half width of 20 at y = 0 and 14 at y = ±2.
            int half = (int) (sw * Math.sqrt(1 - (y / 3.0) * (y / 3.0)) / 2);
            gfx.fill(mid - half, ground + y, mid + half, ground + y + 1, 0x2A3A2C1C);
        }
        // Clip anything that spills out of the case
        scissor(gfx, 208, 22, 362, 114);
        // Slow idle turn, held still while the player is dragging it
        float yaw = spin + (turning ? 0 : (age + partialTick) * 0.6f);
        try {
            // The model is placed half its scaled height above the ground line and sized by
            // caseScale times extent, the same extent that fit measured against.
            LookProbe.drawMob(gfx, shown, mid, ground - h * caseScale / 2f,
                    caseScale * Math.max(0.2f, extent), yaw, partialTick);
        } catch (Throwable broken) {
            shown = null;   // a render that throws is a case we meet, not a reason to die
        }
        gfx.disableScissor();
    }

    private void drawPage(Gfx gfx, int mx, int my) {
        String[] tabs = {Component.translatable("screen.natureworkshop.catalogue.about").getString(),
                Component.translatable("screen.natureworkshop.catalogue.habitat").getString()};
        // Tabs are laid out right to left from the case's right edge, so the Habitat tab (index 1)
        // sits rightmost.
        int tx = CX1 - 2;
        for (int i = tabs.length - 1; i >= 0; i--) {
            // Width matches small()'s 0.75 text scale, plus 10px of padding.
            int w = (int) (font.width(tabs[i]) * 0.75f) + 10;
            boolean up = tab == i;
            // The active tab starts at y 0 instead of 2, so it stands 2px taller.
            int[] b = {tx - w, up ? 0 : 2, tx, 11};
            // Stored for clicked; these boxes are the only hit areas for the tabs.
            tabBoxes[i] = b;
            boolean hot = in(mx, my, b[0], b[1], b[2], b[3]);
            // Paper tabs along the top edge: the active one stands taller in the page colour,
            // each with its own coloured band
            int colour = i == 0 ? 0xFF2E5F8C : 0xFF3E7A3A;
            gfx.fill(b[0], b[1], b[2], b[3], 0xFF6E5E48);
            gfx.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[3], up ? 0xFFF4EAD2 : hot ? 0xFFEDE1C4 : 0xFFE0D2B0);
            gfx.fill(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + 3, colour);
            small(gfx, tabs[i], b[0] + 5, b[1] + 4, up ? 0xFF3A2C1C : FADED, w);
            tx -= w + 2;
        }
        // Tabs show even with no mob picked; the page text needs one.
        if (chosen == null) return;
        int x = CX0, y = PY0;
        gfx.pose().pushPose();
        gfx.pose().translate(x, y, 0);
        // The name is cut to 102 units before the 1.5 scale, so it spans about 153 px on screen.
        gfx.pose().scale(1.5f, 1.5f, 1);
        text(gfx, font.plainSubstrByWidth(chosen.name(), CX1 - CX0 - 52), 0, 0, 0xFF2B2118);
        gfx.pose().popPose();
        small(gfx, chosen.mod() + "  ·  " + chosen.id(), x, y + 14, 0xFF7A6E60, CX1 - CX0 - 10);
        gfx.fill(x, y + 21, CX1 - 5, y + 22, PARCHMENT_EDGE);

        // Both pages start 25px below the page top, under the name, the id line and the rule.
        if (tab == 0) about(gfx, mx, my, x, y + 25);
        else habitat(gfx, mx, my, x, y + 25);
    }

    private void about(Gfx gfx, int mx, int my, int x, int row) {
        Facts f = facts;
        // Nothing is drawn until facts exist; they stay null when the mob could not be created.
        if (f == null) return;
        // Health and size share the first line, no heading
        heart(gfx, x, row);
        int col = x + 72;
        small(gfx, trim(f.health()) + " " + Component.translatable("screen.natureworkshop.catalogue.health").getString(),
                x + 10, row + 1, 0xFF2B2118, col - x - 14);
        small(gfx, Component.translatable("screen.natureworkshop.catalogue.size").getString()
                        + " " + trim(f.width()) + " × " + trim(f.height()) + " "
                        + Component.translatable("screen.natureworkshop.catalogue.blocks").getString(),
                col, row + 1, 0xFF2B2118, PX1 - col - 2);
        row += ROW;

        // Speed as a bar of up to five dots
        icon(gfx, net.minecraft.world.item.Items.SUGAR, x - 2, row - 3);
        // One dot per 0.1 of base speed, between 1 and 5. For example, 0.25 rounds to 3 dots and
        // 0.7 caps at 5, while a missing speed (-1) shows none.
        int dots = f.speed() < 0 ? 0 : Mth.clamp((int) Math.round(f.speed() / 0.1), 1, 5);
        for (int i = 0; i < 5; i++) {
            gfx.fill(x + 12 + i * 6, row + 1, x + 16 + i * 6, row + 5, i < dots ? 0xFF2B2118 : PARCHMENT_EDGE);
        }
        // Attack and armour as plain numbers, shown only when above zero
        int tx = col;
        // Zero and the -1 missing value both hide the number. When attack is hidden, armour moves
        // left into its slot.
        if (f.attack() > 0) {
            icon(gfx, net.minecraft.world.item.Items.IRON_SWORD, tx - 2, row - 3);
            small(gfx, trim((float) f.attack()), tx + 12, row + 1, 0xFF2B2118, 30);
            tx += 36;
        }
        if (f.armour() > 0) {
            icon(gfx, net.minecraft.world.item.Items.IRON_CHESTPLATE, tx - 2, row - 3);
            small(gfx, trim((float) f.armour()), tx + 12, row + 1, 0xFF2B2118, 30);
        }
        row += ROW + 1;

        // The small facts as STAMPS: a word on a colour and a small stamp, not a labelled checkbox
        int sx = x;
        // Each stamp is {shown, key suffix, icon item}. The suffix builds the translation key, and
        // hostile gets its own border colour.
        Object[][] stamps = {
                {f.flies(), "flies", net.minecraft.world.item.Items.FEATHER},
                {f.swims(), "swims", net.minecraft.world.item.Items.WATER_BUCKET},
                {f.breeds(), "breeds", net.minecraft.world.item.Items.WHEAT},
                {f.tame(), "tame", net.minecraft.world.item.Items.BONE},
                {f.hostile(), "hostile", net.minecraft.world.item.Items.ROTTEN_FLESH},
        };
        for (Object[] s : stamps) {
            if (!(boolean) s[0]) continue;
            String word = Component.translatable("screen.natureworkshop.catalogue." + s[1]).getString();
            // Text width at small()'s 0.75 scale, plus 18px for the icon and padding.
            int w = (int) (font.width(word) * 0.75f) + 18;
            int colour = s[1].equals("hostile") ? 0xFFB0302A : 0xFF3E7A3A;
            gfx.fill(sx, row, sx + w, row + 11, colour);
            gfx.fill(sx + 1, row + 1, sx + w - 1, row + 10, PARCHMENT);
            icon(gfx, (net.minecraft.world.item.Item) s[2], sx + 1, row - 2);
            small(gfx, word, sx + 14, row + 2, colour, w);
            sx += w + 3;
        }
        // The row moves down only if at least one stamp was drawn.
        if (sx > x) row += 14;

        // Diet - the thing a keeper actually needs to feed it
        if (!f.diet().isEmpty()) {
            small(gfx, Component.translatable("screen.natureworkshop.catalogue.eats").getString(),
                    x, row + 4, 0xFF2B2118, 40);
            int ix = x + 26;
            for (ItemStack food : f.diet()) {
                // Foods stop before the case's right edge. Starting at x + 26 = 234 in steps of
                // 17, seven fit (234 to 336) and the eighth, at 353, is left out, even though
                // facts keeps up to ten.
                if (ix > CX1 - 16) break;
                gfx.raw().item(food, ix, row);          // a real item render, not a flat icon
                if (in(mx, my, ix, row, ix + 16, row + 16)) {
                    // tooltip is set during the draw, for whichever food is under the pointer.
                    tooltip = food.getHoverName();
                }
                ix += 17;
            }
        }
    }

    private void habitat(Gfx gfx, int mx, int my, int x, int top) {
        List<String[]> rows = habitatRows();
        // The visible height runs from top to 4px above the page bottom. With top at PY0 + 25 =
        // 143 that is 67px, about seven 9px rows.
        int view = PY1 - 4 - top;
        int maxScroll = Math.max(0, rows.size() * 9 - view);
        // Clamped here, at draw time, because mouseScrolled only floors the value at zero and the
        // row count changes when the server reply lands.
        habitatScroll = Mth.clamp(habitatScroll, 0, maxScroll);
        scissor(gfx, CX0 - 1, top, PX1 - 1, PY1 - 2);
        int y = top - habitatScroll;
        for (String[] r : rows) {
            // Culled rows still move y on, so later rows keep their places.
            if (y > PY1 || y + 9 < top) { y += 9; continue; }
            if (r[0].equals("head")) {
                small(gfx, r[1], x, y + 1, 0xFF6A4A18, 138);
            } else {
                // The colour arrives as a decimal string from habitatRows. Opaque colours are
                // negative ints, which parseInt reads back unchanged.
                int swatch = Integer.parseInt(r[2]);
                // Swatch in the row's colour, e.g. the biome's own grass colour
                gfx.fill(x + 2, y + 2, x + 8, y + 8, 0xFF3A2E20);
                gfx.fill(x + 3, y + 3, x + 7, y + 7, swatch);
                small(gfx, r[1], x + 12, y + 1, 0xFF2B2118, 128);
            }
            y += 9;
        }
        gfx.disableScissor();
        if (maxScroll > 0) {
            int track = PY1 - 4 - top;
            // Same knob sizing as the list, with a floor of 8 and 9px rows.
            int knob = Math.max(8, track * track / (rows.size() * 9));
            int ky = top + (int) ((track - knob) * ((float) habitatScroll / maxScroll));
            gfx.fill(CX1 - 2, ky, CX1, ky + knob, 0xFF8A6A1E);
        }
    }

    /**
     * Habitat rows: {kind, text, colour}. "head" rows are section headings, "row" rows carry a swatch colour
     */
    private List<String[]> habitatRows() {
        List<String[]> rows = new ArrayList<>();
        // Until the reply arrives, the page shows a single asking heading.
        if (habitats == null) {
            rows.add(new String[]{"head", Component.translatable("screen.natureworkshop.catalogue.asking").getString()});
            return rows;
        }
        List<String> biomes = new ArrayList<>();
        List<String> structures = new ArrayList<>();
        List<String> ways = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String h : habitats) {
            // Entries are sorted by prefix, and the prefix is cut off before display. Anything
            // without structure:, special: or seen: is taken as a biome id.
            if (h.startsWith("structure:")) structures.add(h.substring("structure:".length()));
            else if (h.startsWith("special:")) ways.add(h.substring("special:".length()));
            else if (h.startsWith("seen:")) seen.add(h.substring("seen:".length()));
            else biomes.add(h);
        }
        // An empty reply shows a single nowhere heading.
        if (biomes.isEmpty() && structures.isEmpty() && ways.isEmpty() && seen.isEmpty()) {
            rows.add(new String[]{"head",
                    Component.translatable("screen.natureworkshop.catalogue.nowhere").getString()});
            return rows;
        }
        // Sections come in a fixed order: spawn biomes, structures, special ways, seen biomes.
        // Each appears only when it has entries, and the spawn heading gets the biome count as an
        // argument.
        if (!biomes.isEmpty()) {
            rows.add(new String[]{"head", Component.translatable(
                    "screen.natureworkshop.catalogue.spawns", biomes.size()).getString()});
            for (String b : biomes) rows.add(new String[]{"row", biomeName(b), String.valueOf(grass(b))});
        }
        if (!structures.isEmpty()) {
            rows.add(new String[]{"head", Component.translatable(
                    "screen.natureworkshop.catalogue.structures").getString()});
            // Structures have no biome colour, so all of them get one fixed swatch.
            for (String s : structures) rows.add(new String[]{"row", prettify(s), String.valueOf(0xFF9A948A)});
        }
        if (!ways.isEmpty()) {
            rows.add(new String[]{"head", Component.translatable("screen.natureworkshop.catalogue.also").getString()});
            // Special ways are translation-key suffixes, not ids, so they are looked up under
            // catalogue.way.
            for (String w : ways) rows.add(new String[]{"row",
                    Component.translatable("screen.natureworkshop.catalogue.way." + w).getString(),
                    String.valueOf(0xFFC9A04A)});
        }
        if (!seen.isEmpty()) {
            rows.add(new String[]{"head", Component.translatable("screen.natureworkshop.catalogue.seen").getString()});
            for (String b : seen) rows.add(new String[]{"row", biomeName(b), String.valueOf(grass(b))});
        }
        return rows;
    }

    /**
     * The biome's lang name when it has one, else the path dressed up, never "minecraft:plains" in the open
     */
    private static String biomeName(String id) {
        // An id that does not parse is shown as it came.
        Identifier key = Identifier.tryParse(id);
        if (key == null) return id;
        // For example, minecraft:plains looks up biome.minecraft.plains; if the language has no
        // such key, the id is prettified instead.
        String lang = "biome." + key.getNamespace() + "." + key.getPath();
        return Language.getInstance().has(lang) ? Component.translatable(lang).getString() : prettify(id);
    }

    /**
     * "warped_forest" - "Warped Forest"
     */
    private static String prettify(String id) {
        // Keeps what follows the namespace and the last slash, then capitalises each
        // underscore-separated word. For example, minecraft:worldgen/ancient_city gives Ancient
        // City; empty words from doubled underscores are dropped.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        path = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * The biome's grass colour, id > registry > number. Asks the client's own registry (Minecraft.level), because this screen lives client side.
     * {@code 0,0} is just a point to sample
     */
    private static int grass(String id) {
        try {
            net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
            Identifier key = Identifier.tryParse(id);
            // The same fallback colour is returned when there is no level, the id does not parse,
            // the biome is unknown, or the lookup throws a runtime exception.
            if (level == null || key == null) return 0xFF7FB25E;
            net.minecraft.world.level.biome.Biome biome = level.registryAccess()
                    .lookupOrThrow(net.minecraft.core.registries.Registries.BIOME).getValue(key);
            // getGrassColor gives RGB without alpha, so the top byte is forced opaque.
            return biome == null ? 0xFF7FB25E : 0xFF000000 | biome.getGrassColor(0, 0);
        } catch (RuntimeException odd) {
            return 0xFF7FB25E;
        }
    }

    /**
     * Small real item at three-quarter scale, so state icons are items not letters
     */
    private void icon(Gfx gfx, net.minecraft.world.item.Item item, int x, int y) {
        gfx.pose().pushPose();
        gfx.pose().translate(x, y, 0);
        // A 16px item at 0.75 scale lands as 12px.
        gfx.pose().scale(0.75f, 0.75f, 1f);
        gfx.raw().item(new ItemStack(item), 0, 0);
        gfx.pose().popPose();
    }

    /**
     * A health heart drawn square by square
     */
    private void heart(Gfx gfx, int x, int y) {
        // A 7 by 6 pixel map: X is the dark outline, H the lighter fill, and a dot is left empty.
        String[] rows = {".XX.XX.", "XHHXHHX", "XHHHHHX", ".XHHHX.", "..XHX..", "...X..."};
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch != '.') gfx.fill(x + c, y + r, x + c + 1, y + r + 1,
                        ch == 'X' ? 0xFF8E1E1E : 0xFFD63A3A);
            }
        }
    }

    private void small(Gfx gfx, String s, int x, int y, int colour, int room) {
        gfx.pose().pushPose();
        gfx.pose().translate(x, y, 0);
        gfx.pose().scale(0.75f, 0.75f, 1f);
        // The truncation width is divided by 0.75 because it is measured before scaling. For
        // example, room 40 allows 53 font units, which draw about 40px wide.
        gfx.drawString(font, font.plainSubstrByWidth(s, (int) (room / 0.75f)), 0, 0, colour, false);
        gfx.pose().popPose();
    }

    private static String trim(float v) {
        // Whole values print without decimals and others with one place, in the ROOT locale. For
        // example, 20.0 gives 20 and 0.25 gives 0.3.
        return v == Math.round(v) ? Integer.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    // input

    @Override
    protected boolean clicked(double mx, double my, int button) {
        if (age < OPEN_TICKS) return true;          // book is moving; input waits until it lands
        // Page tabs first
        for (int i = 0; i < tabBoxes.length; i++) {
            int[] b = tabBoxes[i];
            if (b != null && in(mx, my, b[0], b[1], b[2], b[3])) {
                tab = i;
                habitatScroll = 0;
                return true;
            }
        }
        if (in(mx, my, LX0, LY0, LX1, LY1)) {
            // Row index from the pointer's y plus the scroll, in 11px rows. For example, my 80
            // with listScroll 33 gives (28 + 33) / 11 = 5.5, so row 5.
            int i = (int) Math.floor((my - LY0 + listScroll) / ROW);
            // Header rows and rows past the end do nothing, but the click is still consumed.
            if (i >= 0 && i < lines.size() && lines.get(i).mob() != null) {
                MobCatalog.Mob mob = lines.get(i).mob();
                // Left of the name toggles the tick; the rest of the row picks the mob
                if (mx < LX0 + NAME_X - 2) tick(mob.id().toString());
                else choose(mob);
            }
            return true;
        }
        if (in(mx, my, CX0, CY0, CX1, CY1)) {
            // Bank the idle turn into spin, otherwise the model visibly jumps when grabbed
            spin += age * 0.6f;
            turning = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (!turning) return false;
        // Two degrees of yaw per pixel dragged; only horizontal movement turns the model.
        spin += (float) dx * 2f;
        return true;
    }

    @Override
    protected void released() {
        // Hand back to the idle turn from wherever the player left it
        if (turning) {
            // For example, grabbed at age 100: spin gained 60 on the click and loses 60 here. With
            // turning false, the idle term age * 0.6 adds those 60 back, so the yaw carries on
            // without a jump.
            spin -= age * 0.6f;
            turning = false;
        }
    }

    @Override
    public boolean mouseScrolled(double screenX, double screenY, double dx, double dy) {
        // On the Habitat tab, the wheel over the page box scrolls habitats by 18px per step; the
        // upper bound is applied later, when habitat() draws.
        if (tab == 1 && in(bx(screenX), by(screenY), PX0, PY0, PX1, PY1)) {
            habitatScroll = Math.max(0, habitatScroll - (int) (dy * 18));
            return true;
        }
        // Anywhere else the wheel scrolls the list by 22px per step, clamped both ways. The event
        // is always consumed.
        listScroll = Mth.clamp(listScroll - (int) (dy * 22), 0, maxScroll());
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char c = (char) event.codepoint();
        // Characters below space are control characters and are not added; the search stops
        // growing at 40 characters.
        if (c >= ' ' && search.length() < 40) {
            search = search + c;
            lines = MobCatalog.lines(search);
            // A new filter starts at the top of the list.
            listScroll = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int modifiers = event.modifiers();
        if (key == 259 /* backspace */ && !search.isEmpty()) {
            // With Ctrl, Alt or Super held (GLFW modifier bits 2, 4 and 8), backspace clears the
            // whole search. With none of them held, or only Shift, it deletes one character.
            search = (modifiers & 0b1110) != 0 ? "" : search.substring(0, search.length() - 1);
            lines = MobCatalog.lines(search);
            // Unlike typing, backspace keeps the scroll position, clamped to the new list.
            listScroll = Mth.clamp(listScroll, 0, maxScroll());
            return true;
        }
        if (key == 264 || key == 265) { // select down / up
            // Walk only the mobs, headers don't take a selection
            List<MobCatalog.Mob> mobs = new ArrayList<>();
            for (MobCatalog.Line line : lines) if (line.mob() != null) mobs.add(line.mob());
            if (!mobs.isEmpty()) {
                // indexOf gives -1 when the chosen mob is filtered out, and then the first mob is
                // taken. Otherwise the selection steps down (264) or up (265), clamped at the ends
                // without wrapping, so at either end choose runs again on the same mob.
                int at = mobs.indexOf(chosen);
                choose(mobs.get(Mth.clamp(at < 0 ? 0 : at + (key == 264 ? 1 : -1), 0, mobs.size() - 1)));
                scrollToChosen();
            }
            return true;
        }
        return super.keyPressed(event);                            // everything else, Esc included
    }

    /**
     * Test hooks: drive what a drag and a tab change would have left behind
     */
    public void debugHold() {
        // Does the same banking as a grab on the case in clicked, and leaves turning set until
        // released() runs.
        spin += age * 0.6f;
        turning = true;
    }

    public void debugTab(int tab) {
        this.tab = tab;
    }

    public void debugChoose(String id) {
        // Ids that do not parse or are not in the catalogue leave the screen unchanged.
        MobCatalog.Mob mob = MobCatalog.find(Identifier.tryParse(id));
        if (mob != null) {
            choose(mob);
            scrollToChosen();
        }
    }

    /**
     * What the catalogue measured off the displayed mob. Held next to {@link #shown} and {@link #habitats}, not inside them
     */
    private record Facts(
            float health, float width, float height, double speed, // (sugar bar)
            double armour,                               // (iron chest)
            double attack,                               // (iron sword)
            boolean flies, boolean swims,
            boolean tame, boolean breeds, boolean hostile,
            List<ItemStack> diet) {
    }
}
