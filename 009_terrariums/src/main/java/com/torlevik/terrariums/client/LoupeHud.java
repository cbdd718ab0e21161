/*
 * Draws the loupe overlay each frame while the player looks through the magnifying glass in first
 * person: the lens texture centred on screen, dark bands around it, and a card in the top-left
 * corner when a terrarium is in sight. readOut ray-casts from the eye and builds the card's lines:
 * a title, the biome, and a tally of creatures gathered from the client entity data of every slice
 * in the tank group.
 */
package com.torlevik.terrariums.client;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.client.render.EntityTypes;
import com.torlevik.terrariums.client.screen.Gfx;
import com.torlevik.terrariums.item.MagnifyingGlassItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * While the magnifying glass is scoped in first person, draws a circular lens with a dark
 * surround and a card describing the terrarium being looked at.
 */
public final class LoupeHud {

    private static final Identifier LENS = Identifier.fromNamespaceAndPath(
            "terrariums", "textures/misc/magnifying_glass.png");

    /** How far the loupe looks for a terrarium. */
    private static final double REACH = 64.0;
    private static final int DARK = 0xFF0C0A08;
    private static final int CARD = 0xEC101418;
    private static final int BRASS = 0xFFE8C46A;
    private static final int TEXT = 0xFFE6E6E0;
    private static final int FAINT = 0xFFA8A8A0;
    /** Entity kinds past this collapse to a roll-up, lest a crowded tank fill the glass. */
    private static final int MOST_LINES = 6;

    private LoupeHud() {
    }

    /**
     * True only while a player is scoping with a magnifying glass as the item in use.
     */
    public static boolean active(Minecraft mc) {
        return mc.player != null && mc.player.isScoping()
                && mc.player.getUseItem().getItem() instanceof MagnifyingGlassItem;
    }

    public static void render(Gfx g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (!active(mc) || !mc.options.getCameraType().isFirstPerson()) return;

        int w = g.guiWidth(), h = g.guiHeight();
        // Diameter has to come out of the shorter axis: the lens is a circle on a screen that isn't.
        int d = (int) (Math.min(w, h) * 0.92f);
        // For a 480 by 270 GUI, d = 248, ox = 116 and oy = 11.
        int ox = (w - d) / 2, oy = (h - d) / 2;

        g.blitBlended(LENS, ox, oy, d, d, 0f, 0f, 256, 256, 256, 256);
        // Everything outside the lens goes dark.
        g.fill(0, 0, w, oy, DARK);
        g.fill(0, oy + d, w, h, DARK);
        // The side bands cover only the lens rows between the full-width top and bottom bands, so
        // no area is filled twice.
        g.fill(0, oy, ox, oy + d, DARK);
        g.fill(ox + d, oy, w, oy + d, DARK);

        List<Component> lines = readOut(mc, partialTick);
        // With no terrarium in sight the lens is still drawn; only the card is skipped.
        if (lines.isEmpty()) return;

        Font font = mc.font;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int pad = 6, lineH = font.lineHeight + 2;
        // The trailing minus 2 drops the line gap below the last line.
        int cardW = width + pad * 2, cardH = lines.size() * lineH + pad * 2 - 2;
        int cx = 6, cy = 6;
        g.fill(cx, cy, cx + cardW, cy + cardH, CARD);
        // A brass rule down the leading edge is the whole trim.
        g.fill(cx, cy, cx + 1, cy + cardH, BRASS);
        int ty = cy + pad;
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            // The first line, the plaque or block name, is brass; the second, normally the biome,
            // is faint; the rest use the text colour.
            int color = i == 0 ? BRASS : i == 1 ? FAINT : TEXT;
            g.drawString(font, line, cx + pad, ty, color, true);
            ty += lineH;
        }
    }

    private static List<Component> readOut(Minecraft mc, float partialTick) {
        var out = new ArrayList<Component>();
        Vec3 eye = mc.player.getEyePosition(partialTick);
        Vec3 look = eye.add(mc.player.getViewVector(partialTick).scale(REACH));
        // The ray uses outline shapes and ignores fluids, so water does not stop it before the
        // tank.
        BlockHitResult hit = mc.level.clip(new ClipContext(
                eye, look, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.BLOCK) return out;
        if (!(mc.level.getBlockEntity(hit.getBlockPos())
                instanceof TerrariumBlockEntity terrarium)) return out;

        String plaque = terrarium.plaque();
        // An empty plaque falls back to the block's own name.
        out.add(plaque.isEmpty() ? terrarium.getBlockState().getBlock().getName()
                : Component.literal(plaque));

        // A biome id that does not parse leaves the biome line out.
        Identifier biome = Identifier.tryParse(terrarium.biomeId());
        if (biome != null) {
            out.add(Component.translatable("biome." + biome.getNamespace() + "." + biome.getPath()));
        }

        // Count non-misc entities across every slice of the tank group, keyed by type id.
        var counts = new LinkedHashMap<String, Integer>();
        // base is the group's origin; a terrarium with no member offsets is treated as a group of
        // one, whose own offset leads back to itself.
        BlockPos base = terrarium.getBlockPos().subtract(terrarium.groupOffset());
        var slices = new ArrayList<Vec3i>(terrarium.memberOffsetsView());
        if (slices.isEmpty()) slices.add(terrarium.groupOffset());
        for (Vec3i off : slices) {
            if (!(mc.level.getBlockEntity(base.offset(off))
                    instanceof TerrariumBlockEntity slice) || slice.clientEntities == null) continue;
            for (Tag entry : slice.clientEntities) {
                // Only entries whose Type names a known, non-MISC entity type are counted; the
                // linked map keeps first-seen order for display.
                if (entry instanceof CompoundTag c && c.contains("Type")
                        && EntityTypes.byString(c.getStringOr("Type", ""))
                        .map(t -> t.getCategory() != MobCategory.MISC).orElse(false)) {
                    counts.merge(c.getStringOr("Type", ""), 1, Integer::sum);
                }
            }
        }

        if (counts.isEmpty()) {
            out.add(Component.translatable("hud.terrariums.magnifying_glass.empty"));
            return out;
        }
        int shown = 0;
        for (var e : counts.entrySet()) {
            // With more than six kinds, five are listed and the sixth line rolls up the rest:
            // eight kinds show five names, then a line counting three more. Six or fewer kinds are
            // all listed.
            if (shown == MOST_LINES - 1 && counts.size() > MOST_LINES) {
                out.add(Component.translatable("hud.terrariums.magnifying_glass.more",
                        counts.size() - shown));
                break;
            }
            var name = EntityTypes.byString(e.getKey())
                    .map(EntityType::getDescription);
            Component desc = name.orElse(Component.literal(e.getKey()));
            // A kind seen once shows only its name; larger tallies use the count format.
            out.add(e.getValue() > 1
                    ? Component.translatable("hud.terrariums.magnifying_glass.count", e.getValue(), desc)
                    : desc);
            shown++;
        }
        return out;
    }
}
