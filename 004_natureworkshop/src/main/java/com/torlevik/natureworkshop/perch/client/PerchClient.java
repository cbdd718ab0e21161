/*
 * Hooks the perch blocks into the client. register installs the colour providers and then the
 * model replacement. models empties both model caches and swaps the bird perch and bat crevice
 * block models for BranchModel and CreviceModel. The colour providers turn the tint indices those
 * models put on their quads into colours, working out the copied bark, leaves or host block the
 * way the models do, so the quads and their colours agree.
 */
package com.torlevik.natureworkshop.perch.client;

import com.torlevik.natureworkshop.perch.PerchBlockEntity;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.terrariums.platform.BakedModels;

import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * The perches' share of the client: colours, models, and the settings screen.
 *
 * <p>A bird perch is coloured like the bark and leaves it copies; a bat crevice like the block
 * above it.
 */
public final class PerchClient {

    private PerchClient() {}

    public static void register() {
        colours();
        models();
    }

    /** Replace the perches' block models with ones built from quads. */
    private static void models() {
        // Clearing here drops quads that were built from the sprites of art loaded earlier.
        BranchModel.forget();
        CreviceModel.forget();
        BakedModels.modify(
                (id, model) -> {
                    // Only this namespace's block variants are wrapped. The inventory variant and
                    // every other path keep their own model, and the wrapper holds on to the
                    // original to answer for states it does not build.
                    if (!id.method_12836().equals("natureworkshop")) return model;
                    // Item models are left as they are.
                    if ("inventory".equals(id.method_4740())) return model;
                    String path = id.method_12832();
                    if (path.equals("bird_perch"))
                        return new BranchModel(model);
                    if (path.equals("bat_crevice"))
                        return new CreviceModel(model);
                    return model;
                });
    }

    private static void colours() {
        ColorProviderRegistry.BLOCK.register(
                (state, level, pos, index) -> {
                    // Returns -1 when there is no level, position or perch block entity, or for an
                    // index this provider does not handle.
                    if (level == null || pos == null) return -1;
                    if (!(level.method_8321(pos) instanceof PerchBlockEntity be)) return -1;
                    // The same choice as BranchModel.getModelData, told values or a guess, so the
                    // colour matches the bark and leaves the quads were built from.
                    class_2680[] look =
                            be.told()
                                    ? new class_2680[] {be.bark(), be.leaves()}
                                    : BranchModel.guess(level, pos, state);
                    // A leaf tint with no leaves falls through to -1; leaves are coloured with
                    // tint index 0.
                    if (index == BranchModel.LEAF_TINT && look[1] != null)
                        return class_310.method_1551()
                                .method_1505()
                                .method_1697(look[1], level, pos, 0);
                    // The bark is coloured with the tint index its own model uses on that face, as
                    // if the copied block stood at the perch's position.
                    if (index == BranchModel.BARK_SIDE_TINT)
                        return class_310.method_1551()
                                .method_1505()
                                .method_1697(
                                        look[0],
                                        level,
                                        pos,
                                        BranchModel.tint(look[0], class_2350.field_11043));
                    if (index == BranchModel.BARK_END_TINT)
                        return class_310.method_1551()
                                .method_1505()
                                .method_1697(
                                        look[0], level, pos, BranchModel.tint(look[0], class_2350.field_11036));
                    return -1;
                },
                Perches.BIRD_PERCH.get());

        // The crevice takes the colour of the block above it.
        ColorProviderRegistry.BLOCK.register(
                (state, level, pos, index) -> {
                    // Reads the block above as it is now, not from the crevice's model data.
                    if (index != CreviceModel.HOST_TINT || level == null || pos == null) return -1;
                    class_2338 above = pos.method_10084();
                    return class_310.method_1551()
                            .method_1505()
                            .method_1697(
                                    level.method_8320(above),
                                    level,
                                    above,
                                    BranchModel.tint(level.method_8320(above), class_2350.field_11033));
                },
                Perches.BAT_CREVICE.get());
    }

    /** Open a perch's settings screen. */
    public static void open(class_2338 pos) {
        // Does nothing unless a client level exists and the block at pos holds a perch block
        // entity.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null
                && mc.field_1687.method_8321(pos) instanceof PerchBlockEntity be)
            mc.method_1507(new PerchScreen(pos, be));
    }
}
