/*
 * Drives one entity through a tunnel route when its target cannot be walked to. find gets a route
 * from SoldatTunnelPlanner within a per-entity block budget. tick walks each leg, picks the first
 * solid block in the way and starts a swing, and hit spends digging effort on that block while the
 * swing is live; finished ends the swing. Positions that fail or get dug twice go into a timed
 * avoid map that the next plan excludes. cancel resets all per-route state but keeps the lifetime
 * break count, which save and load persist.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Plans and digs a tunnel toward a target that cannot be reached by walking. */
final class DoorProblem {

    /**
     * Reference tool stack: hit uses its correct-tool test and its speed divisor to turn each
     * block's hardness into required effort.
     */
    private static final ItemStack PICK = new ItemStack(Items.f_42395_);
    private final AliceEntity alice;
    /**
     * Non-null exactly while a tunnel is active (see active); step indexes the current leg in it.
     */
    private SoldatTunnelPlanner.Route route;
    private int step;
    /**
     * Deadlines on the same clock as alice.f_19797_, gating replanning and the periodic check for
     * a walkable path.
     */
    private int nextPlan;
    private int nextExit;
    private int stalled;
    private int broken;
    /**
     * Closest squared distance reached toward the current travel point; travel counts stalled
     * calls that fail to improve it by 0.02.
     */
    private double bestDistance = Double.MAX_VALUE;
    private Vec3 targetAtPlan;
    private BlockPos work;
    private boolean swinging;
    /**
     * Effort paid against work so far; reset whenever the target block or its state changes.
     */
    private float hardnessPaid;
    private BlockState workState;
    /**
     * Break count per position. A second break at the same spot means the tunnel keeps re-digging
     * it, so hit avoids it and drops the route. Size is capped at 64 by evicting whatever key the
     * iterator yields first.
     */
    private final Map<BlockPos, Integer> cleared = new HashMap<>();
    /**
     * Positions the planner must skip, mapped to the clock value at which each entry expires.
     */
    private final Map<BlockPos, Integer> avoid = new HashMap<>();

