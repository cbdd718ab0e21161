// Stand-in for Minecraft's BlockEntityRenderDispatcher (not served here): the renderer registered for a block entity's type (made from its factory on first use).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** Registers a renderer factory; the renderer is made on first use. */
    public void register(BlockEntityType<?> type, BlockEntityRendererProvider<?, ?> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState>
            BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        if (blockEntity == null) return null;
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRendererProvider<?, ?> provider = providers.get(type);
        if (provider == null) return null;
        // Renderers are made lazily per type here; Minecraft builds every renderer when resources
        // reload.
        return (BlockEntityRenderer<E, S>) renderers.computeIfAbsent(type,
                t -> provider.create(new BlockEntityRendererProvider.Context()));
    }
}
