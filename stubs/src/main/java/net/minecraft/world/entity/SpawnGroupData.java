// Stand-in for Minecraft's SpawnGroupData (not served here): data shared by mobs spawned in one group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
