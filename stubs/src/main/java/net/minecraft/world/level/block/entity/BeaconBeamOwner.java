// Stand-in for Minecraft's BeaconBeamOwner (not served here): a block entity that shows beacon beam sections.
package net.minecraft.world.level.block.entity;

import java.util.List;

public interface BeaconBeamOwner {
    List<Section> getBeamSections();

    class Section {
        private final int color;
        private int height;

        public Section(int color) {
            this.color = color;
            this.height = 1;
        }

        public void increaseHeight() {
            height++;
        }

        public int getColor() {
            return color;
        }

        public int getHeight() {
            return height;
        }
    }
}
