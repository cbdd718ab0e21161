// Stand-in for WorldEdit's EditSession (not served here): only its stages, at which the edit-session event is posted, are used.
package com.sk89q.worldedit;

public class EditSession {
    public enum Stage {
        BEFORE_HISTORY,
        BEFORE_REORDER,
        BEFORE_CHANGE
    }
}
