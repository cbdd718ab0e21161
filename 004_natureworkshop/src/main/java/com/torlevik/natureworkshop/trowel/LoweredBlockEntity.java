/*
 * Stores a lowered block's original state and six per-face trims, and keeps them in step between
 * saves, the client and the world. Changes through setOriginal or setTrim mark the entity dirty,
 * notify the world and recheck lighting. read loads saved or synced data, converts saves that lack
 * trims from the block's HEIGHT property, and on the client clears the pending prediction and
 * redraws only when something changed. The same write routine feeds both saving and the initial
 * data sent to clients.
 */
package com.torlevik.natureworkshop.trowel;

import com.torlevik.terrariums.platform.ModelDataBlockEntity;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2512;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

public class LoweredBlockEntity extends class_2586 implements ModelDataBlockEntity {

    /**
     * Placeholder original until setOriginal or read supplies one; read also swaps an air original
     * back to this default.
     */
    private class_2680 original = class_2246.field_10566.method_9564();
    /**
     * One byte per face, indexed by the face's index, each holding 0 to 15 pixels.
     */
    private final byte[] trims = new byte[6];
    /**
     * Set only once an original has been given or loaded, which lets LoweredBlock.trimsAt trust
     * packedTrims over a prediction.
     */
    private boolean heard;

    public LoweredBlockEntity(class_2338 pos, class_2680 state) {
        super(Trowel.LOWERED_BLOCK_ENTITY.get(), pos, state);
    }

    public class_2680 original() {
        return original;
    }

    public boolean heard() {
        return heard;
    }

    public int trim(class_2350 side) {
        return trims[side.method_10146()];
    }

    /**
     * Same layout as LoweredBlock.withTrim: trims[1] = 3 with all others zero packs to 0x30.
     */
    public int packedTrims() {
        int packed = 0;
        for (int i = 0; i < 6; i++) {
            packed |= (trims[i] & 0xF) << (i * 4);
        }
        return packed;
    }

    public boolean untrimmed() {
        for (byte trim : trims) {
            if (trim != 0) {
                return false;
            }
        }
        return true;
    }

    void setOriginal(class_2680 original) {
        this.original = original;
        heard = true;
        changed();
    }

    /**
     * Out-of-range values are clamped, so -2 stores 0 and 20 stores 15.
     */
    void setTrim(class_2350 side, int pixels) {
        trims[side.method_10146()] = (byte) Math.max(0, Math.min(15, pixels));
        changed();
    }

    /**
     * With no world attached only the dirty mark is set; otherwise listeners get the update with
     * flag 3 and lighting at the position is rechecked, since the block's shape may have changed.
     */
    private void changed() {
        method_5431();
        if (field_11863 == null) {
            return;
        }
        field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        field_11863.method_8398().method_12130().method_15513(field_11867);
    }

    /**
     * Old original and packed trims are captured first so the client can tell afterwards whether
     * anything changed.
     */
    private void read(class_2487 tag) {
        class_2680 was = original;
        int before = packedTrims();

        if (tag.method_10545("Original")) {
            original = class_2512.method_10681(
                class_7923.field_41175.method_46771(), tag.method_10562("Original"));
            heard = true;
        }
        if (original.method_26215()) {
            original = class_2246.field_10566.method_9564();
        }

        // Missing entries in a shorter stored array become 0, and extra entries are ignored.
        if (tag.method_10545("Trims")) {
            byte[] stored = tag.method_10547("Trims");
            for (int i = 0; i < 6; i++) {
                trims[i] = i < stored.length ? stored[i] : 0;
            }
        } else if (heard && untrimmed()) {
            // Older saves only stored the height in the block state
            class_2680 state = method_11010();
            if (state.method_28498(LoweredBlock.HEIGHT)) {
                // HEIGHT 12 becomes a top trim of 4.
                trims[class_2350.field_11036.method_10146()] = (byte) (16 - state.method_11654(LoweredBlock.HEIGHT));
            }
        }

        // Client side only: the server's data replaces any prediction, and the model is refreshed
        // with flag 8 only if the original or the trims differ.
        if (field_11863 != null && field_11863.field_9236) {
            LoweredBlock.PREDICTED.remove(field_11867.method_10063());
            // The original is compared by reference, and the trims by their packed value.
            if (was != original || before != packedTrims()) {
                requestModelDataUpdate();
                field_11863.method_8413(field_11867, method_11010(), method_11010(), 8);
                field_11863.method_8398().method_12130().method_15513(field_11867);
            }
        }
    }

    private void write(class_2487 tag) {
        tag.method_10566("Original", class_2512.method_10686(original));
        tag.method_10570("Trims", trims.clone());
    }

    @Override
    protected void method_11007(class_2487 tag) {
        super.method_11007(tag);
        write(tag);
    }

    @Override
    public void method_11014(class_2487 tag) {
        super.method_11014(tag);
        read(tag);
    }

    /**
     * Initial chunk data carries the same Original and Trims entries as a save.
     */
    @Override
    public class_2487 method_16887() {
        class_2487 tag = super.method_16887();
        write(tag);
        return tag;
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }
}
