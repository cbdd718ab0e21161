package com.torlevik.natureworkshop.keeper;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A net gun. Hold to draw, release to fire a net along the line of sight; the first living
 * non-player mob in reach is netted. Each shot costs one string outside creative mode.
 */
public class NetGunItem extends Item {
    /** How far the net reaches, in blocks. */
    private static final double RANGE = 20.0;

    /** Held for at least this many ticks counts as a shot; quicker than that is just a tap. */
    public static final int DRAW = 8;

    public NetGunItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack gun = player.getItemInHand(hand);
        // No string, no shot; and the click says so instead of staying silent.
        if (!player.getAbilities().instabuild
                && player.getInventory().findSlotMatchingItem(new ItemStack(Items.STRING)) < 0) {
            if (!level.isClientSide()) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.6F, 1.4F);
            }
            // Refused on both sides; only the server plays the sound, so it is heard once.
            return InteractionResult.FAIL;
        }
        // Only starts the draw; the shot happens in releaseUsing.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Long enough to hold indefinitely; releaseUsing reads held ticks as 72000 - timeLeft, so
        // both numbers must stay equal.
        return 72000;
    }

    @Override
    public boolean releaseUsing(ItemStack gun, Level level, LivingEntity user, int timeLeft) {
        if (!(user instanceof Player player)) return false;
        // E.g. released after 5 ticks leaves timeLeft 71995; 5 < DRAW, so a tap, and nothing is
        // fired or spent.
        if (72000 - timeLeft < DRAW) return false; // a tap, not a shot

        // Only the server fires; the client returns true as well.
        if (level instanceof ServerLevel) {
            fire(gun, level, player);
        }
        return true;
    }

    /** Fire the net to the aimed-at point (or onto the mob the aim line finds), spending a string. */
    private void fire(ItemStack gun, Level level, Player player) {
        ServerLevel server = (ServerLevel) level;

        boolean infinite = player.getAbilities().instabuild;
        // Checked again because the string may have been used up during the draw.
        int slot = infinite ? -1
                : player.getInventory().findSlotMatchingItem(new ItemStack(Items.STRING));
        // string ran out while holding
        if (!infinite && slot < 0) return;

        // The aim line: a ray from the eye that the net flies down.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(RANGE));

        // ...until it meets a wall, which it can't pass.
        HitResult wall = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The end is pulled back to the wall so the mob search cannot reach past it.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();

        // A mob standing in that stretch is what it lands on; otherwise it just reaches the point.
        AABB box = player.getBoundingBox()
                .expandTowards(look.scale(RANGE)).inflate(1.0);
        // The limit is the squared eye-to-end distance, so a mob behind the wall is never chosen.
        EntityHitResult mob = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity && !(e instanceof Player)
                        && e.isAlive() && e.isPickable(), eye.distanceToSqr(end));
        Vec3 landing = mob != null ? mob.getLocation() : end;

        // The line itself: item particles from the eye to the landing spot.
        ItemParticleOption thread = new ItemParticleOption(ParticleTypes.ITEM, Items.COBWEB);
        double dist = eye.distanceTo(landing);
        // A particle every 0.6 blocks along the look line, starting 1 block out; a distance of 4
        // gives 5 particles. A landing under 1 block away draws no line.
        for (double d = 1.0; d < dist; d += 0.6) {
            Vec3 p = eye.add(look.scale(d));
            server.sendParticles(thread, p.x, p.y - 0.15, p.z, 1, 0.05, 0.05, 0.05, 0.0);
        }

        // The shot goes out whether or not it found anything to catch.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.8F, 0.7F);

        if (mob != null) {
            Entity hit = mob.getEntity();
            // The filter admits only living entities, so the cast holds.
            Netting.net((LivingEntity) hit);
            level.playSound(null, hit.getX(), hit.getY(), hit.getZ(),
                    SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1.0F, 0.8F);
            server.sendParticles(thread, hit.getX(), hit.getY() + hit.getBbHeight() * 0.6,
                    hit.getZ(), 16, hit.getBbWidth() * 0.4, hit.getBbHeight() * 0.3,
                    hit.getBbWidth() * 0.4, 0.02);
        }

        if (!infinite) {
            // Takes from the slot found before firing.
            player.getInventory().removeItem(slot, 1);
        }
        // The 20 tick cooldown applies in creative and on a miss too.
        player.getCooldowns().addCooldown(gun, 20);
    }
}
