// Stand-in for Minecraft's DamageSource (not served here): a damage type key with the causing and direct entities.
package net.minecraft.world.damagesource;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> typeKey;
    private final DamageType type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private net.minecraft.core.RegistryAccess registries;

    public DamageSource(ResourceKey<DamageType> typeKey, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.typeKey = typeKey;
        // Built from the key's path with zero exhaustion instead of read from the registry, so
        // msgId and exhaustion can differ from Minecraft's (its in_wall uses inWall and costs
        // nothing, its mob_attack uses mob and 0.1).
        this.type = new DamageType(typeKey.identifier().getPath());
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> typeKey) {
        this(typeKey, null, null);
    }

    public DamageType type() { return type; }
    public ResourceKey<DamageType> typeKey() { return typeKey; }
    public boolean is(ResourceKey<DamageType> key) { return typeKey.equals(key); }
    /** Tag membership from the level's damage-type registry (false when it has none). */
    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) {
        // Minecraft always has the type's registry holder, so this false fallback is stub-only.
        if (registries == null) return false;
        return registries.lookup(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                .flatMap(r -> r.get(typeKey)).map(h -> h.is(tag)).orElse(false);
    }
    DamageSource withRegistries(@Nullable net.minecraft.core.RegistryAccess registries) {
        this.registries = registries;
        return this;
    }
    @Nullable public Entity getEntity() { return causingEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    public String getMsgId() { return type.msgId(); }
    @Nullable public Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }

    @Override public String toString() { return "DamageSource (" + typeKey.identifier() + ")"; }
}
