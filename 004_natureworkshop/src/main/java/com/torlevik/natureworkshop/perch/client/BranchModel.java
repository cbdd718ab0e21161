package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.BranchBlock;
import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.terrariums.platform.BakedModelWrapper;
import com.torlevik.terrariums.platform.ChunkRenderTypeSet;
import com.torlevik.terrariums.platform.ModelData;
import com.torlevik.terrariums.platform.ModelProperty;
import com.torlevik.terrariums.platform.Models;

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
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/**
 * The bird perch's model: a branch built from quads, textured and tinted like the bark and the
 * leaves the perch copies.
 *
 * <p>The quads are built once for each state, bark and leaves, and kept.
 */
public final class BranchModel extends BakedModelWrapper<class_1087> {

    public static final ModelProperty<class_2680> BARK = new ModelProperty<>();
    public static final ModelProperty<class_2680> LEAVES = new ModelProperty<>();

    /** The tint indices the quads carry: leaves, the bark's side, and its ends. */
    public static final int LEAF_TINT = 7100;
    /**
     * PerchClient's colour provider matches these exact values, so the quads and the colours must
     * change together.
     */
    public static final int BARK_SIDE_TINT = 7101;
    public static final int BARK_END_TINT = 7102;

    /**
     * Cache key: one quad list is built for each distinct state, bark and leaves together. A null
     * leaves means no leaf boxes.
     */
    private record Key(class_2680 state, class_2680 bark, @Nullable class_2680 leaves) {}

    /**
     * computeIfAbsent on this map builds each key's list once. Entries stay until forget(), so the
     * map grows with each new combination of state, bark and leaves.
     */
    private static final Map<Key, List<class_777>> MADE = new ConcurrentHashMap<>();

    public BranchModel(class_1087 placeholder) {
        super(placeholder);
    }

    /** Empty the cache, before new art is read. */
    static void forget() {
        MADE.clear();
    }

    public ModelData getModelData(
            class_1920 level, class_2338 pos, class_2680 state, ModelData data) {
        ModelData.Builder out = data.derive();
        // Only a perch block entity sets BARK and LEAVES. Otherwise the data passes through, and
        // getQuads uses its fallback bark with no leaves.
        if (level.method_8321(pos) instanceof PerchBlockEntity be) {
            // PerchClient's colour provider makes the same choice, so the colour always follows
            // the bark these quads show.
            class_2680[] look =
                    be.told() ? new class_2680[] {be.bark(), be.leaves()} : guess(level, pos, state);
            out.with(BARK, look[0]);
            // LEAVES is left unset rather than set to null, so getQuads reads null and adds no
            // leaf boxes.
            if (look[1] != null) out.with(LEAVES, look[1]);
        }
        return out.build();
    }

    /**
     * The bark and leaves of a perch that has not been told them: those of the told perch it
     * grows from; then those of any told neighbouring perch; then the block it grows from, if
     * that is good bark; and oak log without leaves otherwise. Bat perches are never copied.
     */
    static class_2680[] guess(class_1920 level, class_2338 pos, class_2680 state) {
        // The neighbour in the FACING direction is the block the perch grows from. It is checked
        // first, then again in the loop below, where it fails the same tests.
        class_2338 from = pos.method_10093(state.method_11654(BranchBlock.FACING));
        if (level.method_8321(from) instanceof PerchBlockEntity parent
                && parent.told()
                && !parent.forBats()) return new class_2680[] {parent.bark(), parent.leaves()};
        // The first told, non-bat neighbour in values() order wins, so which neighbour is copied
        // depends on that order.
        for (class_2350 d : class_2350.values()) {
            if (level.method_8321(pos.method_10093(d)) instanceof PerchBlockEntity near
                    && near.told()
                    && !near.forBats()) return new class_2680[] {near.bark(), near.leaves()};
        }
        class_2680 trunk = level.method_8320(from);
        if (Perches.goodBark(trunk))
            return new class_2680[] {trunk.method_26204().method_9564(), Perches.leavesFor(trunk)};
        return new class_2680[] {class_2246.field_10431.method_9564(), null};
    }

    public ChunkRenderTypeSet getRenderTypes(class_2680 state, class_5819 rand, ModelData data) {
        return ChunkRenderTypeSet.of(class_1921.method_23579());
    }

