// Stand-in for Minecraft's Leashable (not served here): an entity that can be tied to a leash holder.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

public interface Leashable {
    boolean isLeashed();

    @Nullable Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcast);

    void dropLeash();

    default boolean canBeLeashed() { return true; }
}
