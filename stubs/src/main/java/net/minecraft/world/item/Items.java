// Stand-in for Minecraft's Items (not served here): the vanilla items the mods name, plus a block item for every vanilla block, registered in BuiltInRegistries.ITEM as minecraft:<name>.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    private static final Block FORCE_BLOCKS = Blocks.AIR; // the blocks exist before their items

    public static final Item AIR = register("air", Item::new);
    public static final Item BUCKET = register("bucket", p -> new BucketItem(Fluids.EMPTY, p.stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Fluids.WATER, p.craftRemainder(BUCKET).stacksTo(1)));
    public static final Item BONE = register("bone", Item::new);
    /**
     * Bone meal, egg, lead, name tag and spyglass are plain items here with no use behaviour,
     * unlike Minecraft's own classes for them.
     */
    public static final Item BONE_MEAL = register("bone_meal", Item::new);
    public static final Item EGG = register("egg", p -> new Item(p.stacksTo(16)));
    public static final Item FEATHER = register("feather", Item::new);
    public static final Item PAPER = register("paper", Item::new);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", Item::new);
    public static final Item STRING = register("string", Item::new);
    public static final Item SUGAR = register("sugar", Item::new);
    public static final Item WHEAT = register("wheat", Item::new);
    public static final Item STICK = register("stick", Item::new);
    /**
     * The sword, chestplate and axe carry only durability here, with no tool, weapon, armour or
     * equip components as in Minecraft.
     */
    public static final Item IRON_SWORD = register("iron_sword", p -> new Item(p.durability(250)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", p -> new Item(p.durability(240)));
    public static final Item SHEARS = register("shears", p -> new ShearsItem(p.durability(238)));
    public static final Item IRON_AXE = register("iron_axe", p -> new Item(p.durability(250))); // in #minecraft:axes (data)
    public static final Item LEAD = register("lead", Item::new);
    public static final Item NAME_TAG = register("name_tag", Item::new);
    public static final Item SPYGLASS = register("spyglass", p -> new Item(p.stacksTo(1)));
    public static final Item GRASS_BLOCK = block("grass_block");
    public static final Item SHORT_GRASS = block("short_grass");
    public static final Item TALL_GRASS = block("tall_grass");
    public static final Item FERN = block("fern");
    public static final Item LARGE_FERN = block("large_fern");
    public static final Item OAK_LEAVES = block("oak_leaves");
    public static final Item SUGAR_CANE = block("sugar_cane");
    public static final Item VINE = block("vine");
    public static final Item STONE = block("stone");
    public static final Item DIRT = block("dirt");
    public static final Item COBWEB = block("cobweb");

    static {
        // Every other vanilla block (existing now) gets its block item too.
        List<Block> blocks = new ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) blocks.add(b);
        for (Block b : blocks) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            if (id == null || !"minecraft".equals(id.getNamespace()) || b == Blocks.AIR) continue;
            if (Block.ITEM_BY_BLOCK.containsKey(b) || BuiltInRegistries.ITEM.containsKey(id)) continue;
            register(id.getPath(), p -> new BlockItem(b, p.useBlockDescriptionPrefix()));
        }
        // A spawn egg for every vanilla mob type.
        EntityType<?> forceTypes = EntityType.PLAYER; // the vanilla types exist before their eggs
        List<EntityType<?>> types = new ArrayList<>();
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) types.add(t);
        for (EntityType<?> t : types) {
            Identifier id = EntityType.getKey(t);
            if (!"minecraft".equals(id.getNamespace()) || t == EntityType.PLAYER || t == EntityType.ARMOR_STAND
                    || !DefaultAttributes.hasSupplier(t)) continue;
            register(id.getPath() + "_spawn_egg", p -> new SpawnEggItem(t, p));
        }
        // The fish buckets: water with a fish in it.
        for (String fish : new String[]{"cod", "salmon", "tropical_fish", "pufferfish"}) {
            @SuppressWarnings("unchecked")
            EntityType<? extends net.minecraft.world.entity.Mob> t = (EntityType<? extends net.minecraft.world.entity.Mob>)
                    BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(fish));
            // Minecraft also has axolotl and tadpole buckets, which are not made here.
            register(fish + "_bucket", p -> new MobBucketItem(t, Fluids.WATER, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_FISH,
                    p.stacksTo(1).component(net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA,
                            net.minecraft.world.item.component.CustomData.EMPTY)));
        }
    }

    private static Item block(String name) {
        Block b = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(name)).orElse(null);
        // A block not (yet) stood in still gets a plain item of the same name.
        return b == null || b == Blocks.AIR ? register(name, Item::new)
                : register(name, p -> new BlockItem(b, p.useBlockDescriptionPrefix()));
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key.identifier(), factory.apply(new Item.Properties().setId(key)));
    }
}
