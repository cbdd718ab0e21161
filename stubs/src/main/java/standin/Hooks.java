// Stand-in host code (no Minecraft/NeoForge counterpart): the points where stand-ins tell the host what a real game would show or send (messages, sounds, screens, menus).
package standin;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public final class Hooks {
    /** Where the host prints (null: nothing is printed, e.g. before a console is open). */
    @Nullable
    public static Consumer<String> out;
    /** The open world (null before one is opened): routes what the server sends to the client. */
    @Nullable
    static World world;

    private Hooks() {
    }

    public static void print(String line) {
        Consumer<String> o = out;
        if (o != null) o.accept(line);
    }

    /** A chat or action-bar message reached a player (server-side: it is sent to that player's client). */
    public static void message(Player player, Component message, boolean actionBar) {
        // formatting codes (§x) colour the text in game; here they are left out
        String text = message.getString().replaceAll("\u00a7.", "");
        print((actionBar ? "actionbar" : "message") + (player.level().isClientSide() ? " (client)" : "") + ": " + text);
    }

    /**
     * Level.playSound: a server level sends it to every player but {@code except}; a client level plays it only when
     * {@code except} is the local player (the one who caused it, hearing it at once).
     */
    public static void levelSound(Level level, @Nullable Entity except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        World w = world;
        if (w == null || sound == null) return;
        // On the server side, every player but except hears it, at any distance, unlike Minecraft,
        // which sends the sound only to players within its range.
        boolean heard = level.isClientSide() ? except != null && except == Minecraft.getInstance().player
                : level == w.level && except != w.player;
        if (heard) Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    /**
     * Level.levelEvent: the server sends it to every player but {@code except}; the client level shows it at once. Block
     * breaks (2001) play the broken block's sound; other events only show particles, which are not drawn here.
     */
    public static void levelEvent(Level level, @Nullable Entity except, int type, BlockPos pos, int data) {
        World w = world;
        if (w == null || type != 2001) return;
        // Any distance counts here, unlike Minecraft, whose server sends level events only to
        // players within 64 blocks.
        boolean seen = level.isClientSide() || level == w.level && except != w.player;
        if (!seen) return;
        SoundType sound = Block.stateById(data).getSoundType();
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.getBreakSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    /** Minecraft.setScreen opened (or closed, with null) a screen. */
    public static void screen(@Nullable Screen screen) {
        if (screen == null) print("screen closed");
        else print("screen opened: " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
    }

    /** The server opened a menu for a player: the client gets the menu (its own copy) and the screen registered for it. */
    public static void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        World w = world;
        if (w != null && player == w.player) w.openClientMenu(menu, title);
    }

    /** A container screen clicked a slot of its (client) menu: the server's menu gets the same click. */
    public static void slotClicked(AbstractContainerMenu clientMenu, int slotId, int button, ClickType type) {
        World w = world;
        if (w != null) w.serverSlotClick(clientMenu, slotId, button, type);
    }

    /** The client closed a container screen: the server closes the menu too. */
    public static void containerClosed(AbstractContainerMenu clientMenu) {
        World w = world;
        if (w != null) w.serverContainerClosed(clientMenu);
    }
}
