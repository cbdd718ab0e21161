// Stand-in for WorldEdit's ParserContext (not served here): what a parser may use while parsing (extent, actor, flags).
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.extent.Extent;

public class ParserContext {
    private Extent extent;
    private Actor actor;
    /**
     * Only stored and copied: no parser here reads it, whereas WorldEdit's block parser then
     * refuses blocks listed as disallowed.
     */
    private boolean restricted = true;
    private boolean preferringWildcard;

    public ParserContext() {
    }

    public ParserContext(ParserContext other) {
        this.extent = other.extent;
        this.actor = other.actor;
        this.restricted = other.restricted;
        this.preferringWildcard = other.preferringWildcard;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    public Extent requireExtent() throws InputParseException {
        if (extent == null) {
            throw new InputParseException("No extent is known");
        }
        return extent;
    }

    public Actor getActor() {
        return actor;
    }

    public void setActor(Actor actor) {
        this.actor = actor;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isPreferringWildcard() {
        return preferringWildcard;
    }

    public void setPreferringWildcard(boolean preferringWildcard) {
        this.preferringWildcard = preferringWildcard;
    }
}
