package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.TerrariumsConfig;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Save a habitat build as a reusable preset and place it again into another group.
 *
 * <p>
 * A preset is a solid box of blocks at a declared size (in slices), applied only to a group of
 * the same interior size and overwriting it in full. Stored as a palette plus a block array.
 *
 * <p>
 * Files live in {@code config/terrariums/presets/}, one compressed NBT per preset. Rotation
 * happens at placement via Minecraft's own block rotation.
 */
public final class PresetStore {
  /** Data version assumed for a preset that carries none. */
  private static final int UNVERSIONED = 3465;

  private PresetStore() {
  }

  public record Meta(String name, int slicesX, int slicesY, int slicesZ, int interior) {
  }

  /**
   * Directory creation failures are ignored. The path is still returned, and any later read or
   * write on it fails inside its own catch.
   */
  private static Path folder() {
    Path dir = FMLPaths.CONFIGDIR.get().resolve("terrariums").resolve("presets");
    try {
      Files.createDirectories(dir);
    } catch (Exception ignored) {
    }
    return dir;
  }

  /**
   * Maps a display name to a file stem: "My Cave!" becomes "my_cave", and a name with nothing left
   * becomes "preset". Names that differ only in case or dropped characters share one file.
   */
  private static String sanitise(String name) {
    String clean = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\- ]", "");
    clean = clean.replace(' ', '_');
    return clean.isEmpty() ? "preset" : clean;
  }

  /** Every readable preset on disk, sorted by name. */
  public static List<Meta> list() {
    List<Meta> out = new ArrayList<>();
    // listFiles returns null when the folder cannot be listed, which yields an empty list.
    File[] files = folder().toFile().listFiles((d, n) -> n.endsWith(".nbt"));
    if (files == null) {
      return out;
    }
    for (File file : files) {
      try {
        // A file that fails to read is left out, so one bad file does not fail the whole listing.
        CompoundTag tag = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
        out.add(new Meta(tag.getStringOr("Name", ""),
            tag.getIntOr("SlicesX", 0), tag.getIntOr("SlicesY", 0),
            tag.getIntOr("SlicesZ", 0), tag.getIntOr("Interior", 0)));
      } catch (Exception ignored) {
      }
    }
    out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
    return out;
  }

  public static void delete(String name) {
    try {
      Files.deleteIfExists(folder().resolve(sanitise(name) + ".nbt"));
    } catch (Exception ignored) {
    }
  }

  // --- capture ---

  /** Slices required to hold these offsets, assuming they start at zero. */
  private static Vec3i span(Set<Vec3i> offsets) {
    // Starting at zero means negative offsets never widen the span, and an empty set gives 1×1×1.
    // Offsets (0,0,0) and (1,0,2) give (2,1,3).
    int maxX = 0, maxY = 0, maxZ = 0;
    for (Vec3i off : offsets) {
      maxX = Math.max(maxX, off.getX());
      maxY = Math.max(maxY, off.getY());
      maxZ = Math.max(maxZ, off.getZ());
    }
    return new Vec3i(maxX + 1, maxY + 1, maxZ + 1);
  }

  /**
   * Capture a built group: the whole slice bounding box of its members, starting at the group's
   * origin. Barriers are stored as air.
   */
  public static boolean save(MinecraftServer server, TerrariumBlockEntity be, String name) {
    if (!be.hasHabitat()) {
      return false;
    }
    ServerLevel habitat = HabitatManager.habitatLevel(server);
    BlockPos origin = HabitatManager.originOf(be.habitatId());
    int size = be.size();
    Vec3i span = span(be.memberOffsets());

    // Block extents of the slice bounding box: span 2×1×3 at size 8 gives 16×8×24. Slices inside
    // the box that are not members are captured too.
    int w = span.getX() * size, h = span.getY() * size, d = span.getZ() * size;

    Map<BlockState, Integer> palette = new LinkedHashMap<>();
    int[] indices = new int[w * h * d];
    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    int i = 0;
    // Y is outermost, then Z, then X, so the block at (x, y, z) lands at x + z*w + y*w*d. Apply
    // reads with the same formula.
    for (int y = 0; y < h; y++) {
      for (int z = 0; z < d; z++) {
        for (int x = 0; x < w; x++) {
          cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
          BlockState state = habitat.getBlockState(cursor);
          // Masking barriers are not part of the build.
          if (state.is(Blocks.BARRIER)) {
            state = Blocks.AIR.defaultBlockState();
          }
          // Indices are handed out in first-seen order, and the LinkedHashMap keeps that order, so
          // a state's index equals its position in the written palette list.
          indices[i++] = palette.computeIfAbsent(state, k -> palette.size());
        }
      }
    }

    CompoundTag tag = new CompoundTag();
    tag.putString("Name", name.trim());
    tag.putInt("SlicesX", span.getX());
    tag.putInt("SlicesY", span.getY());
    tag.putInt("SlicesZ", span.getZ());
    tag.putInt("Interior", size);
    ListTag paletteTag = new ListTag();
    for (BlockState state : palette.keySet()) {
      paletteTag.add(NbtUtils.writeBlockState(state));
    }
    tag.put("Palette", paletteTag);
    tag.putIntArray("Blocks", indices);
    // Records the data version so apply can tell whether the palette needs upgrading.
    NbtUtils.addCurrentDataVersion(tag);

    try {
      // Saving under a name that sanitises to an existing file replaces that file.
      NbtIo.writeCompressed(tag, folder().resolve(sanitise(name) + ".nbt"));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // --- place ---

  /**
   * How a preset fits a group: the interior size must match, the height must fit, and the X/Z
   * footprint may be turned a quarter to fit.
   */
  public record Fit(boolean ok, Rotation rotation, boolean rotated, String reason) {
  }

  /**
   * Height is checked before the footprint because a quarter turn swaps only X and Z. A smaller
   * preset also fits, and apply leaves the rest of the group as air.
   */
  public static Fit fit(Meta preset, int interior, Vec3i span) {
    // Interior size must match exactly.
    if (preset.interior() != interior) {
      return new Fit(false, Rotation.NONE, false,
          "needs " + preset.interior() + "³ interior");
    }
    // Too tall fits nothing.
    if (preset.slicesY() > span.getY()) {
      return new Fit(false, Rotation.NONE, false,
          "needs " + preset.slicesX() + "×" + preset.slicesY() + "×" + preset.slicesZ());
    }
    // Footprint as is, then turned.
    if (preset.slicesX() <= span.getX() && preset.slicesZ() <= span.getZ()) {
      return new Fit(true, Rotation.NONE, false, "fits");
    }
    // When turned, the preset's X runs along the group's Z. Only the clockwise quarter is tried.
    if (preset.slicesZ() <= span.getX() && preset.slicesX() <= span.getZ()) {
      return new Fit(true, Rotation.CLOCKWISE_90, true, "fits turned");
    }
    return new Fit(false, Rotation.NONE, false,
        "needs " + preset.slicesX() + "×" + preset.slicesY() + "×" + preset.slicesZ());
  }

  /** The raw preset tag, or null if it is missing or unreadable. */
  @Nullable
  public static CompoundTag read(String name) {
    try {
      Path file = folder().resolve(sanitise(name) + ".nbt");
      return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Place a preset into a group, over whatever was there. Returns false rather than place if the
   * preset does not fit.
   */
  public static boolean apply(MinecraftServer server, TerrariumBlockEntity be, String name) {
    if (TerrariumsConfig.terrainGenerationDisabled()) return false;
    if (!be.hasHabitat()) {
      return false;
    }
    CompoundTag tag = read(name);
    if (tag == null) {
      return false;
    }
    int interior = tag.getIntOr("Interior", 0);
    if (interior != be.size()) {
      return false;
    }

    Vec3i span = span(be.memberOffsets());
    Meta meta = new Meta(tag.getStringOr("Name", ""), tag.getIntOr("SlicesX", 0),
        tag.getIntOr("SlicesY", 0), tag.getIntOr("SlicesZ", 0), interior);
    Fit fit = fit(meta, be.size(), span);
    if (!fit.ok()) {
      return false;
    }

    ServerLevel habitat = HabitatManager.habitatLevel(server);
    HolderLookup<Block> lookup = habitat.holderLookup(Registries.BLOCK);
    ListTag paletteTag = tag.getListOrEmpty("Palette");
    BlockState[] palette = new BlockState[paletteTag.size()];
    // Run palettes saved on an older version through the data fixer.
    int from = NbtUtils.getDataVersion(tag, UNVERSIONED);
    int to = SharedConstants.getCurrentVersion().dataVersion().version();
    for (int p = 0; p < paletteTag.size(); p++) {
      CompoundTag entry = paletteTag.getCompoundOrEmpty(p);
      if (from < to) {
        entry = (CompoundTag) net.minecraft.util.datafix.DataFixers.getDataFixer().update(
            net.minecraft.util.datafix.fixes.References.BLOCK_STATE,
            new com.mojang.serialization.Dynamic<>(net.minecraft.nbt.NbtOps.INSTANCE, entry),
            from, to).getValue();
      }
      palette[p] = NbtUtils.readBlockState(lookup, entry);
    }
    int[] indices = tag.getIntArray("Blocks").orElse(new int[0]);

    int w = meta.slicesX() * interior, h = meta.slicesY() * interior, d = meta.slicesZ() * interior;
    BlockPos origin = HabitatManager.originOf(be.habitatId());
    // Destination bounds come from the group's span, not the preset's, so they match what fit
    // compared against.
    int destW = span.getX() * interior, destD = span.getZ() * interior;

    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    // The writer is closed when placement ends, including when it throws.
    try (BulkWriter writer = new BulkWriter(habitat)) {
      // Clear every member slice first, so nothing of the old build stays around the preset.
      BlockState air = Blocks.AIR.defaultBlockState();
      // Only member slices are cleared, so any spot inside a member that the preset does not reach
      // ends up as air.
      for (Vec3i off : be.memberOffsets()) {
        BlockPos slice = origin.offset(off.getX() * interior, off.getY() * interior, off.getZ() * interior);
        for (int y = 0; y < interior; y++) {
          for (int z = 0; z < interior; z++) {
            for (int x = 0; x < interior; x++) {
              cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
              writer.set(cursor, air);
            }
          }
        }
      }

      for (int y = 0; y < h; y++) {
        for (int z = 0; z < d; z++) {
          for (int x = 0; x < w; x++) {
            int index = indices[x + z * w + y * w * d];
            // Out-of-range indices are skipped, leaving the cleared air at that spot.
            if (index < 0 || index >= palette.length) {
              continue;
            }

            // When turned, both the position and each block's state rotate.
            BlockState state = palette[index];
            int tx = x, tz = z;
            if (fit.rotated()) {
              // Clockwise about Y: point (x, z) inside a w×d volume lands at (d-1-z, x).
              tx = d - 1 - z;
              tz = x;
              state = state.rotate(Rotation.CLOCKWISE_90);
            }
            // After a passing fit, tx < d <= destW and tz < w <= destD, so no cell is dropped
            // here.
            if (tx >= destW || tz >= destD) {
              continue; // outside the group's footprint
            }
            cursor.set(origin.getX() + tx, origin.getY() + y, origin.getZ() + tz);
            writer.set(cursor, state);
          }
        }
      }
    }
    return true;
  }
}
