// Stand-in for NeoForge's RegisterSpriteSourcesEvent (not served here): registers atlas sprite source types by id (codec).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpriteSourcesEvent extends Event implements IModBusEvent {
    public static final Map<Identifier, MapCodec<? extends SpriteSource>> TYPES = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpriteSource> codec) { TYPES.put(id, codec); }
}
