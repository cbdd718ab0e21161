// Stand-in for Minecraft's BlockStateModelPart (not served here): one part of a block model: its quads per face.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    default int materialFlags() {
        int flags = 0;
        for (BakedQuad q : getQuads(null)) if (q.materialInfo().layer().translucent()) flags |= 1;
        for (Direction d : Direction.values())
            for (BakedQuad q : getQuads(d)) if (q.materialInfo().layer().translucent()) flags |= 1;
        return flags;
    }
}
