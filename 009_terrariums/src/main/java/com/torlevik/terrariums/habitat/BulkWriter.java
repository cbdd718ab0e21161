/*
 * Writes blocks straight into chunk sections and keeps each touched chunk in a map keyed by its
 * packed chunk coordinates. Once all writes are done, close() schedules ticks for the recorded
 * fluids, rebuilds four heightmaps, marks each chunk unsaved and resends it. close() clears its
 * state, so the writer can take a new batch afterwards.
 */
package com.torlevik.terrariums.habitat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/** Writes many blocks straight into chunk sections, then refreshes the touched chunks on close. */
public final class BulkWriter implements AutoCloseable {
  private final ServerLevel level;
  private final Map<Long, LevelChunk> touched = new HashMap<>();
  private final List<BlockPos> fluids = new ArrayList<>();
  private static final int MAX_FLUID_TICKS = 8192;

  public BulkWriter(ServerLevel level) {
    this.level = level;
  }

  public void set(BlockPos pos, BlockState state) {
    int cx = pos.getX() >> 4;
    int cz = pos.getZ() >> 4;
    // Each chunk is fetched from the level only once per batch. The arithmetic shift rounds down,
    // so x = -1 falls in chunk -1, not chunk 0.
    LevelChunk chunk = touched.computeIfAbsent(ChunkPos.pack(cx, cz), key -> level.getChunk(cx, cz));
    int index = chunk.getSectionIndex(pos.getY());
    // A height outside the chunk's sections is skipped without any error.
    if (index < 0 || index >= chunk.getSections().length) return;
    LevelChunkSection section = chunk.getSection(index);
    // Masking gives the position within the section. For x = -1 the result is 15.
    int lx = pos.getX() & 15;
    int ly = pos.getY() & 15;
    int lz = pos.getZ() & 15;
    // The old block entity is removed before the state is overwritten, so it does not outlive its
    // block.
    if (section.getBlockState(lx, ly, lz).hasBlockEntity()) chunk.removeBlockEntity(pos);
    // Written without locking and without neighbour updates.
    section.setBlockState(lx, ly, lz, state, false);
    // Fluids are remembered so close() can schedule their ticks.
    if (!state.getFluidState().isEmpty()) fluids.add(pos.immutable());
  }

  @Override
  public void close() {
    if (touched.isEmpty()) return;
    var maps = EnumSet.of(
        Heightmap.Types.WORLD_SURFACE,
        Heightmap.Types.MOTION_BLOCKING,
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        Heightmap.Types.OCEAN_FLOOR);
    boolean anyoneInside = false;
    // The loop only checks whether the level has any player at all.
    for (var player : level.players()) { anyoneInside = true; break; }
    // Large batches skip fluid ticks; only fluids still present get scheduled.
    if (!fluids.isEmpty() && fluids.size() <= MAX_FLUID_TICKS) {
      for (BlockPos pos : fluids) {
        var fluid = level.getFluidState(pos);
        if (!fluid.isEmpty())
          level.scheduleTick(pos, fluid.getType(), fluid.getType().getTickDelay(level));
      }
    }
    fluids.clear();
    for (LevelChunk chunk : touched.values()) {
      // Heightmaps are rebuilt here because writing directly into a section leaves them unchanged.
      Heightmap.primeHeightmaps(chunk, maps);
      chunk.markUnsaved();
      if (anyoneInside) {
        // Resend the whole chunk, with light, to every player in the level.
        var packet = new ClientboundLevelChunkWithLightPacket(
            chunk, level.getLightEngine(), null, null);
        for (var player : level.players()) player.connection.send(packet);
      }
    }
    touched.clear();
  }
}
