// Stand-in for FML's ModList, written for this build: the mods standin.Host read from neoforge.mods.toml, filled before any mod is constructed.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Host side: adds a mod container (in load order). */
    public void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (ModContainer c : containers.values()) mods.add(c.getModInfo());
        return mods;
    }

    public List<ModContainer> getContainers() {
        return new ArrayList<>(containers.values());
    }
}
