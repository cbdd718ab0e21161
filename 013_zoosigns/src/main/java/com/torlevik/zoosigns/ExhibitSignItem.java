package com.torlevik.zoosigns;

import com.torlevik.terrariums.block.entity.LegacyTags;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * An exhibit-sign item: right-click a mob to record what the sign shows, then place it.
 *
 * <p>The item remembers one mob at a time. Right-clicking another mob replaces the record.
 */
public class ExhibitSignItem extends BlockItem {

    /** Entity save keys removed from a captured snapshot. */
    private static final String[] DROP = {
        "Pos", "Motion", "Rotation", "Passengers", "Leash",
        "Brain", "Inventory", "Items", "Offers", "Gossips",
        "ActiveEffects", "active_effects", "Attributes", "attributes",
        "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown",
        "HurtTime", "HurtByTimestamp", "DeathTime", "AbsorptionAmount",
        "Health", "SleepingX", "SleepingY", "SleepingZ", "HomePos", "Owner",
        "LoveCause", "InLove", "Age"
    };

    /**
     * @param block The exhibit sign block.
     * @param properties The item properties.
     */
    public ExhibitSignItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** {@inheritDoc} */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Players and armour stands are not recorded. PASS lets their normal interaction go ahead.
        if (target instanceof Player || target instanceof ArmorStand) {
            return InteractionResult.PASS;
        }
        // Only the server writes the stack. Both sides return SUCCESS.
        if (!player.level().isClientSide()) {
            CompoundTag tag = Zoo.data(stack);
            tag.put("Mob", capture(target));
            if (target.hasCustomName()) {
                tag.putString("Title", target.getName().getString());
            } else {
                // Removed so a custom name from an earlier mob does not carry over to this one.
                tag.remove("Title");
            }
            Zoo.setData(stack, tag);
            Notices.tell(player, Component.translatable("message.zoosigns.exhibit_sign.set", target.getName()), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Capture a compact living-entity snapshot: the entity's save data without its position,
     * motion, inventory, health, age and other world state.
     *
     * @param mob The clicked mob.
     * @return A snapshot suitable for every sign this item places.
     */
    public static CompoundTag capture(LivingEntity mob) {
        // Keys that are absent are simply skipped, so a mob missing some of them still captures.
        CompoundTag tag = LegacyTags.saveEntity(mob);
        for (String key : DROP) {
            tag.remove(key);
        }
        // Set after the removal loop from the mob's real type, so the snapshot always names a type
        // that kind() and the tooltip can resolve.
        tag.putString("id", EntityType.getKey(mob.getType()).toString());
        return tag;
    }

    /** {@inheritDoc} */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> out, TooltipFlag advanced) {
        super.appendHoverText(stack, context, display, out, advanced);
        CompoundTag tag = Zoo.data(stack);
        // Name the recorded mob by its title, else by its type, when the type is registered.
        Identifier id = Identifier.tryParse(tag.getCompoundOrEmpty("Mob").getStringOr("id", ""));
        // An unparsable or unregistered id shows no mob line. The hint is always added.
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            // Title is only present when the recorded mob had a custom name.
            Component name = tag.contains("Title")
                    ? Component.literal(tag.getStringOr("Title", ""))
                    : BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription();
            out.accept(Component.translatable("item.zoosigns.exhibit_sign.shows", name).withStyle(ChatFormatting.GOLD));
        }
        out.accept(Component.translatable("item.zoosigns.exhibit_sign.hint").withStyle(ChatFormatting.GRAY));
    }
}
