// Stand-in for Minecraft's ModelBaker (not served here): what a model bakes against: other models and an interner.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;

public interface ModelBaker {
    ResolvedModel getModel(Identifier id);

    Interner interner();

    interface Interner {
        Vector3fc vector(Vector3fc vector);

        BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo info);
    }
}
