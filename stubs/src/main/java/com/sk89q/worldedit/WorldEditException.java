// Stand-in for WorldEdit's WorldEditException (not served here): the checked exception of WorldEdit operations.
package com.sk89q.worldedit;

public class WorldEditException extends Exception {
    public WorldEditException(String message) {
        super(message);
    }
}
