package com.torlevik.zoosigns;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * Entry point: registers the mod's content, packets and config.
 */
@Mod(ZooSigns.MODID)
public class ZooSigns
{
    /**
     * Photos builds its folder name from this, so renaming it moves where pictures are saved.
     */
    public static final String MODID = "zoosigns";

    /** The id this mod used before -- kept so older data can still be read. */
    public static final String OLD_MODID = "terrariums";

    public ZooSigns(IEventBus bus, ModContainer container)
    {
        Zoo.init(bus);   // every block, item and creative tab

        // Packets are registered through the mod bus, not directly.
        bus.addListener(ZooPackets::register);

        container.registerConfig(ModConfig.Type.COMMON, ZooSignsConfig.SPEC);
    }

    /** A resource location under the mod's id. */
    public static Identifier id(String path)
    {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
