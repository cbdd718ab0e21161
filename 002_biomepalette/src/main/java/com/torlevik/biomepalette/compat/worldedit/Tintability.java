package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.tint.TintableBlocks;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.fabric.FabricAdapter;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.UUID;

import net.minecraft.class_3486;

import org.jetbrains.annotations.Nullable;

/** Shared guards between the {@code #tint} and {@code block@biome} entry points. */
final class Tintability {

    private Tintability() {
    }

    /**
     * Tintable means the block holds water, or {@link TintableBlocks} accepts it for the actor.
     */
    static boolean canTint(final BlockStateHolder<?> block, final @Nullable UUID actor) {
        final var state = FabricAdapter.adapt(block.toImmutableState());
        // The fluid test comes first, so blocks passing it are tintable for any actor, including a
        // null one.
        return (state.method_26227().method_15767(class_3486.field_15517)
                || TintableBlocks.canTint(state, actor));
    }

    /**
     * The UUID of whoever issued this command, or null when there is no actor.
     */
    static @Nullable UUID actorOf(final ParserContext context) {
        final var actor = context.getActor();
        // With no actor the result is null, which canTint then receives.
        return actor == null ? null : actor.getUniqueId();
    }
}
