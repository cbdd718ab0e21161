package com.torlevik.terrariums.block;

import com.torlevik.terrariums.tunnel.GlassArchBlock;
import com.torlevik.terrariums.world.ShapedWaterNews;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block holding thin glass panels on any of its six faces. Panels are added one face
 * at a time by clicking, removed one face at a time by breaking, and the block can be
 * waterlogged with a full or partial water level.
 */
public class GlassPanelBlock extends Block implements SimpleWaterloggedBlock {
  public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
  public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
  public static final BooleanProperty EAST = BlockStateProperties.EAST;
  public static final BooleanProperty WEST = BlockStateProperties.WEST;
  public static final BooleanProperty UP = BlockStateProperties.UP;
  public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
  public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
  /** Water level in eighths, 1..8; 8 is a full source. */
  public static final IntegerProperty WATER_DEPTH =
    IntegerProperty.create("water_depth", 1, 8);
  /** Panel thickness in pixels. */
  public static final float THICK = 1.0F;

  /**
   * These are the horizontal sides only, and their order settles ties. UP and DOWN never change
   * under rotation or mirroring.
   */
  private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
  /**
   * In looked, this order decides ties, because only a strictly nearer hit replaces the current
   * best.
   */
  private static final Direction[] ALL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP, Direction.DOWN};
  private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
  static {
    // Coordinates are in pixels from 0 to 16. Each panel is a THICK-deep slab lying against its
    // own face.
    SHAPES.put(Direction.NORTH, box(0, 0, 0, 16, 16, THICK));
    SHAPES.put(Direction.SOUTH, box(0, 0, 16 - THICK, 16, 16, 16));
    SHAPES.put(Direction.WEST, box(0, 0, 0, THICK, 16, 16));
    SHAPES.put(Direction.EAST, box(16 - THICK, 0, 0, 16, 16, 16));
    SHAPES.put(Direction.UP, box(0, 16 - THICK, 0, 16, 16, 16));
    SHAPES.put(Direction.DOWN, box(0, 0, 0, 16, THICK, 16));
  }

  /** Cached outline per state: the union of its panels. */
  private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

  public GlassPanelBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // The default state has no panels at all. getShape gives such a state the north panel outline.
    registerDefaultState(stateDefinition.any()
      .setValue(NORTH, false).setValue(SOUTH, false).setValue(EAST, false)
      .setValue(WEST, false).setValue(UP, false).setValue(DOWN, false)
      .setValue(WATERLOGGED, false)
      .setValue(WATER_DEPTH, 8));
  }

  public static BooleanProperty prop(Direction side) {
    return switch (side) {
      case NORTH -> NORTH;
      case SOUTH -> SOUTH;
      case EAST -> EAST;
      case WEST -> WEST;
      case UP -> UP;
      // The default branch covers DOWN.
      default -> DOWN;
    };
  }

  public static boolean has(BlockState state, Direction side) {
    return state.getValue(prop(side));
  }

  /** True when the block has a horizontal panel on its top or bottom face. */
  public static boolean flat(BlockState state) {
    return state.getValue(UP) || state.getValue(DOWN);
  }

  private static int count(BlockState state) {
    int n = 0;
    // The result ranges from 0 to 6.
    for (Direction s : ALL) if (state.getValue(prop(s))) n++;
    return n;
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(NORTH, SOUTH, EAST, WEST, UP, DOWN, WATERLOGGED, WATER_DEPTH);
  }

  @Override
  public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
    return shapes.computeIfAbsent(state, s -> {
      VoxelShape shape = Shapes.empty();
      for (Direction side : ALL) if (s.getValue(prop(side))) shape = Shapes.or(shape, SHAPES.get(side));
      // A state with no panels gets the north slab, so the outline is never empty.
      return shape.isEmpty() ? SHAPES.get(Direction.NORTH) : shape;
    });
  }

  // ==================================================================
  // Placing: click a wall to start a panel, click the block again to add one.
  // ==================================================================

  /**
   * The panel to add for this click, or null if nothing should be added. Flat panels
   * come from {@link #flatFor}; otherwise the clicked wall, or the free side nearest
   * the click when clicking the block itself.
   */
  @Nullable
  private static Direction sideFor(BlockPlaceContext ctx, @Nullable BlockState existing) {
    Direction face = ctx.getClickedFace();

    Direction flat = flatFor(ctx);
    if (flat != null) {
      // Nothing to add if that panel is already there.
      return existing != null && existing.getValue(prop(flat)) ? null : flat;
    }

    // When clicking a neighbour's wall, the panel goes on the side of the new block that faces the
    // clicked block. Example: clicking an east face puts a WEST panel into the new block.
    if (!ctx.replacingClickedOnBlock() && face.getAxis().isHorizontal()) {
      Direction side = face.getOpposite();
      return existing != null && existing.getValue(prop(side)) ? null : side;
    }

    // Clicking the block itself: the missing side nearest the click wins.
    BlockPos pos = ctx.getClickedPos();
    Vec3 hit = ctx.getClickLocation();
    // Clamped to 0..1 so a hit on the boundary does not give a negative distance.
    double fx = Math.max(0, Math.min(1, hit.x - pos.getX()));
    double fz = Math.max(0, Math.min(1, hit.z - pos.getZ()));
    Direction best = null;
    double near = Double.MAX_VALUE;
    // Each side is scored by its distance to that wall. Ties go to the earlier side in SIDES, so a
    // click at the exact centre picks NORTH. The result is null once all four sides are present.
    for (Direction side : SIDES) {
      if (existing != null && existing.getValue(prop(side))) continue;
      double d = switch (side) {
        case NORTH -> fz;
        case SOUTH -> 1 - fz;
        case WEST -> fx;
        default -> 1 - fx;
      };
      if (d < near) {
        near = d;
        best = side;
      }
    }
    return best;
  }

  /**
   * The flat panel this click asks for, or null. Sneaking always places a flat panel,
   * chosen by the clicked face or the click height. Without sneaking, a click on the
   * side of a flat panel or a flat-lying glass arch continues it at the same height.
   */
  @Nullable
  private static Direction flatFor(BlockPlaceContext ctx) {
    Direction face = ctx.getClickedFace();
    BlockPos pos = ctx.getClickedPos();
    double fy = ctx.getClickLocation().y - pos.getY();
    if (ctx.isSecondaryUseActive()) {
      // A sneaking click on the top or bottom of this panel block adds the panel on that same
      // face.
      if (ctx.replacingClickedOnBlock() && face.getAxis().isVertical()) return face;
      // Sneak on a side face: top or bottom by the click height.
      if (face == Direction.UP) return Direction.DOWN;
      if (face == Direction.DOWN) return Direction.UP;
      // Exactly half height counts as the lower half. For example, fy = 0.5 gives DOWN.
      return fy > 0.5 ? Direction.UP : Direction.DOWN;
    }
    // Without sneaking, only a horizontal face of a neighbouring block can continue a flat panel.
    if (face.getAxis().isHorizontal() && !ctx.replacingClickedOnBlock()) {
      // Continue the flat panel of the block clicked on, at the half that was clicked.
      BlockState from = ctx.getLevel().getBlockState(pos.relative(face.getOpposite()));
      if (from.getBlock() instanceof GlassPanelBlock) {
        // When the clicked block has both flat panels, the click height decides which one
        // continues.
        if (from.getValue(UP) && fy > 0.5) return Direction.UP;
        if (from.getValue(DOWN) && fy <= 0.5) return Direction.DOWN;
      }
      // A glass arch ending flat on this face continues at its own half.
      if (GlassArchBlock.flatTo(from, face))
        return from.getValue(GlassArchBlock.HALF) == Half.TOP
          ? Direction.UP : Direction.DOWN;
      return null;
    }
    return null;
  }

  @Nullable
  @Override
  public BlockState getStateForPlacement(BlockPlaceContext ctx) {
    // When a neighbour is clicked, this is whatever already fills the target space, such as air or
    // water.
    BlockState existing = ctx.getLevel().getBlockState(ctx.getClickedPos());
    boolean ours = existing.is(this);
    Direction side = sideFor(ctx, ours ? existing : null);
    if (side == null) return null;
    BlockState base = ours ? existing
      : defaultBlockState().setValue(WATERLOGGED, side != Direction.UP
          && ctx.getLevel().getFluidState(ctx.getClickedPos()).getType() == Fluids.WATER);
    return base.setValue(prop(side), true);
  }

  @Override
  public boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) {
    // Only this block's own item can add panels.
    if (!ctx.getItemInHand().is(asItem())) return false;
    // With all six panels present, nothing is left to add.
    if (count(state) >= 6) return false;
    // Sneak-click on a top or bottom face adds the panel on that face.
    if (ctx.isSecondaryUseActive() && ctx.replacingClickedOnBlock() && ctx.getClickedFace().getAxis().isVertical())
      return !state.getValue(prop(ctx.getClickedFace()));
    // Clicking the block itself only counts on a side face, strictly inside the block.
    if (ctx.replacingClickedOnBlock()) {
      Direction face = ctx.getClickedFace();
      if (!face.getAxis().isHorizontal()) return false;
      BlockPos pos = ctx.getClickedPos();
      Vec3 hit = ctx.getClickLocation();
      double fx = hit.x - pos.getX();
      double fz = hit.z - pos.getZ();
      // The 0.001 margin rejects clicks on the outer boundary of the block. Such a click places
      // into the neighbouring space instead.
      if (fx < 0.001 || fx > 0.999 || fz < 0.001 || fz > 0.999) return false;
    }
    return sideFor(ctx, state) != null;
  }

  // ==================================================================
  // Breaking: with more than one panel, only the panel looked at comes off.
  // ==================================================================

  @Override
  public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                     Player player,
                                     ItemStack toolStack, boolean willHarvest,
                                     FluidState fluid) {
    // With two or more panels, only the panel being looked at comes off. Returning false keeps the
    // rest of the block. If no panel is hit, or only one panel remains, the whole block breaks
    // normally.
    if (count(state) > 1) {
      Direction side = looked(state, pos, player);
      if (side != null) {
        playerWillDestroy(level, pos, state, player);
        // A creative-mode player gets no dropped panel.
        if (!level.isClientSide() && !player.getAbilities().instabuild)
          popResource(level, pos, new ItemStack(this));
        level.setBlock(pos, state.setValue(prop(side), false), Block.UPDATE_ALL);
        return false;
      }
    }
    return super.onDestroyedByPlayer(state, level, pos, player, toolStack, willHarvest, fluid);
  }

  /** The panel the player's view ray hits first, if any. */
  @Nullable
  private Direction looked(BlockState state, BlockPos pos, Player player) {
    Vec3 eye = player.getEyePosition();
    // The view ray reaches 8 blocks from the eye.
    Vec3 end = eye.add(player.getViewVector(1).scale(8));
    Direction best = null;
    double near = Double.MAX_VALUE;
    for (Direction side : ALL) {
      if (!state.getValue(prop(side))) continue;
      // Inflated by 0.001 so a ray that ends exactly on a thin slab's surface still clips it.
      AABB box = SHAPES.get(side).bounds().move(pos).inflate(1.0e-3);
      Optional<Vec3> hit = box.clip(eye, end);
      if (hit.isPresent() && hit.get().distanceToSqr(eye) < near) {
        near = hit.get().distanceToSqr(eye);
        best = side;
      }
    }
    return best;
  }

  /**
   * Where two panel blocks have panels on their shared wall, the face on the positive
   * side is skipped so the double wall is drawn once.
   */
  @Override
  public boolean skipRendering(BlockState state, BlockState adjacent, Direction dir) {
    // Only horizontal shared walls are merged; top and bottom double panels are both drawn.
    // Example: this block has an EAST panel and the block at x+1 has a WEST panel. This block
    // skips its east face, while the neighbour still draws its west face.
    if (dir.getAxis().isHorizontal() && dir.getAxisDirection() == Direction.AxisDirection.POSITIVE
        && adjacent.is(this) && has(state, dir) && has(adjacent, dir.getOpposite()))
      return true;
    return super.skipRendering(state, adjacent, dir);
  }

  // ==================================================================
  // Water: waterlogging with a depth, never through a top panel.
  // ==================================================================

  @Override
  public FluidState getFluidState(BlockState state) {
    // A full depth is a source; anything lower is flowing water of that level.
    if (!state.getValue(WATERLOGGED)) return super.getFluidState(state);
    int depth = state.getValue(WATER_DEPTH);
    return depth >= 8
      ? Fluids.WATER.getSource(false)
      : Fluids.WATER.getFlowing(depth, false);
  }

  /** Waterlogged with less than a full source. */
  public static boolean holdsShallow(BlockState state) {
    // The hasProperty checks let any block's state be passed in.
    return state.hasProperty(WATER_DEPTH) && state.hasProperty(WATERLOGGED)
      && state.getValue(WATERLOGGED) && state.getValue(WATER_DEPTH) < 8;
  }

  @Override
  public boolean canPlaceLiquid(@Nullable LivingEntity user, BlockGetter level, BlockPos pos,
                                BlockState state, Fluid fluid) {
    // A top panel keeps water out.
    return !state.getValue(UP) && SimpleWaterloggedBlock.super.canPlaceLiquid(user, level, pos, state, fluid);
  }

  @Override
  public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state,
                             FluidState fluid) {
    // This refuses when already waterlogged, under a top panel, or for any fluid other than water.
    if (state.getValue(WATERLOGGED) || state.getValue(UP)
        || fluid.getType() != Fluids.WATER) return false;
    if (!level.isClientSide()) {
      // Any accepted water becomes a full source, whatever the amount of the incoming fluid.
      level.setBlock(pos, state.setValue(WATERLOGGED, true).setValue(WATER_DEPTH, 8), Block.UPDATE_ALL);
      level.scheduleTick(pos, fluid.getType(), fluid.getType().getTickDelay(level));
    }
    return true;
  }

  @Override
  public ItemStack pickupBlock(@Nullable LivingEntity user, LevelAccessor level,
                               BlockPos pos, BlockState state) {
    if (!state.getValue(WATERLOGGED)) return ItemStack.EMPTY;
    // Resets the depth to 8 so a dry state matches the default.
    level.setBlock(pos, state.setValue(WATERLOGGED, false).setValue(WATER_DEPTH, 8), Block.UPDATE_ALL);
    if (level instanceof ServerLevel server)
      ShapedWaterNews.forget(server, pos);
    return new ItemStack(Items.WATER_BUCKET);
  }

  @Override
  protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                   BlockPos pos, Direction dir, BlockPos neighborPos,
                                   BlockState neighbor, RandomSource random) {
    // Only a full source schedules a water tick; shallow water stays as it is.
    if (state.getValue(WATERLOGGED) && state.getValue(WATER_DEPTH) >= 8)
      ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
    return super.updateShape(state, level, ticks, pos, dir, neighborPos, neighbor, random);
  }

  @Override
  protected boolean propagatesSkylightDown(BlockState state) {
    // A waterlogged block stops skylight from passing straight down through it.
    return !state.getValue(WATERLOGGED);
  }

  @Override
  public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
    return 1.0F; // no ambient-occlusion darkening
  }

  // ==================================================================
  // Rotating and mirroring the side panels.
  // ==================================================================

  @Override
  public BlockState rotate(BlockState state, Rotation rotation) {
    BlockState out = state;
    // Each value is read from the original state rather than from out, so a side already written
    // in this loop is not read back. UP and DOWN are left unchanged.
    for (Direction side : SIDES) out = out.setValue(prop(rotation.rotate(side)), state.getValue(prop(side)));
    return out;
  }

  @Override
  public BlockState mirror(BlockState state, Mirror mirror) {
    BlockState out = state;
    // Reads from the original state for the same reason as rotate, and likewise leaves UP and DOWN
    // alone.
    for (Direction side : SIDES) out = out.setValue(prop(mirror.mirror(side)), state.getValue(prop(side)));
    return out;
  }
}
