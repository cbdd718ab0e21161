package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.screen.Gfx;
import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.zoosigns.CameraItem;
import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.ZooPackets;
import com.torlevik.zoosigns.ZooSigns;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Zoom, the shutter, and the frame the lens sees -- everything about taking
 * the picture on the client before it is uploaded.
 *
 * <p>While the camera is raised the mouse wheel zooms via FOV, and the zoom
 * settles back to normal once it is lowered. A photo hides the HUD, waits two
 * frames, then reads back the screen and crops its centre; a portrait renders
 * the animal in view on its own.</p>
 */
@EventBusSubscriber(modid = ZooSigns.MODID, value = Dist.CLIENT)
public final class CameraClient
{
    /** How far the camera looks for a subject. */
    private static final double REACH = 48.0;

    private CameraClient()
    {
    }

    /** 1 = natural view; below it the camera is closer. */
    private static float zoom = 1.0F;

    /** Frames left before the screenshot is read back, 0 = no snap in flight. */
    private static int pending;

    /** The HUD is cleared before the shutter opens -- and put back after the read-back. */
    private static boolean hudWas;

    /** White counts down over the viewfinder after the shutter. */
    private static int flash;

    /** The most recent upload id -- seeded from the clock. */
    private static int uploads = (int) (System.nanoTime() & 0xFFFF);

    /** The camera is the thing in use (not merely resting in an inventory slot). */
    private static boolean raised()
    {
        Player player = Minecraft.getInstance().player;
        return player != null
            && player.isUsingItem()
            && player.getUseItem().getItem() instanceof CameraItem;
    }

    // ═══════════════════════ FOV + inputs (right-click-hold camera) ═══════════════════════

    /** Zoom without resolution loss, while raised or while a snap is in flight. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event)
    {
        // Live only while the lens is actually at the eye -- on release the view
        // is already snapping back, and the modifier must snap with it.
        if (raised() || pending > 0)
            event.setNewFovModifier(event.getNewFovModifier() * zoom);
    }

    /** Bound weapon-style: the frame shows the real world, not the item held in hand. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent event)
    {
        // The hand is kept out of the delayed screenshot as well.
        if (raised() || pending > 0)
            event.setCanceled(true);
    }

    /** Wheel while raised: in (below natural), or back even with normal. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event)
    {
        if (!raised())
            return;

        double dy = event.getScrollDeltaY();
        // Up = in (FOV down), down = back toward natural -- never a zoom *out*.
        zoom = Mth.clamp(zoom * (dy > 0 ? 0.85F : 1.0F / 0.85F), 0.12F, 1.0F);
        event.setCanceled(true);
    }

    /** The lens settles back to normal once it stops being aimed. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event)
    {
        // The zoom is not reset mid-snap, or the captured frame would jump back to natural.
        if (!raised() && pending == 0)
            zoom = 1.0F;
        PhotoCache.tick();
    }

    // ═══════════════════════ Shutter ═══════════════════════

    /**
     * Takes a photo of the view, or a portrait of the animal the player is
     * looking at, for the local player.
     */
    public static void snap(net.minecraft.world.entity.LivingEntity user, boolean portrait)
    {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own use fires, and only one snap at a time.
        if (user != mc.player || mc.player == null || pending > 0)
            return;

        // No paper, no print.
        if (!mc.player.getAbilities().instabuild
            && mc.player.getInventory().countItem(Items.PAPER) <= 0)
        {
            mc.player.sendOverlayMessage(
                net.minecraft.network.chat.Component.translatable("message.zoosigns.camera.no_paper"));
            return;
        }

        if (portrait)
        {
            LivingEntity target = aimedAt(mc.player);
            if (target == null)
            {
                mc.player.sendOverlayMessage(
                    net.minecraft.network.chat.Component.translatable("message.zoosigns.camera.no_animal"));
                return;
            }
            byte[] png = portrait(mc.player, target);
            if (png != null)
            {
                shutter(mc);
                upload(Photos.PORTRAIT_KIND, EntityType.getKey(target.getType()).toString(), png);
            }
            return;
        }

        // The player's own HUD setting is saved so it can be restored, rather than forced back on.
        hudWas = mc.options.hideGui;   // hide the HUD, then read back the screen two frames later
        mc.options.hideGui = true;
        pending = 2;
    }

