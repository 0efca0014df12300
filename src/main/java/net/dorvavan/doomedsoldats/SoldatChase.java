/*
 * Plans chase paths for a Soldier toward a moving target, replanning at most once every 6 of
 * f_19797_. A replan happens only when the target has moved over 2 blocks, the Soldier is stuck,
 * or the current route is done. Each instance holds one Soldier's timing state; move is the entry
 * point and clear resets it. Targets are led along their horizontal motion and snapped to a
 * standable block by footing, and a route is accepted only when useful, with sideways detours
 * tried when progress stalls.
 */
package net.dorvavan.doomedsoldats;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Throttled chase navigation with short detours when a Soldier stops making progress. */
final class SoldatChase {
    /**
     * Target position at the last replan; null makes the next move plan.
     */
    private Vec3 destination;
    private Vec3 progress;
    private int nextPlan;
    private int lastProgress;
    /**
     * f_19797_ value until which a running detour route is left alone.
     */
    private int detourUntil;

    void clear() { destination = null; progress = null; nextPlan = 0; detourUntil = 0; }

    @SuppressWarnings("deprecation")
    void move(SoldatEntity soldier, LivingEntity target, Vec3 motion, double speed) {
        PathNavigation navigation = soldier.m_21573_();
        soldier.m_6858_(true);
        navigation.m_26517_(speed);
        // The progress anchor only moves after the Soldier has covered more than 0.65 blocks.
        if (progress == null || soldier.m_20182_().m_82557_(progress) > 0.65 * 0.65) {
            progress = soldier.m_20182_();
            lastProgress = soldier.f_19797_;
        }
        // Flying or charging movement is driven by the traversal, so no path is planned, although
        // the progress anchor above is still updated.
        if (soldier.traversal.flying() || soldier.traversal.charging()) return;
        if (soldier.f_19797_ < detourUntil && !navigation.m_26571_()) return;
        // Stuck means 24 or more of f_19797_ without a 0.65-block move; moved compares against
        // squared distance 4.0, so the target has shifted more than 2 blocks since the last plan.
        boolean stuck = soldier.f_19797_ - lastProgress >= 24;
        boolean moved = destination == null || destination.m_82557_(target.m_20182_()) > 4.0;
        if (soldier.f_19797_ < nextPlan || (!moved && !stuck && !navigation.m_26571_())) return;
        nextPlan = soldier.f_19797_ + 6;
        // A completed route that cannot reach the target is the work face, not a request to walk
        // onto the target.
        boolean reachedWorkFace = navigation.m_26571_() && navigation.m_26570_() != null && !navigation.m_26570_().m_77403_();
        // A successful detour runs undisturbed for 24, and lastProgress is reset so the stuck
        // check does not fire again at once.
        if (stuck && !reachedWorkFace && detour(soldier, target, speed)) {
            detourUntil = soldier.f_19797_ + 24;
            lastProgress = soldier.f_19797_;
            return;
        }

        // Example: horizontal motion (0.3, 0, 0.4) with m_20270_ of 9 gives factor 20, capped to
        // 10, so lead is (3, 0, 4); its squared length 25 exceeds 9, so it becomes (1.8, 0, 2.4),
        // three blocks long.
        Vec3 lead = motion.m_82542_(1.0, 0.0, 1.0).m_82490_(Math.min(10.0, soldier.m_20270_(target) / 0.45));
        if (lead.m_82556_() > 9.0) lead = lead.m_82541_().m_82490_(3.0);
        BlockPos feet = footing(soldier, target.m_20182_().m_82549_(lead));
        Path path = feet == null ? null : navigation.m_7864_(feet, 0);
        if (!useful(soldier, path)) {
            // Falls back to the target's own position, or to pathing at the entity with accuracy 1
            // when no standable block is found there.
            feet = footing(soldier, target.m_20182_());
            path = feet == null ? navigation.m_6570_(target, 1) : navigation.m_7864_(feet, 0);
        }
        // If neither a predicted nor direct route exists, retain the current route instead of
        // clearing the only one discovered.
        if (useful(soldier, path)) navigation.m_26536_(path, speed);
        destination = target.m_20182_();
    }

    /**
     * Probes the column at the point from the same height down four blocks, then one above, and
     * returns the first position SoldatTraversal.standing accepts, or null.
     */
    private static BlockPos footing(SoldatEntity soldier, Vec3 point) {
        BlockPos origin = BlockPos.m_274446_(point);
        for (int dy : new int[]{0, -1, -2, -3, -4, 1}) {
            BlockPos feet = origin.m_7918_(0, dy, 0);
            if (SoldatTraversal.standing(soldier, feet, Set.of())) return feet;
        }
        return null;
    }

    private static boolean useful(SoldatEntity soldier, Path path) {
        // Rejects routes with no end node or fewer than 2 nodes, and any route through a node that
        // SoldatBreaching.dangerous flags.
        if (path == null || path.m_77395_() == null || path.m_77398_() < 2) return false;
        // A partial route ending where the Soldier already stands makes no progress.
        if (!path.m_77403_() && soldier.m_20238_(Vec3.m_82539_(path.m_77395_().m_77288_())) < 1.0) return false;
        for (int i = 0; i < path.m_77398_(); i++)
            if (SoldatBreaching.dangerous(soldier.m_9236_(), Vec3.m_82539_(path.m_77396_(i)))) return false;
        return true;
    }

    /**
     * Tries points 3 blocks away along the forward direction rotated by 1.2, -1.2, 0.65, -0.65,
     * 1.9, -1.9 in that order, and takes the first complete, useful path; false leaves the current
     * route untouched.
     */
    private boolean detour(SoldatEntity soldier, LivingEntity target, double speed) {
        Vec3 forward = target.m_20182_().m_82546_(soldier.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        for (float angle : new float[]{1.2f, -1.2f, 0.65f, -0.65f, 1.9f, -1.9f}) {
            BlockPos feet = footing(soldier, soldier.m_20182_().m_82549_(forward.m_82524_(angle).m_82490_(3.0)));
            if (feet == null) continue;
            Path path = soldier.m_21573_().m_7864_(feet, 0);
            if (path != null && path.m_77403_() && useful(soldier, path)) {
                soldier.m_21573_().m_26536_(path, speed);
                return true;
            }
        }
        return false;
    }
}
