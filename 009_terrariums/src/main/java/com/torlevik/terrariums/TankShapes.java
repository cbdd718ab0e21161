package com.torlevik.terrariums;

import com.torlevik.terrariums.block.FormTankBlock;
import com.torlevik.terrariums.block.ShapedTankBlock;

import net.minecraft.world.level.block.state.BlockState;

/** Aperture and interior insets for a tank block, by its shape. */
public final class TankShapes {

    /** Insets in block units. `sideZ` defaults to `side`. */
    public record Aperture(float side, float top, float tray, float sideZ) {
        public Aperture(float side, float top, float tray) {
            this(side, top, tray, side);
        }
    }

    // The aperture for tanks that are not shaped tanks.
    private static final Aperture CLASSIC = new Aperture(1.75f, 1.75f, 2.75f);

    private TankShapes() {}

    public static Aperture aperture(BlockState state) {
        // Any block that is not a shaped tank gets CLASSIC: 1.75 on the sides and top, 2.75 on the
        // tray.
        return state.getBlock() instanceof ShapedTankBlock shaped
                ? shaped.shape().aperture()
        : CLASSIC;
    }

    public static Aperture interiorInset(BlockState state) {
        // Shaped tanks are checked first, so their shape's insets win.
        if (state.getBlock() instanceof ShapedTankBlock shaped) {
            return new Aperture(shaped.shape().interiorSide(),
                    shaped.shape().interiorTop(),
                    shaped.shape().interiorTray());
        }
        if (state.getBlock() instanceof FormTankBlock formTank) {
            // The form's array needs at least four entries. The fourth becomes sideZ, so a form
            // can inset its X and Z sides differently.
            float[] insets = formTank.form().apertureInsets();
            return new Aperture(insets[0], insets[1], insets[2], insets[3]);
        }
        // Every other block gets a thin uniform inset of 0.016 on each face.
        return new Aperture(0.016f, 0.016f, 0.016f);
    }
}
