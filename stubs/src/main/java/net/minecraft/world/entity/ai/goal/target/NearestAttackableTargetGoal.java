// Stand-in for net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (Minecraft 1.20.1): now
// and then picks the nearest entity of a class that the mob may attack.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity f_26050_;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) {
        this(mob, type, 10, mustSee, false, null);
    }

    /**
     * mustReach is dropped; vanilla's TargetGoal uses it to reject targets the mob cannot path to.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach,
                                       Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.targetType = type;
        this.randomInterval = m_186073_(interval);
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && f_26135_.f_19796_.m_188503_(randomInterval) != 0) return false;
        findTarget();
        return f_26050_ != null;
    }

    protected AABB m_7255_(double range) { return f_26135_.m_20191_().m_82377_(range, 4.0, range); }

    protected void findTarget() {
        // Unlike vanilla's targeting conditions, the range is not cut for invisible targets.
        f_26050_ = f_26135_.m_9236_().m_6443_(targetType, m_7255_(m_7623_()), e -> canAttack(e, selector)).stream()
                .min(Comparator.comparingDouble(e -> e.m_20280_(f_26135_))).orElse(null);
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }
}
