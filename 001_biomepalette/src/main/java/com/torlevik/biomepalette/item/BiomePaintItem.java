package com.torlevik.biomepalette.item;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.api.BlockStandIn;
import com.torlevik.biomepalette.client.screen.BiomePaintScreen;
import com.torlevik.biomepalette.tint.BiomeNames;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintableBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Paint tool that sets or clears biome tints. Without area it paints only the block that was hit.
 * With area it paints a sphere and fills whole water columns.
 */
public class BiomePaintItem extends Item {
    private final boolean area;

    public BiomePaintItem(Properties properties, boolean area) {
        super(properties);
        this.area = area;
    }

    public boolean isArea() {
        return area;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.biomepalette.paint.controls").withStyle(ChatFormatting.GRAY));
        if (!PaintToolData.configured(stack)) {
            tooltip.accept(Component.translatable("tooltip.biomepalette.paint.unconfigured"));
            return;
        }

        PaintToolData settings = PaintToolData.read(stack);
        tooltip.accept(settings.biome() == null
            ? Component.translatable("tooltip.biomepalette.paint.original")
            : BiomeNames.display(settings.biome()));
        if (area) {
            // Uses the same floor of 2 as painting. The config cap is not applied here, so the
            // shown radius can exceed the painted one.
            tooltip.accept(Component.translatable("tooltip.biomepalette.paint.radius", Math.max(2, settings.radius())));
        }
        // Single-block tools always show BOTH, whatever target is stored.
        tooltip.accept(Component.translatable("screen.biomepalette.paint.target." + (area ? settings.target() : PaintToolData.BOTH)));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;

        // The hit is cast again with Fluid.ANY instead of using the clicked block, so water can be
        // hit just as it is in use.
        return interact(context.getLevel(), player, context.getHand(),
                getPlayerPOVHitResult(context.getLevel(), player, ClipContext.Fluid.ANY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);
        return interact(level, player, hand, hit);
    }

    private InteractionResult interact(Level level, Player player, InteractionHand hand,
                                       BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use only opens the settings screen on the client and never paints, on either side.
        if (player.isShiftKeyDown()) {
            if (level.isClientSide()) BiomePaintScreen.open(hand);
            return InteractionResult.SUCCESS;
        }
        if (!PaintToolData.configured(stack) || hit.getType() == HitResult.Type.MISS) return InteractionResult.PASS;
        if (player.isSpectator() || !player.getAbilities().mayBuild) return InteractionResult.FAIL;
        if (area && player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
        // The client stops here with SUCCESS; all store changes happen on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sender)) {
            return InteractionResult.SUCCESS;
        }

        PaintToolData saved = PaintToolData.read(stack);
        PaintToolData settings = area
            ? saved
            : new PaintToolData(saved.biome(), 0, PaintToolData.BOTH, saved.blend());
        // A null biome means restoring the original tint. A non-null id must exist in this
        // server's registry.
        if (settings.biome() != null && !server.registryAccess()
                .lookupOrThrow(Registries.BIOME).containsKey(settings.biome())) {
            sender.sendSystemMessage(Component.translatable("message.biomepalette.missing_biome"), true);
            return InteractionResult.FAIL;
        }
        // Clamped to at least 2 and at most the config limit, e.g. stored 0 paints 2 and stored 8
        // with a limit of 5 paints 5. If the limit is below 2, the floor of 2 wins.
        int radius = area
            ? Math.max(2, Math.min(settings.radius(), BPConfig.CONFIG.maxPaintRadius.get()))
            : 0;
        int changed = 0;
        BlockPos center = hit.getBlockPos();
        ServerTintStore store = ServerTintStore.get(server);
        LongOpenHashSet visitedWater = new LongOpenHashSet();
        for (BlockPos cursor : BlockPos.betweenClosed(
                center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            // Trims the cube to a sphere by squared distance; with radius 0 only the center
            // remains.
            if (cursor.distSqr(center) > radius * radius) continue;
            if (!canPaint(server, sender, cursor, hit, stack)) continue;

            BlockState state = BlockStandIn.of(server, cursor, server.getBlockState(cursor));
            boolean water = state.getFluidState().is(FluidTags.WATER);
            // In area mode, water is painted as a whole vertical column from the first cell
            // reached, even where the column leaves the sphere.
            if (area && water && settings.target() != PaintToolData.BLOCKS) {
                // Water already filled by an earlier column is skipped; paintColumn records every
                // cell it paints in visitedWater.
                if (visitedWater.contains(cursor.asLong())) continue;
                changed += paintColumn(server, sender, cursor, hit, stack, settings, store, visitedWater);
                continue;
            }

            boolean blocks = TintableBlocks.canTint(state, sender.getUUID());
            boolean eligible = switch (settings.target()) {
                case PaintToolData.BLOCKS -> blocks && !water;
                case PaintToolData.WATER -> water;
                default -> blocks || water;
            };
            if (eligible) changed += setTint(store, cursor, settings.biome(), settings.blend());
        }
        // The 5-tick cooldown is set only for area tools, matching the check above.
        if (area) sender.getCooldowns().addCooldown(stack, 5);
        return InteractionResult.SUCCESS;
    }

    private static boolean canPaint(ServerLevel level, ServerPlayer player, BlockPos pos,
                                    BlockHitResult hit, ItemStack stack) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, hit.getDirection(), stack)) return false;
        BlockState state = BlockStandIn.of(level, pos, level.getBlockState(pos));
        // Blacklist entries are compared with the block's full registry id, e.g.
        // "minecraft:chest". Blocks with block entities also need allowBlockEntities.
        return !((List<?>) BPConfig.CONFIG.blacklist.get()).contains(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                && (!(state.getBlock() instanceof EntityBlock)
                || BPConfig.CONFIG.allowBlockEntities.get());
    }

    private static int setTint(ServerTintStore store, BlockPos pos, Identifier biome, int blend) {
        // An unchanged position returns 0 and is not rewritten. For a null biome, the stored blend
        // must be 0 to count as unchanged.
        if (Objects.equals(store.get(pos), biome)
                && store.blendAt(pos) == (biome == null ? 0 : blend)) return 0;
        // The stored key must be immutable, because pos may be the mutable cursor from
        // betweenClosed or paintColumn.
        store.set(pos.immutable(), biome, blend);
        return 1;
    }

    private static int paintColumn(ServerLevel level, ServerPlayer player, BlockPos seed,
                                   BlockHitResult hit, ItemStack stack, PaintToolData settings,
                                   ServerTintStore store, LongSet visited) {
        int changed = 0;
        // Walks down from the seed, then up from the cell above it, so the seed is painted once.
        for (int direction : new int[]{-1, 1}) {
            BlockPos.MutableBlockPos cursor = seed.mutable();
            if (direction == 1) cursor.move(0, 1, 0);
            while (canPaint(level, player, cursor, hit, stack)
                    && level.getBlockState(cursor).getFluidState().is(FluidTags.WATER)
                    && visited.add(cursor.asLong())) {
                changed += setTint(store, cursor, settings.biome(), settings.blend());
                cursor.move(0, direction, 0);
            }
        }
        return changed;
    }
}
