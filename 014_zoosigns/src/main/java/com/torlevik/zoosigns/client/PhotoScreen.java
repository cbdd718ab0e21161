/*
 * Shows a photo item's tag as a held print: a shadow, an edge and a paper fill framing the image,
 * which is fetched from PhotoCache by the tag's "Photo" string. Until that image is available, a
 * dark, pulsing "developing" panel is drawn instead. Below the print sit a caption and, when the
 * tag names one, a "By" credit line.
 */
package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.screen.FittedScreen;
import com.torlevik.terrariums.client.screen.Gfx;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** What a photo shows when read: nothing but the image, on a print as a photograph would
 *  be held — no chrome, no buttons, any click to put it away. */
public class PhotoScreen extends FittedScreen {
    private static final int PRINT = 0xFFF8F6F0;
    private static final int PRINT_EDGE = 0xFFD8D2C4;
    private static final int PENCIL = 0xFF4A4A58;
    private static final int GREY = 0xFF9AA2AC;

    private final CompoundTag data;

    PhotoScreen(CompoundTag data) {
        super(Component.translatable("item.zoosigns.photo"), 300, 236, "photo");
        this.data = data;
    }

    public static void open(CompoundTag data) {
        Minecraft.getInstance().setScreen(new PhotoScreen(data));
    }

    @Override
    protected void draw(Gfx gfx, int mx, int my, float partialTick) {
        // Kind 1 gets a square 180×180 frame; any other Kind, or a missing one, gets 264×176.
        boolean looking = data.getIntOr("Kind", 0) == 1;
        int pw = looking ? 180 : 264;
        int ph = looking ? 180 : 176;
        int x0 = (W - pw) / 2;
        int y0 = 12;
        // The shadow sits 3px down and right of the border, and the border reaches 34px below the
        // image to leave room for the caption at ph + 8 and the credit at ph + 19.
        gfx.fill(x0 - 8 + 3, y0 - 8 + 3, x0 + pw + 8 + 3, y0 + ph + 34 + 3, 0x60000000);
        gfx.fill(x0 - 8, y0 - 8, x0 + pw + 8, y0 + ph + 34, PRINT_EDGE);
        gfx.fill(x0 - 7, y0 - 7, x0 + pw + 7, y0 + ph + 33, PRINT);
        PhotoCache.Shown shot = PhotoCache.get(data.getStringOr("Photo", ""), 0);
        if (shot == null) {
            gfx.fill(x0, y0, x0 + pw, y0 + ph, 0xFF2A2A30);
            // Alpha swings between 20 and 60 as age advances, one full pulse about every 38 steps
            // (2π × 6).
            int alpha = 40 + (int) (20 * Math.sin((age + partialTick) / 6.0));
            gfx.fill(x0, y0, x0 + pw, y0 + ph, alpha << 24 | 0x806040);
            centered(gfx, Component.translatable("screen.zoosigns.photo.developing").getString(),
                    W / 2, y0 + ph / 2 - 4, 0xFFE0D8C8);
        } else {
            // Portraits get a gradient backdrop behind the image
            if (looking) {
                gfx.fillGradient(x0, y0, x0 + pw, y0 + ph, 0xFFC8D0D8, GREY);
            }
            gfx.blit(shot.texture(), x0, y0, pw, ph, 0, 0, shot.width(), shot.height(),
                    shot.width(), shot.height());
        }
        Identifier id = Identifier.tryParse(data.getStringOr("Mob", ""));
        // The registry is checked before lookup, so a missing, malformed or unknown "Mob" id falls
        // back to the item's own name.
        Component caption = looking && id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                ? BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription()
                : Component.translatable("item.zoosigns.photo");
        centered(gfx, caption.getString(), W / 2, y0 + ph + 8, PENCIL);
        if (!data.getStringOr("By", "").isEmpty()) {
            centered(gfx, Component.translatable("screen.zoosigns.photo.by",
                    data.getStringOr("By", "")).getString(), W / 2, y0 + ph + 19, GREY);
        }
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Every button closes the screen, and returning true consumes the click.
        onClose();
        return true;
    }
}
