package com.torlevik.natureworkshop.perch;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.perch.client.PerchClient;

import java.lang.reflect.Field;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Perch event handlers: the perch goal for mobs, bat crevice roosting, and
 *  dressing perches by right-click. */
@EventBusSubscriber(modid = "natureworkshop")
public final class PerchEvents {
  private PerchEvents() {}

  /** Entity tag of birds that use perches. */
  public static final TagKey<EntityType<?>> PERCHING_BIRDS =
      TagKey.create(Registries.ENTITY_TYPE, NatureWorkshop.id("perching_birds"));

  // Looked up by reflection once, on first use.
  private static Field goals;
  private static Field batTarget;
  private static boolean batTargetLooked;

  /** A bat heading for a crevice: the crevice, the quarter-block claimed
   *  there, and the ticks spent homing so far. */
  private record Homing(BlockPos crevice, int quarter, int[] ticks) {}

  private static final java.util.Map<Bat, Homing> HOMING = new java.util.WeakHashMap<>();
  /** Bats roosting in a crevice (+ ticks until they drop or flit off). */
  private static final java.util.Map<Bat, int[]> HANGING = new java.util.WeakHashMap<>();
  /** Bats that left a post or crevice, and the game time they're away until. */
  private static final java.util.Map<Bat, Long> AWAY = new java.util.WeakHashMap<>();
  /** Each bat's last crevice roost. */
  private static final java.util.Map<Bat, BlockPos> ROOST = new java.util.WeakHashMap<>();

  private static final double ROAM = 20.0;
  private static final double HOMEWARD = 64.0;

  /** Gives every pathfinding mob the perch goal. */
  @SubscribeEvent
  public static void onJoin(EntityJoinLevelEvent event) {
    // Only the server side gets the goal; any mob that is not a PathfinderMob is left alone.
    if (event.getLevel().isClientSide()
        || !(event.getEntity() instanceof net.minecraft.world.entity.PathfinderMob mob)) return;
    net.minecraft.world.entity.ai.goal.GoalSelector selector = goalsOf(mob);
    // Priority 2; if the selector field can't be reached, the mob simply joins without the goal.
    if (selector != null) selector.addGoal(2, new PerchGoal(mob));
  }

  /**
   * Finds the mob's goal selector by reflection. The field is cached once found; while nothing is
   * found, null is returned and the search runs again on the next call.
   */
  private static net.minecraft.world.entity.ai.goal.GoalSelector goalsOf(net.minecraft.world.entity.Mob mob) {
    try {
      if (goals == null) {
        // Tried by name first, then by the first declared field of type GoalSelector.
        for (String name : new String[] {"goalSelector", "f_21345_"}) {
          try { goals = Mob.class.getDeclaredField(name); break; }
          catch (NoSuchFieldException ignored) {}
        }
        if (goals == null) for (Field f : Mob.class.getDeclaredFields())
          if (f.getType() == net.minecraft.world.entity.ai.goal.GoalSelector.class) { goals = f; break; }
        if (goals == null) return null;
        goals.setAccessible(true);
      }
      Object value = goals.get(mob);
      if (!(value instanceof net.minecraft.world.entity.ai.goal.GoalSelector selector)) return null;
      return selector;
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return null;
    }
  }

  /** Bat crevice roosting: hanging bats count down their stay, flying bats
   *  now and then look for a free crevice (or their old roost) and are
   *  steered into a free quarter of it; bats that leave keep away for a
   *  while before looking again. */
  @SubscribeEvent
  public static void onTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
    // Bat roosting state is kept only on the server.
    if (!(event.getEntity() instanceof Bat bat) || bat.level().isClientSide()) return;

    int[] hung = HANGING.get(bat);
    // A hanging bat skips everything below, so it never homes or steers while it hangs.
    if (hung != null) {
      // A woken bat leaves; otherwise it hangs until its stay runs out.
      if (!bat.isResting()) { HANGING.remove(bat); leave(bat); return; }
      // The stay counts down once per tick; at zero the bat is woken and sent off.
      if (--hung[0] <= 0) { bat.setResting(false); HANGING.remove(bat); leave(bat); }
      return;
    }

