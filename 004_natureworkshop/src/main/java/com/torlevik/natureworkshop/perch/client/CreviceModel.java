/*
 * Builds the bat crevice's block model: a cluster of small chips hanging from the top of the block
 * space, textured and tinted like the underside of the block above. getModelData reads that block
 * and a three-bit value from the position into model data. getQuads turns them into a Key, and
 * make builds the quads once per key, caching them in MADE until forget clears it. The tint index
 * set here is turned into a colour by the crevice's colour provider in PerchClient.
 */
package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.CreviceBlock;
import com.torlevik.terrariums.platform.BakedModelWrapper;
import com.torlevik.terrariums.platform.ChunkRenderTypeSet;
import com.torlevik.terrariums.platform.ModelData;
import com.torlevik.terrariums.platform.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/**
 * The bat crevice's model: small chips hanging from the block above, textured and tinted like
 * that block's underside.
 */
public final class CreviceModel extends BakedModelWrapper<class_1087> {

    /**
     * Filled by getModelData with the state above the crevice; read by getParticleIcon and
     * getQuads.
     */
    public static final ModelProperty<class_2680> HOST = new ModelProperty<>();
    /** One of eight layouts of the chips, picked from the position. */
    public static final ModelProperty<Integer> SEED = new ModelProperty<>();

    /**
     * Put on every chip quad when the host's downward face is tinted; PerchClient's crevice colour
     * provider answers only this index.
     */
    public static final int HOST_TINT = 7200;

    private record Key(class_2680 host, int seed) {}

    /**
     * Built quad lists, shared across threads; with eight seeds there are at most eight lists for
     * each host state.
     */
    private static final Map<Key, List<class_777>> MADE = new ConcurrentHashMap<>();

    public CreviceModel(class_1087 placeholder) {
        super(placeholder);
    }

    /** Empty the cache, before new art is read. */
    static void forget() {
        MADE.clear();
    }

    public ModelData getModelData(
            class_1920 level, class_2338 pos, class_2680 state, ModelData data) {
        class_2680 host = level.method_8320(pos.method_10084());
        // When the state above passes method_26215, the default state of field_10340 is used
        // instead, so the chips still get a texture. Masking with 7 keeps the low three bits of
        // the position value: a value of 13 gives SEED 5.
        return data.derive()
                .with(HOST, host.method_26215() ? class_2246.field_10340.method_9564() : host)
                .with(SEED, (int) (class_3532.method_15389(pos) & 7L))
                .build();
    }

    public ChunkRenderTypeSet getRenderTypes(class_2680 state, class_5819 rand, ModelData data) {
        return ChunkRenderTypeSet.of(class_1921.method_23579());
    }

    @Override
    public class_1058 getParticleIcon(ModelData data) {
        class_2680 host = data.get(HOST);
        return BranchModel.sprite(
                host == null ? class_2246.field_10340.method_9564() : host, class_2350.field_11033);
    }

    @Override
    public List<class_777> getQuads(
            @Nullable class_2680 state,
            @Nullable class_2350 side,
            class_5819 rand,
            ModelData data,
            @Nullable class_1921 renderType) {
        if (state == null || !(state.method_26204() instanceof CreviceBlock)) {
            return super.getQuads(state, side, rand, data, renderType);
        }
        // All quads come back only for the null side, so the chips are never culled against
        // neighbours.
        if (side != null) return List.of();
        class_2680 host = data.get(HOST);
        Integer position = data.get(SEED);
        // Missing data falls back to the same defaults as getModelData, so the key never holds
        // null.
        return MADE.computeIfAbsent(
                new Key(
                        host == null ? class_2246.field_10340.method_9564() : host,
                        position == null ? 0 : position),
                CreviceModel::make);
    }

    private static List<class_777> make(Key key) {
        List<class_777> out = new ArrayList<>();
        class_1058 face = BranchModel.sprite(key.host(), class_2350.field_11033);
        int tint = BranchModel.tint(key.host(), class_2350.field_11033) >= 0 ? HOST_TINT : -1;
        // A light grey vertex colour, to shade the chips a little.
        int shadow = 0xFFC4C4C4;
        class_5819 rng = null;
        // Each seed fixes the sequence of draws, so a layout always comes out the same; seed 5
        // gives 9301 + 5 * 49297 = 255786. Adding, removing or reordering a draw below changes
        // every later chip of every layout.
        class_5819 random = class_5819.method_43049(9301L + key.seed() * 49297L);
        for (int i = 0; i < 12; i++) {
            // w and d come out as 1.5, 2.5 or 3.5 pixels, and h as 0.5, 1 or 1.5.
            float w = 1.5F + random.method_43048(3);
            float d = 1.5F + random.method_43048(3);
            float h = 0.5F + random.method_43048(3) * 0.5F;
            // x runs from 0.5 to 15.5 - w, so the chip's far edge never passes 15.5; with w = 2.5
            // it starts between 0.5 and 13. z works the same way with d.
            float x = 0.5F + random.method_43057() * (15 - w);
            float z = 0.5F + random.method_43057() * (15 - d);
            // A chip hanging from the top of the block, open at the top.
            QuadKit.box(
                    out, x, 16 - h, z, x + w, 16, z + d, face, tint, shadow, null, class_2350.field_11036);
            // Some deeper chips get a smaller one hanging below them.
            if (h >= 1 && random.method_43048(3) == 0) {
                // The lower chip is 1.5 pixels narrower than w, but never under 0.75: w = 1.5
                // gives 0.75, and w = 3.5 gives 2. It is centred under the chip and uses that
                // width on both x and z. The draw in the test above happens only when h >= 1, so
                // shallow chips use one draw fewer.
                float s = Math.max(0.75F, w - 1.5F);
                float gap = 1.0F;
                // It fills the gap up to the chip's underside, and its top face is skipped too.
                QuadKit.box(
                        out,
                        x + (w - s) / 2,
                        16 - h - gap,
                        z + (d - s) / 2,
                        x + (w + s) / 2,
                        16 - h,
                        z + (d + s) / 2,
                        face,
                        tint,
                        shadow,
                        null,
                        class_2350.field_11036);
            }
        }
        return List.copyOf(out);
    }
}
