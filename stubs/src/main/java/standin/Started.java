// Stand-in host code (no Minecraft/NeoForge counterpart): what the start produced (mods, buses, registries, problems), for the console and tests.
package standin;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;

public record Started(List<LoadedMod> mods, List<String> problems, Map<Class<?>, Event> posted) {
    /** One constructed mod: its toml entry, container (with its mod bus) and @Mod instance (null if construction failed). */
    public record LoadedMod(ModInfo info, ModContainer container, Object instance) {
        public String id() {
            return info.modId();
        }

        public IEventBus modBus() {
            return container.getEventBus();
        }
    }

    public Optional<LoadedMod> mod(String id) {
        return mods.stream().filter(m -> m.id().equals(id)).findFirst();
    }

    /** The instance of a mod bus event the start posted (e.g. EntityRenderersEvent.RegisterRenderers), if any. */
    public <E extends Event> Optional<E> posted(Class<E> type) {
        return Optional.ofNullable(type.cast(posted.get(type)));
    }

    public IEventBus gameBus() {
        return NeoForge.EVENT_BUS;
    }

    public Registry<Registry<?>> registries() {
        return BuiltInRegistries.REGISTRY;
    }
}