    Long away = AWAY.get(bat);
    boolean keepingAway = away != null && bat.level().getGameTime() < away;
    // Resting in a crevice: start hanging there, unless it is keeping away.
    if (bat.isResting()
        && bat.level().getBlockState(bat.blockPosition()).getBlock() instanceof CreviceBlock) {
      // A bat still keeping away is woken rather than allowed to hang.
      if (keepingAway) { bat.setResting(false); return; }
      // Staggered by entity id, so bats check only every 40 ticks and not all on the same tick.
      if ((bat.tickCount + bat.getId()) % 40 == 0) {
        PerchSpots.Spot here = PerchSpots.spot(bat.level(), bat.blockPosition());
        if (here != null) {
          HANGING.put(bat, new int[] {stayTicks(bat, here)});
          roosts(bat, bat.blockPosition()); // a crevice brings it home
        }
        // Returning here keeps a resting bat out of the homing check below, which would drop its
        // homing.
        return;
      }
    }
    Homing home = HOMING.get(bat);
    if (home == null) {
      // Far from its roost: steer back toward it.
      BlockPos roost = ROOST.get(bat);
      if (roost != null && !bat.isResting() && (bat.tickCount + bat.getId()) % 10 == 0
          && horizontal(bat, roost) > 400.0) {
        aim(bat, near(bat, roost));
      }
      if (bat.isResting() || (bat.tickCount + bat.getId()) % 40 != 0
          || bat.getRandom().nextInt(5) != 0) return;
      if (keepingAway) return; // still keeping away
      AWAY.remove(bat); // cooldown over
      // A free crevice nearby, else the remembered roost if it is close enough.
      java.util.function.Predicate<BlockPos> claimable = p -> freeQuarter(bat.level(), p, bat) >= 0;
      BlockPos crevice = PerchSpots.anyFor(bat.level(), bat, true)
          ? PerchSpots.claimNear(bat.level(), bat, true, claimable)
          : null;
      // The old roost is a fallback only within 64 blocks horizontally, while its spot still hosts
      // bats and has a free quarter.
      if (crevice == null && roost != null && horizontal(bat, roost) <= 64 * 64) {
        PerchSpots.Spot spot = PerchSpots.spot(bat.level(), roost);
        if (spot != null && spot.bats() && freeQuarter(bat.level(), roost, bat) >= 0) crevice = roost;
      }
      if (crevice == null) return; // pure wandering life for this one
      home = new Homing(crevice, freeQuarter(bat.level(), crevice, bat), new int[1]);
      HOMING.put(bat, home);
    }
    BlockPos crevice = home.crevice();
    PerchSpots.Spot spot = PerchSpots.spot(bat.level(), crevice);
    // 12 * 50 = 600 ticks. Homing ends when the spot is gone, the bat rests, or it times out.
    if (spot == null || bat.isResting() || ++home.ticks()[0] > 12 * 50) { // 30s
      HOMING.remove(bat);
      // A resting bat that gave up stays where it is; a flying one keeps away for a while.
      if (!bat.isResting()) AWAY.put(bat, bat.level().getGameTime() + 200);
      return;
    }
    // Hanging point: the claimed quarter, at the top of the crevice cell.
    net.minecraft.world.phys.Vec3 hang = new net.minecraft.world.phys.Vec3(
        crevice.getX() + ((home.quarter() & 1) == 0 ? 0.3 : 0.7),
        crevice.getY() + 1.0 - bat.getBbHeight(),
        crevice.getZ() + ((home.quarter() & 2) == 0 ? 0.3 : 0.7));
    net.minecraft.world.phys.Vec3 to = hang.subtract(bat.position());
    // Within 0.45 blocks it is snapped in place. Beyond 2.5 blocks it is only aimed.
    if (to.lengthSqr() < 0.45 * 0.45) {
      // Close enough: settle explicitly.
      bat.setPos(hang);
      bat.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
      bat.setResting(true);
      HOMING.remove(bat);
      HANGING.put(bat, new int[] {stayTicks(bat, spot)});
      roosts(bat, crevice);
    } else if (to.lengthSqr() > 2.5 * 2.5) {
      // Far: steer via the bat's target field.
      aim(bat, crevice.below());
    } else {
      // Near: keep steering and nudge the velocity toward the hang point.
      aim(bat, crevice.below());
      net.minecraft.world.phys.Vec3 v = bat.getDeltaMovement();
      net.minecraft.world.phys.Vec3 want = to.normalize()
          .scale(Math.min(0.25, to.length() * 0.5 + 0.04));
      // Each tick the velocity moves 35% of the way toward the wanted velocity, at most 0.25
      // blocks per tick, so it eases in rather than jumping.
      bat.setDeltaMovement(v.add(want.subtract(v).scale(0.35)));
    }
  }

  /** Remembers the roost and keeps the bat from despawning. */
  private static void roosts(Bat bat, BlockPos crevice) {
    // Stored immutable, so a mutable position passed in can't change the stored roost later.
    ROOST.put(bat, crevice.immutable());
    bat.setPersistenceRequired();
  }

  /** Squared horizontal distance to a post. */
  private static double horizontal(Bat bat, BlockPos at) {
    double dx = bat.getX() - (at.getX() + 0.5), dz = bat.getZ() - (at.getZ() + 0.5);
    return dx * dx + dz * dz;
  }

  /** A random spot within 6 blocks horizontally and 2-4 blocks below the roost. */
  private static BlockPos near(Bat bat, BlockPos roost) {
    // nextInt(13) - 6 gives -6..6; the y offset is -2..-4.
    return roost.offset(bat.getRandom().nextInt(13) - 6, -2 - bat.getRandom().nextInt(3),
        bat.getRandom().nextInt(13) - 6);
  }

  /** Diagnostic: every bat in range, what it's doing, and where. */
  public static String debugBats(Level level, BlockPos at) {
    StringBuilder out = new StringBuilder();
    int hanging = 0, homing = 0, away = 0, flying = 0;
    for (Bat bat : level.getEntitiesOfClass(Bat.class,
        new net.minecraft.world.phys.AABB(at).inflate(48))) {
      boolean inCrevice = bat.isResting()
          && level.getBlockState(bat.blockPosition()).getBlock() instanceof CreviceBlock;
      Long until = AWAY.get(bat);
      // The first matching state wins. Resting bats outside a crevice count under "other".
      String state = inCrevice ? "hanging"
          : HOMING.containsKey(bat) ? "homing"
          : until != null && level.getGameTime() < until ? "away"
          : bat.isResting() ? "roosting" : "flying";
      switch (state) {
        case "hanging" -> hanging++;
        case "homing" -> homing++;
        case "away" -> away++;
        default -> flying++;
      }
      out.append(String.format(" [%d %s %.1f,%.1f,%.1f]", bat.getId(), state,
          bat.getX(), bat.getY(), bat.getZ()));
    }
    return "hanging=" + hanging + " homing=" + homing + " away=" + away
        + " other=" + flying + out;
  }

  /** A random free quarter-block of this crevice for this bat, or -1 if all
   *  four are taken by homing or resting bats. */
  private static int freeQuarter(Level level, BlockPos crevice, Bat bat) {
    int used = 0;
    for (var entry : HOMING.entrySet()) {
      if (entry.getKey() == bat || !entry.getValue().crevice().equals(crevice)) continue;
      // Homing claims count as used, except this bat's own.
      used |= 1 << entry.getValue().quarter();
    }
    for (Bat other : level.getEntitiesOfClass(Bat.class, new net.minecraft.world.phys.AABB(crevice),
        b -> b != bat && b.isResting())) {
      double fx = other.getX() - crevice.getX(), fz = other.getZ() - crevice.getZ();
      // Resting bats inside the crevice block mark the quarter they sit in, split at the block's
      // middle.
      used |= 1 << ((fx < 0.5 ? 0 : 1) | (fz < 0.5 ? 0 : 2));
    }
    int free = 4 - Integer.bitCount(used & 0b1111);
    if (free <= 0) return -1;
    int pick = bat.getRandom().nextInt(free);
    // Counts down over the free quarters only. With used = 0b0101 and pick 1, quarter 3 is
    // returned.
    for (int q = 0; q < 4; q++) if ((used & (1 << q)) == 0 && pick-- == 0) return q;
    return -1;
  }

  /** Ticks a bat hangs, from the spot's stay range in seconds capped at
   *  20 minutes; forever once the minimum reaches 99999. */
  private static int stayTicks(Bat bat, PerchSpots.Spot spot) {
    // Both ends are capped at 1200 seconds (24000 ticks). The forever test below uses the uncapped
    // minimum.
    int min = Math.min(spot.stayMin(), 1200), max = Math.min(spot.stayMax(), 1200);
    if (max < min) max = min;
    if (spot.stayMin() >= 99999) return Integer.MAX_VALUE; // forever
    // For a stay of 30..60 seconds this gives 600..1200 ticks.
    return 20 * (min + bat.getRandom().nextInt(max - min + 1));
  }

  /** The bat flies off 8-16 blocks and keeps away for the spot's rest time
   *  plus some jitter. */
  private static void leave(Bat bat) {
    BlockPos at = bat.blockPosition();
    PerchSpots.Spot spot = PerchSpots.spot(bat.level(), at);
    // Jittered so leaving bats don't synchronize.
    int rest = spot == null ? 30 : spot.rest();
    // With rest 30: 600 ticks plus 0..319 ticks of jitter (20 * max(10, 16)). With no spot, 30
    // seconds is used.
    AWAY.put(bat, bat.level().getGameTime() + SharedConstants.TICKS_PER_SECOND * rest + bat.getRandom().nextInt(SharedConstants.TICKS_PER_SECOND * Math.max(10, rest / 2 + 1)));
    double angle = bat.getRandom().nextDouble() * Math.PI * 2, dist = 8 + bat.getRandom().nextDouble() * 8;
    // A random direction 8..16 blocks out and 1..3 blocks lower.
    aim(bat, at.offset((int) Math.round(Math.cos(angle) * dist), -1 - bat.getRandom().nextInt(3),
        (int) Math.round(Math.sin(angle) * dist)));
  }

  /** Steers the bat by setting its own BlockPos target field, found by type
   *  on first use. */
  private static void aim(Bat bat, BlockPos spot) {
    try {
      if (!batTargetLooked) {
        // The search runs only once, even if it finds nothing. After that, aim does nothing when
        // no field was found.
        batTargetLooked = true;
        for (Field f : Bat.class.getDeclaredFields()) {
          if (f.getType() == BlockPos.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
            f.setAccessible(true);
            // If there are several non-static BlockPos fields, the last one declared is kept.
            batTarget = f;
          }
        }
      }
      if (batTarget != null) batTarget.set(bat, spot);
    } catch (ReflectiveOperationException | RuntimeException ignored) {}
  }

  /** Right-click a branch perch: an empty hand opens the inspector, shears
   *  strip the leaves, a leaves block dresses it, and a bark block re-barks
   *  the whole linked network. */
  @SubscribeEvent
  public static void onUse(PlayerInteractEvent.RightClickBlock event) {
    Level level = event.getLevel();
    BlockPos pos = event.getPos();
    if (!(level.getBlockEntity(pos) instanceof PerchBlockEntity perch)) return;
    if (perch.forBats()) return; // crevice hosts take no dressing
    ItemStack held = event.getItemStack();
    boolean branch = !perch.forBats();

    if (held.isEmpty()) {
      // The screen opens only on the client. The changes below are applied only on the server.
      if (level.isClientSide()) PerchClient.open(pos);
    } else if (branch && held.getItem() instanceof ShearsItem) {
      if (!level.isClientSide()) perch.setLeaves(null);
    } else if (branch && held.getItem() instanceof BlockItem item) {
      BlockState block = item.getBlock().defaultBlockState();
      if (block.is(BlockTags.LEAVES)) {
        // Set persistent when the block has the property, so the dressing leaves don't decay.
        if (!level.isClientSide()) perch.setLeaves(block.hasProperty(LeavesBlock.PERSISTENT)
            ? block.setValue(LeavesBlock.PERSISTENT, true) : block);
      } else if (item.getBlock() instanceof BranchBlock) {
        // Checked before goodBark, so a branch block is never taken as bark.
        return; // branch blocks are not bark
      } else if (Perches.goodBark(block)) {
        if (!level.isClientSide()) for (PerchBlockEntity piece : network(level, pos))
          piece.setBark(block);
      } else return;
    } else return;
    // Cancelling with SUCCESS on both sides stops the held item and the block's own use from also
    // acting.
    event.setCanceled(true);
    event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
  }

  /** Perch block entities connected to this one through blocks of the same
   *  kind, up to 512 of them. */
  public static java.util.Set<PerchBlockEntity> network(Level level, BlockPos pos) {
    java.util.Set<PerchBlockEntity> out = new java.util.LinkedHashSet<>();
    java.util.Set<BlockPos> seen = new java.util.HashSet<>();
    java.util.ArrayDeque<BlockPos> todo = new java.util.ArrayDeque<>();
    todo.add(pos);
    seen.add(pos);
    net.minecraft.world.level.block.Block kind = level.getBlockState(pos).getBlock();
    // The cap is checked before each step, so at most 512 pieces are returned.
    while (!todo.isEmpty() && out.size() < 512) {
      BlockPos at = todo.poll();
      // A block of the right kind with no perch entity ends that path without adding its
      // neighbours.
      if (!(level.getBlockEntity(at) instanceof PerchBlockEntity be)) continue;
      out.add(be);
      for (Direction d : Direction.values()) {
        BlockPos next = at.relative(d);
        // Only the six face neighbours are followed, and each position is visited once.
        if (seen.add(next) && level.getBlockState(next).getBlock() == kind) todo.add(next);
      }
    }
    return out;
  }

  /** Screen callbacks: applied to the whole linked network, if the player is
   *  within 10 blocks. */
  public static void apply(net.minecraft.server.level.ServerPlayer player, BlockPos pos,
      java.util.Set<net.minecraft.resources.Identifier> who, int range, int stayMin, int stayMax) {
    // 100 is 10 blocks squared, measured to the block's centre. The same check guards each screen
    // callback.
    if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 100) return;
    for (PerchBlockEntity piece : network(player.level(), pos))
      piece.setSettings(who, range, stayMin, stayMax);
  }

  public static void rest(net.minecraft.server.level.ServerPlayer player, BlockPos pos, int seconds) {
    if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 100) return;
    for (PerchBlockEntity piece : network(player.level(), pos)) piece.setRest(seconds);
  }

  public static void leaves(net.minecraft.server.level.ServerPlayer player, BlockPos pos, boolean on) {
    if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 100) return;
    for (PerchBlockEntity piece : network(player.level(), pos))
      piece.setLeaves(on ? Perches.leavesFor(piece.bark()) : null);
  }

  public static void shoo(net.minecraft.server.level.ServerPlayer player, BlockPos pos) {
    if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 100) return;
    for (PerchBlockEntity piece : network(player.level(), pos)) PerchSpots.shoo(player.level(), piece.getBlockPos());
  }

}
