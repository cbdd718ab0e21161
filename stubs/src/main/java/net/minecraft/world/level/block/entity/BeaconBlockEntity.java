// Stand-in for Minecraft's BeaconBlockEntity (not served here): a beacon's block entity with its beam sections (no beacon block exists here).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity implements BeaconBeamOwner {
    private static final BlockEntityType<BeaconBlockEntity> TYPE = new BlockEntityType<>(BeaconBlockEntity::new);
    /**
     * No beacon tick here fills this list.
     */
    private final List<Section> beamSections = new ArrayList<>();

    public BeaconBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public List<Section> getBeamSections() {
        return beamSections;
    }
}
