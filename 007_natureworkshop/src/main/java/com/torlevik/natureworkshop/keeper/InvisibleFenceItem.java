/*
 * An item that paints and erases columns in the Enclosures map and ties animals to enclosures.
 * Using it on a block collects a square of columns around the clicked ground, each with a surface
 * height from top, then paints or erases them. Using it on an animal ties or unties it, and using
 * it in the air opens the enclosure screen. Brush and mode are stored in the stack's Zoo data.
 * While a player holds it, the nearby-enclosure view is resent once per second.
 */
package com.torlevik.natureworkshop.keeper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "natureworkshop")
public class InvisibleFenceItem extends Item {

    public InvisibleFenceItem(Properties properties) {
        super(properties);
    }

    /**
     * The brush is a radius clamped to 0..2, giving a 1x1, 3x3 or 5x5 square of columns. A missing
     * value is 0.
     */
    public static int brush(ItemStack stack) {
        return Math.max(0, Math.min(2, com.torlevik.natureworkshop.zoo.Zoo.data(stack).getIntOr("Brush", 0)));
    }

    /**
     * useOn treats 1 as erase and anything else as paint, and a missing value is 0.
     */
    public static int mode(ItemStack stack) {
        return Math.max(0, Math.min(1, com.torlevik.natureworkshop.zoo.Zoo.data(stack).getIntOr("Mode", 0)));
    }

    static void settings(ItemStack stack, int brush, int mode) {
        // The settings are edited on a copy and written back whole through setData.
        CompoundTag tag = com.torlevik.natureworkshop.zoo.Zoo.data(stack).copy();
        tag.putInt("Brush", Math.max(0, Math.min(2, brush)));
        tag.putInt("Mode", Math.max(0, Math.min(2, mode)));
        com.torlevik.natureworkshop.zoo.Zoo.setData(stack, tag);
    }

