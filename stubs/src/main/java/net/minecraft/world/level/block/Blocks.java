// Stand-in for Minecraft's Blocks (not served here): the vanilla blocks the mods name, created here and registered as minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(props("air").air().noCollision().replaceable().noLootTable()));
    public static final Block STONE = stone("stone", MapColor.STONE);
    public static final Block GRANITE = stone("granite", MapColor.DIRT);
    public static final Block DIORITE = stone("diorite", MapColor.QUARTZ);
    public static final Block ANDESITE = stone("andesite", MapColor.STONE);
    /**
     * A plain Block without random ticks; Minecraft's grass block is a GrassBlock that spreads and
     * decays on random ticks.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props("grass_block").mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block SHORT_GRASS = plant("short_grass");
    public static final Block FERN = plant("fern");
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plantProps("tall_grass")));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(plantProps("large_fern")));
    public static final Block DIRT = register("dirt", new Block(props("dirt").mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(props("podzol").mapColor(MapColor.PODZOL).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(props("mycelium").mapColor(MapColor.COLOR_PURPLE).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block MUD = register("mud", new Block(props("mud").mapColor(MapColor.TERRACOTTA_CYAN).strength(0.5F).sound(SoundType.MUD)));
    public static final Block COBBLESTONE = stone("cobblestone", MapColor.STONE);
    public static final Block MOSSY_COBBLESTONE = stone("mossy_cobblestone", MapColor.STONE);
    public static final Block BEDROCK = register("bedrock", new Block(props("bedrock").mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, props("water").mapColor(MapColor.WATER)
            .replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    /**
     * Plain Block, so it does not fall; in Minecraft gravel, sand and red sand are falling blocks.
     */
    public static final Block GRAVEL = register("gravel", new Block(props("gravel").mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block TERRACOTTA = stone("terracotta", MapColor.COLOR_ORANGE);
    public static final Block SAND = register("sand", new Block(props("sand").mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block RED_SAND = register("red_sand", new Block(props("red_sand").mapColor(MapColor.COLOR_ORANGE).strength(0.5F).sound(SoundType.SAND)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(props("oak_log").mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(net.minecraft.world.level.block.grower.TreeGrower.OAK,
            props("oak_sapling").mapColor(MapColor.PLANT).noCollision().randomTicks().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(props("redstone_block").mapColor(MapColor.FIRE)
            .strength(5.0F, 6.0F).sound(SoundType.METAL).isRedstoneConductor((s, l, p) -> false)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(props("sugar_cane").mapColor(MapColor.PLANT)
            .noCollision().randomTicks().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new TransparentBlock(props("glass").strength(0.3F).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false)
            .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));
    public static final Block SANDSTONE = stone("sandstone", MapColor.SAND);
    public static final Block RED_SANDSTONE = stone("red_sandstone", MapColor.COLOR_ORANGE);
    public static final DyedBlocks WOOL = new DyedBlocks("wool");
    public static final Block SNOW = register("snow", new SnowLayerBlock(props("snow").mapColor(MapColor.SNOW).replaceable().strength(0.1F).sound(SoundType.SNOW)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(props("snow_block").mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW)));
    /**
     * No friction set, so the default applies; Minecraft's packed ice uses 0.98.
     */
    public static final Block PACKED_ICE = register("packed_ice", new Block(props("packed_ice").mapColor(MapColor.ICE).strength(0.5F).sound(SoundType.GLASS)));
    public static final Block NETHERRACK = register("netherrack", new Block(props("netherrack").mapColor(MapColor.NETHER).strength(0.4F).sound(SoundType.NETHERRACK)));
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(props("basalt").mapColor(MapColor.COLOR_BLACK).strength(1.25F, 4.2F)));
    public static final Block BLACKSTONE = stone("blackstone", MapColor.COLOR_BLACK);
    public static final Block END_STONE = stone("end_stone", MapColor.SAND);
    public static final Block PRISMARINE = stone("prismarine", MapColor.COLOR_CYAN);
    public static final Block BARRIER = register("barrier", new Block(props("barrier").strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()
            .isValidSpawn((s, l, p, e) -> false).pushReaction(PushReaction.BLOCK)) {
        @Override
        protected RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState state) {
            return RenderShape.INVISIBLE;
        }
    });
    public static final Block WARPED_NYLIUM = register("warped_nylium", new Block(props("warped_nylium").mapColor(MapColor.WARPED_NYLIUM).strength(0.4F).sound(SoundType.NYLIUM)));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", new Block(props("crimson_nylium").mapColor(MapColor.CRIMSON_NYLIUM).strength(0.4F).sound(SoundType.NYLIUM)));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(props("deepslate").mapColor(MapColor.DEEPSLATE).strength(3.0F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = stone("cobbled_deepslate", MapColor.DEEPSLATE);
    public static final Block CALCITE = stone("calcite", MapColor.TERRACOTTA_WHITE);
    public static final Block TUFF = stone("tuff", MapColor.TERRACOTTA_GRAY);
    public static final Block DRIPSTONE_BLOCK = stone("dripstone_block", MapColor.TERRACOTTA_BROWN);
    public static final Block MOSS_BLOCK = register("moss_block", new Block(props("moss_block").mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS)));

    static {
        // vanilla's block tags for the blocks above
        BuiltInRegistries.BLOCK.addToTag(net.minecraft.tags.BlockTags.LEAVES, OAK_LEAVES.builtInRegistryHolder());
        // Binds tags in code at class load; Minecraft fills block tags from data packs on load.
        BuiltInRegistries.BLOCK.addToTag(net.minecraft.tags.BlockTags.LEAVES, JUNGLE_LEAVES.builtInRegistryHolder());
    }

    private Blocks() {}

    private static Properties props(String name) {
        return Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    /**
     * Gives every block made here stone's 1.5/6.0 strength; Minecraft's values differ for several
     * of them, e.g. cobblestone 2.0/6.0, sandstone 0.8, end stone 3.0/9.0, calcite 0.75.
     */
    private static Block stone(String name, MapColor color) {
        return register(name, new Block(props(name).mapColor(color).strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    }

    private static Properties plantProps(String name) {
        return props(name).mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS)
                .ignitedByLava().pushReaction(PushReaction.DESTROY);
    }

    /**
     * Makes a plain Block; Minecraft's short grass and fern are TallGrassBlock, which need a
     * dirt-like block below and grow when bone-mealed.
     */
    private static Block plant(String name) {
        return register(name, new Block(plantProps(name)));
    }

    private static Block leaves(String name) {
        return register(name, new LeavesBlock(props(name).mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS)
                .noOcclusion().isValidSpawn((s, l, p, e) -> false).isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    }

    static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** A family of sixteen coloured blocks ("white_wool" ...). */
    public static final class DyedBlocks {
        private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
        private final Map<String, Block> byColor = new LinkedHashMap<>();

        DyedBlocks(String suffix) {
            for (String c : COLORS) {
                String name = c + "_" + suffix;
                // Every colour gets MapColor.SNOW here; Minecraft gives each wool its dye's map
                // colour.
                byColor.put(c, register(name, new Block(props(name).mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL).ignitedByLava())));
            }
        }

        public Block get(String color) {
            return byColor.get(color);
        }

        public Block white() {
            return byColor.get("white");
        }

        public Block red() {
            return byColor.get("red");
        }

        public Block black() {
            return byColor.get("black");
        }
    }
}
