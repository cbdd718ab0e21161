// Stand-in for Minecraft's EntityRenderDispatcher (not served here): the renderer per entity type (registered, else a plain one); extracts and submits (nothing is drawn).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Keeps one lazily made renderer per entity type and sends extraction and submission to it; types
 * with no registered factory fall back to a renderer that draws nothing, with item frames getting
 * the vanilla frame renderer.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    /** Render state modifiers by renderer class (RegisterRenderStateModifiersEvent). */
    private final Map<Class<?>, java.util.List<java.util.function.BiConsumer<Entity, EntityRenderState>>> modifiers = new HashMap<>();

    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();

    /** Registers a renderer factory; the renderer is made on first use. */
    public void register(EntityType<?> type, EntityRendererProvider<?> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    private EntityRenderer<?, ?> make(EntityType<?> type) {
        EntityRendererProvider<?> provider = providers.get(type);
        if (provider == null && type == EntityType.ITEM_FRAME) return new ItemFrameRenderer<>(new EntityRendererProvider.Context()); // vanilla's own
        return provider != null ? provider.create(new EntityRendererProvider.Context()) : new Plain();
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity, S extends EntityRenderState> void addModifier(Class<?> rendererClass,
            java.util.function.BiConsumer<E, S> modifier) {
        modifiers.computeIfAbsent(rendererClass, k -> new java.util.ArrayList<>())
                .add((e, s) -> modifier.accept((E) e, (S) s));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), this::make);
    }

    public EntityRenderer<?, ?> getRenderer(EntityRenderState state) {
        return renderers.computeIfAbsent(state.entityType, this::make);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        EntityRenderState state = renderer.createRenderState(entity, partialTick);
        for (var m : modifiers.getOrDefault(renderer.getClass(), java.util.List.of())) m.accept(entity, state);
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector) {
        // Only the translation and the renderer's own submit run here; Minecraft's dispatcher also
        // applies the renderer's render offset and draws flames and shadows.
        EntityRenderer renderer = getRenderer(state);
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }

    /** The renderer of entity types no mod registered one for. */
    private static final class Plain extends EntityRenderer<Entity, EntityRenderState> {
        Plain() { super(null); }

        @Override
        public EntityRenderState createRenderState() { return new EntityRenderState(); }
    }
}
