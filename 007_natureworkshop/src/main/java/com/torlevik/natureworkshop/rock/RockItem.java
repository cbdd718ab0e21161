package com.torlevik.natureworkshop.rock;

import com.torlevik.natureworkshop.rock.client.RockClient;
import com.torlevik.natureworkshop.zoo.Zoo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/// A rock you hold: stone, size, and shape live in the item's data. Using it on a
/// block places a rock into a rock cell; sneak-using it on a block samples that
/// block's stone; using it without a target opens the tray.
public class RockItem extends Item {

    public RockItem(Properties properties) {
        super(properties);
    }

    // --- The data ------------------------------------------------------------------------------

    /// The stone this rock is made of, normalised through {@link Rocks#stone(String)}.
    public static String stone(ItemStack stack) {
        // The stored stone is normalised on every read.
        return Rocks.stone(Zoo.data(stack).getStringOr("Stone", ""));
    }

    public static int size(ItemStack stack) {
        CompoundTag t = Zoo.data(stack);
        // A missing Size means 3; a stored one is clamped to 2..16, so 40 reads as 16.
        return t.contains("Size") ? Math.max(2, Math.min(16, t.getIntOr("Size", 0))) : 3;
    }

    public static int shape(ItemStack stack) {
        // Wrapped into the known shapes, just as the block entity does on load.
        return Math.floorMod(Zoo.data(stack).getIntOr("Shape", 0), RockShapes.NAMES.length);
    }

    /// One rock as an item: the stone, size, and shape of a rock taken from a cell.
    public static ItemStack of(RockShapes.Rock rock) {
        // Stone, size and shape carry over; the rock's position and yaw are lost.
        ItemStack stack = new ItemStack(Rocks.ROCK_ITEM.get());
        set(stack, rock.stone(), rock.size(), rock.shape());
        return stack;
    }

    /**
     * A fresh tag holding only these three keys, clamped and wrapped like the reads above.
     */
    public static void set(ItemStack stack, String stone, int size, int shape) {
        CompoundTag t = new CompoundTag();
        t.putString("Stone", Rocks.stone(stone));
        t.putInt("Size", Math.max(2, Math.min(16, size)));
        t.putInt("Shape", Math.floorMod(shape, RockShapes.NAMES.length));
        Zoo.setData(stack, t);
    }


    @Override
    public Component getName(ItemStack stack) {
        Block block = Rocks.stoneBlock(stone(stack));
        return Component.translatable("item.natureworkshop.rockwork.of", block.getName(),
                Component.translatable("item.natureworkshop.rockwork.shape." + RockShapes.NAMES[shape(stack)]));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The tray opens on the client only, and is told whether the main hand holds the rock.
        if (level.isClientSide()) RockClient.openTray(hand == InteractionHand.MAIN_HAND);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();

        // Sneak-click to sample the clicked block's stone into the item.
        if (player != null && player.isShiftKeyDown()) {
            BlockState sample = level.getBlockState(ctx.getClickedPos());
            // FAIL for any block that can't serve as a stone.
            if (!Rocks.usable(sample.getBlock())) return InteractionResult.FAIL;
            if (!level.isClientSide()) {
                ItemStack stack = ctx.getItemInHand();
                set(stack, BuiltInRegistries.BLOCK.getKey(sample.getBlock()).toString(), size(stack), shape(stack));
                level.playSound(null, ctx.getClickedPos(), SoundEvents.STONE_HIT, SoundSource.PLAYERS, 0.7F, 1.4F);
            }
            return InteractionResult.SUCCESS;
        }

        // Nudge the click point just off the clicked face to find the cell the
        // rock goes into.
        Direction face = ctx.getClickedFace();
        // The nudge matters for the faces that point down or inward: a click on the bottom face of
        // a block at y 64 sits at 64.0, moves to 63.998, and lands in cell 63.
        Vec3 p = ctx.getClickLocation().add(face.getStepX() * 0.002, face.getStepY() * 0.002, face.getStepZ() * 0.002);
        BlockPos space = BlockPos.containing(p);
        BlockState there = level.getBlockState(space);
        boolean rocks = there.getBlock() instanceof RockBlock;
        // The target must be an existing rock cell or a replaceable block.
        if (!rocks && !there.canBeReplaced()) return InteractionResult.FAIL;
        if (level.isClientSide()) return InteractionResult.SUCCESS; // client assumes success; the server syncs the cell

        // The rock lands where the click points, kept inside the cell; on an
        // existing pile it sits on top of whatever rocks are already there.
        float x = Math.round((p.x - space.getX()) * 16f);
        float z = Math.round((p.z - space.getZ()) * 16f);
        x = Math.max(1, Math.min(15, x));
        z = Math.max(1, Math.min(15, z));
        // Only a click on an upward face gives a height; any other face starts from the ground.
        float y = face == Direction.UP ? (float) Math.max(0, (p.y - space.getY()) * 16f) : 0f;
        RockBlockEntity holder = null;

        if (rocks && level.getBlockEntity(space) instanceof RockBlockEntity be) {
            holder = be;
            // A side click on a pile lifts the rock to the pile's top at that point; a top click
            // keeps the height that was clicked.
            y = Math.max(y, face == Direction.UP ? 0 : be.top(x, z));
        }

        if (holder == null) {
            // A fresh cell needs something beneath it to rest on.
            if (!level.getBlockState(space.below()).isFaceSturdy(level, space.below(), Direction.UP)
                    && !(level.getBlockState(space.below()).getBlock() instanceof RockBlock)
                    && level.getBlockState(space.below()).canBeReplaced()) {
                return InteractionResult.FAIL;
            }
            level.setBlock(space, Rocks.ROCK.get().defaultBlockState(), Block.UPDATE_ALL);
            // The block may not have been set, or may carry no rock entity; then nothing is
            // placed.
            if (!(level.getBlockEntity(space) instanceof RockBlockEntity fresh)) return InteractionResult.FAIL;
            holder = fresh;
        }

        // Each rock faces the way the player looks, give or take fifteen degrees.
        float facing = player == null ? 0 : player.getYRot();
        // A random offset in -15..15 degrees around the player's facing.
        float yaw = facing + (level.getRandom().nextFloat() - 0.5f) * 30f;
        ItemStack stack = ctx.getItemInHand();
        // Height is rounded to half sixteenths: 3.3 becomes 3.5. add() refuses when the cell
        // already holds MAX rocks.
        if (!holder.add(new RockShapes.Rock(x, Math.round(y * 2f) / 2f, z, size(stack), yaw,
                shape(stack), stone(stack)))) {
            return InteractionResult.FAIL;
        }
        // Creative players keep the stack, and so does a use with no player.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Smaller rocks sound higher: size 2 plays at 1.42, size 16 at 1.0.
        level.playSound(null, space, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.8F,
                1.0F + (16 - size(stack)) * 0.03F);
        // The server reports CONSUME after placing, while the client has already returned SUCCESS.
        return InteractionResult.CONSUME;
    }

}
