/*
 * Plans a soldier's movement against a target player and keeps that plan across calls as deadlines
 * on the soldier's tick counter. Each call to move takes one of three branches. When the target is
 * far away, or moving fast at medium range, the soldier chases an intercept point. While a flank
 * goal is active, it keeps following that goal and drops it on arrival, on timeout or when it
 * stalls. Otherwise, once the planning cooldown has passed, it scores flanking spots around the
 * target by angle, path length, clear line of sight and spacing from the squad.
 */
package net.dorvavan.doomedsoldats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SoldatManeuver {
    private Vec3 goal;
    private Vec3 failed;
    private Vec3 plannedTarget;
    private boolean pursuing;
    /**
     * The until, failedUntil, nextPlan and nextLaneReaction fields are tick deadlines compared
     * with f_19797_. The stalled field counts calls in a row with no progress.
     */
    private int until, failedUntil, stalled, nextPlan, nextLaneReaction;
    private double closest = Double.POSITIVE_INFINITY;
    int openingUntil;

    boolean active(int tick) { return goal != null && tick < until; }
    void clear() {
        goal = null;
        until = 0;
        stalled = 0;
        closest = Double.POSITIVE_INFINITY;
    }
    void exploit(SoldatEntity soldier) {
        clear();
        nextPlan = 0;
        // Setting nextPlan to 0 lets a new flank be planned on the next call, and the 45-tick
        // opening window shortens the flank radius.
        openingUntil = soldier.f_19797_ + 45;
        soldier.m_21573_().m_26573_();
    }
    void move(SoldatEntity soldier, ServerPlayer target) {
        double d = soldier.m_20280_(target);
        // Far away, or a fast-moving target at medium range: chase toward where it is heading.
        if (d > 324.0 || (d > 144.0 && soldier.targetMotion.m_165925_() > .0256)) {
            if (!pursuing) { clear(); soldier.m_21573_().m_26573_(); }
            pursuing = true;
            soldier.m_6858_(true);
            // The intercept path is rebuilt every 8 ticks, or sooner when m_26571_ reports true,
            // aiming 6 ticks ahead of the target's motion.
            if (soldier.f_19797_ % 8 == 0 || soldier.m_21573_().m_26571_()) {
                Vec3 intercept = target.m_20182_().m_82549_(soldier.targetMotion.m_82490_(6));
                Path path = soldier.m_21573_().m_7864_(BlockPos.m_274446_(intercept), 0);
                if (path != null && safePath(soldier, path)) soldier.m_21573_().m_26536_(path, 1.5);
            }
            return;
        }
        // Leaving pursuit drops any leftover goal and allows a new plan right away.
        if (pursuing) { pursuing = false; clear(); nextPlan = 0; }
        // Replans once the target has moved more than 3 blocks (9 squared) from where the current
        // plan was made.
        if (plannedTarget != null && plannedTarget.m_82557_(target.m_20182_()) > 3 * 3) {
            clear(); nextPlan = 0; plannedTarget = null;
        }
        // Two or more blocked shots force a replan, at most once every 20 ticks.
        if (soldier.blockedShots >= 2 && soldier.f_19797_ >= nextLaneReaction) {
            clear(); nextPlan = 0; nextLaneReaction = soldier.f_19797_ + 20;
        }
        if (active(soldier.f_19797_)) {
            double distance = soldier.m_20238_(goal);
            // A squared distance below 0.8 counts as arrival, and in that case the next plan waits
            // 30 ticks.
            if (distance < .8 || soldier.f_19797_ >= until || SoldatBreaching.dangerous(soldier.m_9236_(), goal)) {
                clear();
                soldier.m_21573_().m_26573_();
                nextPlan = soldier.f_19797_ + 30;
                return;
            }
            // Progress means the squared distance has dropped by at least 0.04 below the best seen
            // so far. After 36 calls without progress, the goal is remembered as failed for 160
            // ticks and a new plan may start after 15 ticks.
            if (distance < closest - .04) { closest = distance; stalled = 0; }
            else if (++stalled > 35) {
                failed = goal; failedUntil = soldier.f_19797_ + 160; clear(); soldier.m_21573_().m_26573_(); nextPlan = soldier.f_19797_ + 15; return;
            }
            // The move is reissued every 15 ticks, or whenever m_26571_ reports true.
            if (soldier.m_21573_().m_26571_() || soldier.f_19797_ % 15 == 0) soldier.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.1);
            soldier.m_6858_(openingUntil > soldier.f_19797_);
            return;
        }
        clear();
        if (soldier.f_19797_ < nextPlan) return;
        // The id-based offset gives each soldier a gap of 45 to 64 ticks between plans, so squad
        // members do not all replan on the same tick.
        nextPlan = soldier.f_19797_ + 45 + soldier.m_19879_() % 20;
        List<SoldatEntity> squad = SoldatTactics.squad(soldier);
        long moving = squad.stream().filter(s -> s != soldier && s.maneuver.active(s.f_19797_)).count();
        boolean urgent = soldier.blockedShots >= 2 || soldier.f_19797_ - soldier.lastIncomingHit < 30 || openingUntil > soldier.f_19797_;
        // Without urgency, the soldier waits when enough squad mates are already maneuvering
        // within 16 blocks. For a squad of 8 that is 2 moving mates, and for a squad of 3 or fewer
        // it is 1.
        if (!urgent && moving >= Math.max(1, squad.size() / 4) && soldier.m_20280_(target) < 256) { soldier.m_21573_().m_26573_(); return; }
        // Pick a flanking spot around the target with a clear line of sight and a safe, short path.
        Vec3 away = soldier.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // During the opening window the ring is fixed at 6.8 blocks; otherwise its radius is the
        // current distance, limited to between 8 and 12.
        double radius = openingUntil > soldier.f_19797_ ? 6.8 : Math.max(8, Math.min(12, soldier.m_20270_(target)));
        double score, bestScore = -Double.MAX_VALUE; Vec3 best = null; Path bestPath = null;
        for (float angle : new float[]{.45f, -.45f, .85f, -.85f, 0}) {
            // Even and odd ids flank to opposite sides, and each side flips while a failed spot is
            // remembered.
            int preference = (soldier.m_19879_() % 2 == 0 ? 1 : -1) * (failedUntil > soldier.f_19797_ ? -1 : 1);
            Vec3 candidate = target.m_20182_().m_82549_(away.m_82524_(angle * preference).m_82490_(radius));
            // The first height offset that passes every check below is scored, and then the loop
            // breaks.
            for (int y : new int[]{0, 1, -1, 2, -2}) {
                BlockPos p = BlockPos.m_274561_(candidate.f_82479_, soldier.m_20186_() + y, candidate.f_82481_);
                if (!SoldatBreaching.standing(soldier, p)) continue;
                Vec3 spot = Vec3.m_82539_(p);
                // A spot is skipped if it is too close (squared distance under 2), beyond 20
                // blocks, dangerous, or within 2 blocks of a recently failed goal.
                if (soldier.m_20238_(spot) < 2 || soldier.m_20238_(spot) > 400 || SoldatBreaching.dangerous(soldier.m_9236_(), spot)
                        || failed != null && soldier.f_19797_ < failedUntil && failed.m_82557_(spot) < 4) continue;
                // The line from eye height (1.55 above the spot) to the centre of the target's box
                // must hit no block collider.
                if (soldier.m_9236_().m_45547_(new ClipContext(spot.m_82520_(0, 1.55, 0), target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier)).m_6662_() != HitResult.Type.MISS)
                    continue;
                Path path = soldier.m_21573_().m_7864_(p, 0);
                // The path must reach the spot, have at most 35 nodes and be safe at every node.
                if (path == null || !path.m_77403_() || path.m_77398_() > 35 || !safePath(soldier, path)) continue;
                // Wider angles score higher and longer paths lower; angle=0.85 with a 10-node path
                // gives 4.25 - 2.2 + 0.6 = 2.65.
                score = Math.abs(angle) * 5 - path.m_77398_() * .22 + (angle > 0 ? .6 : 0);
                for (SoldatEntity ally : squad)
                    if (ally != soldier) {
                        // An ally within 3 blocks of the spot costs 12. Each ally also adds up to
                        // 1.6 for bearings that differ from the spot's: an ally on the opposite
                        // side has a dot product of -1 and adds 1.6, while the same bearing adds
                        // 0.
                        if (ally.m_20238_(spot) < 9)
                            score -= 12;
                        Vec3 allyBearing = ally.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                        Vec3 spotBearing = spot.m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                        score += (1 - allyBearing.m_82526_(spotBearing)) * .8;
                    }
                if (score > bestScore) {
                    bestScore = score;
                    best = spot;
                    bestPath = path;
                }
                break;
            }
        }
        if (best != null) {
            goal = best;
            plannedTarget = target.m_20182_();
            // The soldier has 100 ticks to reach the chosen spot before the goal expires.
            until = soldier.f_19797_ + 100;
            soldier.blockedShots = 0;
            soldier.m_21573_().m_26536_(bestPath, 1.1);
            return;
        }
        Path approach = soldier.m_21573_().m_7864_(target.m_20183_(), 0);
        // With no usable flank, the soldier heads straight at the target only when shots are
        // blocked or it is beyond 12 blocks, and replans after 12 ticks.
        if ((soldier.blockedShots >= 2 || d > 144) && approach != null && approach.m_77403_() && safePath(soldier, approach)) {
            soldier.m_6858_(true);
            soldier.m_21573_().m_26536_(approach, 1.25);
            nextPlan = soldier.f_19797_ + 12;
        } else soldier.m_21573_().m_26573_();
    }
    private boolean safePath(SoldatEntity soldier, Path path) {
        // Checks the centre of every node and rejects the path at the first dangerous one.
        for (int i = 0; i < path.m_77398_(); i++)
            if (SoldatBreaching.dangerous(soldier.m_9236_(), Vec3.m_82539_(path.m_77375_(i).m_77288_())))
                return false;
        return true;
    }
}
