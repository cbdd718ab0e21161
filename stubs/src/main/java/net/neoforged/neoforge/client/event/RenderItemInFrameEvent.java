// Stand-in for NeoForge's RenderItemInFrameEvent (not served here): posted before an item frame's item is drawn; cancelling skips the vanilla drawing.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderItemInFrameEvent extends Event implements ICancellableEvent {
    private final ItemFrameRenderState state;
    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;

    public RenderItemInFrameEvent(ItemFrameRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        this.state = state;
        this.poseStack = poseStack;
        this.collector = collector;
    }

    public ItemFrameRenderState getItemFrameRenderState() { return state; }
    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return collector; }
}
