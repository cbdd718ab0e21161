// Stand-in for WorldEdit's NeoForge adapter (not served here): converts block states between WorldEdit and Minecraft by block id and property names.
package com.sk89q.worldedit.neoforge;

import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class NeoForgeAdapter {
    private static final NeoForgeAdapter INSTANCE = new NeoForgeAdapter();

    private NeoForgeAdapter() {
    }

    public static NeoForgeAdapter get() {
        return INSTANCE;
    }

    /** The Minecraft state: the block's default state with each named property that the block has set. */
    public net.minecraft.world.level.block.state.BlockState toNativeBlockState(BlockState state) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(state.getBlockType().id()));
        net.minecraft.world.level.block.state.BlockState result = block.defaultBlockState();
        for (Property<?> property : result.getProperties()) {
            String value = state.getStates().get(property.getName());
            if (value != null) {
                result = withValue(result, property, value);
            }
        }
        return result;
    }

    public BlockState fromNativeBlockState(net.minecraft.world.level.block.state.BlockState state) {
        BlockType type = new BlockType(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<String, String> properties = new LinkedHashMap<>();
        for (Property<?> property : state.getProperties()) {
            properties.put(property.getName(), valueName(state, property));
        }
        return new BlockState(type, properties);
    }

    /** The type's default state with all of its properties named. */
    public BlockState defaultState(BlockType type) {
        return fromNativeBlockState(toNativeBlockState(type.getDefaultState()));
    }

    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState withValue(
            net.minecraft.world.level.block.state.BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    private static <T extends Comparable<T>> String valueName(
            net.minecraft.world.level.block.state.BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