    @Override
    public class_1058 getParticleIcon(ModelData data) {
        class_2680 bark = data.get(BARK);
        return sprite(bark == null ? class_2246.field_10431.method_9564() : bark, class_2350.field_11043);
    }

    @Override
    public List<class_777> getQuads(
            @Nullable class_2680 state,
            @Nullable class_2350 side,
            class_5819 rand,
            ModelData data,
            @Nullable class_1921 renderType) {
        if (state == null || !(state.method_26204() instanceof BranchBlock)) {
            // Anything else: let the plain model answer.
            return super.getQuads(state, side, rand, data, renderType);
        }
        // Every quad is returned only for the null side. A face-side list would be culled by a
        // solid neighbour, and these pieces sit inside the block.
        if (side != null) return List.of();
        class_2680 bark = data.get(BARK);
        Key key =
                new Key(
                        state,
                        bark == null ? class_2246.field_10431.method_9564() : bark,
                        data.get(LEAVES));
        // make runs inside computeIfAbsent, so it must never touch MADE itself.
        return MADE.computeIfAbsent(key, BranchModel::make);
    }

    // ---- texture, from the vanilla model -----------------------------------

    /** The sprite of the first quad a state's model has on a face, or its particle sprite. */
    static class_1058 sprite(class_2680 state, class_2350 face) {
        class_1087 model =
                class_310.method_1551().method_1541().method_3349(state);
        List<class_777> quads =
                Models.quads(model, state, face, class_5819.method_43049(42L), ModelData.EMPTY, null);
        // A face with no quads falls back to the model's particle sprite.
        return quads.isEmpty() ? model.method_4711() : quads.get(0).method_35788();
    }

    /**
     * The tint index of the first quad a state's model has on a face, or -1 where it is untinted;
     * so that ours can carry the one colour to the same quad of the same state.
     */
    static int tint(class_2680 state, class_2350 face) {
        class_1087 model =
                class_310.method_1551().method_1541().method_3349(state);
        List<class_777> quads =
                Models.quads(model, state, face, class_5819.method_43049(42L), ModelData.EMPTY, null);
        // The result is -1 when there are no quads or the first quad is untinted.
        return !quads.isEmpty() && quads.get(0).method_3360() ? quads.get(0).method_3359() : -1;
    }

    // ---- the quads ----------------------------------------------------------

    private static List<class_777> make(Key key) {
        List<class_777> out = new ArrayList<>();
        class_2680 state = key.state();
        class_1058 bark = sprite(key.bark(), class_2350.field_11043);
        class_1058 end = sprite(key.bark(), class_2350.field_11036);
        // Only whether the bark is tinted is kept here. PerchClient asks the bark again for its
        // own index when colouring BARK_SIDE_TINT.
        int side = tint(key.bark(), class_2350.field_11043) >= 0 ? BARK_SIDE_TINT : -1;
        int top = tint(key.bark(), class_2350.field_11036) >= 0 ? BARK_END_TINT : -1;
        class_2350 grows = state.method_11654(BranchBlock.FACING);
        // The centre cube and the arms span pixels 6 to 10, so they are 4 pixels thick.
        float a = 6, b = 10;
        int reach = 0;
        List<class_2350> covered = new ArrayList<>();
        for (class_2350 d : class_2350.values()) {
            if (BranchBlock.reaches(state, d)) {
                reach++;
                covered.add(d);
                // Each arm is open at both ends; the one it grows toward gets an end cap unless
                // the state's arm property for that side is set.
                float[] f = arm(d, a, b, 0);
                // Both ends along d are skipped, so the arm joins the centre cube without an inner
                // face. The grain runs along the arm.
                QuadKit.box(
                        out,
                        f[0],
                        f[1],
                        f[2],
                        f[3],
                        f[4],
                        f[5],
                        bark,
                        side,
                        -1,
                        d.method_10166(),
                        d,
                        d.method_10153());
                if (d == grows && !state.method_11654(BranchBlock.arm(d)))
                    out.add(QuadKit.face(d, f[0], f[1], f[2], f[3], f[4], f[5], end, top, -1, null));
            }
        }
        // A branch reaching at most one side gets a short, thinner stub on the side opposite
        // the one it grows toward, capped with the end texture.
        class_2350 tip = null;
        // The stub uses lo 6.5 and hi 9.5, so it is 3 pixels thick. With front 2.5, a north stub
        // runs z 2.5 to 6 and a south one runs z 10 to 13.5.
        if (reach <= 1) {
            tip = grows.method_10153();
            float lo = a + 0.5F, hi = b - 0.5F, front = 2.5F;
            float[] f = arm(tip, lo, hi, front);
            QuadKit.box(
                    out,
                    f[0],
                    f[1],
                    f[2],
                    f[3],
                    f[4],
                    f[5],
                    bark,
                    side,
                    -1,
                    tip.method_10166(),
                    tip,
                    tip.method_10153());
            out.add(QuadKit.face(tip, f[0], f[1], f[2], f[3], f[4], f[5], end, top, -1, null));
        }
        // The centre cube leaves out the faces that arms cover. Its grain runs along the axis the
        // branch grows on.
        class_2350[] skip = covered.toArray(new class_2350[0]);
        QuadKit.box(out, a, a, a, b, b, b, bark, side, -1, grows.method_10166(), skip);
        if (key.leaves() != null) leaves(out, key.leaves(), state, tip, grows);
        // The list is made unmodifiable, since one list is shared by every perch with the same
        // key.
        return List.copyOf(out);
    }

