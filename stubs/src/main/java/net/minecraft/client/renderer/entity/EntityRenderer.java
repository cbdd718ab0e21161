// Stand-in for Minecraft's EntityRenderer (not served here): fills a render state from an entity; submitting draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Fills a render state from an entity; here submit draws nothing and shouldRender passes every
 * entity, unlike Minecraft's frustum check.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        // Current position with no partial-tick blend; Minecraft interpolates from the previous
        // tick's position.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isDiscrete();
        state.shadowRadius = shadowRadius;
        state.nameTag = entity.hasCustomName() && entity.isCustomNameVisible() ? entity.getCustomName() : null;
    }

    public Vec3 getRenderOffset(S state) { return Vec3.ZERO; }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {}

    public boolean shouldRender(T entity, Object frustum, double x, double y, double z) { return true; }
}
