package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Carves a round outline into a habitat slice.
 *
 * <p>
 * Cells outside the outline become barrier, or habitat glass where they border the interior.
 * Interior cells that were carved before are given back their floor, water or air. Mobs left
 * outside a newly closed outline are moved back to the slice centre.
 */
public final class RoundMask {
  private RoundMask() {
  }

  // --- shape ---

  /** Whether a cell's midpoint falls on an inside pixel of the outline. */
  public static boolean inside(RoundShape.Key shape, int cx, int cz, int size) {
    // Scales the cell midpoint to 16 outline pixels: at size 8, cell 3 maps to pixel 7 and cell -1
    // to halo pixel -1. RING pixels count as outside.
    int px = (int) Math.floor((cx + 0.5) * 16.0 / size);
    int pz = (int) Math.floor((cz + 0.5) * 16.0 / size);
    // The outline carries a one-pixel halo; anything beyond it is outside.
    if (px < -1 || pz < -1 || px > 16 || pz > 16) {
      return false;
    }
    return shape.at(px, pz) == RoundShape.INSIDE;
  }

  /** Carve one slice. {@code bottomSlice} lays the substrate under the interior. */
  public static void stamp(ServerLevel habitat, BlockPos slice, int size,
                           RoundShape.Key shape, boolean bottomSlice) {
    stamp(habitat, slice, size, shape, bottomSlice, false, 0);
  }

  /**
   * Carve one slice, optionally as an aquarium: a sand floor, and reopened interior cells below
   * {@code waterLevel} filled with water.
   */
  public static void stamp(ServerLevel habitat, BlockPos slice, int size,
                           RoundShape.Key shape, boolean bottomSlice, boolean aquarium,
                           int waterLevel) {
    BlockState barrier = Blocks.BARRIER.defaultBlockState();
    BlockState wall = ModBlocks.HABITAT_GLASS.get().defaultBlockState();
    BlockState floor = aquarium ? Blocks.SAND.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
    BlockState air = Blocks.AIR.defaultBlockState();
    // Floor layers scale with size: 1 layer up to size 15, 2 layers at size 16.
    int floors = Math.max(1, size / 8);

    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    boolean closed = false;
    for (int z = 0; z < size; z++) {
      for (int x = 0; x < size; x++) {
        // The decision is made per column and applies to every height in the slice.
        boolean keep = inside(shape, x, z, size);

        // A shell cell whose neighbour opens onto the enclosure wears the wall.
        BlockState want = null;
        if (!keep) {
          // Only the four horizontal neighbours count. These may lie one cell past the slice edge,
          // where inside reads the halo or reports outside.
          boolean faces = inside(shape, x - 1, z, size) || inside(shape, x + 1, z, size)
              || inside(shape, x, z - 1, size) || inside(shape, x, z + 1, size);
          want = faces ? wall : barrier;
        }

        for (int y = 0; y < size; y++) {
          cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
          BlockState cur = habitat.getBlockState(cursor);
          // Ours = fully masked or already glass-shelled; both are re-cut (shell) or re-aired (in).
          boolean ours = cur.is(Blocks.BARRIER) || cur.is(wall.getBlock());

          if (!keep) {
            // A cell that is already the wanted block is skipped, so it causes no update and does
            // not count as newly closed.
            if (cur.is(want.getBlock())) {
              continue;
            }
            habitat.setBlock(cursor, want, Block.UPDATE_CLIENTS);
            // Only overwriting something that was not mask counts as closing the outline. Swapping
            // barrier for glass does not.
            if (!ours) {
              closed = true;
            }
          } else if (ours) {
            // Only previously masked interior cells are restored, with floor taking precedence
            // over water and water over air. Other interior blocks stay as they are.
            habitat.setBlock(cursor,
                bottomSlice && y < floors ? floor : (aquarium && y < waterLevel ? Blocks.WATER.defaultBlockState() : air), Block.UPDATE_CLIENTS);
          }
        }
      }
    }

    if (!closed) {
      return;
    }

    AABB box = new AABB(slice.getX(), slice.getY(), slice.getZ(),
        slice.getX() + size, slice.getY() + size, slice.getZ() + size);
    // Players are never moved.
    for (LivingEntity mob : habitat.getEntitiesOfClass(LivingEntity.class, box,
        e -> !(e instanceof Player))) {
      int x = (int) Math.floor(mob.getX()) - slice.getX();
      int z = (int) Math.floor(mob.getZ()) - slice.getZ();
      if (x >= 0 && z >= 0 && x < size && z < size && inside(shape, x, z, size)) {
        continue;
      }
      // Moved to the slice centre at the same height, with motion cleared.
      mob.teleportTo(slice.getX() + size * 0.5, mob.getY(), slice.getZ() + size * 0.5);
      mob.setDeltaMovement(0, 0, 0);
    }
  }

  // --- client render hook ---

  /**
   * Rewrite one slice's client-side block ids to barrier wherever the outline masks them out.
   * Does nothing if the array is missing or too short.
   */
  public static void maskClient(int[] blocks, int size, RoundShape.Key shape) {
    if (blocks == null || blocks.length < size * size * size) {
      return;
    }
    int barrier = net.minecraft.world.level.block.Block.getId(Blocks.BARRIER.defaultBlockState());
    for (int z = 0; z < size; z++) {
      for (int x = 0; x < size; x++) {
        if (inside(shape, x, z, size)) {
          continue;
        }
        for (int y = 0; y < size; y++) {
          // x varies fastest, then z, then y. Entries past size³ are left untouched.
          blocks[x + z * size + y * size * size] = barrier;
        }
      }
    }
  }
}
