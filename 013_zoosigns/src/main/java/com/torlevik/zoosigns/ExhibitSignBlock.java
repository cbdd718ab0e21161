package com.torlevik.zoosigns;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * An exhibit sign that can be fixed to a wall, stand on the ground or hang from above. Its shape
 * depends on how it is placed and, for standing signs, on the board's stand and width.
 */
public class ExhibitSignBlock extends Block implements EntityBlock {

    /** The direction the sign faces. */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** True where the sign stands on the ground. */
    public static final BooleanProperty STANDING = BooleanProperty.create("standing");
    /** True where the sign hangs from above rather than standing on the ground. */
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");

    /** The wall-mounted board, one for each way the block can face. */
    private static final VoxelShape[] WALL = new VoxelShape[4];

    /** The board of a standing sign, one for each way it can face. */
    private static final VoxelShape[] STAND = new VoxelShape[4];

    /** The board of a hanging sign, one for each way it can face. */
    private static final VoxelShape[] HUNG = new VoxelShape[4];

    /** The lectern-style board of a standing sign, one for each way it can face. */
    private static final VoxelShape[] LECTERN = new VoxelShape[4];

    /** The post under a standing sign. */
    private static final VoxelShape POST;

    static {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Each horizontal direction has its own 0 to 3 index. getShape looks up all four shape
            // arrays with the same index.
            int index = direction.get2DDataValue();
            // The wall board lies against the side opposite its facing, where the supporting block
            // is. Facing NORTH puts the 1.5-pixel slab at z 14.5 to 16. The default branch covers
            // EAST.
            WALL[index] = switch (direction) {
                case NORTH -> box(0.0, 0.0, 14.5, 16.0, 16.0, 16.0);
                case SOUTH -> box(0.0, 0.0, 0.0, 16.0, 16.0, 1.5);
                case WEST -> box(14.5, 0.0, 0.0, 16.0, 16.0, 16.0);
                default -> box(0.0, 0.0, 0.0, 1.5, 16.0, 16.0);
            };
            // A standing board fills the upper half of the block.
            STAND[index] = direction.getAxis() == Direction.Axis.Z
                    ? box(0.0, 8.0, 7.25, 16.0, 16.0, 8.75)
                    : box(7.25, 8.0, 0.0, 8.75, 16.0, 16.0);
            // A hanging board stops short of the top of the block.
            HUNG[index] = direction.getAxis() == Direction.Axis.Z
                    ? box(0.0, 0.0, 7.25, 16.0, 13.0, 8.75)
                    : box(7.25, 0.0, 0.0, 8.75, 13.0, 16.0);
            // A lectern board is a thick slab near the top of the block.
            LECTERN[index] = direction.getAxis() == Direction.Axis.Z
                    ? box(0.0, 10.0, 3.0, 16.0, 15.0, 13.0)
                    : box(3.0, 10.0, 0.0, 13.0, 15.0, 16.0);
        }
        // The post is centred and 1.5 pixels square. It rises to y 8, where the standing board
        // starts.
        POST = box(7.25, 0.0, 7.25, 8.75, 8.0, 8.75);
    }

    /**
     * @param properties The block properties to build this sign from.
     */
    public ExhibitSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The state definition is built during super(), so all three properties can be set here.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(STANDING, false)
                .setValue(HANGING, false));
    }

    /** {@inheritDoc} */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, STANDING, HANGING});
    }

    /** {@inheritDoc} */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points from the clicked block towards the new one. A wall sign
        // therefore faces away from its wall, and both flags stay false.
        Direction side = context.getClickedFace();
        if (side.getAxis().isHorizontal()) {
            // Clicked the side of a block: fix the sign to that wall, facing out from it.
            return defaultBlockState().setValue(FACING, side).setValue(STANDING, false);
        }
        // Clicked the top or bottom of a block: stand it up or hang it, facing the player.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        // DOWN means the underside of the block above was clicked, so the sign hangs. UP means it
        // stands. Placement never sets both flags.
        return side == Direction.DOWN
                ? state.setValue(HANGING, true)
                : state.setValue(STANDING, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The item data is applied on the server only. The entity's changed() then passes it on to
        // clients.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ExhibitSignBlockEntity entity) {
            entity.fromItem(Zoo.data(stack));
        }
    }

    /** {@inheritDoc} */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int index = state.getValue(FACING).get2DDataValue();
        // HANGING is checked before STANDING, so a state with both flags set takes the hanging
        // shape.
        if (state.getValue(HANGING)) {
            return HUNG[index];
        }
        if (!state.getValue(STANDING)) {
            return WALL[index];
        }
        // When no sign entity is found here, the board is treated as one wide, with a post and no
        // lectern.
        ExhibitSignBlockEntity entity = level.getBlockEntity(pos) instanceof ExhibitSignBlockEntity sign ? sign : null;
        // Stand 1 is the lectern, which always sits on a post.
        if (entity != null && entity.stand() == 1) {
            // The lectern shape is used whatever the board width.
            return Shapes.or(LECTERN[index], POST);
        }
        // Only a one-wide standing board gets a post under it.
        boolean narrow = entity == null || entity.width() == 1;
        // Boards two or three blocks wide have no post in their shape.
        return narrow ? Shapes.or(STAND[index], POST) : STAND[index];
    }

    /** {@inheritDoc} */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The board and the text are drawn by the block entity renderer, so the block itself draws
        // nothing and takes no part in chunk meshing.
        return RenderShape.INVISIBLE;
    }

    /** {@inheritDoc} */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /** {@inheritDoc} */
    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** {@inheritDoc} */
    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ExhibitSignBlockEntity(pos, state);
    }
}
