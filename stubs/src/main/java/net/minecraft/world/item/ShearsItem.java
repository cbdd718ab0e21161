// Stand-in for Minecraft's ShearsItem (not served here): shears (a plain damageable tool here).
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }
}
