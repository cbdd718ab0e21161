package com.torlevik.terrariums.client.render;

import com.mojang.authlib.GameProfile;
import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A player in the tank, as a client-side player copy built from the
 * occupant's saved tag and dressed in its saved gear.
 */
public final class TankPlayers {
  private TankPlayers() {}

  /** Testing hook: an occupant type also treated as a player, from a system property. */
  private static final String TEST_TYPE = System.getProperty("terrariums.tankPlayerTest", "");

  /** True if this occupant has player data (or is the test type). */
  public static boolean standsIn(CompoundTag tag) {
    return tag.contains("Player")
        || (!TEST_TYPE.isEmpty() && TEST_TYPE.equals(tag.getStringOr("Type", "")));
  }

  /**
   * A RemotePlayer copy for this occupant, dressed by it. Null when there is no
   * level, no id, or the id is the local player's.
   */
  @Nullable
  public static Entity copy(Minecraft mc, CompoundTag tag) {
    // A missing or unreadable "Uuid" gives no copy.
    Optional<UUID> uuid = LegacyTags.getUUID(tag, "Uuid");
    if (mc.level == null || uuid.isEmpty()) return null;
    UUID id = uuid.get();
    // No copy is made that shares the local player's id.
    if (mc.player != null && id.equals(mc.player.getUUID())) return null;
    // Occupants without player data get a placeholder name.
    String name = tag.contains("Player")
        ? tag.getCompoundOrEmpty("Player").getStringOr("Name", "Tester") : "Tester";
    RemotePlayer copy = new RemotePlayer(mc.level, new GameProfile(id, name));
    dress(copy, tag);
    return copy;
  }

  /** Fills hand and armour slots from the saved gear; slots without gear are emptied. */
  public static void dress(@Nullable Entity entity, CompoundTag tag) {
    if (!(entity instanceof Player player) || !tag.contains("Player")) return;
    CompoundTag gear = tag.getCompoundOrEmpty("Player").getCompoundOrEmpty("Gear");
    // Registry-aware ops let item stacks whose data refers to registry entries be parsed.
    RegistryOps<Tag> ops = entity.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      // Only hand and humanoid armour slots are touched; other slots keep whatever they hold.
      if (slot.getType() != EquipmentSlot.Type.HAND
          && slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
      // Gear that fails to parse becomes an empty stack instead of an error.
      ItemStack item = gear.contains(slot.getName())
          ? ItemStack.CODEC.parse(ops, gear.get(slot.getName())).result().orElse(ItemStack.EMPTY)
          : ItemStack.EMPTY;
      player.setItemSlot(slot, item);
    }
  }

}
