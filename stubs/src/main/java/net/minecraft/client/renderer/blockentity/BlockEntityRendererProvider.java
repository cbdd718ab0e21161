// Stand-in for Minecraft's BlockEntityRendererProvider (not served here): makes a block entity renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Makes a block entity renderer; this Context fetches each service from the running client on
 * every call rather than holding them as Minecraft's context does.
 */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    class Context {
        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
            return Minecraft.getInstance().getBlockEntityRenderDispatcher();
        }

        public EntityRenderDispatcher getEntityRenderer() { return Minecraft.getInstance().getEntityRenderDispatcher(); }

        public Font getFont() { return Minecraft.getInstance().font; }
    }
}
