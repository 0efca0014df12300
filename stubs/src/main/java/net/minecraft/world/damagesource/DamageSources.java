// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft 1.20.1): builds damage sources from
// the world's damage-type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        this.types = registries.m_175515_(Registries.f_268580_);
    }

    /**
     * Looks the type up and builds a new source on every call; vanilla builds the sources that
     * have no entity once in its constructor, so there a missing type fails at construction.
     */
    private DamageSource source(String id, Entity direct, Entity causing) {
        var holder = types.holder(new ResourceLocation(id));
        if (holder == null) throw new IllegalStateException("Missing damage type " + id);
        return new DamageSource(holder, direct, causing);
    }

    public DamageSource m_269333_(LivingEntity mob) { return source("mob_attack", mob, mob); }

    public DamageSource m_269299_(Entity projectile, LivingEntity owner) { return source("mob_projectile", projectile, owner); }

    public DamageSource m_269036_(Entity source, Entity causing) {
        return source(causing != null && source != null ? "player_explosion" : "explosion", source, causing);
    }

    public DamageSource m_269104_(Entity source, Entity causing) { return source("indirect_magic", source, causing); }

    public DamageSource m_269425_() { return source("magic", null, null); }

    public DamageSource fall() { return source("fall", null, null); }

    public DamageSource lava() { return source("lava", null, null); }

    public DamageSource onFire() { return source("on_fire", null, null); }

    public DamageSource generic() { return source("generic", null, null); }

    public DamageSource playerAttack(Entity player) { return source("player_attack", player, player); }
}
