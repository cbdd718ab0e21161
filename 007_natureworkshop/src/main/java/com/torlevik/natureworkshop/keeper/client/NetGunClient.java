/*
 * Registers client-side rendering hooks for the net gun item. In third person, the arm holding it
 * takes the bow pose while that hand is using the item, and the crossbow pose otherwise.
 * First-person placement is handed to NetGunHand.transform.
 */
package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.natureworkshop.keeper.Keepers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Arm pose and first-person hand transform for the net gun.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class NetGunClient {

    private NetGunClient() {}

    /**
     * Reads the net gun through Keepers.NET_GUN.get(), so the item must already be registered when
     * this event fires.
     */
    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // The bow hold while aiming with this hand; the crossbow hold otherwise.
                boolean aiming = entity.isUsingItem() && entity.getUsedItemHand() == hand;
                // Both checks matter: with the gun in the off hand while the main hand uses
                // something else, the off arm still gets the crossbow hold.
                return aiming ? HumanoidModel.ArmPose.BOW_AND_ARROW
                        : HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }

            @Override
            public boolean applyForgeHandTransform(
                    PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
                    float partial, float equip, float swing) {
                // The swing value is dropped. A false result leaves vanilla's first-person
                // placement in effect, which is what happens whenever the gun is not being aimed.
                return NetGunHand.transform(pose, player, arm, stack, partial, equip);
            }
        }, new Item[]{Keepers.NET_GUN.get()});
    }
}
