// Stand-in for Minecraft's EntityType (not served here): an entity factory with category and size; the vanilla types the mods name are registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    @Nullable private ResourceKey<EntityType<?>> key;
    @Nullable private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      @Nullable ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.key = key;
    }

    // ---- vanilla types (only those a caller may name; spawnable from the console by id) ----
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<net.minecraft.world.entity.decoration.ArmorStand>of(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
            Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            Builder.<net.minecraft.world.entity.item.FallingBlockEntity>of(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt",
            Builder.<net.minecraft.world.entity.item.PrimedTnt>of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = register("item_frame",
            Builder.<net.minecraft.world.entity.decoration.ItemFrame>of(net.minecraft.world.entity.decoration.ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> BAT = register("bat",
            Builder.<net.minecraft.world.entity.ambient.Bat>of(net.minecraft.world.entity.ambient.Bat::new, MobCategory.AMBIENT).sized(0.5F, 0.9F));
    public static final EntityType<net.minecraft.world.entity.animal.squid.Squid> SQUID = register("squid",
            Builder.<net.minecraft.world.entity.animal.squid.Squid>of(net.minecraft.world.entity.animal.squid.Squid::new, MobCategory.WATER_CREATURE).sized(0.8F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.animal.squid.Squid> GLOW_SQUID = register("glow_squid",
            Builder.<net.minecraft.world.entity.animal.squid.Squid>of(net.minecraft.world.entity.animal.squid.Squid::new, MobCategory.UNDERGROUND_WATER_CREATURE).sized(0.8F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.monster.Phantom> PHANTOM = register("phantom",
            Builder.<net.minecraft.world.entity.monster.Phantom>of(net.minecraft.world.entity.monster.Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.monster.Ghast> GHAST = register("ghast",
            Builder.<net.minecraft.world.entity.monster.Ghast>of(net.minecraft.world.entity.monster.Ghast::new, MobCategory.MONSTER).sized(4.0F, 4.0F).fireImmune());
    public static final EntityType<net.minecraft.world.entity.animal.equine.Horse> HORSE = register("horse",
            Builder.<net.minecraft.world.entity.animal.equine.Horse>of(net.minecraft.world.entity.animal.equine.Horse::new, MobCategory.CREATURE).sized(1.4F, 1.6F));

    static {
        // Plain vanilla mobs with no class of their own here: a generic creature of the right family.
        String[] land = {"pig", "cow", "sheep", "chicken", "rabbit", "fox", "wolf", "cat", "ocelot", "panda", "polar_bear",
                "goat", "llama", "trader_llama", "mooshroom", "turtle", "frog", "armadillo", "sniffer", "camel", "bee",
                "parrot", "donkey", "mule", "skeleton_horse", "zombie_horse", "allay", "happy_ghast", "strider", "hoglin",
                "villager", "wandering_trader", "iron_golem", "snow_golem", "tadpole", "axolotl"};
        // Unlike Minecraft, where each type has its own class, size and category, this stub gives
        // every name in a family one shared class and size.
        for (String name : land) register(name, Builder.<VanillaMobs.Creature>of(VanillaMobs.Creature::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
        String[] fish = {"cod", "salmon", "tropical_fish", "pufferfish", "dolphin"};
        for (String name : fish) register(name, Builder.<VanillaMobs.Fish>of(VanillaMobs.Fish::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.4F));
        String[] hostile = {"zombie", "skeleton", "creeper", "spider", "cave_spider", "enderman", "slime", "witch",
                "silverfish", "endermite", "guardian", "elder_guardian", "shulker", "blaze", "magma_cube", "piglin",
                "piglin_brute", "zombified_piglin", "zoglin", "vex", "evoker", "vindicator", "pillager", "ravager",
                "warden", "wither", "ender_dragon", "creaking", "drowned", "husk", "stray", "zombie_villager", "giant",
                "breeze", "bogged"};
        for (String name : hostile) register(name, Builder.<VanillaMobs.Hostile>of(VanillaMobs.Hostile::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key.identifier(), builder.build(key));
    }

    // ---- lookups ----
    public static Identifier getKey(EntityType<?> type) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null && type.key != null) id = type.key.identifier();
        return id;
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed);
    }

    /** Makes the entity a saved input names by its "id" and loads it from that input. */
    public static Optional<Entity> create(net.minecraft.world.level.storage.ValueInput in, Level level, EntitySpawnReason reason) {
        return byString(in.getStringOr("id", "")).map(t -> t.create(level, reason)).map(e -> {
            e.load(in);
            return e;
        });
    }

    public static Optional<Entity> create(net.minecraft.world.level.storage.ValueInput in, Level level, EntitySpawnRequest request) {
        return create(in, level, request.reason());
    }

    public static Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level, EntitySpawnReason reason) {
        return byString(tag.getStringOr("id", "")).map(t -> t.create(level, reason)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    /** Makes the entity and loads it from the input; the entity is not added to the level. */
    @Nullable
    public static Entity loadEntityRecursive(net.minecraft.world.level.storage.ValueInput in, Level level, EntitySpawnReason reason,
                                             java.util.function.Function<Entity, Entity> after) {
        // Unlike Minecraft, which also loads the passengers saved with the entity, this stub makes
        // and loads only the top entity before passing it to the callback.
        return create(in, level, reason).map(after).orElse(null);
    }

    // ---- instance ----
    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        // The reason is ignored, and there is no check that the type's feature flags are enabled
        // in the level. Minecraft returns null for a disabled type.
        return factory.create(this, level);
    }

    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // This stub only centres the entity on the block and picks a random yaw. It skips the
        // upward offset and the head and body rotations that Minecraft's spawn applies.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0F);
        if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        level.addFreshEntity(entity);
        return entity;
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    /**
     * This always gives true in this stub, because noSummon is ignored. In Minecraft it is false
     * for types built with noSummon.
     */
    public boolean canSummon() { return true; }
    /**
     * Only the player type refuses here. Minecraft also refuses any type built with noSave, which
     * this stub's builder ignores.
     */
    public boolean canSerialize() { return this != PLAYER; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier id = getKey(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { Identifier id = getKey(this); return id == null ? "?" : id.getPath(); }

    /** The registry entry (a direct holder while not registered yet). */
    public Holder<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    public boolean is(Holder<EntityType<?>> holder) { return holder.value() == this; }

    @Override
    public String toString() { Identifier id = getKey(this); return id == null ? "EntityType[?]" : id.toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        /**
         * These four builder options accept their arguments and ignore them in this stub, while
         * Minecraft stores them on the built type.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> noSummon() { return this; }
        public Builder<T> noSave() { return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, fireImmune, key);
        }
    }
}
