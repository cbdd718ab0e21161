// Stand-in for Minecraft's SpawnEggItem (not served here): an item that spawns its entity type where used.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    @Nullable private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties.component(DataComponents.ENTITY_DATA, TypedEntityData.of(type, new net.minecraft.nbt.CompoundTag())));
        this.defaultType = type;
        BY_ID.put(type, this);
    }

    @SuppressWarnings("unchecked")
    public SpawnEggItem(Properties properties) {
        super(properties);
        TypedEntityData<EntityType<?>> data = components().get(DataComponents.ENTITY_DATA) instanceof TypedEntityData<?> d
                ? (TypedEntityData<EntityType<?>>) d : null;
        this.defaultType = data == null ? null : data.type();
        if (defaultType != null) BY_ID.put(defaultType, this);
    }

    @Nullable
    public static EntityType<?> getType(ItemStack stack) {
        TypedEntityData<EntityType<?>> data = stack.get(DataComponents.ENTITY_DATA);
        if (data != null) return data.type();
        return stack.getItem() instanceof SpawnEggItem egg ? egg.defaultType : null;
    }

    @Nullable
    public static SpawnEggItem byId(@Nullable EntityType<?> type) { return BY_ID.get(type); }

    public static Iterable<SpawnEggItem> eggs() { return BY_ID.values(); }

    public EntityType<?> getDefaultType() { return defaultType; }

    /**
     * Unlike Minecraft, this stub never checks whether the clicked block is a spawner to set its
     * entity type; it always spawns the entity at or beside the clicked block.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        BlockPos at = state.getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(context.getClickedFace());
        EntityType<?> type = getType(stack);
        if (type == null) return InteractionResult.FAIL;
        Entity made = type.spawn(level, at, EntitySpawnReason.SPAWN_ITEM_USE);
        if (made == null) return InteractionResult.FAIL;
        TypedEntityData<EntityType<?>> data = stack.get(DataComponents.ENTITY_DATA);
        if (data != null && !data.isEmpty()) data.loadInto(made);
        stack.consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
