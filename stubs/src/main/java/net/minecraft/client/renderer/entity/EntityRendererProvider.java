// Stand-in for Minecraft's EntityRendererProvider (not served here): makes an entity renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        public EntityRenderDispatcher getEntityRenderDispatcher() { return Minecraft.getInstance().getEntityRenderDispatcher(); }

        public Font getFont() { return Minecraft.getInstance().font; }
    }
}