    /** Two frames later the viewfinder is gone: read the screen, keep the centre only. */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Post event)
    {
        // First frame: 2 becomes 1 and the handler waits. Second frame: it reaches 0 and reads
        // back.
        if (pending == 0 || --pending > 0)
            return;

        Minecraft mc = Minecraft.getInstance();
        try
        {
            Screenshot.takeScreenshot(mc.getMainRenderTarget(), frame ->
            {
                try (frame)   // the screenshot copy is ours -- free it here, whatever happens
                {
                    byte[] png = cut(frame, Photos.PHOTO_W, Photos.PHOTO_H);

                    // Too big for the server to accept: cut again at three quarters the size.
                    if (png.length > Photos.MAX_BYTES)
                    {
                        // 288 by 192. The size is not checked again here, so a print still over
                        // the limit is dropped by the server's size check.
                        png = cut(frame, Photos.PHOTO_W * 3 / 4, Photos.PHOTO_H * 3 / 4);
                    }

                    shutter(mc);
                    upload(Photos.PHOTO, "", png);
                }
                catch (Exception ignored)
                {
                }
            });
        }
        catch (RuntimeException impossible)
        {
            // No render target to read back -- nothing to photograph either.
        }
        finally
        {
            // The HUD comes back even when takeScreenshot throws.
            mc.options.hideGui = hudWas;
        }
    }

    /** The frame's middle, cropped to {@code w:h} and scaled to {@code w} by {@code h}. */
    private static byte[] cut(NativeImage frame, int w, int h) throws IOException
    {
        int fw = frame.getWidth(), fh = frame.getHeight();
        float aspect = w / (float) h;
        int cw = fw / (float) fh > aspect ? Math.round(fh * aspect) : fw;
        // Only the side that overflows the aspect is cut. A 1920×1080 frame at 1.5 keeps
        // 1620×1080, starting 150 pixels in, then is scaled to w by h.
        int ch = fw / (float) fh > aspect ? fh : Math.round(fw / aspect);

        try ( NativeImage out = new NativeImage(w, h, false))
        {
            frame.resizeSubRectTo((fw - cw) / 2, (fh - ch) / 2, cw, ch, out);
            return LookProbe.png(out);
        }
    }

    /** Anything alive that the crosshair is nearly on -- looking is aiming. */
    private static @Nullable LivingEntity aimedAt(Player player)
    {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(REACH));

        // The box is inflated by 4 so that bodies reaching into the ray from beside it are
        // candidates too.
        AABB box = player.getBoundingBox().expandTowards(look.scale(REACH)).inflate(4.0);
        Predicate<Entity> animal = entity -> entity instanceof LivingEntity
            && !(entity instanceof Player) && !entity.isSpectator() && entity.isAlive();

        // First, a genuine hit -- vanilla's own notion of where the ray lands.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box, animal, REACH * REACH);
        if (hit != null && hit.getEntity() instanceof LivingEntity living)
            return living;

        // Failing that, the animal nearest the line of sight, within six degrees.
        // Without it a portrait would need perfect aim.
        LivingEntity best = null;
        // Only subjects missing by less than six degrees can win.
        double bestMiss = Math.toRadians(6.0);
        for (Entity e : player.level().getEntities(player, box, animal))
        {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double distance = to.length();
            // Closer than half a block, the direction is too short to give a steady angle.
            if (distance < 0.5 || distance > REACH)
                continue;
            double angle = Math.acos(Mth.clamp(to.normalize().dot(look), -1.0, 1.0));
            // ...widened by the arc the body itself subtends at this range.
            double miss = angle - Math.atan2(e.getBbWidth() / 2.0 + 0.25, distance);
            if (miss < bestMiss)
            {
                bestMiss = miss;
                best = (LivingEntity) e;
            }
        }
        return best;
    }

    /** Renders the subject once to find its framing, then again at portrait size. */
    private static @Nullable byte[] portrait(Player player, LivingEntity target)
    {
        // The yaw is relative to the player's facing, so the render shows the side the player
        // sees.
        float yaw = Mth.wrapDegrees(target.yBodyRot - player.getYRot());

        NativeImage first = LookProbe.render(target, LookProbe.Framing.NONE, yaw);
        if (first == null)
            return null;

        LookProbe.Framing framing = LookProbe.Framing.of(first);
        // The probe render is needed only for its framing.
        first.close();

        NativeImage image = LookProbe.render(target, framing, yaw, Photos.PORTRAIT);
        if (image == null)
            return null;
        try
        {
            return LookProbe.png(image);
        }
        catch (IOException broken)
        {
            return null;
        }
        finally { image.close(); }
    }

    /** The flash and the shutter sound. */
    private static void shutter(Minecraft mc)
    {
        flash = 6;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
            SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.6F, 0.9F));
    }

    /** Sends the picture to the server in {@link Photos#CHUNK}-sized pieces. */
    private static void upload(int kind, String mob, byte[] png)
    {
        int id = ++uploads;
        // This is a ceiling division. 65,000 bytes make three pieces: 30,000, 30,000 and 5,000. An
        // empty array sends nothing.
        int count = (png.length + Photos.CHUNK - 1) / Photos.CHUNK;

        for (int i = 0; i < count; i++)
        {
            byte[] piece = Arrays.copyOfRange(png, i * Photos.CHUNK,
                Math.min(png.length, (i + 1) * Photos.CHUNK));
            ClientPacketDistributor.sendToServer(
                new ZooPackets.PhotoUpload(id, i, count, kind, mob, piece));
        }
    }

    // ═══════════════════════ The frame ═══════════════════════

    /** The frame the lens sees, the flash, and the meters it keeps. */
    @SubscribeEvent
    public static void onGui(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event)
    {
        Gfx gfx = new Gfx(event.getGuiGraphics());
        Minecraft mc = Minecraft.getInstance();
        int sw = gfx.guiWidth(), sh = gfx.guiHeight();

        // Shutter flash, first so the live frame draws over it.
        if (flash > 0)
        {
            // The flash's alpha is flash × 40, from 240 down to 40. It fades per GUI frame, not
            // per tick.
            gfx.fill(0, 0, sw, sh, (flash * 40) << 24 | 0xFFFFFF);
            --flash;
        }

        if (!raised() || mc.player == null)
            return;

        boolean portrait = CameraItem.portrait(mc.player.getUseItem());
        float aspect = (float) Photos.PHOTO_W / Photos.PHOTO_H;

        // The capture window's four corners -- what the print will hold.
        int fw = sw / (float) sh > aspect ? Math.round(sh * aspect) : sw;
        // This is the same crop math as cut(), so the corners mark what the photo keeps. Each
        // corner is inset by 12 GUI pixels.
        int fh = sw / (float) sh > aspect ? sh : Math.round(sw / aspect);
        int x0 = (sw - fw) / 2 + 12, y0 = (sh - fh) / 2 + 12;
        int x1 = (sw + fw) / 2 - 12, y1 = (sh + fh) / 2 - 12;

        if (portrait)   // a centred square for the subject
        {
            // The square's side is two thirds of the inset window's shorter side.
            int half = Math.min(x1 - x0, y1 - y0) / 3;
            x0 = sw / 2 - half;
            x1 = sw / 2 + half;
            y0 = sh / 2 - half;
            y1 = sh / 2 + half;
        }

        int ink = 0xDDFFFFFF;   // translucent white
        // Each corner arm is a tenth of the window's width, at least 8.
        int arm = Math.max(8, (int) ((x1 - x0) / 10));

        for (int[] c : new int[][]{{x0, y0, 1, 1}, {x1, y0, -1, 1}, {x0, y1, 1, -1}, {x1, y1, -1, -1}})
        {
            gfx.fill(Math.min(c[0], c[0] + c[2] * arm), c[1] - 1,
                Math.max(c[0], c[0] + c[2] * arm), c[1] + 1, ink);
            gfx.fill(c[0] - 1, Math.min(c[1], c[1] + c[3] * arm),
                c[0] + 1, Math.max(c[1], c[1] + c[3] * arm), ink);
        }

        gfx.fill(sw / 2 - 5, sh / 2, sw / 2 + 6, sh / 2 + 1, ink);
        gfx.fill(sw / 2, sh / 2 - 5, sw / 2 + 1, sh / 2 + 6, ink);

        // A red pip that blinks.
        if ((mc.player.tickCount / 10) % 2 == 0)
            gfx.fill(x0 + 6, y0 + 6, x0 + 11, y0 + 11, 0xFFE03030);

        // Mode and zoom meters.
        String mode = Component.translatable(portrait
            ? "screen.zoosigns.camera.portrait" : "screen.zoosigns.camera.photo").getString();
        gfx.drawString(mc.font, mode, x0 + 15, y0 + 5, ink, true);

        // The meter shows magnification: a zoom of 0.5 reads "x2.0".
        String times = String.format(Locale.ROOT, "x%.1f", 1.0F / zoom);
        gfx.drawString(mc.font, times, x1 - 6 - mc.font.width(times), y1 - 13, ink, true);

        // The portrait's subject, named when one is found.
        if (portrait)
        {
            // This is the same search snap() uses, so the name shown is the subject a portrait
            // would take.
            LivingEntity target = aimedAt(mc.player);
            if (target != null)
            {
                String name = target.getName().getString();
                gfx.drawString(mc.font, name, sw / 2 - mc.font.width(name) / 2, y1 + 6,
                    0xFFFFE080, true);
            }
        }

        // No paper, no photo -- said plainly, so the click that did nothing makes sense.
        boolean paper = mc.player.getAbilities().instabuild
            || mc.player.getInventory().countItem(net.minecraft.world.item.Items.PAPER) > 0;
        if (!paper)
        {
            String none = Component.translatable("message.zoosigns.camera.no_paper").getString();
            gfx.drawString(mc.font, none, sw / 2 - mc.font.width(none) / 2, y0 + 5, 0xFFFF8080, true);
        }

    }
}
