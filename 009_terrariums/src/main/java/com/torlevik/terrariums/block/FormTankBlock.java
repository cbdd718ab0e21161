package com.torlevik.terrariums.block;

import com.torlevik.terrariums.GlobeEditing;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.item.TankItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A tank whose shape comes from a {@link TankForm}. It faces the player when placed,
 * joins with neighbouring tanks of the same block and facing along the axes its form
 * allows, and can be shaken by clicking above {@link TankForm#shakesAbove()}.
 */
public class FormTankBlock extends TerrariumBlock {
  /** Which way the tank faces; the form's axes turn with it. */
  public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

  /**
   * Fixed per block instance. Tanks of different forms are different blocks, so they never join
   * each other.
   */
  private final TankForm form;

  public FormTankBlock(BlockBehaviour.Properties properties, TankForm form) {
    super(properties, form.isAquarium());
    this.form = form;
    // Only FACING and HANGING are set here. The connection properties keep whatever the inherited
    // default state gives them.
    registerDefaultState(defaultBlockState()
      .setValue(FACING, Direction.NORTH)
      .setValue(HANGING, false));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // This does not call super, so every property the class reads must be listed here. That
    // includes OPEN and the six sides.
    builder.add(FACING, OPEN, NORTH, SOUTH, EAST, WEST, UP, DOWN, HANGING);
  }

  /** Vanilla hanging property; only set on placement for forms that {@link TankForm#hangs() hang}. */
  public static final BooleanProperty HANGING = BlockStateProperties.HANGING;

  /**
   * False for any state without the property, so any block's state can be passed in.
   */
  public static boolean hanging(BlockState state) {
    return state.hasProperty(HANGING) && state.getValue(HANGING);
  }

  /**
   * Falls back to NORTH for states without FACING, matching the default facing.
   */
  public static Direction facing(BlockState state) {
    return state.hasProperty(FACING) ? state.getValue(FACING) : Direction.NORTH;
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext ctx) {
    BlockState state = super.getStateForPlacement(ctx);
    // A null from the superclass rejects the placement, and that rejection is kept.
    if (state == null) return null;
    // Face the player; hang when placed against the underside of a block.
    state = state.setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    // Non-hanging forms keep the default HANGING=false whatever face was clicked.
    if (form.hangs()) state = state.setValue(HANGING, ctx.getClickedFace() == Direction.DOWN);
    // If either the placed tank or a neighbour stands alone, that side stays unjoined.
    boolean alone = TankItem.placesAlone(ctx.getItemInHand());
    // Join each neighbour that accepts a joint, unless this tank or the neighbour stands alone.
    for (Direction dir : Direction.values()) {
      BlockPos neighbor = ctx.getClickedPos().relative(dir);
      // FACING must already be set before this loop, because joinsToward compares the two facings.
      // The loop itself changes only connection properties, which joinsToward never reads.
      state = state.setValue(prop(dir),
        !alone && !alone(ctx.getLevel(), neighbor)
          && joinsToward(state, dir, ctx.getLevel().getBlockState(neighbor)));
    }
    return state;
  }

  @Override
  protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                   BlockPos pos, Direction dir, BlockPos neighborPos,
                                   BlockState neighbor, RandomSource random) {
    // Connections follow the form's joints rather than the generic terrarium test.
    return state.setValue(prop(dir), joinsToward(state, dir, neighbor) && mayJoin(level, pos, neighborPos));
  }

  /**
   * Joins a tank of the same block with the same facing, when the form allows joining
   * along the design axis of that direction.
   */
  public boolean joinsToward(BlockState state, Direction dir, BlockState neighbor) {
    // Requires the same block instance and an identical facing. Two tanks facing opposite ways do
    // not join, even along a shared axis.
    return neighbor.is(this) && facing(neighbor) == facing(state)
      && form.joinsAlong(designAxis(facing(state), dir.getAxis()));
  }

  /**
   * The axis a world axis plays as on the tank's design: Y stays Y, and X and Z swap
   * when the tank faces along X.
   */
  public static Direction.Axis designAxis(Direction facing, Direction.Axis world) {
    // Example: facing EAST, world X becomes design Z and world Z becomes design X. Facing SOUTH,
    // both stay as they are.
    if (world == Direction.Axis.Y || facing.getAxis() == Direction.Axis.Z) return world;
    return world == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
  }

  public TankForm form() {
    return form;
  }

  // ==================================================================
  // Shaking: a click above the form's shake height shakes the tank,
  // a click below it opens the globe editor.
  // ==================================================================

  private static final int SHAKE = 7;

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level,
      BlockPos pos, Player player, BlockHitResult hit) {
    // A negative height turns off both shaking and the globe editor, and the click goes to the
    // superclass. The height is in pixels, so y is scaled by 16 below. Example: above = 10 and a
    // click at y = 0.75 gives 12 px, which shakes.
    float above = form.shakesAbove();
    if (above >= 0) {
      double y = hit.getLocation().y - pos.getY();
      // A sneaking click skips both branches and falls through to the superclass.
      boolean onGlass = !player.isShiftKeyDown();
      // A click at or below the height opens the editor unless it lands on a plate. Only the
      // client opens the editor, but both sides report SUCCESS.
      if (onGlass && y * 16.0 <= above && level.getBlockEntity(pos) instanceof TerrariumBlockEntity tank
          && !PlatePlacement.clicked(tank, pos, hit.getLocation())) {
        if (level.isClientSide()) GlobeEditing.open(pos);
        return InteractionResult.SUCCESS;
      }
      if (onGlass && y * 16.0 > above) {
        // Only the server sends the block event and plays the sounds. The event reaches clients
        // through triggerEvent with id SHAKE.
        if (!level.isClientSide()) {
          level.blockEvent(pos, this, SHAKE, 0);
          // The chime pitch varies between 1.1 and 1.4.
          level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.BLOCKS, 0.9F, 1.1F + level.getRandom().nextFloat() * 0.3F);
          level.playSound(null, pos, SoundEvents.BUCKET_EMPTY,
            SoundSource.BLOCKS, 0.25F, 1.7F);
        }
        return InteractionResult.SUCCESS;
      }
    }
    return super.useWithoutItem(state, level, pos, player, hit);
  }

  @Override
  protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
    // Event ids other than SHAKE belong to the superclass.
    if (id != SHAKE) return super.triggerEvent(state, level, pos, id, param);
    // Only clients record the shake. Both sides still return true to show the event was handled.
    if (level.isClientSide() && level.getBlockEntity(pos) instanceof TerrariumBlockEntity tank) {
      tank.shakenAt = level.getGameTime();
      tank.shakes++;
    }
    return true;
  }

  /**
   * Used without a state, so both orientations are tried: facing along Z keeps the axis, and
   * facing along X swaps X and Z. A vertical direction tests Y in both cases.
   */
  @Override
  public boolean joinsToward(Direction dir) {
    // Joins along the form's axes in either horizontal orientation.
    return this.form.joinsAlong(dir.getAxis())
      || this.form.joinsAlong(designAxis(Direction.EAST, dir.getAxis()));
  }
}
