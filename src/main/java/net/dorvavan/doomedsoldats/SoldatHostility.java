/*
 * Hooks the entity-join event so hostile mobs also hunt soldats, and slimes can hurt them on
 * contact. `joined` filters the entity: it must be a Mob that either implements Enemy or has the
 * MONSTER category, and it must not be a soldat, Alice, neutral mob, warden or zoglin.
 * SoldierTarget wraps the vanilla nearest-attackable goal with extra refusal checks. When it
 * starts, it copies the chosen soldat into brain memories, so brain-driven mobs share the target.
 * SlimeContact runs every tick and deals contact damage to a soldat target.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class SoldatHostility {
    private SoldatHostility() {}

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Returns when the level's m_5776_() is true or the entity is not a Mob; everything below
        // works on the bound `mob`.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        // The listed types are excluded even when they pass the Enemy or MONSTER test, so a
        // monster that is also a NeutralMob never gets the goal.
        if ((!(mob instanceof Enemy) && mob.m_6095_().m_20674_() != MobCategory.MONSTER)
                || mob instanceof SoldatEntity || mob instanceof AliceEntity || mob instanceof NeutralMob || mob instanceof Warden || mob instanceof Zoglin) {
            return;
        }
        // A mob whose goal set already holds a SoldierTarget is skipped, so a mob that joins a
        // level more than once is not given duplicate goals.
        if (mob.f_21346_.m_148105_().stream().anyMatch(goal -> goal.m_26015_() instanceof SoldierTarget)) return;
        mob.f_21346_.m_25352_(3, new SoldierTarget(mob));
        if (mob instanceof Slime slime) mob.f_21345_.m_25352_(1, new SlimeContact(slime));
    }

    /**
     * Searches for SoldatEntity with a random interval of 10 and must-see enabled, and only
     * accepts candidates whose m_6084_() is true.
     */
    private static final class SoldierTarget extends NearestAttackableTargetGoal<SoldatEntity> {
        SoldierTarget(Mob mob) {
            super(mob, SoldatEntity.class, 10, true, false, entity -> entity.m_6084_());
        }
        @Override
        public boolean m_8036_() {
            // Refuses to start in any listed case: m_21525_() is true, the current target passes
            // m_6084_(), a piglin with m_6162_(), a spider whose m_213856_() is at least 0.5, or
            // the brain already holds f_26357_.
            if (this.f_26135_.m_21525_() || this.f_26135_.m_5448_() != null && this.f_26135_.m_5448_().m_6084_()
                    || this.f_26135_ instanceof AbstractPiglin && this.f_26135_.m_6162_()
                    || this.f_26135_ instanceof Spider && this.f_26135_.m_213856_() >= 0.5F
                    || this.f_26135_.m_6274_().m_21874_(MemoryModuleType.f_26357_)) return false;
            return super.m_8036_();
        }
        @Override
        public void m_8056_() {
            super.m_8056_();
            // super has just picked f_26050_; the brain is updated below so brain-based AI follows
            // the same soldat.
            var brain = this.f_26135_.m_6274_();
            // Mobs whose brain does not register f_26372_ are left untouched.
            if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)) {
                // Both memories written here expire after 200 ticks.
                brain.m_21882_(MemoryModuleType.f_26372_, this.f_26050_, 200L);
                brain.m_21936_(MemoryModuleType.f_26326_);
                // Piglins also store the target's m_20148_() value.
                if (this.f_26135_ instanceof AbstractPiglin) brain.m_21882_(MemoryModuleType.f_26334_, this.f_26050_.m_20148_(), 200L);
            }
        }
    }

    private static final class SlimeContact extends Goal {
        private final Slime slime;
        SlimeContact(Slime slime) { this.slime = slime; }
        @Override public boolean m_8036_() {
            // Plain slimes with an m_33632_() of 1 never deal contact damage this way; magma cubes
            // do at any value.
            return this.slime.m_5448_() instanceof SoldatEntity
                    && (this.slime.m_33632_() > 1 || this.slime instanceof MagmaCube);
        }
        @Override public boolean m_183429_() { return true; }
        @Override public void m_8037_() {
            LivingEntity target = this.slime.m_5448_();
            // The reach scales with m_33632_(): a value of 4 allows an m_20280_ result under (0.6
            // × 4)² = 5.76.
            if (target == null || !target.m_6084_() || this.slime.m_20280_(target) >= Math.pow(0.6D * this.slime.m_33632_(), 2.0D)) return;
            if (!this.slime.m_142582_(target)) return;
            // Example: an attribute of 3 gives 3 for a slime and 5 for a magma cube.
            float damage = (float)this.slime.m_21133_(Attributes.f_22281_) + (this.slime instanceof MagmaCube ? 2 : 0);
            // The sound plays only when m_6469_ reports that the hit landed.
            if (target.m_6469_(this.slime.m_269291_().m_269333_(this.slime), damage)) {
                this.slime.m_5496_(SoundEvents.f_12384_, 1.0F, 1.0F);
            }
        }
    }
}
