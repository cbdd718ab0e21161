/*
 * Edits one tank's options, in either the care-and-joining section or the backdrop section, and
 * sends them to the server only when Done is pressed. The constructor keeps each incoming value
 * twice, as an editable field and as a was-copy, so Done can tell what changed. init builds
 * buttons whose handlers flip bits in care or walls and then relabel themselves from the new
 * value. Both Done and Cancel end in onClose, which shows the parent screen again.
 */
package com.torlevik.terrariums.client.screen;

import com.torlevik.terrariums.client.render.BackdropRenderer;
import com.torlevik.terrariums.client.render.BlockTextureResolver;
import com.torlevik.terrariums.net.TerrariumsNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Options panel for a tank, in one of two sections: the care rules and joining ({@link Section#SAFETY})
 * or the backdrop block and its walls ({@link Section#BACKDROP}).
 * Done sends the changes and closes; Cancel closes without sending.
 */
public class TankOptionsScreen extends FixedScaleScreen {
    public enum Section { SAFETY, BACKDROP }
    /**
     * One care flag per button, matched by index to KEYS, so the two arrays must keep the same
     * length and order.
     */
    private static final int[] BITS = {1, 2, 4};
    private static final String[] KEYS = {"care_air", "care_harm", "care_visitors"};

    private static final int PANEL_W = 280;
    private final Screen parent;
    private final BlockPos pos;
    private final Section section;
    private int care;
    private boolean alone;      // true = does not join other tanks
    private final boolean wasAlone, nano;
    private String backdrop;    // block id, or "" for none
    private int walls;
    private final String wasBackdrop;
    private final int wasWalls;
    /**
     * Built from the player's facing when the screen opens, so the same button can mean a
     * different world side on another visit.
     */
    private final Direction[] sides;    // back, left, right, front — relative to the player's facing

    public TankOptionsScreen(final Screen parent, final BlockPos pos, final int care,
                             final boolean alone, final boolean nano,
                             final String backdrop, final int walls, final Section section) {
        super(Component.translatable(
                section == Section.SAFETY ? "screen.terrariums.options" : "screen.terrariums.backdrop_title"));
        this.parent = parent; this.pos = pos; this.section = section; this.care = care;
        this.alone = alone; this.wasAlone = alone; this.nano = nano;
        this.backdrop = backdrop == null ? "" : backdrop; this.walls = walls; this.wasBackdrop = this.backdrop; this.wasWalls = walls;
        // With no player, north is used as the facing.
        final Direction look = Minecraft.getInstance().player == null ? Direction.NORTH
                : Minecraft.getInstance().player.getDirection();
        this.sides = new Direction[]{look, look.getCounterClockWise(), look.getClockWise(), look.getOpposite()};
    }

    /**
     * Done and Cancel sit 30 pixels above the bottom of this height, so they move with the
     * section.
     */
    private int panelH() { return section == Section.SAFETY ? 214 : 124; }
    private int left() { return (this.vw() - PANEL_W) / 2; }
    private int top() { return (this.vh() - panelH()) / 2; }

    @Override
    protected void init() {
        final int x = left();
        final int y = top();
        if (section == Section.SAFETY) {
            for (int i = 0; i < BITS.length; i++) {
                final int bit = BITS[i]; final String key = KEYS[i];
                // XOR toggles the flag, so a second click clears it; the label is then rebuilt
                // from care.
                addRenderableWidget(Button.builder(label(key, bit), b -> {
                    care ^= bit;
                    b.setMessage(label(key, bit));
                }).tooltip(Tooltip.create(Component.translatable("screen.terrariums." + key + "_tip")))
                        .bounds(x + 10, y + 40 + i * 24, PANEL_W - 20, 20).build());
            }
            final net.minecraft.client.gui.components.Button join = addRenderableWidget(Button.builder(joinLabel(), b -> {
                alone = !alone; b.setMessage(joinLabel());
            }).tooltip(Tooltip.create(Component.translatable(nano ? "screen.terrariums.joins_nano" : "screen.terrariums.joins_tip")))
                    .bounds(x + 10, y + 140, PANEL_W - 20, 20).build());
            // A nano tank cannot change joining; the button stays visible with its own tooltip but
            // takes no clicks.
            join.active = !nano;
        } else {
            // The backdrop block picker; choosing a block with no walls set turns on the back wall.
            addRenderableWidget(Button.builder(backdropLabel(), b -> BlockTexturePickerScreen.open(this, backdrop, id -> {
                this.backdrop = id == null ? "" : id;
                // A picker result of null becomes "" and leaves walls untouched; a real block with
                // no walls set gets the bit for sides[0], the player's facing.
                if (!this.backdrop.isEmpty() && this.walls == 0) this.walls = BackdropRenderer.bit(sides[0]);
            })).tooltip(Tooltip.create(Component.translatable("screen.terrariums.backdrop_tip")))
                    .bounds(x + 10, y + 30, PANEL_W - 96, 20).build());
            final net.minecraft.client.gui.components.Button clear = addRenderableWidget(Button.builder(
                    Component.translatable("screen.terrariums.backdrop_clear"), b -> {
                // rebuildWidgets runs init again, so the clear and wall buttons come back inactive
                // and every wall shows unticked.
                backdrop = ""; walls = 0; rebuildWidgets();
            }).bounds(x + PANEL_W - 82, y + 30, 72, 20).build());
            clear.active = !backdrop.isEmpty();
            // The five walls: back, left, right, front and top.
            final int ww = (PANEL_W - 20 - 12) / 5;
            final String[] names = {"back", "left", "right", "front", "top"};
            for (int i = 0; i < 5; i++) {
                // The top wall always uses bit 16; the other four take the bit of their
                // player-relative direction.
                final int bit = i == 4 ? 16 : BackdropRenderer.bit(sides[i]);
                final String name = names[i];
                final net.minecraft.client.gui.components.Button wall = addRenderableWidget(
                        Button.builder(wallLabel(name, bit), b -> {
                            walls ^= bit; b.setMessage(wallLabel(name, bit));
                        }).bounds(x + 10 + i * (ww + 3), y + 62, ww, 20).build());
                // Wall toggles only work once a backdrop block is set.
                wall.active = !backdrop.isEmpty();
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
            // SetCare is sent on every Done, even unchanged; SetAlone and SetBackdrop only when a
            // value differs from the one the screen opened with.
            if (section == Section.SAFETY) {
                ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetCare(pos, care));
                if (alone != wasAlone)
                    ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetAlone(pos, alone));
            } else if (!backdrop.equals(wasBackdrop) || walls != wasWalls) {
                ClientPacketDistributor.sendToServer(new TerrariumsNetwork.SetBackdrop(pos, backdrop, walls));
            }
            onClose();
        }).bounds(x + 10, y + panelH() - 30, 84, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + PANEL_W - 94, y + panelH() - 30, 84, 20).build());
    }

    private Component backdropLabel() {
        // When the id resolves to no block state, including the empty id, the label reads "none".
        final BlockState state = BlockTextureResolver.state(backdrop);
        return Component.translatable("screen.terrariums.backdrop",
                state == null ? Component.translatable("screen.terrariums.backdrop_none") : state.getBlock().getName());
    }

    private Component wallLabel(final String name, final int bit) {
        // The tick or cross is read from walls each time, so it stays right after every toggle.
        return Component.literal(((walls & bit) != 0 ? "✔ " : "✘ ")).append(Component.translatable("screen.terrariums.wall_" + name));
    }

    private Component joinLabel() {
        // The meaning is inverted: joining shows "on" when alone is false.
        return Component.translatable("screen.terrariums.joins",
                Component.translatable(alone ? "screen.terrariums.weather_off" : "screen.terrariums.weather_on"));
    }

    private Component label(final String key, final int bit) {
        return Component.translatable("screen.terrariums." + key, Component.translatable(
                (care & bit) != 0 ? "screen.terrariums.weather_on" : "screen.terrariums.weather_off"));
    }

    @Override
    protected void drawContent(final Gfx gfx, final int mouseX, final int mouseY, final float partialTick) {
        final int x = left();
        final int y = top();
        final int h = panelH();
        panel(gfx, x, y, PANEL_W, h);
        // The section headers at y + 26 and y + 126 sit just above the care buttons at y + 40 and
        // the join button at y + 140.
        write(gfx, font, title, x + 10, y + 10, ink(0xFFFFFF));
        if (section == Section.SAFETY) {
            write(gfx, font, Component.translatable("screen.terrariums.options_safety"), x + 10, y + 26, ink(0x7F919E));
            write(gfx, font, Component.translatable("screen.terrariums.options_joining"), x + 10, y + 126, ink(0x7F919E));
        }
    }

    /** Returns to the parent screen. */
    @Override public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
}
