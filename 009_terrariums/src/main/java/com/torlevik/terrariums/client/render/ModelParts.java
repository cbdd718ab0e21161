package com.torlevik.terrariums.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

/**
 * Small helpers for building and transforming {@link BlockStateModelPart}s, alongside {@link QuadKit}.
 *
 * <ul>
 *   <li>{@link #of} wraps quads into a part, with optional per-face culled quads.</li>
 *   <li>{@link #mapped} rebakes an existing part with a per-quad transform, keeping its ambient occlusion
 *       and particle, for re-skinning a model without rebuilding its geometry.</li>
 * </ul>
 */
public final class ModelParts {
    private ModelParts() {}

    /** A map key for a derived part - the source part plus what was derived from it.
     * Identity semantics on the part: two equal parts that are not the same object just derive twice
     * (correct, merely slower) rather than ever aliasing. */
    public static final class Key {
        /**
         * Compared by reference only, never with equals.
         */
        private final Object part;
        private final Object variant;

        public Key(Object part, Object variant) {
            this.part = part;
            this.variant = variant;
        }

        @Override
        public boolean equals(Object o) {
            // The variant must not be null: both equals and hashCode call it directly.
            return o instanceof Key k && k.part == part && k.variant.equals(variant);
        }

        @Override
        public int hashCode() {
            // Uses the identity hash so it stays consistent with the reference comparison in
            // equals.
            return System.identityHashCode(part) * 31 + variant.hashCode();
        }
    }

    /**
     * Builds a part from unculled quads, culled quads bound to the face they belong to, and an
     * ambient-occlusion flag. The culled map may be {@code null} (nothing culled).
     */
    public static BlockStateModelPart of(List<BakedQuad> unculled, @Nullable Map<Direction, List<BakedQuad>> culled,
                                         boolean ambientOcclusion, Material.Baked particle) {
        QuadCollection.Builder b = new QuadCollection.Builder();
        for (BakedQuad q : unculled) b.addUnculledFace(q);
        // With a null map only the unculled quads are added.
        if (culled != null) culled.forEach((d, l) -> {
            for (BakedQuad q : l) b.addCulledFace(d, q);
        });
        return new SimpleModelWrapper(b.build(), ambientOcclusion, particle);
    }

    /** Every quad unculled. */
    public static BlockStateModelPart of(List<BakedQuad> quads, boolean ambientOcclusion, Material.Baked particle) {
        return of(quads, null, ambientOcclusion, particle);
    }

    /**
     * A part from a {@linkplain PixelBaker baked} set - each side's quads culled on that face, and the
     * unculled remainder added as unculled faces.
     */
    public static BlockStateModelPart of(PixelBaker.Quads quads, boolean ambientOcclusion, Material.Baked particle) {
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            List<BakedQuad> l = quads.forSide(d);
            // Sides with no quads are left out of the map. forSide(null) below supplies the quads
            // bound to no face.
            if (!l.isEmpty()) culled.put(d, l);
        }
        // Every culled quad stays bound to the face it was baked for, so the renderer can drop it
        // when that neighbour hides it.
        return of(quads.forSide(null), culled, ambientOcclusion, particle);
    }

    /**
     * A part from two {@linkplain PixelBaker baked} sets, the first moved into the cutout layer and the
     * second into the translucent layer, both keeping their per-face culling.
     */
    public static BlockStateModelPart layered(PixelBaker.Quads cutout, PixelBaker.Quads translucent,
                                              boolean ambientOcclusion, Material.Baked particle) {
        QuadCollection.Builder b = new QuadCollection.Builder();
        add(b, cutout, ChunkSectionLayer.CUTOUT);
        add(b, translucent, ChunkSectionLayer.TRANSLUCENT);
        return new SimpleModelWrapper(b.build(), ambientOcclusion, particle);
    }

    /** The loose-quad form of {@link #layered(PixelBaker.Quads, PixelBaker.Quads, boolean,
     * Material.Baked)} - every quad is unculled and moved into its layer. */
    public static BlockStateModelPart layered(List<BakedQuad> cutout, List<BakedQuad> translucent,
                                              boolean ambientOcclusion, Material.Baked particle) {
        QuadCollection.Builder b = new QuadCollection.Builder();
        for (BakedQuad q : inLayer(cutout, ChunkSectionLayer.CUTOUT)) b.addUnculledFace(q);
        for (BakedQuad q : inLayer(translucent, ChunkSectionLayer.TRANSLUCENT)) b.addUnculledFace(q);
        return new SimpleModelWrapper(b.build(), ambientOcclusion, particle);
    }

    private static void add(QuadCollection.Builder b, PixelBaker.Quads quads, ChunkSectionLayer layer) {
        // Unculled quads go in first. Then each face's quads are added, still culled on that face,
        // all moved into the one layer.
        for (BakedQuad q : inLayer(quads.forSide(null), layer)) b.addUnculledFace(q);
        for (Direction d : Direction.values()) {
            for (BakedQuad q : inLayer(quads.forSide(d), layer)) b.addCulledFace(d, q);
        }
    }

    /** Rebakes {@code base} with each quad passed through {@code fn}, keeping its ambient occlusion and particle. */
    public static BlockStateModelPart mapped(BlockStateModelPart base, UnaryOperator<BakedQuad> fn) {
        QuadCollection.Builder b = new QuadCollection.Builder();
        // fn is applied to the unculled list and to each face's list. Culled quads stay bound to
        // the face they came from.
        for (BakedQuad q : base.getQuads(null)) b.addUnculledFace(fn.apply(q));
        for (Direction d : Direction.values()) {
            for (BakedQuad q : base.getQuads(d)) b.addCulledFace(d, fn.apply(q));
        }
        return new SimpleModelWrapper(b.build(), base.useAmbientOcclusion(), base.particleMaterial());
    }

    /** Every quad of every part, culled and unculled. */
    public static List<BakedQuad> all(List<BlockStateModelPart> parts) {
        // The result is flat: which face a quad was culled on is lost. Each part contributes its
        // unculled list plus six face lists.
        List<BakedQuad> out = new ArrayList<>();
        for (BlockStateModelPart p : parts) {
            out.addAll(p.getQuads(null));
            for (Direction d : Direction.values()) out.addAll(p.getQuads(d));
        }
        return out;
    }

    /**
     * The same quads, each moved into {@code layer}; quads already in that layer are kept as they are,
     * the rest are copied with their material rebuilt for the new layer.
     */
    public static List<BakedQuad> inLayer(List<BakedQuad> quads, ChunkSectionLayer layer) {
        // Output order matches input order.
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad q : quads) {
            BakedQuad.MaterialInfo m = q.materialInfo();
            // A quad already in the target layer is reused as the same object, not copied.
            if (m.layer() == layer) {
                out.add(q);
                continue;
            }
            BakedQuad.MaterialInfo mat = QuadKit.material(m.sprite(), m.tintIndex(),
                    m.shadeDirectionOverride() == null, m.lightEmission(), layer);
            // Positions, UVs, direction, normals and colours carry over unchanged. Only the
            // material info is rebuilt for the new layer.
            out.add(new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(),
                    q.packedUV0(), q.packedUV1(), q.packedUV2(), q.packedUV3(),
                    q.direction(), mat, q.bakedNormals(), q.bakedColors()));
        }
        return out;
    }
}
