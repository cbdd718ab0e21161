// Stand-in for Minecraft's DamageSources (not served here): makes the common damage sources (tags are read from the level's registries).
package net.minecraft.world.damagesource;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    @Nullable private final RegistryAccess registries;

    /**
     * Minecraft's DamageSources requires registries; built this way, every tag check on its
     * sources answers false.
     */
    public DamageSources() {
        this(null);
    }

    public DamageSources(@Nullable RegistryAccess registries) {
        this.registries = registries;
    }

    public DamageSource source(ResourceKey<DamageType> key) { return source(key, null, null); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return source(key, entity, entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(key, direct, causing).withRegistries(registries);
    }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource dryOut() { return source(DamageTypes.DRY_OUT); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
}
