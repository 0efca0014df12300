/*
 * Decides when a soldier should dig or blast toward its breach search position instead of walking,
 * then drives that work tick by tick until it completes, times out or is stopped. The decision
 * compares a walking path cost against a route from SoldatTunnelPlanner. The route becomes a Job
 * that moves through its steps in a fixed order: walk to the step's start cell, then mine its
 * blocks or plant a charge, then advance through steps that are already clear, then load the next
 * step or replan. Counters shared by the whole encounter live in a ledger tag on the player's
 * persistent data: blocks mined, charges used, rebuilds, the planning throttle and the reserved
 * worker. tick runs every tick, actionEvents and actionFinished are driven by the soldier's action
 * animations, and stop only marks the job so the tool can be stowed before cancel clears it.
 */
package net.dorvavan.doomedsoldats;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

/** Tunnelling and demolition work for Soldats; progress is tracked in a per-encounter ledger on the player. */
final class SoldatBreaching {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Mutable state of one soldier's breach work. blocks and index cover only the current tunnel
     * step. approach is the cell to stand on. transit means walking to approach, advancing means
     * walking through already-clear steps, placed means a charge is planted, and stopping means
     * the job is winding down while equipment is returned.
     */
    static final class Job {
        final List<BlockPos> blocks;
        Vec3 approach;
        Vec3 plannedTarget;
        Vec3 plannedPlayer;
        Direction outward;
        BlockPos chargeMount;
        boolean demolition;
        SoldatTunnelPlanner.Route tunnel;
        int tunnelStep;
        /**
         * maxAge starts at 500 and is raised from the route's cost when the job is adopted.
         * travelStart is the step where the current advance began, and nextExitCheck is the tick
         * of the next early-exit path test.
         */
        int travelStart, age, index, maxAge = 500, stalled, nextExitCheck;
        /**
         * Closest squared distance to approach seen in this travel phase; moveInTransit counts
         * ticks without improvement against it.
         */
        double bestDistance = Double.POSITIVE_INFINITY;
        float progress;
        boolean stopping;
        boolean placed, transit, advancing, combatAbort;
        /**
         * trail holds cells walked through (capped at 96 in nextStep) and is where waiting squad
         * mates stand. cleared holds blocks this job has mined, which restoreObstruction watches
         * for refilling.
         */
        final List<BlockPos> trail = new ArrayList<>();
        final Set<BlockPos> cleared = new HashSet<>();
        /**
         * State the current progress belongs to; when a different state appears at the block,
         * progress restarts.
         */
        BlockState miningState;

        Job(List<BlockPos> blocks, Vec3 approach, Direction outward, boolean demolition) {
            this.blocks = blocks; this.approach = approach; this.outward = outward; this.demolition = demolition;
        }

        /**
         * The index is clamped to the last block, because nextBlock increments it past the end
         * before advance runs; with 3 blocks and index 3 this returns blocks[2]. With no blocks it
         * falls back to the cell containing approach.
         */
        BlockPos block() { return blocks.isEmpty() ? BlockPos.m_274446_(approach) :
                blocks.get(Math.min(index, blocks.size() - 1)); }
    }
    /**
     * One shared tool stack. Its speed and correct-tool checks set mining progress and decide
     * drops. It is never handed to the soldier.
     */
    private static final ItemStack PICK = new ItemStack(Items.f_42395_);
    private SoldatBreaching() { }

    /**
     * The ledger is kept on the encounter owner when there is one, so every soldier in the
     * encounter shares the same counters whichever player they are fighting. When the stored tag
     * lacks the current encounter id, a fresh tag holding only that id replaces it. Mined and
     * charge counts, rebuilds and the worker reservation therefore never carry over between
     * encounters.
     */
    private static CompoundTag ledger(SoldatEntity soldier, ServerPlayer player) {
        if (soldier.encounterOwner() != null) player = soldier.encounterOwner();
        var root = player.getPersistentData().m_128469_("doomedsoldats_breaching");
        if (!root.m_128403_("encounter") || !root.m_128342_("encounter").equals(soldier.encounterId)) {
            root = new CompoundTag();
            root.m_128362_("encounter", soldier.encounterId);
            player.getPersistentData().m_128365_("doomedsoldats_breaching", root);
        }
        return root;
    }

