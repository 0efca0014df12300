/*
 * Creates damage sources for Soldier rounds and melee hits. AP rounds and melee actions look up
 * custom damage types by id in the level's registry, while other rounds use the built-in
 * thrown-projectile source.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class SoldatDamage {
    /** Damage dealt by a knife hit. */
    public static final float KNIFE_DAMAGE = 3.5f;
    private SoldatDamage() {}

    /** AP rounds use their own damage type; all other rounds count as thrown projectiles. */
    public static DamageSource projectile(SoldatRound round) {
        // The shooter is credited as attacker only if it is a living entity; otherwise the source
        // has no attacker.
        var owner = round.m_19749_() instanceof LivingEntity living ? living : null;
        if (round.ammo() != SoldatAmmo.AP) return round.m_269291_().m_269299_(round, owner);
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("doomedsoldats", "ap"));
        // The lookup needs the id to be registered as a damage type in the level's registry.
        var type = round.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
        return new DamageSource(type, round, owner);
    }

    public static DamageSource melee(SoldatEntity soldier, SoldatAction action) {
        // KICK maps to "kick" and STAB to "stab"; any other action, including non-melee ones, maps
        // to "slash".
        String id = action == SoldatAction.KICK ? "kick" : action == SoldatAction.STAB ? "stab" : "slash";
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("doomedsoldats", id));
        var type = soldier.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
        // This source uses the soldier as both the direct and the causing entity.
        return new DamageSource(type, soldier);
    }
}
