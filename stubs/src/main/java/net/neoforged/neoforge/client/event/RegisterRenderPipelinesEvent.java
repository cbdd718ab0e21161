// Stand-in for NeoForge's RegisterRenderPipelinesEvent (not served here): collects custom render pipelines (nothing is compiled).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    public static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) { PIPELINES.add(pipeline); }
}
