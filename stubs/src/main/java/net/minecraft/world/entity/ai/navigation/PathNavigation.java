// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft 1.20.1): finds paths with its
// path finder and follows them, node by node, through the mob's move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level level;
    protected Path f_26496_;
    protected double f_26497_;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.f_82478_;
    protected float maxDistanceToWaypoint = 0.5F;
    protected NodeEvaluator f_26508_;
    private BlockPos targetPos;
    private final PathFinder pathFinder;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.level = level;
        this.pathFinder = m_5532_(Mth.m_14107_(mob.m_21133_(Attributes.f_22277_) * 16.0));
    }

    protected abstract PathFinder m_5532_(int range);

    public void m_26517_(double speed) { f_26497_ = speed; }

    public Path m_7864_(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }

    public Path m_6570_(Entity entity, int accuracy) { return createPath(Set.of(entity.m_20183_()), 16, true, accuracy); }

    /**
     * Region offset and upward flag are ignored and the whole level is searched; vanilla searches
     * only a region sized by follow range plus offset around the mob.
     */
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        if (targets.isEmpty() || f_26494_.m_20186_() < level.m_141937_() || !m_7632_()) return null;
        if (f_26496_ != null && !f_26496_.m_77392_() && targetPos != null && targets.contains(targetPos)) return f_26496_;
        float range = (float) f_26494_.m_21133_(Attributes.f_22277_);
        Path path = pathFinder.m_77427_(level, f_26494_, targets, range, accuracy, 1.0F);
        if (path != null && path.m_77406_() != null) {
            targetPos = path.m_77406_();
            lastStuckCheck = tick;
            lastStuckCheckPos = m_7475_();
        }
        return path;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        if (!path.m_77385_(f_26496_)) f_26496_ = path;
        if (m_26571_()) return false;
        if (f_26496_.m_77398_() <= 0) return false;
        f_26497_ = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = m_7475_();
        return true;
    }

    public Path m_26570_() { return f_26496_; }

    protected void m_7636_() {
        Vec3 pos = m_7475_();
        maxDistanceToWaypoint = f_26494_.m_20205_() > 0.75F ? f_26494_.m_20205_() / 2.0F : 0.75F - f_26494_.m_20205_() / 2.0F;
        BlockPos next = f_26496_.m_77400_();
        double dx = Math.abs(f_26494_.m_20185_() - (next.m_123341_() + 0.5));
        double dy = Math.abs(f_26494_.m_20186_() - next.m_123342_());
        double dz = Math.abs(f_26494_.m_20189_() - (next.m_123343_() + 0.5));
        boolean close = dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0;
        if (close || m_264193_(f_26496_.m_77401_().f_77282_) && shouldTargetNextNodeInDirection(pos)) f_26496_.m_77374_();
        doStuckDetection(pos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3 pos) {
        if (f_26496_.m_77399_() + 1 >= f_26496_.m_77398_()) return false;
        Vec3 next = Vec3.m_82539_(f_26496_.m_77400_());
        if (!pos.m_82509_(next, 2.0)) return false;
        Vec3 after = Vec3.m_82539_(f_26496_.m_77396_(f_26496_.m_77399_() + 1));
        Vec3 toAfter = after.m_82546_(next), toPos = pos.m_82546_(next);
        return toAfter.m_82526_(toPos) > 0.0;
    }

    /**
     * Only the 100-tick distance check exists here; vanilla also drops a path when the mob spends
     * too long reaching one node.
     */
    protected void doStuckDetection(Vec3 pos) {
        if (tick - lastStuckCheck > 100) {
            float speed = f_26494_.m_6113_() >= 1.0F ? f_26494_.m_6113_() : f_26494_.m_6113_() * f_26494_.m_6113_();
            float expected = speed * 100.0F * 0.25F;
            isStuck = pos.m_82557_(lastStuckCheckPos) < expected * expected;
            if (isStuck) m_26573_();
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
    }

    /**
     * Vanilla also skips a node directly below a mob in mid-air and aims at the ground under each
     * node; here the node's own height is used.
     */
    public void m_7638_() {
        tick++;
        if (m_26571_()) return;
        if (m_7632_()) m_7636_();
        if (!m_26571_()) {
            Vec3 target = f_26496_.m_77380_(f_26494_);
            f_26494_.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, f_26497_);
        }
    }

    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }

    public void m_26573_() { f_26496_ = null; }

    protected abstract Vec3 m_7475_();

    protected abstract boolean m_7632_();

    /**
     * Vanilla also forbids cutting corners at door nodes.
     */
    protected boolean m_264193_(BlockPathTypes type) {
        return type != BlockPathTypes.DANGER_FIRE && type != BlockPathTypes.DANGER_OTHER;
    }
}
