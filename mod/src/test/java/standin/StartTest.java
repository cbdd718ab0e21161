package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The start, as the README runs it: neoforge.mods.toml names the mods, the loader builds them. */
class StartTest {
    private static List<String> ids(Registry<?> registry, String mod) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(mod)).map(Identifier::getPath).sorted().toList();
    }

    @Test
    void startLoadsBiomePalette() {
        Started started = Host.start();
        assertTrue(started.problems().isEmpty(), () -> String.join("\n", started.problems()));
        assertNotNull(started.mod("biomepalette").orElseThrow().instance());
        assertEquals(List.of("tinting_table"), ids(BuiltInRegistries.BLOCK, "biomepalette"));
        assertEquals(List.of("biome_brush", "biome_bucket", "tinted_block", "tinted_bucket", "tinting_table"),
                ids(BuiltInRegistries.ITEM, "biomepalette"));
        assertEquals(List.of("tinting_table"), ids(BuiltInRegistries.MENU, "biomepalette"));
        assertEquals(List.of("chunk_tint", "paint_tool", "report_tintable", "select_biome"),
                Payloads.entries().stream().map(e -> e.type().id()).filter(id -> id.getNamespace().equals("biomepalette"))
                        .map(Identifier::getPath).sorted().toList());
    }
}
