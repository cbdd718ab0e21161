// Stand-in for Minecraft's EntityModel (not served here): an entity's model posed from a render state; draws nothing.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> extends Model<S> {
}
