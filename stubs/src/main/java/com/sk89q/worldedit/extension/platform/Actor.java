// Stand-in for WorldEdit's Actor (not served here): whoever runs a command; only its id is asked for.
package com.sk89q.worldedit.extension.platform;

import java.util.UUID;

public interface Actor {
    UUID getUniqueId();
}
