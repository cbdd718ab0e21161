// Stand-in for Minecraft's ItemFrameRenderer (not served here): fills an item frame's render state; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;

public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T, ItemFrameRenderState> {
    public ItemFrameRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ItemFrameRenderState createRenderState() { return new ItemFrameRenderState(); }

    @Override
    public void extractRenderState(T frame, ItemFrameRenderState state, float partialTick) {
        super.extractRenderState(frame, state, partialTick);
        state.direction = frame.getDirection();
        state.rotation = frame.getRotation();
        // isGlowFrame stays false here; Minecraft sets it for glow item frames.
        state.item = frame.getItem().copy();
    }

    /** The frame itself draws nothing here; its item goes through NeoForge's RenderItemInFrameEvent first (cancelled: a mod drew it). */
    @Override
    public void submit(ItemFrameRenderState state, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.SubmitNodeCollector collector, net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        if (!state.item.isEmpty()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderItemInFrameEvent(state, pose, collector));
        }
    }
}
