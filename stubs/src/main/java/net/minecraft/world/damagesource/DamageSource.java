// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft 1.20.1): a damage type with the
// entity that dealt it directly and the one responsible.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks vanilla's getFoodExhaustion, scalesWithDifficulty and death-message methods, so a type's
 * exhaustion and scaling are never read through a source here.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 position;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this(type, direct, causing, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    private DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 position) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
        this.position = position;
    }

    public Entity m_7640_() { return directEntity; }

    public Entity m_7639_() { return causingEntity; }

    public Vec3 m_7270_() {
        if (position != null) return position;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }

    public String m_19385_() { return type.m_203334_().msgId(); }

    public boolean isFire() { return m_269533_(DamageTypeTags.f_268745_); }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
