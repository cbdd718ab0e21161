// Stand-in for NeoForge's RegisterConditionalItemModelPropertyEvent (not served here): registers item model conditions by id (codec).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterConditionalItemModelPropertyEvent extends Event implements IModBusEvent {
    public static final Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> TYPES = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends ConditionalItemModelProperty> codec) { TYPES.put(id, codec); }
}