    DoorProblem(AliceEntity alice) { this.alice = alice; }
    boolean active() { return route != null; }
    boolean striking() { return swinging; }
    /**
     * Faces the centre of the block being dug via atan2(-dx, dz): a block due +z gives 0 degrees,
     * one due +x gives -90. With no work it keeps the current yaw.
     */
    float yaw() {
        if (work == null) return alice.m_146908_();
        Vec3 d = Vec3.m_82512_(work).m_82546_(alice.m_20182_());
        return (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    }

    /**
     * Plans at most once per 40 of the f_19797_ counter, and only while mining is on and budget
     * remains. Expired avoid entries are purged first so those spots can be tried again. A
     * successful plan resets leg progress and records the target's position for the drift check in
     * tick.
     */
    boolean find(LivingEntity target) {
        if (alice.f_19797_ < nextPlan || !SoldatConfig.MINING.get() || allowance() <= 0) return false;
        nextPlan = alice.f_19797_ + 40;
        avoid.entrySet().removeIf(e -> e.getValue() < alice.f_19797_);
        route = SoldatTunnelPlanner.plan(alice, target.m_20182_(), allowance(), Set.of(), avoid.keySet());
        if (route == null) return false;
        step = 0;
        stalled = 0;
        bestDistance = Double.MAX_VALUE;
        targetAtPlan = target.m_20182_();
        alice.intentions.halt();
        return true;
    }

    /**
     * Remaining breaks: the configured budget minus lifetime breaks, floored at 0. For example, a
     * budget of 12 with 15 broken gives 0, which blocks both find and tick.
     */
    private int allowance() { return Math.max(0, SoldatConfig.BREACH_BLOCKS.get() - broken); }

    /**
     * Returns true while it is steering the entity. It cancels when mining is off, the budget is
     * spent, or the target has moved more than 8 blocks (64 squared) from its position at planning
     * time.
     */
    boolean tick(LivingEntity target, boolean sees) {
        if (route == null) return false;
        if (!SoldatConfig.MINING.get() || allowance() <= 0 || target.m_20182_().m_82557_(targetAtPlan) > 64.0) {
            cancel();
            return false;
        }
        // Real exits and very close line-of-sight bypass tunnel behaviour at once.
        if (alice.f_19797_ >= nextExit) {
            nextExit = alice.f_19797_ + 20;
            Path exit = alice.m_21573_().m_6570_(target, 0);
            if ((exit != null && exit.m_77403_()) || (sees && alice.m_20280_(target) < 9.0)) {
                cancel();
                return false;
            }
        }
        // Without the axe drawn it only holds still; the route is kept.
        if (!alice.axeDrawn()) { alice.intentions.halt(); return true; }
        // Each pass either skips a leg whose end is within 0.4 blocks or acts on the current leg
        // and returns.
        while (step < route.steps().size()) {
            SoldatTunnelPlanner.Step current = route.steps().get(this.step);
            Vec3 to = Vec3.m_82539_(current.to());
            if (alice.m_20238_(to) < 0.4 * 0.4) { this.step++; stalled = 0; bestDistance = Double.MAX_VALUE; continue; }
            // The planned blocks plus the two cells at the leg's end (the one above and the one
            // itself) when they fail the solidity test. Blocks placed after planning are therefore
            // still dug.
            List<BlockPos> obstruction = new ArrayList<>(current.blocks());
            for (BlockPos pos : List.of(current.to().m_7494_(), current.to())) {
                if (!alice.m_9236_().m_8055_(pos).m_60812_(alice.m_9236_(), pos).m_83281_() && !obstruction.contains(pos)) obstruction.add(pos);
            }
            BlockPos blocker = obstruction.stream().filter(pos -> !alice.m_9236_().m_8055_(pos).m_60812_(alice.m_9236_(), pos).m_83281_()).findFirst().orElse(null);
            Vec3 stand = Vec3.m_82539_(current.from());
            if (blocker != null) {
                // Digging happens only from the leg's start, within 0.6 blocks (0.36 squared);
                // otherwise it walks there first.
                if (alice.m_20238_(stand) > 0.36) { travel(stand); return true; }
                if (!permitted(blocker) || !reachable(blocker)) { reject(blocker); return true; }
                // A new blocker restarts effort accounting from zero.
                if (!blocker.equals(work)) { work = blocker; hardnessPaid = 0; workState = null; }
                alice.intentions.halt();
                // A swing starts only from a looping action when a strike is ready; the swinging
                // flag is what lets hit apply effort.
                if (alice.action().looping() && alice.readyToStrike()) { swinging = true; alice.startAction(AliceEntity.Action.SLAM); }
                return true;
            }
            // Legs whose ends are more than 2 apart with at most one block of height change are
            // tried as a leap from the start point. When no jump is found or a leap is not
            // possible, it walks instead.
            if (current.from().m_123333_(current.to()) > 2 && Math.abs(current.to().m_123342_() - current.from().m_123342_()) <= 1 && alice.m_20238_(stand) < 0.36) {
                SoldatTraversal.Jump pounce = SoldatTraversal.jump(alice, current.from(), current.to(), Set.of());
                if (pounce != null && alice.canLeap()) { alice.prepareLeap(pounce); return true; }
            }
            travel(to);
            return true;
        }
        // All legs are done, so drop the route and allow a replan after 5 rather than 40.
        cancel();
        nextPlan = alice.f_19797_ + 5;
        return false;
    }

    /**
     * After 45 consecutive calls without gaining 0.02 of squared distance, the point is rejected,
     * which cancels the route. Repaths every 8th count or when navigation is idle. When idle,
     * within 1.5 blocks (2.25 squared), within 0.3 in height and with a clear line, it steers
     * straight at the point.
     */
    private void travel(Vec3 point) {
        double distance = alice.m_20238_(point);
        if (distance < bestDistance - 0.02) { bestDistance = distance; stalled = 0; }
        else if (++stalled > 45) { reject(BlockPos.m_274446_(point)); return; }
        alice.m_6858_(true);
        if (alice.f_19797_ % 8 == 0 || alice.m_21573_().m_26571_()) {
            Path path = alice.m_21573_().m_7864_(BlockPos.m_274446_(point), 0);
            if (path != null) alice.m_21573_().m_26536_(path, 1.5);
        }
        if (alice.m_21573_().m_26571_() && distance < 2.25 && Math.abs(point.f_82480_ - alice.m_20186_()) < 0.3
                && SoldatTraversal.clear(alice, point, Set.of())) alice.m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, 1.5);
    }

