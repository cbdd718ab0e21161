/*
 * Gives the tinting table its right-click behaviour. An empty-hand use on the server opens a
 * tinting table menu, built by getMenuProvider and tied to this block's level and position. The
 * client side only reports success.
 */
package com.torlevik.biomepalette.block;

import com.torlevik.biomepalette.menu.TintingTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class TintingTableBlock extends Block {

    private static final Component CONTAINER_TITLE =
            Component.translatable("container.biomepalette.tinting_table");

    public TintingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client answers at once so the hand swings. The menu itself is opened only on the
        // server, which then sends it to the client.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        player.openMenu(state.getMenuProvider(level, pos));
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // A fresh provider is made per call. Its factory gives each opened menu a
        // ContainerLevelAccess for this exact level and position, and the menu is titled by the
        // translatable key above.
        return new SimpleMenuProvider(
                (id, inventory, player) -> new TintingTableMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                CONTAINER_TITLE);
    }
}
