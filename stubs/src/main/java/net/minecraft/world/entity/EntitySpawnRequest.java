// Stand-in for Minecraft's EntitySpawnRequest (not served here): why an entity is made and whether its spawn hooks should run.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean fromItem) {
}
