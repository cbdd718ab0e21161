// Stand-in for Minecraft's ItemOwner (not served here): what holds an item being rendered (an entity or a place).
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface ItemOwner {
    Level level();

    Vec3 position();

    float getVisualRotationYInDegrees();

    @Nullable
    default LivingEntity asLivingEntity() { return null; }
}
