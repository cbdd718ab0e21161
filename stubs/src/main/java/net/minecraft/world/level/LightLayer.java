// Stand-in for Minecraft's LightLayer (not served here): sky or block light.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
