package com.torlevik.natureworkshop.zoo;

import com.torlevik.terrariums.Notices;

import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_8177;

import org.jetbrains.annotations.Nullable;

/**
 * A wooden button that plays the sound stored in its block entity when it is pressed or
 * when it receives a rising redstone signal.
 */
public class SoundboardBlock extends class_2269 implements class_2343 {

    public SoundboardBlock(class_4970.class_2251 properties) {
        super(properties, class_8177.field_42821, 30, false);
    }

    // Shapes per attach face and facing, each unpressed then pressed.
    private static final class_265[] SHAPES = {
            class_2248.method_9541(2, 0, 2, 14, 3, 14),      // floor, off
            class_2248.method_9541(2, 0, 2, 14, 2, 14),      // floor, pressed
            class_2248.method_9541(2, 13, 2, 14, 16, 14),    // ceiling, off
            class_2248.method_9541(2, 14, 2, 14, 16, 14),    // ceiling, pressed
            class_2248.method_9541(2, 2, 13, 14, 14, 16),    // wall, north, off
            class_2248.method_9541(2, 2, 14, 14, 14, 16),    // wall, north, pressed
            class_2248.method_9541(2, 2, 0, 14, 14, 3),      // wall, south, off
            class_2248.method_9541(2, 2, 0, 14, 14, 2),      // wall, south, pressed
            class_2248.method_9541(13, 2, 2, 16, 14, 14),    // wall, west, off
            class_2248.method_9541(14, 2, 2, 16, 14, 14),    // wall, west, pressed
            class_2248.method_9541(0, 2, 2, 3, 14, 14),      // wall, east, off
            class_2248.method_9541(0, 2, 2, 2, 14, 14),      // wall, east, pressed
    };

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // SHAPES holds pairs (off, pressed), so the index is the pair's base plus 0 or 1. Floor is
        // 0, ceiling 2, north 4, south 6, west 8 and any other facing 10. Reordering the array
        // breaks this mapping.
        int pressed = state.method_11654(field_10729) ? 1 : 0;
        return switch (state.method_11654(field_11007)) {
            case field_12473 -> SHAPES[2 + pressed];
            case field_12475 -> SHAPES[pressed];
            default -> switch (state.method_11654(field_11177)) {
                case field_11039 -> SHAPES[8 + pressed];
                case field_11043 -> SHAPES[4 + pressed];
                case field_11035 -> SHAPES[6 + pressed];
                default -> SHAPES[10 + pressed];
            };
        };
    }

    @Override
    protected void method_9714(@Nullable class_1657 player, class_1936 level, class_2338 pos, boolean active) {
        // Runs only on the server and only when the block entity is a soundboard. A press with
        // nothing recorded still shows the empty notice, and call then plays nothing.
        if (active && level instanceof class_1937 real && !real.field_9236
                && real.method_8321(pos) instanceof SoundboardBlockEntity board) {
            // Treats the signal as already seen, so a neighbour update right after release does
            // not count a signal that is still present as a new rising edge.
            board.wasPowered = true;
            if (board.sound() == null) {
                Notices.tell(player, class_2561.method_43471("message.natureworkshop.soundboard.empty"), true);
            }
            board.call(real);
        }
    }

    @Override
    public void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 neighbor, class_2338 from, boolean moving) {
        super.method_9612(state, level, pos, neighbor, from, moving);
        // While the button is not pressed, a rising redstone signal plays the sound once.
        if (level.field_9236 || state.method_11654(field_10729)) {
            return;
        }
        if (level.method_8321(pos) instanceof SoundboardBlockEntity board) {
            boolean powered = level.method_49803(pos);
            // Plays only on an off-to-on change. A signal that stays on plays once.
            if (powered && !board.wasPowered) {
                board.call(level);
            }
            board.wasPowered = powered;
        }
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new SoundboardBlockEntity(pos, state);
    }
}