    /**
     * Each swing brings 30 effort. A block needs hardness × power ÷ tool speed (min 1), where
     * power is 100 if the block needs a correct tool the pick lacks and 30 otherwise. Example:
     * hardness 2 at speed 1 needs 60, so two swings. At speed 4 it needs 15, so one swing breaks
     * it and the leftover 15 goes to the next block.
     */
    boolean hit() {
        if (!swinging || work == null) return false;
        // Up to three blocks per swing; leftover effort carries over to the next block.
        float spent = 30;
        for (int strokes = 0; strokes < 3 && work != null; strokes++) {
            if (!permitted(work) || !reachable(work)) { reject(work); return strokes > 0; }
            BlockState state = alice.m_9236_().m_8055_(work);
            if (state.m_60795_()) return strokes > 0;
            if (state != workState) { workState = state; hardnessPaid = 0; }
            float power = state.m_60834_() && !PICK.m_41735_(state) ? 100f : 30f;
            float required = state.m_60800_(alice.m_9236_(), work) * power / Math.max(1f, PICK.m_41691_(state));
            hardnessPaid += spent;
            if (hardnessPaid < required) {
                // Shows progress in stages 0 to 9 in proportion to paid/required; 30 of 60 shows
                // 5.
                alice.m_9236_().m_6801_(alice.m_19879_(), work, Math.min(9, (int) (hardnessPaid / required * 10f)));
                return true;
            }
            spent = hardnessPaid - required;
            // Resets the shown progress for this block before breaking it.
            alice.m_9236_().m_6801_(alice.m_19879_(), work, -1);
            if (!alice.m_9236_().m_46953_(work, false, alice)) { reject(work); return strokes > 0; }
            broken++;
            hardnessPaid = 0;
            workState = null;
            int hits = cleared.merge(work.m_7949_(), 1, Integer::sum);
            if (cleared.size() > 64) cleared.remove(cleared.keySet().iterator().next());
            // Breaking the same spot a second time avoids it for 300 and forces a quick replan.
            if (hits >= 2) { avoid.put(work.m_7949_(), alice.f_19797_ + 300); cancel(); nextPlan = alice.f_19797_ + 5; return true; }
            // Leftover effort carries over only when it is positive and a current leg still
            // exists.
            if (spent <= 0 || route == null || step >= route.steps().size()) return true;
            // The next target is the first still-solid planned block of the current leg; null ends
            // the loop.
            work = route.steps().get(step).blocks().stream()
                    .filter(pos -> !alice.m_9236_().m_8055_(pos).m_60812_(alice.m_9236_(), pos).m_83281_()).findFirst().orElse(null);
        }
        return true;
    }

    /**
     * Also refuses the block under the entity's own position, and any block with a neighbour on
     * one of its six sides that fails the fluid-emptiness check.
     */
    private boolean permitted(BlockPos pos) {
        if (!SoldatConfig.MINING.get() || allowance() <= 0 || !SoldatBreaching.permitted(alice, pos)) return false;
        if (pos.equals(alice.m_20183_().m_7495_())) return false;
        for (Direction direction : Direction.values()) if (!alice.m_9236_().m_6425_(pos.m_121945_(direction)).m_76178_()) return false;
        return true;
    }
    /**
     * Needs the block centre within 3.2 blocks of the ray origin, and a collider ray toward it
     * must hit that exact block first, so blocks behind others are never dug.
     */
    private boolean reachable(BlockPos pos) {
        if (alice.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 3.2 * 3.2) return false;
        BlockHitResult hit = alice.m_9236_().m_45547_(new ClipContext(alice.m_146892_(), Vec3.m_82512_(pos),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, alice));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos);
    }

    void finished() { swinging = false; }
    /**
     * Avoids the position for 200 and delays the replan by 20; the map is wiped at 16 entries to
     * keep it bounded.
     */
    private void reject(BlockPos pos) { if (avoid.size() >= 16) avoid.clear(); avoid.put(pos.m_7949_(), alice.f_19797_ + 200); cancel(); nextPlan = alice.f_19797_ + 20; }
    void cancel() {
        if (work != null) alice.m_9236_().m_6801_(alice.m_19879_(), work, -1);
        route = null;
        work = null;
        swinging = false;
        hardnessPaid = 0;
        workState = null;
        stalled = 0;
        bestDistance = Double.MAX_VALUE;
    }
    void save(CompoundTag tag) { tag.m_128405_("AliceBrokenBlocks", broken); }
    /**
     * Restores only the break count, floored at 0. Routes are not saved, so a loaded entity starts
     * idle.
     */
    void load(CompoundTag tag) { broken = Math.max(0, tag.m_128451_("AliceBrokenBlocks")); cancel(); }
}
