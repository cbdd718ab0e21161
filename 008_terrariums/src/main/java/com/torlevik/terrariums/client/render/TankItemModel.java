/*
 * Bakes and draws the item form of a tank as up to three render passes: frame quads in a cutout
 * pass, water in a translucent item-sheet pass, and glass in a culled translucent pass. The
 * Unbaked record is read by its codec and picks how quads are produced from its kind string. bake
 * wraps that choice in a supplier, so the quads are fetched only when the item is first drawn. On
 * the first update, layers splits them into per-pass lists and computes the shared extents. Later
 * updates reuse those lists, adding one render layer per non-empty pass with the same tints,
 * transform and display properties.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.platform.QuadExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.color.item.ItemTintSources;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public final class TankItemModel implements ItemModel {
    /**
     * These are the render types that drawnAs stamps onto each quad, one per pass. The frame,
     * water, glass order here matches the order of the cached layers array.
     */
    private static final RenderType FRAME = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType WATER = Sheets.translucentBlockItemSheet();
    private static final RenderType GLASS = HabitatRenderTypes.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);

    private final List<ItemTintSource> tints;

    private final ModelRenderProperties properties;

    private final Matrix4fc transformation;

    /**
     * Produces the unsplit passes and is called only once, on the first layers() call.
     */
    private final Supplier<Passes> source;

    /**
     * Holds the cached per-pass quad lists and stays null until layers() first runs. Index 0 is
     * frame, 1 is water and 2 is glass.
     */
    private List<BakedQuad>[] layers;

    /**
     * Holds the bounds over all three passes together, so every layer reports the same extents. It
     * is set in layers() alongside the array.
     */
    private Supplier<Vector3fc[]> extents;

    private TankItemModel(
            List<ItemTintSource> tints,
            ModelRenderProperties properties,
            Matrix4fc transformation,
            Supplier<Passes> source
    ) { this.tints = tints; this.properties = properties; this.transformation = transformation; this.source = source; }

    /**
     * Fills both caches on first use by pulling the passes from source once, computing extents
     * over all quads combined, and re-tagging each pass with its render type. Extents come from
     * the raw quads, since re-tagging changes only material data, not positions.
     */
    private List<BakedQuad>[] layers() {
        if (this.layers == null) {
            Passes p = this.source.get();

            List<BakedQuad> all = new ArrayList<>();
            all.addAll(p.frame());
            all.addAll(p.water());
            all.addAll(p.glass());
            Vector3fc[] ext = CuboidItemModelWrapper.computeExtents(all);

            this.extents = () -> ext;
            this.layers = new List[] { drawnAs(p.frame(), FRAME), drawnAs(p.water(), WATER), drawnAs(p.glass(), GLASS) };
        }
        return this.layers;
    }

    private static List<BakedQuad> drawnAs(List<BakedQuad> quads, RenderType type) {
        List<BakedQuad> out = new ArrayList<>(quads.size());

        for (BakedQuad q : quads) {
            BakedQuad.MaterialInfo m = q.materialInfo();

            // Sprite, layer, tint index, shading and light emission are copied unchanged; only the
            // render type is swapped.
            BakedQuad.MaterialInfo moved = new BakedQuad.MaterialInfo(m.sprite(), m.layer(), type, m.tintIndex(), m.shade(), m.lightEmission());

            // The original quad is passed to QuadExtras.carry alongside its rebuilt copy, and the
            // list keeps whatever carry returns.
            out.add(QuadExtras.carry(q, new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(), q.packedUV0(), q.packedUV1(), q.packedUV2(), q.packedUV3(), q.direction(), moved)));
        }
        return out;
    }

    @Override
    public void update(
            ItemStackRenderState output,
            ItemStack item,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            @Nullable ClientLevel level,
            @Nullable ItemOwner owner,
            int seed
    ) {
        // The model itself and every tint value go into the identity, so stacks whose tint sources
        // yield different colours are told apart.
        output.appendModelIdentityElement(this);

        int[] tint = new int[this.tints.size()];

        for (int i = 0; i < tint.length; i++) {
            // A tint source receives the owner as a living entity only when an owner is present.
            // With no owner it is passed null.
            tint[i] = this.tints.get(i).calculate(item, level, owner == null ? null : owner.asLivingEntity());

            output.appendModelIdentityElement(tint[i]);
        }

        for (List<BakedQuad> quads : layers()) {
            // An empty pass adds no layer, so a kind with no glass quads yields only two layers.
            if (quads.isEmpty()) {
                continue;
            }

            ItemStackRenderState.LayerRenderState layer = output.newLayer();

            // Each layer gets the full tint array, so a quad's tint index refers to the same
            // sources in every pass.
            for (int t : tint) {
                layer.tintLayers().add(t);
            }

            layer.setExtents(this.extents);
            layer.setLocalTransform(this.transformation);
            this.properties.applyToLayer(layer, displayContext);

            layer.prepareQuadList().addAll(quads);
        }
    }

    /**
     * Data form of the model: the block model to bake from, a kind string that chooses the quad
     * source, and tint sources that default to an empty list when absent.
     */
    public record Unbaked(Identifier model, String kind, List<ItemTintSource> tints) implements ItemModel.Unbaked {

        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("model").forGetter(Unbaked::model),
                Codec.STRING.fieldOf("kind").forGetter(Unbaked::kind),
                ItemTintSources.CODEC.listOf().optionalFieldOf("tints", List.of()).forGetter(Unbaked::tints)
        ).apply(i, Unbaked::new));

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // Only the named model is declared, because bake looks it up through the block model
            // baker.
            resolver.markDependency(this.model);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel resolved = baker.getModel(this.model);

            TextureSlots slots = resolved.getTopTextureSlots();

            ModelRenderProperties properties = ModelRenderProperties.fromResolvedModel(baker, resolved, slots);

            Supplier<Passes> source;
            // Only nano bakes the referenced model's geometry, eagerly here, and splits it by
            // sprite later. Cylinder and form kinds take their quads from CylinderModel and
            // FormModel, using the model only for textures and render properties.
            if (this.kind.equals("nano")) {

                QuadCollection quads = resolved.bakeTopGeometry(slots, baker, BlockModelRotation.IDENTITY);

                List<BakedQuad> all = quads.getAll();
                source = () -> nano(all);

            } else if (this.kind.startsWith("cylinder")) {
                // Any kind beginning with cylinder is accepted. Only the exact string
                // cylinder_aquarium asks for the aquarium variant.
                boolean aquarium = this.kind.equals("cylinder_aquarium");
                source = () -> CylinderModel.itemPasses(aquarium);

            } else if (this.kind.startsWith("form:")) {
                // The text after form: must match a TankForm constant name exactly, or valueOf
                // throws IllegalArgumentException and the bake fails.
                TankForm form = TankForm.valueOf(this.kind.substring("form:".length()));
                source = () -> FormModel.itemPasses(form);

            } else {
                // An unrecognized kind fails the bake of this item model.
                throw new IllegalArgumentException("Unknown tank item kind " + this.kind);
            }

            return new TankItemModel(this.tints, properties, transformation, source);
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }

    /**
     * Quads grouped by pass. TankItemModel adds layers for them in this field order.
     */
    public record Passes(List<BakedQuad> frame, List<BakedQuad> water, List<BakedQuad> glass) {}

    /**
     * Sorts quads by the path of their sprite's name. Water is checked first, then glass, and
     * anything else counts as frame, so a path containing both words lands in water.
     */
    private static Passes nano(List<BakedQuad> all) {
        List<BakedQuad> frame = new ArrayList<>();
        List<BakedQuad> water = new ArrayList<>();
        List<BakedQuad> glass = new ArrayList<>();

        for (BakedQuad q : all) {
            String path = q.materialInfo().sprite().contents().name().getPath();

            if (path.contains("water")) {
                BakedQuad.MaterialInfo m = q.materialInfo();
                QuadExtras.Extras was = QuadExtras.of(q);
                // Water quads face up, with an upward normal on every vertex.
                float[] up = {0f, 1f, 0f};
                // Rebuilt water quads are forced to face up and get their material from
                // QuadKit.material with false as the third argument. Per-vertex colours from
                // existing extras are kept, or null is passed when q has none.
                water.add(QuadExtras.attach(new BakedQuad(q.position0(), q.position1(), q.position2(), q.position3(), q.packedUV0(), q.packedUV1(), q.packedUV2(), q.packedUV3(), Direction.UP,
                                                          QuadKit.material(m.sprite(), m.tintIndex(), false, m.lightEmission(), m.layer())),
                        was == null ? null : was.colours(), new float[][] {up, up, up, up}));

            } else if (path.contains("glass")) {
                glass.add(q);

            } else {
                frame.add(q);
            }
        }
        return new Passes(frame, water, glass);
    }
}
