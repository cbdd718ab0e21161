/*
 * Renders a terrarium tank as an item from three quad lists: frame, water and glass. A supplier
 * chosen by kind produces these lists when an Unbaked model read through MAP_CODEC is baked. The
 * supplier runs only on the first update, where layers builds and caches two ItemQuads layers and
 * one shared set of extents. update then adds a layer state for each non-empty layer, each with
 * every tint value, the same extents, the baked transform and the model's render properties. Quads
 * keep their geometry, but drawnAs gives each list its own render type.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlevik.terrariums.habitat.TankForm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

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
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/**
 * The inventory item for a tank: its frame, water and glass quads drawn as an
 * opaque frame layer and one translucent layer with the water before the glass.
 * Both layers share extents computed over every quad.
 */
public final class TankItemModel implements ItemModel {
  /** The frame, opaque. */
  private static final RenderType FRAME = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
  /** The water, on the translucent block item sheet. */
  private static final RenderType WATER = Sheets.translucentBlockItemSheet();
  /** The glass, translucent. */
  private static final RenderType GLASS = RenderTypes.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);

  /** A tank's quads, split by material. */
  public record Passes(List<BakedQuad> frame, List<BakedQuad> water, List<BakedQuad> glass) {}

  /** Tint sources, evaluated per stack. */
  private final List<ItemTintSource> tints;
  /**
   * Render properties from the resolved model, applied to each layer for the current display
   * context.
   */
  private final ModelRenderProperties properties;
  private final Matrix4fc transformation;
  /**
   * Produces the quad lists, and is called only the first time layers runs.
   */
  private final Supplier<Passes> source;
  /** The frame layer, then water and glass as one translucent layer; built on first use. */
  private ItemQuads[] layers;
  /**
   * Null until layers runs; update calls layers before setExtents, so each layer receives a set
   * supplier.
   */
  private Supplier<org.joml.Vector3fc[]> extents;

  private TankItemModel(List<ItemTintSource> tints, ModelRenderProperties properties,
      Matrix4fc transformation, Supplier<Passes> source) {
    this.tints = tints;
    this.properties = properties;
    this.transformation = transformation;
    this.source = source;
  }

  private ItemQuads[] layers() {
    // Lazy build: the source is not touched until the item first renders, and the cached arrays
    // are reused after that.
    if (layers == null) {
      Passes passes = source.get();
      // The extents cover every quad the item draws in either layer.
      List<BakedQuad> all = new ArrayList<>();
      all.addAll(passes.frame());
      all.addAll(passes.water());
      all.addAll(passes.glass());
      // One bounding box over frame, water and glass together, so both layers report the same
      // size.
      Vector3fc[] ext = CuboidItemModelWrapper.computeExtents(all);
      extents = () -> ext;
      // Water first, then glass, in one translucent layer.
      List<BakedQuad> waterThenGlass = new ArrayList<>(drawnAs(passes.water(), WATER));
      waterThenGlass.addAll(drawnAs(passes.glass(), GLASS));
      layers = new ItemQuads[] {ItemQuads.split(drawnAs(passes.frame(), FRAME)),
          ItemQuads.split(waterThenGlass)};
    }
    return layers;
  }

  /** Copies of the quads with their material's render type replaced. */
  private static List<BakedQuad> drawnAs(List<BakedQuad> quads, RenderType type) {
    // Builds new quads rather than editing: position, UV, direction, normals and colours are
    // copied as they are, and only the material's render type changes. The input lists stay
    // unchanged.
    List<BakedQuad> out = new ArrayList<>(quads.size());
    for (BakedQuad quad : quads) {
      BakedQuad.MaterialInfo info = quad.materialInfo();
      BakedQuad.MaterialInfo moved = new BakedQuad.MaterialInfo(info.sprite(), info.layer(), type,
          info.itemGlintRenderType(), info.itemGlintSpecialRenderType(),
          info.tintIndex(), info.shadeDirectionOverride(), info.lightEmission(), info.ambientOcclusion());
      out.add(new BakedQuad(quad.position0(), quad.position1(), quad.position2(), quad.position3(),
          quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
          quad.direction(), moved, quad.bakedNormals(), quad.bakedColors()));
    }
    return out;
  }

  @Override
  public void update(ItemStackRenderState output, ItemStack item, ItemModelResolver resolver,
      ItemDisplayContext displayContext, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
    // The model itself and every tint value go into the render state's identity, so stacks with
    // different tint results are told apart.
    output.appendModelIdentityElement(this);
    int[] tint = new int[tints.size()];
    for (int i = 0; i < tint.length; i++) {
      // A tint receives the owner as a living entity, or null when there is no owner.
      tint[i] = tints.get(i).calculate(item, level, owner == null ? null : owner.asLivingEntity());
      output.appendModelIdentityElement(tint[i]);
    }
    for (ItemQuads quads : layers()) {
      // An empty layer gets no layer state. For example, a source with no frame quads renders only
      // the translucent layer.
      if (quads.isEmpty()) {
        continue;
      }
      ItemStackRenderState.LayerRenderState layer = output.newLayer();
      // Both layers carry the same full tint list.
      for (int t : tint) {
        layer.tintLayers().add(t);
      }
      layer.setExtents(extents);
      layer.setLocalTransform(transformation);
      properties.applyToLayer(layer, displayContext);
      layer.setQuads(quads);
    }
  }

  /**
   * The unbaked form read from the item definition: model names the block model, kind picks the
   * quad source, and tints defaults to an empty list.
   */
  public record Unbaked(Identifier model, String kind, List<ItemTintSource> tints)
      implements ItemModel.Unbaked {
    public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Identifier.CODEC.fieldOf("model").forGetter(Unbaked::model),
        Codec.STRING.fieldOf("kind").forGetter(Unbaked::kind),
        ItemTintSources.CODEC.listOf().optionalFieldOf("tints", List.of()).forGetter(Unbaked::tints)
    ).apply(i, Unbaked::new));

    @Override
    public void resolveDependencies(ResolvableModel.Resolver resolver) {
      // Declaring the model as a dependency lets the baker resolve it before bake calls getModel.
      resolver.markDependency(model);
    }

    @Override
    public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
      ModelBaker baker = context.blockModelBaker();
      // The quads come from the model's own geometry for "nano", from the
      // cylinder model for "cylinder..." kinds, or from a named tank form.
      ResolvedModel resolved = baker.getModel(model);
      TextureSlots slots = resolved.getTopTextureSlots();
      ModelRenderProperties properties = ModelRenderProperties.fromResolvedModel(baker, resolved, slots);
      Supplier<Passes> source;
      if (kind.equals("nano")) {
        // Nano geometry is baked here at bake time with no rotation; only the split into passes
        // waits for the supplier.
        QuadCollection quads = resolved.bakeTopGeometry(slots, baker, BlockModelRotation.IDENTITY);
        List<BakedQuad> all = quads.getAll();
        source = () -> nano(all);
      } else if (kind.startsWith("cylinder")) {
        // Only the exact kind cylinder_aquarium sets the aquarium flag, and any other kind
        // starting with cylinder passes false.
        boolean aquarium = kind.equals("cylinder_aquarium");
        source = () -> CylinderModel.itemPasses(aquarium);
      } else if (kind.startsWith("form:")) {
        // Everything after the form: prefix is passed unchanged to TankForm.valueOf.
        TankForm form = TankForm.valueOf(kind.substring("form:".length()));
        source = () -> FormModel.itemPasses(form);
      } else {
        // Any other kind makes baking this item model throw.
        throw new IllegalArgumentException("Unknown tank item kind " + kind);
      }
      return new TankItemModel(tints, properties, transformation, source);
    }

    @Override
    public MapCodec<Unbaked> type() {
      return MAP_CODEC;
    }
  }

  /** Nano's baked geometry split into frame, water and glass by sprite name. */
  private static Passes nano(List<BakedQuad> all) {
    // Quads are sorted by their sprite's path. Water is tested before glass, so a path holding
    // both counts as water, and a path matching neither is frame.
    List<BakedQuad> frame = new ArrayList<>();
    List<BakedQuad> water = new ArrayList<>();
    List<BakedQuad> glass = new ArrayList<>();
    for (BakedQuad quad : all) {
      String path = quad.materialInfo().sprite().contents().name().getPath();
      if (path.contains("water")) {
        // Water quads are re-emitted facing up, with an upward normal and a
        // rebuilt material.
        BakedQuad.MaterialInfo info = quad.materialInfo();
        water.add(new BakedQuad(quad.position0(), quad.position1(), quad.position2(),
            quad.position3(), quad.packedUV0(), quad.packedUV1(), quad.packedUV2(),
            quad.packedUV3(), Direction.UP,
            QuadKit.material(info.sprite(), info.tintIndex(), false, info.lightEmission(),
                info.layer()),
            BakedNormals.of(BakedNormals.pack(0f, 1f, 0f)), quad.bakedColors()));
      } else if (path.contains("glass")) {
        glass.add(quad);
      } else {
        frame.add(quad);
      }
    }
    return new Passes(frame, water, glass);
  }
}
