// Stand-in for NeoForge's RegisterItemModelsEvent (not served here): registers item model types by id (codec).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterItemModelsEvent extends Event implements IModBusEvent {
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> TYPES = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) { TYPES.put(id, codec); }
}
