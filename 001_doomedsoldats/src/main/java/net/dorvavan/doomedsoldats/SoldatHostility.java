/*
 * Makes hostile mobs attack soldiers as they join a level. The join handler returns early when the
 * level's m_5776_ is true, and for any entity that is not a Mob, is neither an Enemy nor in the
 * MONSTER category, or is a SoldatEntity, NeutralMob, Warden or Zoglin. Each remaining mob gets a
 * SoldierTarget goal at priority 3 in f_21346_. Slimes also get a SlimeContact goal at priority 1
 * in f_21345_.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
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
    private SoldatHostility() {
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)
                || !(mob instanceof Enemy || mob.m_6095_().m_20674_() == MobCategory.MONSTER)
                || mob instanceof SoldatEntity || mob instanceof NeutralMob || mob instanceof Warden
                || mob instanceof Zoglin) {
            return;
        }
        // The join event can fire again for the same mob, so this check stops it from collecting a
        // second SoldierTarget. It also skips the slime goal, which is only ever added together
        // with the first SoldierTarget.
        if (mob.f_21346_.m_148105_().stream().anyMatch(goal -> goal.m_26015_() instanceof SoldierTarget)) {
            return;
        }
        mob.f_21346_.m_25352_(3, new SoldierTarget(mob));
        if (mob instanceof Slime slime) {
            mob.f_21345_.m_25352_(1, new SlimeContact(slime));
        }
    }

    /**
     * Uses the parent's nearest-target search, limited to SoldatEntity instances whose m_6084_ is
     * true and narrowed further by the guards in m_8036_.
     */
    private static final class SoldierTarget extends NearestAttackableTargetGoal<SoldatEntity> {
        SoldierTarget(Mob mob) {
            super(mob, SoldatEntity.class, 10, true, false, entity -> entity.m_6084_());
        }

        /**
         * The guards are joined with &&, and the parent's search comes last, so it runs only when
         * every guard passes. A mob whose current m_5448_ is still m_6084_ keeps that target
         * instead of switching to a soldier.
         */
        @Override
        public boolean m_8036_() {
            // Only look for a soldier when the mob is free and not held back by its own state.
            return !f_26135_.m_21525_() && !(f_26135_ instanceof AbstractPiglin && f_26135_.m_6162_())
                    && !(f_26135_ instanceof Spider spider && spider.m_213856_() >= 0.5F)
                    && !f_26135_.m_6274_().m_21874_(MemoryModuleType.f_26357_)
                    && (f_26135_.m_5448_() == null || !f_26135_.m_5448_().m_6084_()) && super.m_8036_();
        }

        @Override
        public void m_8056_() {
            super.m_8056_();
            Brain<?> brain = f_26135_.m_6274_();
            // The memory writes happen only when f_26372_ is registered in this mob's brain, so
            // mobs without that module skip the whole block. f_26326_ is erased in the same step
            // as the soldier is stored.
            if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)) {
                brain.m_21882_(MemoryModuleType.f_26372_, f_26050_, 200L);
                brain.m_21936_(MemoryModuleType.f_26326_);
                // Piglins also get f_26334_ set from the target's m_20148_, with the same 200
                // argument as the f_26372_ entry.
                if (f_26135_ instanceof AbstractPiglin) {
                    brain.m_21882_(MemoryModuleType.f_26334_, f_26050_.m_20148_(), 200L);
                }
            }
        }
    }

    private static final class SlimeContact extends Goal {
        private final Slime slime;

        SlimeContact(Slime slime) {
            this.slime = slime;
        }

        /**
         * Runs only against a SoldatEntity target, and only when m_33632_ is above 1 or the slime
         * is a MagmaCube. A MagmaCube qualifies at any m_33632_.
         */
        public boolean m_8036_() {
            return slime.m_5448_() instanceof SoldatEntity && (slime.m_33632_() > 1 || slime instanceof MagmaCube);
        }

        public boolean m_183429_() {
            return true;
        }

        public void m_8037_() {
            LivingEntity target = slime.m_5448_();
            // The reach is 0.6 times m_33632_, squared to compare with m_20280_. At m_33632_ 2 the
            // limit is 1.44, and at 4 it is 5.76. Being exactly at the limit already bails out.
            if (target == null || !target.m_6084_() || slime.m_20280_(target) >= Math.pow(0.6D * slime.m_33632_(), 2.0D) || !slime.m_142582_(target)) {
                return;
            }
            // Damage is the slime's f_22281_ attribute plus 2 for a MagmaCube, so a cube with
            // attribute 3 deals 5. The sound plays only when m_6469_ returns true.
            float damage = (float) slime.m_21133_(Attributes.f_22281_) + (slime instanceof MagmaCube ? 2 : 0);
            if (target.m_6469_(slime.m_269291_().m_269333_(slime), damage)) {
                slime.m_5496_(SoundEvents.f_12384_, 1.0F, 1.0F);
            }
        }
    }
}