    /**
     * The box of an arm running from the centre cube toward {@code d}: {@code a} to {@code b}
     * across it, and from the centre's face to {@code front} short of the block's edge.
     */
    private static float[] arm(class_2350 d, float a, float b, float front) {
        // trunk (10) and overlap (6) are fixed, whatever a and b are. With front 0, a north arm
        // runs z 0 to 6 and a south one z 10 to 16. Up, and anything else unmatched, falls to the
        // last case.
        float trunk = 10, far = 16 - front, overlap = 6, back = front;
        return switch (d) {
            case field_11043 -> new float[] {a, a, back, b, b, overlap};
            case field_11035 -> new float[] {a, a, trunk, b, b, far};
            case field_11039 -> new float[] {back, a, a, overlap, b, b};
            case field_11034 -> new float[] {trunk, a, a, far, b, b};
            case field_11033 -> new float[] {a, back, a, b, overlap, b};
            default -> new float[] {a, trunk, a, b, far, b};
        };
    }

    /**
     * Leaves: a larger box at the stub, if there is one, and a small box on the first
     * horizontal side that the branch neither reaches nor has its stub on.
     */
    private static void leaves(
            List<class_777> out,
            class_2680 leaves,
            class_2680 state,
            @Nullable class_2350 tip,
            class_2350 grows) {
        class_1058 sprite = sprite(leaves, class_2350.field_11043);
        int tint = tint(leaves, class_2350.field_11043) >= 0 ? LEAF_TINT : -1;
        if (tip != null) {
            float[] cell = {8, 8, 8};
            // The cell centre moves to 13 on the positive side or 3 on the negative. For a south
            // tip the box is x 5 to 11, y 5.5 to 11.5, z 10 to 16.
            cell[tip.method_10166().ordinal()] =
                    tip.method_10171() == class_2350.class_2352.field_11056 ? 13 : 3;
            QuadKit.box(
                    out,
                    cell[0] - 3,
                    cell[1] - 2.5F,
                    cell[2] - 3,
                    cell[0] + 3,
                    cell[1] + 3.5F,
                    cell[2] + 3,
                    sprite,
                    tint,
                    -1,
                    null);
        }
        // Only the first free side in this set's iteration order gets a box, because of the break
        // below.
        for (class_2350 d : class_2350.class_2353.field_11062) {
            if (BranchBlock.reaches(state, d) || d == tip) continue;
            float[] cell = {8, 8.5F, 8};
            // The centre moves to 12 or 4, giving a 4-pixel cube. On the east side it is x 10 to
            // 14, y 6.5 to 10.5, z 6 to 10.
            cell[d.method_10166().ordinal()] =
                    d.method_10171() == class_2350.class_2352.field_11056 ? 12 : 4;
            QuadKit.box(
                    out,
                    cell[0] - 2,
                    cell[1] - 2,
                    cell[2] - 2,
                    cell[0] + 2,
                    cell[1] + 2,
                    cell[2] + 2,
                    sprite,
                    tint,
                    -1,
                    null);
            break;
        }
    }
}
