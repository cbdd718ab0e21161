// Stand-in for FML's IConfigSpec, written for this build: a config layout that can load its values from a parsed TOML table.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Map;

public interface IConfigSpec {
    boolean isEmpty();

    /** Host side: takes the values of a parsed file (an empty map gives all defaults); the file is where save() writes. */
    void load(Map<String, Object> values, Path file);
}
