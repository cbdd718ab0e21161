/*
 * Starts the host in each test and checks what four mods (biomepalette, terrariums,
 * natureworkshop, zoosigns) added to the game: registry entries under their own namespace, network
 * payload types, wrapped client item models, commands and creative tabs. Entries are matched by
 * the path part of their ids within one namespace. Some checks compare exact sorted lists and
 * others compare only counts, so adding, renaming or dropping an entry breaks the list checks,
 * while the count checks catch only a change in number.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlevik.biomepalette.client.model.TintedItemBakedModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The start, as the README runs it: neoforge.mods.toml names the mods, the loader builds them. */
class StartTest {
    /**
     * Keeps the ids in the mod's namespace and returns their paths sorted, so the lists compare
     * the same whatever the registration order; for example, biomepalette:tinting_table becomes
     * "tinting_table".
     */
    private static List<String> ids(Registry<?> registry, String mod) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(mod)).map(Identifier::getPath).sorted().toList();
    }

    @Test
    void startLoadsBiomePalette() {
        Started started = Host.start();
        // The supplier joins every start problem onto its own line, and it only runs when the list
        // is not empty, so a failed start prints all of its problems at once.
        assertTrue(started.problems().isEmpty(), () -> String.join("\n", started.problems()));
        // orElseThrow fails the test when no mod with this id was started, and assertNotNull also
        // requires the mod to have built an instance.
        assertNotNull(started.mod("biomepalette").orElseThrow().instance());
        assertEquals(List.of("tinting_table"), ids(BuiltInRegistries.BLOCK, "biomepalette"));
        assertEquals(List.of("biome_brush", "biome_bucket", "tinted_block", "tinted_bucket", "tinting_table"),
                ids(BuiltInRegistries.ITEM, "biomepalette"));
        assertEquals(List.of("tinting_table"), ids(BuiltInRegistries.MENU, "biomepalette"));
        // Payload ids come from Payloads.entries() rather than a registry, so they get the same
        // namespace filter and sort inline.
        assertEquals(List.of("chunk_tint", "paint_tool", "report_tintable", "select_biome"),
                Payloads.entries().stream().map(e -> e.type().id()).filter(id -> id.getNamespace().equals("biomepalette"))
                        .map(Identifier::getPath).sorted().toList());
    }

    @Test
    void startWrapsTheTintedItemModels() {
        Host.start(); // the client's first bake: an item model for each shipped client item definition
        // assertInstanceOf fails both when get gives null for a missing item and when the model
        // was not wrapped in TintedItemBakedModel.
        var models = Minecraft.getInstance().getModelManager().itemModels();
        assertInstanceOf(TintedItemBakedModel.class, models.get(Identifier.parse("biomepalette:tinted_block")));
        assertInstanceOf(TintedItemBakedModel.class, models.get(Identifier.parse("biomepalette:tinted_bucket")));
    }

    /**
     * Gives only a count, so the payload checks below notice a change in how many payload types a
     * mod has, but not a rename.
     */
    private static long payloads(String mod) {
        return Payloads.entries().stream().filter(e -> e.type().id().getNamespace().equals(mod)).count();
    }

    @Test
    void startLoadsTerrariums() {
        Started started = Host.start();
        assertNotNull(started.mod("terrariums").orElseThrow().instance());
        // These counts must be changed together with the mod's registrations, because adding or
        // removing one block or item changes the number.
        assertEquals(44, ids(BuiltInRegistries.BLOCK, "terrariums").size());
        assertEquals(47, ids(BuiltInRegistries.ITEM, "terrariums").size());
        assertEquals(3, ids(BuiltInRegistries.BLOCK_ENTITY_TYPE, "terrariums").size());
        assertEquals(36, payloads("terrariums"));
        // With Nature Workshop loaded, its shared tab lists the tanks instead of a terrariums tab.
        assertTrue(ids(BuiltInRegistries.CREATIVE_MODE_TAB, "terrariums").isEmpty());
        // Opens a console on the started host only to reach its world, which holds a server
        // command dispatcher and a client command tree.
        World world = Console.open(started).world;
        // Each check only needs a root literal named "terrariums" on that side; it does not check
        // any of its subcommands.
        assertNotNull(world.commands.getDispatcher().getRoot().getChild("terrariums"));
        assertNotNull(world.clientCommands.getRoot().getChild("terrariums"));
    }

    @Test
    void startLoadsNatureWorkshop() {
        Started started = Host.start();
        assertNotNull(started.mod("natureworkshop").orElseThrow().instance());
        assertEquals(5, ids(BuiltInRegistries.BLOCK, "natureworkshop").size());
        assertEquals(16, ids(BuiltInRegistries.ITEM, "natureworkshop").size());
        // This tab also lists the terrariums tanks, which is why the terrariums test expects no
        // tab of its own.
        assertEquals(List.of("nature_workshop"), ids(BuiltInRegistries.CREATIVE_MODE_TAB, "natureworkshop"));
        assertEquals(17, payloads("natureworkshop"));
    }

    @Test
    void startLoadsZooSigns() {
        Started started = Host.start();
        assertNotNull(started.mod("zoosigns").orElseThrow().instance());
        assertEquals(List.of("exhibit_sign"), ids(BuiltInRegistries.BLOCK, "zoosigns"));
        assertEquals(List.of("exhibit_sign"), ids(BuiltInRegistries.BLOCK_ENTITY_TYPE, "zoosigns"));
        assertEquals(3, ids(BuiltInRegistries.ITEM, "zoosigns").size());
        assertEquals(6, payloads("zoosigns"));
    }
}
