// Stand-in for Minecraft's BlockSetType (not served here): a wood/metal set (doors, buttons) and whether hands can open it.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.world.level.block.SoundType;

public record BlockSetType(String name, boolean canOpenByHand, boolean canButtonBeActivatedByArrows, SoundType soundType) {
    public static final BlockSetType IRON = new BlockSetType("iron", false, false, SoundType.METAL);
    public static final BlockSetType STONE = new BlockSetType("stone", true, false, SoundType.STONE);
    public static final BlockSetType OAK = new BlockSetType("oak", true, true, SoundType.WOOD);
}
