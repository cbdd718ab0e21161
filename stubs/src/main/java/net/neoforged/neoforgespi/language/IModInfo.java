// Stand-in for NeoForge SPI's IModInfo, written for this build: a mod's entry in neoforge.mods.toml (id, name, version, dependencies).
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    // The real one returns a Maven ArtifactVersion; callers here only print it.
    String getVersion();

    List<? extends ModVersion> getDependencies();

    interface ModVersion {
        String getModId();
    }
}
