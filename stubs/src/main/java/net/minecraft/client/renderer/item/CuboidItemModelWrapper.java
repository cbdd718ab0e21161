// Stand-in for Minecraft's CuboidItemModelWrapper (not served here): the corner points spanned by an item's quads.
package net.minecraft.client.renderer.item;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class CuboidItemModelWrapper {
    private CuboidItemModelWrapper() {}

    /** The min and max corner of every quad position (empty for no quads). */
    public static Vector3fc[] computeExtents(List<BakedQuad> quads) {
        if (quads.isEmpty()) return new Vector3fc[0];
        Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
        for (BakedQuad q : quads)
            for (int i = 0; i < 4; i++) {
                min.min(q.position(i));
                max.max(q.position(i));
            }
        return new Vector3fc[]{min, max};
    }
}