    /**
     * The main hand is checked before the off hand; EMPTY is returned when neither holds the
     * fence.
     */
    static net.minecraft.world.item.ItemStack held(net.minecraft.world.entity.player.Player player) {
        if (player.getMainHandItem().getItem() instanceof InvisibleFenceItem)
            return player.getMainHandItem();
        if (player.getOffhandItem().getItem() instanceof InvisibleFenceItem)
            return player.getOffhandItem();
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client only reports success; all changes happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ServerLevel server = (ServerLevel) level;
        // Clicking a block's top uses that block. Clicking a side uses the block below the
        // neighbour on that face; a north face hit on a block at Y 64 gives the block north of it
        // at Y 63.
        BlockPos ground = ctx.getClickedFace() == Direction.UP
                ? ctx.getClickedPos()
                : ctx.getClickedPos().relative(ctx.getClickedFace()).below();
        int r = brush(ctx.getItemInHand());
        int mode = mode(ctx.getItemInHand());
        // Each key is the packed column from Enclosures.col and each value is that column's
        // surface height. Columns with no surface in range are left out.
        java.util.Map<Long, Integer> cells = new java.util.HashMap<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                Integer top = top(server, ground.getX() + dx, ground.getY(), ground.getZ() + dz);
                if (top != null) cells.put(Enclosures.col(ground.getX() + dx, ground.getZ() + dz), top);
            }
        // FAIL means no column under the brush had a usable surface.
        if (cells.isEmpty()) return InteractionResult.FAIL;
        var player = ctx.getPlayer();
        Enclosures all = Enclosures.get(server);
        // Sneaking or mode 1 erases, otherwise the cells are painted; paint returning null fails
        // the use.
        if ((player != null && player.isShiftKeyDown()) || mode == 1) {
            all.erase(cells.keySet());
            sound(level, ground, net.minecraft.sounds.SoundEvents.WOOL_BREAK, 1.2f);
        } else {
            if (all.paint(cells) == null) return InteractionResult.FAIL;
            sound(level, ground, net.minecraft.sounds.SoundEvents.WOOL_PLACE, 1.4f);
        }
        // The user receives the updated nearby view straight away rather than waiting for the
        // once-per-second refresh.
        if (player instanceof ServerPlayer sp) Keepers.open(sp, Enclosures.near(sp));
        return InteractionResult.CONSUME;
    }

    // Height just above the highest solid or fluid block with free space over it, searched from y+3 down to y-4.
    private static Integer top(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dy = 3; dy >= -4; dy--) {
            at.set(x, y + dy, z);
            BlockState here = level.getBlockState(at);
            // Air and blocks with neither a collision shape nor fluid are passed over as ground
            // candidates.
            if (here.isAir()) continue;
            if (here.getCollisionShape(level, at).isEmpty() && here.getFluidState().isEmpty()) continue;
            BlockState over = level.getBlockState(at.above());
            // The block above must have no collision shape. With solid ground at 64 and air at 65,
            // the search from 67 downward returns 65.
            if (!over.getCollisionShape(level, at.above()).isEmpty()) continue;
            return y + dy + 1;
        }
        return null;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // Entities that are not keeper animals fall through to normal handling.
        if (!Keepers.animal(target)) return InteractionResult.PASS;
        if (player.level() instanceof ServerLevel server) {
            Enclosures.Enclosure on = Enclosures.get(server).at(target.getX(), target.getZ());
            int tied = Enclosures.tiedTo(target);
            // A tied value of 0 or less means untied; an untied animal outside every enclosure
            // only gets a refusal sound.
            if (on == null && tied <= 0) {
                sound(server, target.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_NO, 1.0f);
                return InteractionResult.CONSUME;
            }
            // An animal is untied when it stands outside any enclosure or inside the one it is
            // tied to; otherwise it is tied to the enclosure it stands in. For example, tied to 3
            // while standing in 5 means it is retied to 5.
            boolean untie = tied > 0 && (on == null || Enclosures.get(server).get(tied) == on);
            Enclosures.tie(target, untie ? 0 : on.id());
            if (untie)
                server.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, target.getX(),
                        target.getY() + target.getBbHeight() + 0.3, target.getZ(), 6, 0.3, 0.2, 0.3, 0.0);
            else collar(server, target);
            sound(server, target.blockPosition(),
                    untie ? net.minecraft.sounds.SoundEvents.LEAD_UNTIED
                            : net.minecraft.sounds.SoundEvents.LEAD_TIED, untie ? 0.8f : 1.3f);
        }
        return InteractionResult.SUCCESS;
    }

    static void collar(ServerLevel server, Entity animal) {
        // Eighteen sparks sit 20 degrees apart on a ring at 72% of the body height, with radius
        // 0.6 of the width and at least 0.35. A count of 0 makes the offsets act as a direction,
        // so each spark flies outward at speed 0.08.
        double r = Math.max(0.35, animal.getBbWidth() * 0.6);
        double y = animal.getY() + animal.getBbHeight() * 0.72;
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2 / 18;
            double dx = Math.cos(a), dz = Math.sin(a);
            server.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    animal.getX() + dx * r, y, animal.getZ() + dz * r, 0, dx, 0.05, dz, 0.08);
        }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // Using the item in the air opens the full enclosure screen rather than the nearby view.
        if (player instanceof ServerPlayer sp) Keepers.open(sp, Enclosures.screen(sp));
        return InteractionResult.SUCCESS;
    }

    private static void sound(Level level, BlockPos at, net.minecraft.sounds.SoundEvent sound, float pitch) {
        // A null player sends the sound to every nearby listener, including the user, at volume
        // 0.7.
        level.playSound(null, at, sound, net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, pitch);
    }

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // This runs every 20 ticks for a server player holding the fence in either hand.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        if (!(player.getMainHandItem().getItem() instanceof InvisibleFenceItem)
                && !(player.getOffhandItem().getItem() instanceof InvisibleFenceItem)) return;
        Keepers.open(player, Enclosures.near(player));
    }
}
