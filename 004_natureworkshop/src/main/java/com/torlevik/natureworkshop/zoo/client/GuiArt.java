/*
 * Draws screen decorations from atlas sprites, using the textures of the two sprites passed in.
 * sprite() resolves a texture string to an atlas sprite. tile() repeats it across a rectangle by
 * calling part(), and part() turns sprite-relative coordinates into absolute atlas coordinates for
 * the draw call. board() and button() layer solid fills and translucent strips over tile() to
 * build panels and buttons.
 */
package com.torlevik.natureworkshop.zoo.client;

import net.minecraft.class_1058;
import net.minecraft.class_1723;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Standalone drawing helpers for screens.
 */
public final class GuiArt {
    private GuiArt() {}

    public static class_1058 sprite(String texture) {
        // The id is null when the string does not parse, so lookup falls back to the missingno id.
        var id = class_2960.method_12829(texture);
        return class_310.method_1551()
                .method_1554().method_24153(class_1723.field_21668)
                .method_4608(id == null ? class_2960.method_12829("minecraft:missingno") : id);
    }

    public static void tile(class_332 ui, class_1058 sprite, int x, int y, int right, int bottom, int size) {
        // Cells are 16 units scaled by size; with size 2 and a 40-pixel-wide area, cells start at
        // x and x+32, and the second is clipped to 8 pixels.
        int step = 16 * size;
        for (int py = y; py < bottom; py += step) {
            for (int px = x; px < right; px += step) {
                int w = Math.min(step, right - px);
                int h = Math.min(step, bottom - py);
                // The span passed is in 16-unit sprite space, so a clipped 8-pixel cell at size 2
                // samples 4 units.
                part(ui, sprite, px, py, w, h, 0F, 0F, w / (float) size, h / (float) size);
            }
        }
    }

    public static void tile(class_332 ui, class_1058 sprite, int x, int y, int right, int bottom, int size, int tint) {
        // The tint is unpacked as ARGB; >>> keeps alpha unsigned so 0xFF becomes 1.0.
        ui.method_51422(((tint >> 16) & 255) / 255F, ((tint >> 8) & 255) / 255F, (tint & 255) / 255F, (tint >>> 24) / 255F);
        tile(ui, sprite, x, y, right, bottom, size);
        // Resets the colour to white so later draws are not tinted.
        ui.method_51422(1F, 1F, 1F, 1F);
    }

    public static void part(class_332 ui, class_1058 sprite, int x, int y, int w, int h, float u, float v, float uw, float vh) {
        int rawWidth = sprite.method_45851().method_45807();
        int rawHeight = sprite.method_45851().method_45815();
        // Atlas size recovered from the sprite's pixel size and its UV span.
        int textureWidth  = Math.round(rawWidth  / (sprite.method_4577() - sprite.method_4594()));
        int textureHeight = Math.round(rawHeight / (sprite.method_4575() - sprite.method_4593()));
        // Converts 16-unit sprite space to sprite pixels; a 32-pixel sprite gives a scale of 2.
        float scaleX = rawWidth / 16F, scaleY = rawHeight / 16F;
        // Region sizes are kept at least one pixel even for tiny spans.
        ui.method_25293(sprite.method_45852(), x, y, w, h,
                sprite.method_4594() * textureWidth + u * scaleX, sprite.method_4593() * textureHeight + v * scaleY,
                Math.max(1, Math.round(uw * scaleX)), Math.max(1, Math.round(vh * scaleY)),
                textureWidth, textureHeight);
    }

    /** Panel: border, textured middle, bevel edge. */
    public static void board(class_332 ui, class_1058 sprite, int x, int y, int right, int bottom, int border) {
        ui.method_25294(x, y, right, bottom, border);
        // The inset of 1 leaves the border fill showing as a one-pixel frame.
        tile(ui, sprite, x + 1, y + 1, right - 1, bottom - 1, 1);
        ui.method_25294(x + 1, y + 1, right - 1, y + 2, 0x30FFFFFF);
        ui.method_25294(x + 1, y + 1, x + 2, bottom - 1, 0x20FFFFFF);
        ui.method_25294(x + 1, bottom - 2, right - 1, bottom - 1, 0x40000000);
    }

    /** Small textured button, darkened unless {@code pushed}. */
    public static void button(class_332 ui, class_327 font, class_1058 sprite, int x, int y, int right, int bottom,
                              String label, boolean pushed, int labelColor) {
        board(ui, sprite, x, y, right, bottom, 0xFF1E140A);
        if (!pushed) {
            ui.method_25294(x + 1, y + 1, right - 1, bottom - 1, 0x30000000);
        }
        int labelWidth = font.method_1727(label);
        // The shadow is drawn first, one pixel down-right, so the label lands on top.
        ui.method_51433(font, label, (x + right - labelWidth) / 2 + 1, (y + bottom) / 2 - 3, 0x80000000, false);
        ui.method_51433(font, label, (x + right - labelWidth) / 2, (y + bottom) / 2 - 4, labelColor, false);
    }
}
