// Stand-in for NeoForge's RegisterPictureInPictureRenderersEvent (not served here): registers the renderer factory for each picture-in-picture state class.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    public static final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> FACTORIES =
            new LinkedHashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<T>> factory) {
        FACTORIES.put(stateClass, factory);
    }

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
            Supplier<? extends PictureInPictureRenderer<T>> factory) {
        FACTORIES.put(stateClass, buffers -> factory.get());
    }
}
