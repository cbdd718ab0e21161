// Stand-in for Minecraft's EntityRenderState (not served here): what an entity renderer reads, plus NeoForge's keyed render data.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;

/**
 * Carries what an entity renderer reads, plus per-key render data where setting null removes the
 * key.
 */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks;
    public float boundingBoxWidth, boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public float shadowRadius;
    public float shadowStrength;
    public final List<Object> shadowPieces = new ArrayList<>();
    public Component nameTag;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) { return (T) renderData.get(key); }
}
