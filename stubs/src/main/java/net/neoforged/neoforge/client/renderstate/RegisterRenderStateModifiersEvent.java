// Stand-in for NeoForge's RegisterRenderStateModifiersEvent (not served here): adds functions that write extra data onto an entity's render state, per renderer class.
package net.neoforged.neoforge.client.renderstate;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    @SuppressWarnings("rawtypes")
    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer> rendererClass, BiConsumer<E, S> modifier) {
        Minecraft.getInstance().getEntityRenderDispatcher().addModifier(rendererClass, modifier);
    }
}
