// Stand-in for Minecraft's HumanoidModel (not served here): the humanoid model's arm poses.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Holds only arm poses, each flagged for whether it needs both hands.
 */
public class HumanoidModel<S extends LivingEntityRenderState> extends EntityModel<S> {
    public enum ArmPose {
        EMPTY(false), ITEM(false), BLOCK(false), BOW_AND_ARROW(true), THROW_TRIDENT(false), CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true), SPYGLASS(false), TOOT_HORN(false), BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) { this.twoHanded = twoHanded; }

        public boolean isTwoHanded() { return twoHanded; }
    }
}
