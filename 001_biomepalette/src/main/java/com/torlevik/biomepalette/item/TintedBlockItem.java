/*
 * Places the block a tinted item stands for and records a biome tint at the placed position. useOn
 * reads the source item and the biome from the held stack and places the source block through a
 * one-item proxy stack. Only if that placement consumes the action does it apply the tint and
 * shrink the held stack. On the server the tint goes into the level's ServerTintStore and
 * TintPlacements; on the client it goes into ClientTintStore. The name and tooltip show the
 * biome's display name, and the raw id is added for advanced tooltips.
 */
package com.torlevik.biomepalette.item;

import com.torlevik.biomepalette.BPDebug;
import com.torlevik.biomepalette.client.ClientTintStore;
import com.torlevik.biomepalette.tint.BiomeNames;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintPlacements;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class TintedBlockItem extends Item {
    public TintedBlockItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack held = context.getItemInHand();
        Item source = TintData.sourceItem(held);
        Identifier biome = TintData.biome(held);
        // A stack whose source is not a block item, or that has no biome, passes so that other
        // handling can run.
        if (!(source instanceof BlockItem sourceBlockItem) || biome == null) {
            return InteractionResult.PASS;
        }

        Level level = context.getLevel();
        Player player = context.getPlayer();
        // Rebuilt from the use context so that a BlockPlaceContext can be made around the proxy
        // stack.
        BlockHitResult hit = new BlockHitResult(
            context.getClickLocation(),
            context.getClickedFace(),
            context.getClickedPos(),
            context.isInside()
        );
        // A separate one-item stack of the source item, so the source BlockItem's placement sees
        // its own item and anything it does to the proxy leaves the held stack untouched.
        ItemStack proxy = new ItemStack(source, 1);
        BlockPlaceContext placeContext = new BlockPlaceContext(level, player,
            context.getHand(), proxy, hit);
        InteractionResult result = sourceBlockItem.place(placeContext);
        // A placement that does not consume the action returns without tinting or using up the
        // item.
        if (!result.consumesAction()) return result;

        // Uses the position where the block actually went. This is the clicked block if it was
        // replaced, otherwise the neighbour on the clicked face.
        applyTint(level, placeContext.getClickedPos(), biome, TintData.blend(held));

        // The stack shrinks outside creative mode, and also when there is no player.
        if (player == null || !player.getAbilities().instabuild) held.shrink(1);
        return result;
    }

    // Server: record the tint in the level's store and mark the placement.
    // Client: put it into the client store so the placed block shows it right away.
    // The upper half of a double block gets the same tint.
    private static void applyTint(Level level, BlockPos pos, Identifier biome, int blend) {
        if (level instanceof ServerLevel serverLevel) {
            ServerTintStore store = ServerTintStore.get(serverLevel);
            store.set(pos, biome, blend);
            TintPlacements.mark(pos);
            BPDebug.trace("place-server", "stored %s at %s", biome, pos);
            BlockPos second = secondHalfOf(level, pos);
            if (second != null) {
                store.set(second, biome, blend);
                TintPlacements.mark(second);
            }
        } else if (level.isClientSide() && FMLEnvironment.getDist() == Dist.CLIENT) {
            BPDebug.trace("place-client", "applied %s at %s", biome, pos);
            ClientTintStore.put(pos, biome, blend);
            BlockPos second = secondHalfOf(level, pos);
            if (second != null) {
                ClientTintStore.put(second, biome, blend);
            }
        }
    }

    // Upper half above a lower double-block half at pos, or null if there is none.
    @Nullable
    private static BlockPos secondHalfOf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER) {
            return null;
        }
        BlockPos above = pos.above();
        // Only the block type is compared; the upper block's own half value is not checked.
        return level.getBlockState(above).is(state.getBlock()) ? above : null;
    }

    @Override
    public Component getName(ItemStack stack) {
        Item source = TintData.sourceItem(stack);
        Identifier biome = TintData.biome(stack);
        // Without a source item or a biome, the default item name is used.
        if (source == null || biome == null) return super.getName(stack);
        // The translation gets the biome's display name first and the source item's hover name
        // second.
        return Component.translatable("item.biomepalette.tinted_block.named",
            BiomeNames.display(biome), new ItemStack(source).getHoverName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        Identifier biome = TintData.biome(stack);
        if (biome != null) {
            tooltip.accept(Component.translatable("tooltip.biomepalette.tinted_from",
                    BiomeNames.display(biome)).withStyle(ChatFormatting.GRAY));
        }
        // The raw namespaced id is added only for advanced tooltips, below the display-name line.
        if (flag.isAdvanced() && biome != null) {
            tooltip.accept(Component.literal(biome.toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
