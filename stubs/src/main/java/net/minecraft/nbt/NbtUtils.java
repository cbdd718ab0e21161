// Stand-in for Minecraft's NbtUtils (not served here): block state <-> NBT ({Name, Properties}) and the data-version stamp.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.SharedConstants;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private static final String DATA_VERSION = "DataVersion";

    private NbtUtils() {
    }

    /** Air when the block is unknown; properties that do not apply are skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Optional<String> name = tag.getString("Name");
        if (name.isEmpty()) return Blocks.AIR.defaultBlockState();
        Identifier id = Identifier.tryParse(name.get());
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends net.minecraft.core.Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        StateDefinition<Block, BlockState> def = block.getStateDefinition();
        for (String key : props.keySet()) {
            Property<?> p = def.getProperty(key);
            if (p != null) state = setValue(state, p, props.getStringOr(key, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? state.setValue(p, v.get()) : state;
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                props.putString(e.getKey().getName(), e.getKey().getNameUnchecked(e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        return addDataVersion(tag, SharedConstants.getCurrentVersion().dataVersion().version());
    }

    public static CompoundTag addDataVersion(CompoundTag tag, int version) {
        tag.putInt(DATA_VERSION, version);
        return tag;
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr(DATA_VERSION, fallback);
    }

    public static int getDataVersion(CompoundTag tag) { return getDataVersion(tag, -1); }

    public static Tag createUUID(java.util.UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
}
