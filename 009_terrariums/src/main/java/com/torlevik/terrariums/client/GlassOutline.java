/*
 * Cancels outline extraction for the targeted block when the client setting is on and the block
 * counts as glass, so no outline is drawn there. Glass means one of the mod's panel, arch or dome
 * blocks, or any block in the common glass block or glass pane tags.
 */
package com.torlevik.terrariums.client;

import com.torlevik.terrariums.TerrariumsClientConfig;
import com.torlevik.terrariums.block.GlassPanelBlock;
import com.torlevik.terrariums.tunnel.GlassArchBlock;
import com.torlevik.terrariums.tunnel.GlassDomeBlock;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;
import net.neoforged.neoforge.common.Tags;

/** Hides the block outline on glass when the client config asks for it. */
@EventBusSubscriber(modid = "terrariums", value = Dist.CLIENT)
public final class GlassOutline {

    private GlassOutline() {
    }

    @SubscribeEvent
    public static void onHighlight(ExtractBlockOutlineRenderStateEvent event) {
        // The setting is read first, so the block tests run only while hiding is enabled.
        if (TerrariumsClientConfig.hideGlassOutline() && glass(event.getBlockState())) {
            event.setCanceled(true);
        }
    }

    private static boolean glass(BlockState state) {
        return state.getBlock() instanceof GlassPanelBlock
                || state.getBlock() instanceof GlassArchBlock
                || state.getBlock() instanceof GlassDomeBlock
                || state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES);
    }
}
