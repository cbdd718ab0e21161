package com.torlevik.terrariums.cryo;

import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.compat.StoredMob;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The cryogenic containment cell: holds one captured mob in its {@link StoredMob} data.
 *
 * <p>Release comes in two forms: <em>use on a block</em> lets the mob out at the clicked spot
 * (or beside it), and <em>use while looking at water</em> lets it out at that water source.
 * A release that finds no room refuses with a notice.
 */
public class CryoCellItem extends Item {
    public CryoCellItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The stored-name form is used only when a name resolves; otherwise the plain item name
        // shows.
        var mobName = StoredMob.has(stack) ? StoredMob.storedName(stack) : null;
        return mobName != null
                ? Component.translatable("item.terrariums.cryo_cell.holding", mobName)
                : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltips, TooltipFlag flag) {
        if (!StoredMob.has(stack)) {
            return;
        }
        var customName = StoredMob.customName(stack);
        if (customName != null) {
            tooltips.accept(Component.translatable("item.terrariums.cryo_cell.tooltip_name", customName)
                    .withStyle(ChatFormatting.AQUA));
        }
        tooltips.accept(Component.translatable("item.terrariums.cryo_cell.tooltip_mob", StoredMob.typeId(stack))
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Stores the clicked mob into one cell and shows a frost burst. A single cell fills in
     * place; from a larger stack, or in creative, one cell is split off and given to the player
     * (dropped if the inventory is full); creative never loses its stack.
     */
    static void capture(ServerPlayer player, InteractionHand hand, ItemStack mainHand, Entity target) {
        var owner = StoredMob.owner(target);
        if (!(owner instanceof LivingEntity mob) || !StoredMob.canCapture(mob)) {
            Notices.tell(player, Component.translatable("item.terrariums.cryo_cell.refused"), true);
            return;
        }
        var level = player.level();
        var burstAt = mob.getX();
        var burstY = mob.getY(0.5);
        var burstZ = mob.getZ();
        // Despite its name, burstX holds the half-width, used as the particle spread on both X and
        // Z. The X position is in burstAt.
        var burstX = mob.getBbWidth() * 0.5F;
        var burstHeight = mob.getBbHeight() * 0.5F;
        // A survival player holding one cell fills it in place. A stack of 5 ends as 4 empty cells
        // plus one filled cell in the inventory. In creative the hand stack keeps its count either
        // way.
        boolean splitOne = player.getAbilities().instabuild || mainHand.getCount() > 1;
        // On a split the hand stack is shrunk only after the store accepts, so a refusal leaves
        // the stack whole.
        var cell = splitOne ? mainHand.copyWithCount(1) : mainHand;
        // The store itself may still refuse the mob.
        if (!StoredMob.capture(cell, mob)) {
            Notices.tell(player, Component.translatable("item.terrariums.cryo_cell.refused"), true);
            return;
        }
        if (splitOne) {
            if (!player.getAbilities().instabuild) {
                mainHand.shrink(1);
            }
            if (!player.getInventory().add(cell)) {
                // The filled cell is dropped at the player when the inventory has no room, so it
                // is never lost.
                player.drop(cell, false, Prediction.SERVER_ONLY);
            }
        }
        // 24 flakes spread over half the mob's box in each axis, centred at mid-height.
        level.sendParticles(ParticleTypes.SNOWFLAKE, burstAt, burstY, burstZ, 24, burstX, burstHeight, burstX, 0.02);
        level.playSound(null, burstAt, burstY, burstZ,
                SoundEvents.POWDER_SNOW_PLACE, SoundSource.PLAYERS, 1.0F, 1.3F);
        level.playSound(null, burstAt, burstY, burstZ,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.6F);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var stack = context.getItemInHand();
        if (!StoredMob.has(stack)) {
            return InteractionResult.PASS;
        }
        var level = context.getLevel();
        if (level.isClientSide()) {
            // The client reports success without releasing anything. Only the server decides
            // whether there is room.
            return InteractionResult.SUCCESS;
        }
        var clicked = context.getClickedPos();
        // A replaceable block is filled directly; otherwise the mob goes into the neighbour on the
        // clicked face. Clicking the top of stone at (0,64,0) releases at (0,65,0).
        var release = level.getBlockState(clicked).canBeReplaced()
                ? clicked
                : clicked.relative(context.getClickedFace());
        // Turned 180 degrees so the mob faces the player. A player yaw of 90 gives 270; with no
        // player the yaw is 0.
        float facing = context.getPlayer() == null ? 0.0F : context.getPlayer().getYRot() + 180.0F;
        return letOut(stack, level, release, facing, context.getPlayer())
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Releases the stored mob at the water source block the player is looking at; passes when
     * the look ray hits no water source.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (!StoredMob.has(stack)) {
            return InteractionResult.PASS;
        }
        // SOURCE_ONLY makes the ray stop at fluid sources only. The check below then rejects any
        // source that is not water.
        var water = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (water.getType() != HitResult.Type.BLOCK || !level.getFluidState(water.getBlockPos()).is(FluidTags.WATER)) {
            return InteractionResult.PASS;
        }
        // The client check comes after the water test, so both sides pass alike when no water
        // source is in view.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return letOut(stack, level, water.getBlockPos(), player.getYRot() + 180.0F, player)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** The shared release: particles and sounds on success, a refusal notice otherwise. */
    private static boolean letOut(ItemStack stack, Level level, BlockPos pos, float yaw, @Nullable Player player) {
        // Picks the refusal message: swimmers are told there is no water, others that there is no
        // room.
        boolean swims = StoredMob.swimmer(stack, level);
        var mob = StoredMob.releaseAt(stack, level, pos, yaw);
        if (mob == null) {
            Notices.tell(player, Component.translatable(swims
                    ? "item.terrariums.cryo_cell.no_water" : "item.terrariums.cryo_cell.no_room"), true);
            return false;
        }
        // Both callers return early on the client, so level here is always a ServerLevel.
        var serverLevel = (ServerLevel) level; // releaseAt produced a mob, so server-side
        serverLevel.sendParticles(ParticleTypes.SNOWFLAKE,
                mob.getX(), mob.getY(0.5), mob.getZ(),
                30, mob.getBbWidth() * 0.5, mob.getBbHeight() * 0.5, mob.getBbWidth() * 0.5, 0.03);
        serverLevel.sendParticles(ParticleTypes.CLOUD,
                mob.getX(), mob.getY(0.2), mob.getZ(), 8, 0.3, 0.1, 0.3, 0.01);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 1.0F, 1.1F);
        // Only a Mob has an ambient sound to play.
        if (mob instanceof Mob living) {
            living.playAmbientSound();
        }
        return true;
    }
}
