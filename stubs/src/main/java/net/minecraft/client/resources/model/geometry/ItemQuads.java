// Stand-in for Minecraft's ItemQuads (not served here): an item layer's quads, split by render type.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public record ItemQuads(Map<RenderType, List<BakedQuad>> byType) {
    public static final ItemQuads EMPTY = new ItemQuads(Map.of());

    public static ItemQuads split(List<BakedQuad> quads) {
        Map<RenderType, List<BakedQuad>> map = new LinkedHashMap<>();
        for (BakedQuad q : quads) map.computeIfAbsent(q.materialInfo().itemRenderType(), t -> new ArrayList<>()).add(q);
        return new ItemQuads(map);
    }

    public boolean isEmpty() { return byType.isEmpty(); }

    public List<BakedQuad> all() {
        List<BakedQuad> out = new ArrayList<>();
        byType.values().forEach(out::addAll);
        return out;
    }
}
