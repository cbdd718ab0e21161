// Stand-in for NeoForge's EntityRenderersEvent (not served here): RegisterRenderers records block entity and entity renderer factories and installs them in the client's dispatchers.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntities = new LinkedHashMap<>();
        private final Map<EntityType<?>, EntityRendererProvider<?>> entities = new LinkedHashMap<>();

        public <T extends BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState>
                void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            blockEntities.put(type, provider);
            // Also installs the factory in the client's dispatcher at once, so Minecraft must
            // already exist; NeoForge's event only hands the factory to the renderers being set
            // up.
            Minecraft.getInstance().getBlockEntityRenderDispatcher().register(type, provider);
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entities.put(type, provider);
            Minecraft.getInstance().getEntityRenderDispatcher().register(type, provider);
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() { return blockEntities; }
        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() { return entities; }
    }
}
