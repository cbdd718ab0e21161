// Stand-in for Minecraft's FaceBakery (not served here): bakes one face of a box (pixel units) into a BakedQuad with UVs in the material's sprite.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.ExtraFaceData;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * elementRotation is never read in this stub, so rotated model elements bake unrotated; Minecraft
 * applies that rotation about its origin before the block rotation.
 */
public final class FaceBakery {
    private FaceBakery() {}

    public static BakedQuad bakeQuad(ModelBaker.Interner interner, Vector3fc from, Vector3fc to, CuboidFace.UVs uvs,
            Quadrant uvRotation, BakedQuad.MaterialInfo material, Direction face, BlockModelRotation rotation,
            CuboidRotation elementRotation, ExtraFaceData data) {
        float x0 = from.x() / 16F, y0 = from.y() / 16F, z0 = from.z() / 16F;
        float x1 = to.x() / 16F, y1 = to.y() / 16F, z1 = to.z() / 16F;
        float[][] pts = switch (face) {
            case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
            case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
        };
        Matrix4f m = rotation == null ? new Matrix4f() : rotation.transformation();
        TextureAtlasSprite sprite = material.sprite();
        Vector3fc[] pos = new Vector3fc[4];
        long[] uv = new long[4];
        int turn = uvRotation == null ? 0 : uvRotation.ordinal();
        for (int i = 0; i < 4; i++) {
            pos[i] = interner.vector(m.transformPosition(pts[i][0], pts[i][1], pts[i][2], new Vector3f()));
            int c = (i + turn) % 4;
            uv[i] = UVPair.pack(sprite.getU(uvs.getVertexU(c) / 16F), sprite.getV(uvs.getVertexV(c) / 16F));
        }
        int normal = BakedNormals.computeQuadNormal(pos[0], pos[1], pos[2], pos[3]);
        int colour = data == null ? -1 : data.color();
        return new BakedQuad(pos[0], pos[1], pos[2], pos[3], uv[0], uv[1], uv[2], uv[3], face,
                interner.materialInfo(material), BakedNormals.of(normal), BakedColors.of(colour));
    }
}
