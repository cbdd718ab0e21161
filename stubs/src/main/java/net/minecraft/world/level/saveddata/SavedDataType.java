// Stand-in for Minecraft's SavedDataType (not served here): names a kind of saved data, how to make it fresh and its codec.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import org.jetbrains.annotations.Nullable;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;

public record SavedDataType<T extends SavedData>(Identifier id, Function<ServerLevel, T> constructor,
                                                 Function<ServerLevel, Codec<T>> codec, @Nullable DataFixTypes dataFixType) {
    public SavedDataType(Identifier id, Function<ServerLevel, T> constructor, Function<ServerLevel, Codec<T>> codec) {
        this(id, constructor, codec, null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SavedDataType<?> t && t.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
