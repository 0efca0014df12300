// Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal (Minecraft 1.20.1): keeps a target while it
// stays valid, in range and (if required) seen.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected final boolean mustSee;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.f_26135_ = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = targetMob;
        // Vanilla also drops a target on the same scoreboard team as the mob; this stub has no
        // team test.
        if (target == null || !target.m_6084_() || !f_26135_.canAttack(target)) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        double range = m_7623_();
        if (f_26135_.m_20280_(target) > range * range) return false;
        if (mustSee) {
            if (f_26135_.m_21574_().m_148306_(target)) unseenTicks = 0;
            else if (++unseenTicks > m_183277_(unseenMemoryTicks)) return false;
        }
        f_26135_.m_6710_(target);
        return true;
    }

    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); }

    @Override
    public void m_8056_() { unseenTicks = 0; }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        targetMob = null;
    }

    /** Whether the mob may pick this entity: alive, attackable, in range, and seen when required. */
    protected boolean canAttack(LivingEntity target, java.util.function.Predicate<LivingEntity> predicate) {
        // Vanilla also rejects targets outside the mob's home restriction and, when reach is
        // required, those it cannot path to.
        if (target == null || target == f_26135_ || !target.m_6084_() || !f_26135_.canAttack(target)) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        if (f_26135_.m_7307_(target)) return false;
        if (predicate != null && !predicate.test(target)) return false;
        double range = m_7623_();
        if (f_26135_.m_20280_(target) > range * range) return false;
        return !mustSee || f_26135_.m_21574_().m_148306_(target);
    }
}