    /**
     * Rejects a cell during Praetor deployment, outside the level's position checks, or when the
     * mob-griefing event denies the soldier; air then passes at once. A solid cell also fails if
     * it has a block entity, contains fluid, has negative hardness, refuses this entity, or has
     * any neighbour that is unloaded or holds fluid SoldatEngineer cannot manage. Only then does
     * the Forge destroy-block event decide.
     */
    static boolean permitted(Mob soldier, BlockPos pos) {
        if (PraetorDeployment.active(soldier)) return false;
        var level = soldier.m_9236_();
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                || !ForgeEventFactory.getMobGriefingEvent(level, soldier)) return false;
        var state = level.m_8055_(pos);
        if (state.m_60795_()) return true;
        if (state.m_155947_() || !state.m_60819_().m_76178_()
                || state.m_60800_(level, pos) < 0 || !state.canEntityDestroy(level, pos, soldier)) return false;
        for (var direction : Direction.values()) {
            var neighbor = pos.m_121945_(direction);
            if (!level.m_46805_(neighbor)
                    || (!level.m_6425_(neighbor).m_76178_()
                    && !SoldatEngineer.manageable(level.m_6425_(neighbor)))) return false;
        }
        return ForgeEventFactory.onEntityDestroyBlock(soldier, pos, state);
    }

    /** True near pending ordnance or any live breach charge within 26 blocks. */
    static boolean dangerous(Level level, Vec3 point) {
        // The box one block wider than the clear distance only narrows the entity search before
        // the exact distance test.
        return SoldatOrdnance.dangerous(level, point)
                || !level.m_6443_(BreachCharge.class, new AABB(point, point).m_82400_(BreachCharge.CLEAR_DISTANCE + 1.0),
                charge -> charge.m_6084_() && charge.m_20182_().m_82557_(point) < BreachCharge.CLEAR_DISTANCE * BreachCharge.CLEAR_DISTANCE).isEmpty();
    }

    /**
     * Withdraws from a nearby live charge until it is safe; returns false when no charge threatens the soldier.
     */
    static boolean evacuate(SoldatEntity soldier) {
        // Owned charges count anywhere inside the 34-block box, while other charges count only
        // inside the clear distance. A soldier therefore keeps withdrawing from its own charge
        // until the charge reports it safe.
        var charges = soldier.m_9236_().m_6443_(BreachCharge.class,
                soldier.m_20191_().m_82400_(34),
                charge -> charge.m_6084_() && (charge.belongsTo(soldier) || soldier.m_20280_(charge) < BreachCharge.CLEAR_DISTANCE * BreachCharge.CLEAR_DISTANCE));
        if (charges.isEmpty()) { soldier.breachEvacuating = null; return false; }
        // Only the first charge returned by the level query is handled each tick.
        var charge = charges.get(0);
        // A different charge than last tick resets the retreat timer and current navigation, so a
        // withdrawal is planned for the new threat straight away.
        if (!charge.m_20148_().equals(soldier.breachEvacuating)) {
            soldier.breachEvacuating = charge.m_20148_();
            soldier.breachRetreatAt = 0;
            soldier.m_21573_().m_26573_();
        }
        // Unplaced work is abandoned; a job whose charge is already planted stays so its owner can
        // finish after the blast.
        if (soldier.breachJob != null && !soldier.breachJob.placed) stop(soldier);
        if (charge.safeFor(soldier)) { holdPosition(soldier); return true; }
        // A new withdrawal is planned only once navigation has finished, and at most every 20
        // ticks.
        if (soldier.m_21573_().m_26571_()
                && soldier.f_19797_ >= soldier.breachRetreatAt) {
            soldier.breachRetreatAt = soldier.f_19797_ + 20;
            var backoff = SoldatTunnelPlanner.withdrawalForCharge(
                    soldier, soldier.m_20183_(), charge.m_20182_(), charge);
            if (backoff != null) {
                soldier.m_6858_(true);
                soldier.m_21573_().m_26536_(backoff, 1.3D);
            } else {
                report(soldier, "waiting for a walkable C4 withdrawal");
                soldier.m_21573_().m_26573_();
            }
        }
        // Returns true whether the soldier is moving, waiting or already safe, so callers skip
        // other behaviour while a charge threatens it.
        return true;
    }

    /**
     * Same charge test as dangerous, but without the ordnance check and ignoring one given charge.
     */
    static boolean dangerousOther(Level level, Vec3 point, BreachCharge except) {
        return !level.m_6443_(BreachCharge.class, new AABB(point, point).m_82400_(BreachCharge.CLEAR_DISTANCE + 1.0),
                c -> c != except && c.m_6084_() && c.m_20182_().m_82557_(point) < BreachCharge.CLEAR_DISTANCE * BreachCharge.CLEAR_DISTANCE).isEmpty();
    }

    /**
     * Only an active, non-stopping job without a planted charge reacts, and only when line is
     * true. near requires the aggravator within 3.2 blocks, passing the level's check on its
     * bounding box, and an unblocked ray between points 0.5 above both feet.
     */
    static void reactToThreat(SoldatEntity soldier, ServerPlayer aggravator, boolean line) {
        var job = soldier.breachJob;
        if (job == null || job.stopping || job.placed) return;
        if (!line) return;
        // Interrupt only when the target is exposed close by and has moved, or has moved far from where
        // the work was planned.
        boolean near = soldier.m_20280_(aggravator) < 3.2D * 3.2D
                && soldier.m_9236_().m_45756_(aggravator, aggravator.m_20191_())
                && soldier.m_9236_().m_45547_(new ClipContext(
                soldier.m_20182_().m_82520_(0.0D, 0.5D, 0.0D),
                aggravator.m_20182_().m_82520_(0.0D, 0.5D, 0.0D),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                soldier)).m_6662_() == HitResult.Type.MISS;
        // Squared distance from where the player stood at planning: 2.25 is 1.5 blocks and 9.0 is
        // 3 blocks. A 2-block move (4.0) interrupts only when near, while a 3.5-block move (12.25)
        // always interrupts.
        double movement = job.plannedPlayer.m_82557_(aggravator.m_20182_());
        if ((near && movement > 2.25D) || movement > 9.0D) {
            // combatAbort makes tick return false during the stop, handing movement back to combat
            // logic instead of holding position.
            job.combatAbort = true;
            report(soldier, "target exposed beside work; returning to combat");
            stop(soldier);
        }
    }

    /** @return true while breach work owns locomotion/combat this tick. */
    static boolean tick(SoldatEntity soldier, ServerPlayer player, boolean line) {
        // Praetor deployment takes precedence over breach work.
        if (PraetorDeployment.active(soldier)) {
            // Cancelling outright, rather than calling stop, skips the stow action and sets the
            // longer retry delay.
            cancel(soldier);
            return false;
        }
        var job = soldier.breachJob;
        if (job == null) {
            // With no job but a working action still running, such as a stow started by stop, that
            // action keeps ticking and owns the tick.
            if (soldier.action().working()) { soldier.tickAction((ServerLevel) soldier.m_9236_(), player, line); return true; }
            var ledger = ledger(soldier, player);
            SoldatEntity assigned = null;
            // The reserved worker counts only if its UUID resolves in this level to another live
            // soldier in the same encounter whose job is not stopping.
            if (ledger.m_128403_("worker")
                    && ((ServerLevel) soldier.m_9236_()).m_8791_(ledger.m_128342_("worker")) instanceof
                    SoldatEntity worker
                    && worker != soldier && worker.m_6084_() && soldier.encounterId.equals(worker.encounterId)
                    && worker.breachJob != null && !worker.breachJob.stopping) assigned = worker;
            if (assigned != null && !line) {
                // Wait behind the active worker at a standable trail cell, staggered by squad order.
                int waiting = (int) SoldatTactics.squad(soldier).stream()
                        .filter(s -> s != soldier && s.m_19879_() < soldier.m_19879_()).count();
                var trail = assigned.breachJob.trail;
                Vec3 position = null;
                for (int i = Math.max(0, trail.size() - 1 - 6 - waiting * 3); i >= 0; i--) {
                    if (standing(soldier, trail.get(i))) { position = Vec3.m_82539_(trail.get(i)); break; }
                }
                // Stops within 1.5 blocks of the spot; otherwise repaths every 15 ticks or
                // whenever navigation has finished.
                if (position == null || soldier.m_20238_(position) < 2.25D) soldier.m_21573_().m_26573_();
                else if (soldier.f_19797_ % 15 == 0 || soldier.m_21573_().m_26571_())
                    soldier.m_21573_().m_26519_(position.f_82479_, position.f_82480_, position.f_82481_, 1.1D);
                if (soldier.action().oneShot) soldier.tickAction((ServerLevel) soldier.m_9236_(), player, false);
                else soldier.idleAction(SoldatAction.AIM);
                return true;
            }
            if (!SoldatConfig.MINING.get() && !SoldatConfig.DEMOLITION.get()) return false;
            // breachRetry is set to 40 before the squad, distance and path checks, so every failed
            // attempt below still delays the next one; this branch runs only while it is zero.
            if (soldier.knifeDrawn() || soldier.lastKnownPosition() == null
                    || soldier.breachRetry > 0 || soldier.action().oneShot) return false;
            soldier.breachRetry = 40;
            // Only one squad member tunnels at a time.
            if (SoldatTactics.squad(soldier).stream().anyMatch(s -> s != soldier && s.breachJob != null)) return false;
            var breachGoal = soldier.breachSearchPosition();
            // Goals more than 96 blocks away, or failing the level check between the soldier's
            // cell and the goal cell, are never tunnelled to.
            if (soldier.m_20238_(breachGoal) > 96D * 96D
                    || !soldier.m_9236_().m_46832_(soldier.m_20183_(), BlockPos.m_274446_(breachGoal)))
                return false;
            var ordinary = soldier.m_21573_().m_7864_(BlockPos.m_274446_(breachGoal), 0);
            // A partial path that still gets meaningfully closer to the goal is preferred over tunnelling.
            if (ordinary != null && !ordinary.m_77403_() && ordinary.m_77395_() != null) {
                var end = Vec3.m_82539_(ordinary.m_77395_().m_77288_());
                if (soldier.m_20238_(end) > 4D && end.m_82554_(breachGoal) + 2D
                        < soldier.m_20182_().m_82554_(breachGoal))
                    return false;
            }
            // Walking costs 5 per block of a full path and is infinite without one. When the goal
            // is 10 blocks away and the path is 13 blocks, 65 <= (10 + 4) * 5 = 70, so the soldier
            // walks.
            double ordinaryCost = ordinary != null && ordinary.m_77403_() ? pathLength(soldier.m_20182_(), ordinary) * 5D
                    : Double.POSITIVE_INFINITY;
            if (ordinaryCost <= (soldier.m_20182_().m_82554_(breachGoal) + 4D) * 5D) return false;
            var planLedger = ledger(soldier, player);
            long tick = soldier.m_9236_().m_46467_();
            // nextPlanAt is shared by the encounter, so at most one plan attempt happens per 20
            // ticks across all soldiers.
            if (tick < planLedger.m_128454_("nextPlanAt")) return false;
            // Throttle planning for the whole encounter, even when the search fails.
            planLedger.m_128356_("nextPlanAt", tick + 20);
            job = plan(soldier, player, breachGoal);
            if (job == null) return false;
            // The route's tick estimate is compared with the 5-per-block walking cost; tunnelling
            // is chosen only when strictly cheaper.
            double tunnelCost = job.tunnel.ticks();
            if (ordinaryCost <= tunnelCost) return false;
            // Time budget is the rounded-up work ticks plus 240 plus 12 per step, but never under
            // 500. For 300.2 ticks and 10 steps that is 301 + 240 + 120 = 661.
            int combinedBudget = (int) Math.ceil(tunnelCost) + 240
                    + job.tunnel.steps().size() * 12;
            job.maxAge = Math.max(500, combinedBudget);
            soldier.breachJob = job;
            // Recording the worker lets idle squad mates find this job's trail and queue behind
            // it.
            planLedger.m_128362_("worker", soldier.m_20148_());
            report(soldier, "tunnel reserved: " + job.tunnel.blocks() + " blocks, "
                    + job.tunnel.steps().size() + " movement steps to " + job.tunnel.exit().m_123344_()
                    + "; walking=" + Math.round(ordinaryCost) + ", work=" + Math.round(tunnelCost));
        }
        // stop may leave the job in place with stopping set, or clear it through cancel, hence the
        // re-read below.
        if (++job.age > job.maxAge) { report(soldier, "work timed out"); stop(soldier); }
        job = soldier.breachJob;
        if (job == null) return false;
        if (job.stopping) {
            // After a combat interruption the regular combat logic takes over again.
            if (job.combatAbort) return false;
            holdPosition(soldier);
            soldier.tickAction((ServerLevel) soldier.m_9236_(), player, line);
            return true;
        }
        // While walking between steps, every 20 ticks a full path to the player is tried. If it is
        // no longer than 1.6 times the straight distance plus 6, the tunnel is treated as done; a
        // player 10 blocks away reached by a 21-block path completes it (21 < 22).
        if (job.transit && !job.placed && soldier.m_20096_() && soldier.f_19797_ >= job.nextExitCheck) {
            job.nextExitCheck = soldier.f_19797_ + 20;
            Path path = soldier.m_21573_().m_7864_(player.m_20183_(), 0);
            if (path != null && path.m_77403_()
                    && pathLength(soldier.m_20182_(), path) < soldier.m_20270_(player) * 1.6D + 6D) {
                complete(soldier);
                if (soldier.action().working()) soldier.tickAction((ServerLevel) soldier.m_9236_(), player, line);
                return true;
            }
        }
        // A landing action is let finish in place before any work continues.
        if (soldier.action() == SoldatAction.LAND && !job.transit) {
            holdPosition(soldier); soldier.tickAction((ServerLevel) soldier.m_9236_(), player, line); return true;
        }
        // Mining jobs first check for refilled cells; a refill sends the soldier back and ends
        // this tick.
        if (!job.demolition && !job.placed && restoreObstruction(soldier, player, job)) return true;
        // Finish early when the target stands right beside the last tunnel cell.
        if (job.advancing && job.tunnelStep == job.tunnel.steps().size() - 1
                && line && soldier.m_20280_(player) < 4D
                && Math.abs(soldier.m_20186_() - player.m_20186_()) < 1D
                && soldier.m_9236_().m_45756_(player, player.m_20191_())) { complete(soldier); return true; }
        // Tools are only used from the work position; walk back there if pushed away.
        if (!job.transit && !job.placed && !atWorkPosition(soldier, job.approach)) {
            ((ServerLevel) soldier.m_9236_()).m_6801_(soldier.m_19879_(), job.block(), -1);
            job.progress = 0f;
            travel(job, job.approach);
            soldier.startAction(SoldatAction.WALK);
            report(soldier, "returning to work position before resuming tools");
        }
        // Tools are only drawn once the work position has been reached.
        if (job.transit || !soldier.action().working()) {
            if (!atWorkPosition(soldier, job.approach)) { moveInTransit(soldier); return true; }
            job.transit = false;
            // Checked in this order: advancing moves to the next step, a step with nothing to
            // clear is walked through, and otherwise work starts here.
            if (job.advancing) { nextStep(soldier, player); return true; }
            if (job.blocks.isEmpty()) { advance(soldier); return true; }
            holdPosition(soldier);
            // Mining may switch to demolition here, before the tool action is chosen below.
            if (!job.demolition) chooseCharge(soldier, player, job);
            // Stow the pickaxe before drawing the charge.
            if (job.demolition && SoldatKit.PICKAXE_PRINCESS.isSet(soldier.equipment())) {
                soldier.startAction(SoldatAction.TOOL_STOW);
                return true;
            }
            // Equipment bits pick the action: with the charge already held it is placed, otherwise
            // drawn; with the pickaxe held mining starts, otherwise the tool is drawn.
            soldier.startAction(job.demolition
                    ? (SoldatKit.C4_GIRLIE.isSet(soldier.equipment())
                            ? SoldatAction.CHARGE_PLACE : SoldatAction.CHARGE_DRAW)
                    : (SoldatKit.PICKAXE_PRINCESS.isSet(soldier.equipment())
                            ? SoldatAction.MINE : SoldatAction.TOOL_DRAW));
        }
        // Permission is re-checked every tick, because the block or the griefing rules can change
        // mid-job.
        if (!job.placed && !permitted(soldier, job.block())) {
            report(soldier, "work block is protected");
            stop(soldier); return true;
        }
        // Aims 0.52 outward from the centre of the mount or work block, so the soldier faces the
        // exposed side rather than the block's centre.
        var targetPoint = Vec3.m_82512_(job.demolition && job.chargeMount != null ? job.chargeMount : job.block())
                .m_82549_(Vec3.m_82528_(job.outward.m_122436_()).m_82490_(0.52));
        soldier.facePoint(targetPoint, 14f); holdPosition(soldier);
        if (soldier.action() == SoldatAction.MINE) {
            if (!SoldatConfig.MINING.get()) { report(soldier, "mining disabled and C4 unavailable here"); stop(soldier); return true; }
            var state = soldier.m_9236_().m_8055_(job.block());
            if (state.m_60795_()) { nextBlock(soldier, player); return true; }
            // Restart progress when the block state changes.
            if (!state.equals(job.miningState)) { job.progress = 0f; job.miningState = state; }
            float hardness = state.m_60800_(soldier.m_9236_(), job.block());
            // Progress per tick is PICK's speed for the state divided by hardness, then by 30. The
            // divisor is 100 when the state needs a correct tool and PICK fails the same check
            // used for drops. Speed 8 on hardness 1.5 gives about 0.178 per tick, so roughly 6
            // ticks; hardness 0 finishes in one tick.
            float progressPerTick = hardness == 0 ? 1 : PICK.m_41691_(state) / hardness / (state.m_60834_() && !PICK.m_41735_(state) ? 100f : 30f);
            job.progress += progressPerTick;
            ((ServerLevel) soldier.m_9236_()).m_6801_(soldier.m_19879_(), job.block(), Math.min(9, (int)(job.progress * 10)));
        }
        // The block itself is only broken in actionEvents on the next mine_hit event once progress
        // reaches 1.
        soldier.tickAction((ServerLevel) soldier.m_9236_(), player, line);
        return true;
    }

    /** Restarts work on a cleared block of the current step that has been filled in again, and counts
     *  rebuilds in the ledger. Only blocks this job has cleared are considered. */
    private static boolean restoreObstruction(SoldatEntity soldier, ServerPlayer player, Job job) {
        // Cells are scanned in order, so the earliest refilled cell found on this tick is the one
        // handled.
        for (int index = 0; index < job.blocks.size(); index++) {
            var cell = job.blocks.get(index);
            // Only cells this job cleared and that are no longer air count as rebuilt.
            if (!job.cleared.contains(cell) || soldier.m_9236_().m_8055_(cell).m_60795_()) continue;
            job.cleared.remove(cell);
            ((ServerLevel) soldier.m_9236_()).m_6801_(soldier.m_19879_(), job.block(), -1);
            // Work resumes at the earliest refilled cell; one caught on an earlier tick may not be mined yet.
            job.index = Math.min(job.index, index);
            // While advancing, tunnelStep may already point past the step these blocks belong to.
            if (job.advancing) job.tunnelStep = job.travelStart;
            job.progress = 0f; job.miningState = null; job.advancing = false;
            var ledger = ledger(soldier, player);
            // The rebuild count grows when the previous rebuild was under 240 ticks ago and
            // otherwise restarts at 1. Two quick rebuilds let chooseCharge blast even a short run.
            ledger.m_128405_("rebuilds", soldier.m_9236_().m_46467_()
                    - ledger.m_128454_("rebuiltAt") < 240L ? ledger.m_128451_("rebuilds") + 1 : 1);
            ledger.m_128356_("rebuiltAt", soldier.m_9236_().m_46467_());
            // Sends the soldier back to the start cell of the step at tunnelStep, which was reset
            // above when advancing.
            var position = Vec3.m_82539_(job.tunnel.steps().get(job.tunnelStep).from());
            travel(job, position); soldier.idleAction(SoldatAction.WALK);
            report(soldier, "cleared passage rebuilt; reopening immediately ("
                    + ledger.m_128451_("rebuilds") + ")");
            return true;
        }
        return false;
    }

    /**
     * Sums the distances from start to the path's node at its current index, then from node to
     * node up to its node count.
     */
    private static double pathLength(Vec3 start, Path path) {
        double length = 0;
        for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
            var point = Vec3.m_82539_(path.m_77375_(i).m_77288_());
            length += start.m_82554_(point);
            start = point;
        }
        return length;
    }

    private static Job plan(SoldatEntity soldier, ServerPlayer player, Vec3 goal) {
        var root = ledger(soldier, player);
        // budget can go negative when mined exceeds a lowered config value; it is reported raw but
        // clamped to 0 below.
        int budget = SoldatConfig.BREACH_BLOCKS.get() - root.m_128451_("mined");
        if (!ForgeEventFactory.getMobGriefingEvent(soldier.m_9236_(), soldier)) {
            report(soldier, "mob griefing denied"); return null;
        }
        int remaining = SoldatConfig.MINING.get() ? Math.max(0, budget) : 0;
        // A usable charge extends the allowance.
        if (canCharge(soldier, root)) remaining += 16;
        if (remaining <= 0) { report(soldier, "excavation allowance exhausted"); return null; }

        var tunnel = SoldatTunnelPlanner.plan(soldier, goal, remaining);
        if (tunnel == null) {
            report(soldier, "no supported tunnel within search/permission limits; remaining blocks=" + budget);
            return null;
        }
        var first = tunnel.steps().get(0);
        // The job starts on the route's first step: stand on its from cell, clear its blocks, and
        // face the outward side of that step.
        var job = new Job(new ArrayList<>(first.blocks()), Vec3.m_82539_(first.from()),
                outward(first), false);
        job.tunnel = tunnel;
        job.transit = true;
        job.plannedTarget = goal;
        job.plannedPlayer = player.m_20182_();
        // When replanning from an existing job, its trail carries over so waiting squad mates keep
        // their places.
        if (soldier.breachJob != null) job.trail.addAll(soldier.breachJob.trail);
        if (job.trail.isEmpty() || !job.trail.get(job.trail.size() - 1).equals(soldier.m_20183_()))
            job.trail.add(soldier.m_20183_());
        return job;
    }

    /**
     * A configured budget of 0 gives a cap of 0 at every escalation.
     */
    private static int chargeCap(SoldatEntity soldier) {
        // Below escalation 4 at most one charge is allowed per encounter.
        return soldier.escalation() < 4 ? Math.min(1, SoldatConfig.CHARGE_BUDGET.get())
                : SoldatConfig.CHARGE_BUDGET.get();
    }
    private static boolean canCharge(SoldatEntity soldier, CompoundTag root) {
        return SoldatConfig.DEMOLITION.get() && soldier.hasCharge()
                && root.m_128451_("charges") < chargeCap(soldier);
    }

    /** Switches the job to demolition when up to three straight, level tunnel steps ahead can be blasted
     *  from a reachable mount with a walkable retreat. */
    private static void chooseCharge(SoldatEntity soldier, ServerPlayer player, Job job) {
        if (!canCharge(soldier, ledger(soldier, player))) return;
        var steps = job.tunnel.steps();
        // Only the current step and up to two more that keep the same outward direction and stay
        // on the from cell's level join the blast.
        var first = steps.get(job.tunnelStep);
        var cells = new ArrayList<BlockPos>();
        var tunnelFloors = new HashSet<BlockPos>();
        // The floor cell under each step's destination is collected so the blast never removes
        // ground the tunnel is walked on.
        for (var each : steps) tunnelFloors.add(each.to().m_7495_());
        int carved = 0;
        for (int i = job.tunnelStep; i < Math.min(steps.size(), job.tunnelStep + 3); i++) {
            var step = steps.get(i);
            if (outward(step) != job.outward
                    || step.from().m_123342_() != first.from().m_123342_()
                    || step.to().m_123342_() != first.from().m_123342_()) break;
            carved += step.blocks().size();
            // Each step contributes a 2-wide by 3-high slab starting at its destination and offset
            // sideways along job.outward.m_122427_(). Cells harder than 20, protected cells or
            // floor cells are left out; air and duplicate cells are skipped.
            for (int lateral = 0; lateral < 2; lateral++) for (int height = 0; height < 3; height++) {
                var cell = step.to().m_5484_(job.outward.m_122427_(), lateral).m_6630_(height);
                // Tunnel floor cells are never part of the blast.
                if (!tunnelFloors.contains(cell) && permitted(soldier, cell)
                        && !(soldier.m_9236_().m_8055_(cell).m_60800_(soldier.m_9236_(), cell) > 20.0F)) {
                    if (soldier.m_9236_().m_8055_(cell).m_60795_()
                            || cells.contains(cell)) continue;
                    cells.add(cell); continue;
                }
                // If either of the two lowest cells in the destination column cannot be blasted,
                // the whole switch is abandoned.
                if (lateral == 0 && height < 2) return; // the central cells must be breakable
            }
        }
        var root = ledger(soldier, player);
        boolean rebuiltRepeatedly = root.m_128451_("rebuilds") >= 2
                && soldier.m_9236_().m_46467_() - root.m_128454_("rebuiltAt") < 240L;
        // Fewer than 4 mined blocks across the run is left to the pickaxe, unless the passage was
        // rebuilt at least twice within 240 ticks. Two steps of 2 blocks each (4) already qualify.
        if (carved < 4 && !rebuiltRepeatedly) return;
        var mount = chargeMount(soldier, job);
        if (mount == null) return;
        // The charge's expected position is 0.56 outward from the mount centre and 0.3 lower; the
        // retreat is planned from the step's start cell away from that point.
        var plantedAt = Vec3.m_82512_(mount)
                .m_82549_(Vec3.m_82528_(job.outward.m_122436_()).m_82490_(0.56)).m_82520_(0.0, -0.3, 0.0);
        var path = SoldatTunnelPlanner.withdrawalForCharge(soldier, first.from(), plantedAt, null);
        if (path == null) { report(soldier, "C4 deferred: no walkable retreat from this tunnel face"); return; }
        // Replaces the mining blocks with the blast cells; the step's own blocks are expected to
        // fall with them.
        job.blocks.clear(); job.blocks.addAll(cells); job.index = 0; job.progress = 0f;
        job.demolition = true; job.chargeMount = mount;
        report(soldier, "C4 selected: " + cells.size() + " blocks, retreat to "
                + path.m_77406_().m_123344_());
    }

    /** Finds a solid block at the current face, upper cell first, whose outward side is within reach and in
     *  clear view; an already chosen mount is only re-checked. */
    private static BlockPos chargeMount(SoldatEntity soldier, Job job) {
        // The face is the destination cell of the current step. Its upper cell is tried before the
        // lower one.
        var face = job.tunnel.steps().get(job.tunnelStep).to();
        for (var cell : (job.chargeMount == null ? List.of(face.m_7494_(), face)
                : List.of(job.chargeMount))) {
            if (soldier.m_9236_().m_8055_(cell).m_60795_()) continue;
            var target = Vec3.m_82512_(cell)
                    .m_82549_(Vec3.m_82528_(job.outward.m_122436_()).m_82490_(0.49));
            // The outward face point must be within 3 blocks (squared 9) of the soldier's eyes.
            if (soldier.m_146892_().m_82557_(target) > 9.0D) continue;
            BlockHitResult hit = soldier.m_9236_().m_45547_(new ClipContext(soldier.m_146892_(), target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier));
            // The ray must hit exactly this cell, and on its outward face, so the charge is placed
            // on a visible surface.
            if (hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(cell)
                    && hit.m_82434_() == job.outward) return cell;
        }
        return null;
    }

    /** True if the soldier could stand at feet: loaded, sturdy floor, no fluid and no colliding blocks. */
    static boolean standing(Mob soldier, BlockPos feet) {
        var level = soldier.m_9236_();
        // Feet and the cell two above must be loaded and the feet inside the border, and the block
        // below must have a sturdy upper face.
        if (!level.m_46805_(feet) || !level.m_46805_(feet.m_6630_(2))
                || !level.m_6857_().m_61937_(feet)
                || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) return false;
        var at = Vec3.m_82539_(feet);
        // The soldier's box is moved onto the cell and shrunk by 1e-4 so merely touching
        // neighbouring blocks does not count as a collision.
        var overlap = soldier.m_20191_().m_82383_(at.m_82546_(soldier.m_20182_())).m_82406_(1.0E-4D);
        return level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7494_()).m_76178_()
                && !level.m_186434_(soldier, overlap).iterator().hasNext();
    }

    private static boolean atWorkPosition(SoldatEntity soldier, Vec3 approach) {
        // Within 0.2 blocks horizontally and 0.25 vertically counts as in position; tools are only
        // used inside this window.
        return soldier.m_20182_().m_82546_(approach).m_165925_() < 0.2D * 0.2D
                && Math.abs(soldier.m_20186_() - approach.f_82480_) < 0.25D;
    }

    /** Stops navigation, sprinting and horizontal movement. */
    private static void holdPosition(SoldatEntity soldier) {
        soldier.m_21573_().m_26573_();
        soldier.m_6858_(false);
        ((SoldatTactics.CombatMoveControl) soldier.m_21566_()).halt();
        // Only vertical velocity is kept on the ground, so falling and jumping are not cut short.
        if (soldier.m_20096_()) soldier.m_20256_(soldier.m_20184_().m_82542_(0.0, 1.0, 0.0));
    }

    static void moveInTransit(SoldatEntity soldier) {
        var job = soldier.breachJob;
        if (job == null || !job.transit || job.stopping) return;
        if (soldier.traversal.flying()) return; // traversal moves the soldier while airborne
        // Sprints only while advancing and more than 1.5 blocks from the target.
        soldier.m_6858_(job.advancing && soldier.m_20238_(job.approach) > 2.25D);
        double distance = soldier.m_20238_(job.approach);
        // Squared distance must improve by more than 0.015 to count as progress; 61 ticks in a row
        // without it stop the job.
        if (distance < job.bestDistance - 0.015D) { job.bestDistance = distance; job.stalled = 0; }
        else if (++job.stalled > 60) {
            report(soldier, "tunnel movement stalled at " + soldier.m_20183_().m_123344_()
                    + " toward " + BlockPos.m_274446_(job.approach).m_123344_());
            stop(soldier);
            return;
        }
        if (soldier.m_20096_() && soldier.action() != SoldatAction.LAND) soldier.idleAction(SoldatAction.WALK);
        soldier.facePoint(job.approach.m_82520_(0.0, 1.0, 0.0), 18f);
        var step = job.tunnel.steps().get(job.tunnelStep);
        // A step whose start and end differ by more than one horizontal cell is a jump, and the
        // traversal component performs it.
        if (job.advancing && Math.abs(step.from().m_123341_() - step.to().m_123341_())
                + Math.abs(step.from().m_123343_() - step.to().m_123343_()) > 1) {
            // Within 1 block of the landing cell, the move control steers straight onto it.
            if (soldier.m_20182_().m_82557_(job.approach) < 1.0D) {
                soldier.m_21566_().m_6849_(job.approach.f_82479_, job.approach.f_82480_, job.approach.f_82481_, 1.05D); return;
            }
            var launch = Vec3.m_82539_(step.from());
            if (atWorkPosition(soldier, launch)) {
                soldier.m_21573_().m_26573_();
                // A launch that traversal refuses leaves the soldier holding at the launch cell;
                // the stall counter ends the job if this keeps happening.
                if (!soldier.traversal.launch(step.from(), step.to())) holdPosition(soldier);
            } else if (soldier.m_20096_()) soldier.m_21566_().m_6849_(launch.f_82479_, launch.f_82480_, launch.f_82481_, 1.2D);
            return;
        }
        // Within 1.7 blocks horizontally and from 1.5 below to 2.1 above, the soldier is steered
        // straight to the cell.
        if (soldier.m_20182_().m_82546_(job.approach).m_165925_() < 1.7D * 1.7D
                && soldier.m_20186_() - job.approach.f_82480_ > -1.5D && soldier.m_20186_() - job.approach.f_82480_ <= 2.1D) {
            soldier.m_21573_().m_26573_();
            // Close enough: steer directly onto the work position.
            soldier.m_21566_().m_6849_(job.approach.f_82479_, job.approach.f_82480_, job.approach.f_82481_, 0.85D);
        }
        else if (soldier.f_19797_ % 10 == 0 || soldier.m_21573_().m_26571_()) {
            // Otherwise path there, faster while advancing through the tunnel.
            soldier.m_21573_().m_26519_(job.approach.f_82479_, job.approach.f_82480_, job.approach.f_82481_, job.advancing ? 1.7D : 1.05D);
        }
    }

    private static void travel(Job job, Vec3 approach) {
        job.approach = approach; job.transit = true;
        // Each travel phase resets stall detection.
        job.bestDistance = Double.POSITIVE_INFINITY; job.stalled = 0;
    }

    private static void advance(SoldatEntity soldier) {
        var job = soldier.breachJob;
        job.advancing = true;
        // Walk through up to eight following adjacent steps that are already clear, as far as a path reaches.
        int first = job.tunnelStep;
        int last = first; job.travelStart = first;
        // Only steps that are single-cell moves, including the one before, and whose blocks are
        // all air, are joined; at most 8 are considered.
        for (int i = first + 1; i < job.tunnel.steps().size() && i <= first + 8; i++) {
            var previous = job.tunnel.steps().get(i - 1);
            var edge = job.tunnel.steps().get(i);
            if (Math.abs(previous.from().m_123341_() - previous.to().m_123341_())
                    + Math.abs(previous.from().m_123343_() - previous.to().m_123343_()) > 1
                    || Math.abs(edge.from().m_123341_() - edge.to().m_123341_())
                    + Math.abs(edge.from().m_123343_() - edge.to().m_123343_()) > 1
                    || edge.blocks().stream().anyMatch(p -> !soldier.m_9236_().m_8055_(p).m_60795_())) break;
            last = i;
        }
        // The farthest joined step with a full path wins. If none has one, tunnelStep stays at
        // first and the soldier walks to that step's destination.
        for (int i = last; i > first; i--) {
            var destination = job.tunnel.steps().get(i).to();
            Path path = soldier.m_21573_().m_7864_(destination, 0);
            if (path != null && path.m_77403_()) { job.tunnelStep = i; break; }
        }
        travel(job, Vec3.m_82539_(job.tunnel.steps().get(job.tunnelStep).to()));
        soldier.idleAction(SoldatAction.WALK);
        moveInTransit(soldier);
    }

    private static void nextStep(SoldatEntity soldier, ServerPlayer player) {
        var job = soldier.breachJob;
        job.advancing = false;
        // Record the walked cells as the trail, capped at 96 cells.
        for (int i = job.travelStart; i <= job.tunnelStep; i++) {
            var cell = job.tunnel.steps().get(i).to();
            if (job.trail.isEmpty() || !job.trail.get(job.trail.size() - 1).equals(cell)) job.trail.add(cell);
        }
        while (job.trail.size() > 96) job.trail.remove(0);
        var target = soldier.breachSearchPosition();
        // A search position more than 3 blocks (squared 9) from the one planned for triggers a
        // replan from the current cell.
        if (target != null && job.plannedTarget.m_82557_(target) > 9D) {
            continueTunnel(soldier, player, "target moved; updating tunnel from current cell");
            return;
        }
        if (++job.tunnelStep >= job.tunnel.steps().size()) {
            // Plan a further segment unless the tunnel is complete and the target has not moved out of view.
            job.tunnelStep = job.tunnel.steps().size() - 1;
            // The tunnel counts as still inside rock when its exit is not the target's cell and
            // the soldier's sensing check on the player fails.
            boolean stillInsideRock = target != null && !job.tunnel.exit().equals(BlockPos.m_274446_(target))
                    && !soldier.m_21574_().m_148306_(player);
            if (job.tunnel.complete() && !stillInsideRock) complete(soldier);
            else continueTunnel(soldier, player, "tunnel segment complete; continuing toward live target");
            return;
        }
        var next = job.tunnel.steps().get(job.tunnelStep);
        // The next step's blocks replace the current ones, with index and progress reset and
        // outward taken from the new step.
        job.blocks.clear(); job.blocks.addAll(next.blocks()); job.index = 0; job.progress = 0f;
        job.outward = outward(next);
        travel(job, Vec3.m_82539_(next.from()));
        // A step with nothing to clear is walked straight away when already in position.
        if (job.blocks.isEmpty() && atWorkPosition(soldier, job.approach)) advance(soldier);
    }

    private static void continueTunnel(SoldatEntity soldier, ServerPlayer player, String reason) {
        // plan runs while the old job is still set, which is how its trail is copied into the new
        // one.
        var next = plan(soldier, player, soldier.breachSearchPosition());
        if (next == null) { report(soldier, "no further permitted tunnel from current cell"); stop(soldier); return; }
        ((ServerLevel) soldier.m_9236_()).m_6801_(soldier.m_19879_(), soldier.breachJob.block(), -1);
        soldier.breachJob = next;
        // The new job gets the same time budget formula and starts with age 0.
        next.maxAge = Math.max(500, (int) Math.ceil(next.tunnel.ticks()) + 240
                + next.tunnel.steps().size() * 12);
        soldier.idleAction(SoldatAction.WALK);
        moveInTransit(soldier);
        report(soldier, reason + ": " + next.tunnel.blocks() + " blocks to " + next.tunnel.exit().m_123344_());
    }

    private static void complete(SoldatEntity soldier) {
        report(soldier, "tunnel complete");
        // Every squad member resumes its breach search, not just the worker.
        for (var each : SoldatTactics.squad(soldier)) each.resumeBreachSearch();
        stop(soldier);
    }

    static void actionEvents(SoldatEntity soldier, ServerPlayer player, int tick) {
        var job = soldier.breachJob;
        if (job == null || job.stopping) return;
        // Reach is measured from the eyes to the block centre, 3 blocks (squared 9) at most.
        if (soldier.event("mine_hit", tick)) {
            if (!permitted(soldier, job.block()) || soldier.m_146892_().m_82557_(Vec3.m_82512_(job.block())) > 9D) {
                report(soldier, "block permission or tool reach changed"); stop(soldier); return;
            }
            if (ledger(soldier, player).m_128451_("mined") >= SoldatConfig.BREACH_BLOCKS.get()) {
                report(soldier, "mining allowance exhausted (" + SoldatConfig.BREACH_BLOCKS.get() + ")"); stop(soldier); return;
            }
            var server = (ServerLevel) soldier.m_9236_();
            var state = server.m_8055_(job.block());
            soldier.sound(state.m_60827_().m_56778_(), 0.7f, 0.9f);
            // A hit before progress reaches 1 only plays the sound; the allowance is checked again
            // right before breaking.
            if (job.progress >= 1f && ledger(soldier, player).m_128451_("mined") < SoldatConfig.BREACH_BLOCKS.get()) {
                boolean drops = !state.m_60834_() || PICK.m_41735_(state);
                // The block is removed without the level's own drops; drops are spawned here with
                // PICK, and only when the block needs no tool or PICK suits it.
                if (server.m_46953_(job.block(), false, soldier)) {
                    if (drops) Block.m_49881_(state, server, job.block(), null, soldier, PICK);
                    // Each broken block raises the encounter's shared mined count, which limits
                    // every later plan.
                    var root = ledger(soldier, player); root.m_128405_("mined", root.m_128451_("mined") + 1);
                    nextBlock(soldier, player);
                } else stop(soldier);
            }
        }
        if (soldier.event("charge_place", tick) && !job.placed) {
            // Every blast cell must still be permitted, and the cap and carried charge are
            // re-checked, because they can change between drawing and placing.
            for (var each : job.blocks) if (!permitted(soldier, each)) { stop(soldier); return; }
            var root = ledger(soldier, player);
            int soldierCap = chargeCap(soldier);
            if (root.m_128451_("charges") >= soldierCap || !soldier.hasCharge()) { stop(soldier); return; }
            var charge = new BreachCharge(SoldatsMod.CHARGE.get(), soldier.m_9236_());
            var realMount = chargeMount(soldier, job);
            if (realMount == null) { report(soldier, "C4 mount is no longer within clear hand reach"); stop(soldier); return; }
            // The charge receives the mount, the outward direction, the blast cells, and the
            // centre of the current step's destination cell.
            charge.configure(soldier, realMount, job.outward, job.blocks,
                    Vec3.m_82539_(
                            job.tunnel.steps().get(job.tunnelStep).to()));
            // placed, the consumed charge and the ledger count change only when the entity was
            // actually added to the level; otherwise the job stops.
            if (soldier.m_9236_().m_7967_(charge)) { job.placed = true; soldier.consumeCharge(); root.m_128405_("charges", root.m_128451_("charges") + 1);
                soldier.sound(SoundEvents.f_12011_, 0.8f, 0.6f); charge.playPlacementSound(); report(soldier, "C4 planted; squad withdrawing");
            }
            else stop(soldier);
        }
    }

    private static void nextBlock(SoldatEntity soldier, ServerPlayer player) {
        var job = soldier.breachJob;
        ((ServerLevel) soldier.m_9236_()).m_6801_(soldier.m_19879_(), job.block(), -1);
        job.cleared.add(job.block());
        job.index++; job.progress = 0f; job.miningState = null;
        if (job.index >= job.blocks.size()) advance(soldier);
    }

    private static Direction outward(SoldatTunnelPlanner.Step step) {
        // Uses the horizontal offset from step.to back to step.from, so the direction points
        // toward the side the soldier works from.
        return Direction.m_122372_(step.from().m_123341_() - step.to().m_123341_(), 0,
                step.from().m_123343_() - step.to().m_123343_());
    }

    private static void report(SoldatEntity soldier, String reason) {
        // Only a change of message is logged, so repeated per-tick reasons produce one debug line.
        if (reason.equals(soldier.breachStatus)) return;
        soldier.breachStatus = reason;
        LOGGER.debug("Soldat {} breach: {}", soldier.m_19879_(), reason);
    }

    /** Chains the next work action after one finishes, or ends the job. */
    static void actionFinished(SoldatEntity soldier, ServerPlayer player, SoldatAction action) {
        var job = soldier.breachJob;
        // After stowing the pickaxe for demolition, draw the charge.
        if (job != null && !job.stopping && job.demolition
                && action == SoldatAction.TOOL_STOW) {
            soldier.startAction(SoldatAction.CHARGE_DRAW);
            return;
        }
        // Unless a stow or unsling action finished, a draw or mine chains into mining or placing,
        // and any other action returns equipment.
        if (job != null && action != SoldatAction.TOOL_STOW && action != SoldatAction.CHARGE_STOW
                && action != SoldatAction.RIFLE_UNSLING) {
            // A stopping job chains nothing, so its stow action can finish and reach the cancel
            // below.
            if (job.stopping) return;
            soldier.startAction(switch (action) {
                case TOOL_DRAW, MINE -> SoldatAction.MINE;
                case CHARGE_DRAW -> SoldatAction.CHARGE_PLACE;
                default -> soldier.equipmentReturn();
            });
            return;
        }
        // A finished stow or unsling, or no job at all, clears the job and goes back to aiming.
        cancel(soldier); soldier.startAction(SoldatAction.AIM);
    }
    private static void stop(SoldatEntity soldier) {
        var job = soldier.breachJob;
        if (job == null || job.stopping) return;
        ((ServerLevel) soldier.m_9236_()).m_6801_(soldier.m_19879_(), job.block(), -1);
        job.stopping = true;
        // With nothing equipped there is no stow action to wait for, so the job is cleared at
        // once.
        if (soldier.equipment() == 0) {
            cancel(soldier);
            // Nothing to stow: go straight back to aiming.
            soldier.idleAction(SoldatAction.AIM);
        } else soldier.startAction(soldier.equipmentReturn());
    }
    static void cancel(SoldatEntity soldier) {
        var job = soldier.breachJob;
        if (job != null) {
            if (soldier.m_9236_() instanceof ServerLevel server) {
                server.m_6801_(soldier.m_19879_(), job.block(), -1);
            }
            // After any cancelled job the retry delay is 80 ticks, twice the 40 set when a plan is
            // merely attempted.
            soldier.breachRetry = 80;
        }
        soldier.breachJob = null;
    }
}
