// Stand-in for Minecraft's ItemTintSources (not served here): the registry of tint source types by id, and the codec that dispatches on it.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

public final class ItemTintSources {
    /**
     * Starts empty, so only ids passed to register decode; even Minecraft's own types such as dye
     * or potion fail as unknown here until registered, whereas Minecraft registers its built-in
     * types itself.
     */
    private static final Map<Identifier, MapCodec<? extends ItemTintSource>> BY_ID = new HashMap<>();
    private static final Map<MapCodec<? extends ItemTintSource>, Identifier> IDS = new HashMap<>();

    private static final Codec<MapCodec<? extends ItemTintSource>> TYPE_CODEC = Identifier.CODEC.flatXmap(
            id -> BY_ID.containsKey(id) ? DataResult.success(BY_ID.get(id)) : DataResult.error(() -> "unknown tint source " + id),
            codec -> IDS.containsKey(codec) ? DataResult.success(IDS.get(codec)) : DataResult.error(() -> "unregistered tint source"));

    public static final Codec<ItemTintSource> CODEC = TYPE_CODEC.dispatch(ItemTintSource::type, c -> c);

    private ItemTintSources() {}

    public static void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
        BY_ID.put(id, codec);
        IDS.put(codec, id);
    }
}
