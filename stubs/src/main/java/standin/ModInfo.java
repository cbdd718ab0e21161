// Stand-in host code (no Minecraft/NeoForge counterpart): one [[mods]] entry of neoforge.mods.toml, as FML's IModInfo.
package standin;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public record ModInfo(String modId, String displayName, String description, String version, List<Dependency> dependencies)
        implements IModInfo {

    public record Dependency(String modId, String versionRange, boolean mandatory, String ordering, String side)
            implements IModInfo.ModVersion {
        @Override
        public String getModId() {
            return modId;
        }
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public List<Dependency> getDependencies() {
        return dependencies;
    }
}
