// Stand-in for NeoForge's RenderHandEvent (not served here): posted before a first-person hand is drawn; cancelling hides it.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Carries only the hand, pose stack, item and partial tick; NeoForge's event also gives equip and
 * swing progress, among others.
 */
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final ItemStack stack;
    private final float partialTick;

    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, ItemStack stack, float partialTick) {
        this.hand = hand;
        this.poseStack = poseStack;
        this.stack = stack;
        this.partialTick = partialTick;
    }

    public InteractionHand getHand() { return hand; }
    public PoseStack getPoseStack() { return poseStack; }
    public ItemStack getItemStack() { return stack; }
    public float getPartialTick() { return partialTick; }
}
