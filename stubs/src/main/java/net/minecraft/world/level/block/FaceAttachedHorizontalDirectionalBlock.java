// Stand-in for Minecraft's FaceAttachedHorizontalDirectionalBlock (not served here): a block on a floor, wall or ceiling, facing horizontally.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = EnumProperty.create("face", AttachFace.class);

    protected FaceAttachedHorizontalDirectionalBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        if (clicked == Direction.UP) return defaultBlockState().setValue(FACE, AttachFace.FLOOR).setValue(FACING, context.getHorizontalDirection());
        if (clicked == Direction.DOWN) return defaultBlockState().setValue(FACE, AttachFace.CEILING).setValue(FACING, context.getHorizontalDirection());
        // Uses the clicked face alone, unchecked; Minecraft tries each looking direction, keeping
        // the first placement that can survive.
        return defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, clicked);
    }
}
