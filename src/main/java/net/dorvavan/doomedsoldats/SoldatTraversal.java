/*
 * Plans and drives jumps across gaps and up ledges for a soldier entity. The static checks
 * (standing, edge, clear) test the end positions. jump applies the distance rules, and arc
 * simulates gravity tick by tick to find a flight length and sweeps the body along that path. Each
 * instance keeps one soldier's state: launch either starts a charge for climbs of more than one
 * block or begins a flight, beforeNavigation advances the charge and ends flights, and
 * controlFlight steers horizontal velocity while airborne. The removed set lets callers test
 * positions as if those blocks were already gone.
 */
package net.dorvavan.doomedsoldats;

import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.slf4j.Logger;

/**
 * Bounded jump traversal for soldiers.
 *
 * <p>Checks that a jump arc between two standing positions is clear, optionally
 * charges before a high leap, then steers the soldier's horizontal motion until
 * it lands or the flight is interrupted.</p>
 */
final class SoldatTraversal {
    static final int MAX_GAP = 3;
    /**
     * Default starting vertical speed for a jump; arc raises this to 0.86 when the target is more
     * than one block higher.
     */
    private static final double JUMP_VELOCITY = 0.42D;
    /**
     * Upper bound on the horizontal speed per tick, used both to reject plans in arc and to cap
     * steering in controlFlight.
     */
    static final double MAX_SPEED = 0.46D;
    /**
     * ticks is the tick on which the simulated fall reaches the target height; riseTicks is the
     * number of ticks spent climbing straight up before any horizontal movement, or 0 for jumps
     * that move forward from the start.
     */
    record Jump(Vec3 from, Vec3 to, int ticks, double speed, double lift, int riseTicks) {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private final SoldatEntity soldier;
    private Jump flight;
    private int age;
    /**
     * Game tick before which launch refuses new attempts; set 2, 10 or 20 ticks ahead depending on
     * how the last attempt ended.
     */
    private int retryAt;
    /**
     * Non-null only while a leap charge is in progress; chargedFrom is the spot the soldier must
     * stay near and chargedTo is the target launch will use.
     */
    private BlockPos chargedFrom;
    private BlockPos chargedTo;
    private int chargeTicks;

    SoldatTraversal(SoldatEntity soldier) {
        this.soldier = soldier;
    }

    boolean flying() {
        return flight != null;
    }

    boolean charging() {
        return chargedTo != null;
    }

    void cancelCharge() {
        chargedFrom = null;
        chargedTo = null;
        chargeTicks = 0;
    }

    /**
     * True when the position ahead and one lower either counts as removed or fails the same floor
     * test that standing uses, so there is a gap to jump over rather than ground to walk on.
     */
    static boolean edge(Mob soldier, BlockPos from, Direction direction, Set<BlockPos> removed) {
        BlockPos floor = from.m_121945_(direction).m_7495_();
        return soldier.m_9236_().m_46805_(floor)
                && (removed.contains(floor) || !soldier.m_9236_().m_8055_(floor).m_60783_(soldier.m_9236_(), floor, Direction.UP));
    }

    /**
     * A removed floor block never counts as support, even if it is still in the world.
     */
    static boolean standing(Mob soldier, BlockPos feet, Set<BlockPos> removed) {
        Level level = soldier.m_9236_();
        BlockPos floor = feet.m_7495_();
        return !removed.contains(floor) && level.m_46805_(floor) && level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                && clear(soldier, Vec3.m_82539_(feet), removed);
    }

    static Jump jump(Mob soldier, BlockPos from, BlockPos to, Set<BlockPos> removed) {
        int dx = Math.abs(to.m_123341_() - from.m_123341_());
        int dz = Math.abs(to.m_123343_() - from.m_123343_());
        int dy = to.m_123342_() - from.m_123342_();
        // Rejects diagonal moves, horizontal distances above 4, climbs above 3 and drops below 2.
        // Up to one block up needs at least 2 horizontal blocks; higher targets may sit directly
        // ahead at 1.
        if (dx != 0 && dz != 0 || dx + dz < (dy > 1 ? 1 : 2) || dx + dz > 4 || dy > 3 || dy < -2
                || !standing(soldier, to, removed) || !standing(soldier, from, removed)) {
            return null;
        }
        Direction forward = Direction.m_122372_(to.m_123341_() - from.m_123341_(), 0.0F, to.m_123343_() - from.m_123343_());
        // Jumps that are flat, one block up or downward must start at a real edge; higher leaps
        // may start against a wall.
        if (dy <= 1 && !edge(soldier, from, forward, removed)) {
            return null;
        }
        // A downward jump is only planned when neither of the two positions below the next block
        // is already a walkable landing.
        if (dy < 0) {
            for (int drop = 1; drop <= 2; drop++) {
                BlockPos lower = from.m_121945_(forward).m_6625_(drop);
                if (standing(soldier, lower, removed) && WalkNodeEvaluator.m_77604_(soldier.m_9236_(), lower.m_122032_())
                        == BlockPathTypes.WALKABLE) {
                    // A walkable surface just past the edge means an ordinary
                    // descent; no jump is needed.
                    return null;
                }
            }
        }
        BlockPathTypes type = WalkNodeEvaluator.m_77604_(soldier.m_9236_(), to.m_122032_());
        // Targets that are neither WALKABLE nor OPEN are refused.
        if (type != BlockPathTypes.WALKABLE && type != BlockPathTypes.OPEN) {
            return null;
        }
        return arc(soldier, Vec3.m_82539_(from), Vec3.m_82539_(to), removed);
    }

    /**
     * Chooses the stronger lift of 0.86 only for climbs of more than one block; everything else
     * uses JUMP_VELOCITY.
     */
    static Jump arc(Mob soldier, Vec3 from, Vec3 to, Set<BlockPos> removed) {
        double lift = to.f_82480_ - from.f_82480_ > 1.0D ? 0.86D : JUMP_VELOCITY;
        return arc(soldier, from, to, removed, lift);
    }

    /**
     * Simulates vertical motion with gravity 0.08 and drag 0.98 per tick for at most 24 ticks.
     * With lift 0.42 and a level target the height peaks near 1.25 and first drops below the start
     * on tick 12, so a 4-block gap needs 4 / 12 ≈ 0.33 per tick, under MAX_SPEED.
     */
    static Jump arc(Mob soldier, Vec3 from, Vec3 to, Set<BlockPos> removed, double lift) {
        double y = from.f_82480_;
        double vy = lift;
        int duration = 0;
        int riseTicks = 0;
        for (int t = 1; t <= 24; t++) {
            y += vy;
            vy = (vy - 0.08D) * 0.98D;
            // For a high leap, riseTicks records the first tick the feet are 0.05 above the
            // target. With lift 0.86 and a 2-block climb that is tick 3, with landing on tick 19.
            if (to.f_82480_ - from.f_82480_ > 1.0D && riseTicks == 0 && y >= to.f_82480_ + 0.05D) {
                riseTicks = t;
            }
            if (vy < 0.0D && y <= to.f_82480_) {
                duration = t;
                break;
            }
        }
        // No plan if the fall never reaches the target within 24 ticks, a high leap never clears
        // the ledge, or the landing tick does not come after the rise.
        if (duration == 0 || to.f_82480_ - from.f_82480_ > 1.0D && riseTicks == 0 || duration <= riseTicks) {
            return null;
        }
        // Horizontal distance is covered only during the ticks after the rise, so the speed is
        // divided by duration minus riseTicks.
        double speed = to.m_82546_(from).m_165924_() / (duration - riseTicks);
        if (speed > MAX_SPEED) {
            return null;
        }
        Vec3 horizontal = to.m_82546_(from).m_82542_(1.0D, 0.0D, 1.0D).m_82490_(1.0D / (duration - riseTicks));
        Vec3 previous = from;
        y = from.f_82480_;
        vy = lift;
        for (int t = 1; t <= duration; t++) {
            y += vy;
            vy = (vy - 0.08D) * 0.98D;
            // Replays the same vertical curve with horizontal progress held at zero until
            // riseTicks. On the last tick the height is lifted to at least the target so the final
            // sample lands on it.
            Vec3 next = from.m_82549_(horizontal.m_82490_(Math.max(0, t - riseTicks)))
                    .m_82520_(0.0D, (t == duration ? Math.max(to.f_82480_, y) : y) - from.f_82480_, 0.0D);
            // Tests four evenly spaced points on each tick's segment so a fast tick cannot pass
            // through a thin obstacle unchecked.
            for (int sample = 1; sample <= 4; sample++) {
                if (!clear(soldier, previous.m_165921_(next, sample / 4.0D), removed)) {
                    return null;
                }
            }
            previous = next;
        }
        return new Jump(from, to, duration, speed, lift, riseTicks);
    }

    /** Checks that the soldier's box at the given feet position is loaded, inside the border, dry and unobstructed, treating removed blocks as air. */
    static boolean clear(Mob soldier, Vec3 feet, Set<BlockPos> removed) {
        Level level = soldier.m_9236_();
        // Moves the soldier's current box so its feet sit at the given position and grows it by
        // 0.001 on each side, so touching faces count as contact.
        AABB box = soldier.m_20191_().m_82383_(feet.m_82546_(soldier.m_20182_())).m_82406_(0.001D);
        BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
        BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        if (!level.m_46832_(min.m_7918_(-1, -1, -1), max.m_7918_(1, 1, 1)) || !level.m_6857_().m_61935_(box)) {
            return false;
        }
        // With nothing removed, the level's own collision query against the box is enough;
        // otherwise it would still report the blocks that should be ignored.
        if (removed.isEmpty() && level.m_186434_(soldier, box).iterator().hasNext()) {
            return false;
        }
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            if (removed.contains(p)) {
                continue;
            }
            BlockState state = level.m_8055_(p);
            if (!state.m_60819_().m_76178_()) {
                return false;
            }
        }
        if (!removed.isEmpty()) {
            // With removed blocks, collision shapes are checked one by one in a one-block margin
            // around the box, so tall shapes from neighbouring blocks are still caught while
            // removed positions are skipped.
            for (BlockPos p : BlockPos.m_121940_(min.m_7918_(-1, -1, -1), max.m_7918_(1, 1, 1))) {
                if (removed.contains(p)) {
                    continue;
                }
                for (AABB shape : level.m_8055_(p)
                        .m_60742_(level, p, CollisionContext.m_82750_(soldier)).m_83299_()) {
                    if (shape.m_82338_(p).m_82381_(box)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a charge or a flight has started. Needs no current flight, the retry delay
     * to have passed and the soldier on the ground.
     */
    boolean launch(BlockPos from, BlockPos to) {
        if (flight != null || soldier.f_19797_ < retryAt || !soldier.m_20096_()) {
            return false;
        }
        boolean shotFinished = soldier.shotEventDone();
        // A one-shot action that has not yet fired its shot blocks a jump, except for the landing,
        // jump and charge actions themselves.
        if (soldier.action().oneShot && !shotFinished && soldier.action() != SoldatAction.LAND
                && soldier.action() != SoldatAction.JUMP && soldier.action() != SoldatAction.LEAP_CHARGE) {
            return false;
        }
        if (jump(soldier, from, to, Set.of()) == null
                || SoldatBreaching.dangerous(soldier.m_9236_(), Vec3.m_82539_(to))) {
            retryAt = soldier.f_19797_ + 10;
            return false;
        }
        // Re-plans the arc from the soldier's exact position rather than the block centre, so the
        // flight starts from where the body really is.
        Jump jump = arc(soldier, soldier.m_20182_(), Vec3.m_82539_(to), Set.of());
        if (jump == null) {
            retryAt = soldier.f_19797_ + 10;
            return false;
        }
        // The first attempt at a climb of more than one block only starts a charge and returns.
        // beforeNavigation calls back after 20 ticks, and because chargedTo is then set, this
        // branch is skipped and the jump fires.
        if (to.m_123342_() - from.m_123342_() > 1 && chargedTo == null) {
            chargedFrom = from.m_7949_();
            chargedTo = to.m_7949_();
            chargeTicks = 0;
            ((SoldatTactics.CombatMoveControl) soldier.m_21566_()).halt();
            soldier.startAction(SoldatAction.LEAP_CHARGE);
            return true;
        }
        AABB landing = soldier.m_20191_().m_82383_(jump.to().m_82546_(soldier.m_20182_()));
        // Another living soldier in the landing box defers the jump without setting retryAt, so it
        // is tried again next tick.
        if (!soldier.m_9236_().m_6443_(SoldatEntity.class, landing, s -> s != soldier && s.m_6084_()).isEmpty()) {
            return false; // Wait for the occupied landing to clear.
        }
        flight = jump;
        age = 0;
        ((SoldatTactics.CombatMoveControl) soldier.m_21566_()).halt();
        // A high leap starts with no horizontal motion and goes straight up; other jumps start at
        // the even per-tick speed over the whole flight.
        Vec3 motion = jump.riseTicks() > 0 ? Vec3.f_82478_
                : jump.to().m_82546_(jump.from()).m_82542_(1.0D, 0.0D, 1.0D).m_82490_(1.0D / jump.ticks());
        cancelCharge();
        soldier.m_20334_(motion.f_82479_, jump.lift(), motion.f_82481_);
        soldier.f_19812_ = true;
        soldier.m_6858_(true);
        soldier.startAction(SoldatAction.JUMP);
        LOGGER.debug("Soldat {} traversal: jump {} -> {} ({} empty blocks)", soldier.m_19879_(), from, to,
                from.m_123333_(to) - Math.abs(to.m_123342_() - from.m_123342_()) - 1);
        return true;
    }

    void beforeNavigation() {
        if (chargedTo != null) {
            // The charge is dropped if the soldier leaves the ground, its action changes, or it
            // drifts more than 0.4 from the charge spot (compared squared).
            if (!soldier.m_20096_() || soldier.action() != SoldatAction.LEAP_CHARGE
                    || soldier.m_20182_().m_82557_(Vec3.m_82539_(chargedFrom)) > 0.4D * 0.4D) {
                cancelCharge();
                return;
            }
            ((SoldatTactics.CombatMoveControl) soldier.m_21566_()).halt();
            if (++chargeTicks >= 20) {
                if (!launch(chargedFrom, chargedTo)) {
                    cancelCharge();
                    // A failed launch after charging waits 20 ticks before another try and
                    // switches to aiming.
                    retryAt = soldier.f_19797_ + 20;
                    soldier.idleAction(SoldatAction.AIM);
                }
            }
            return;
        }
        if (flight == null) {
            return;
        }
        // age must exceed 1 so the ground contact on the takeoff tick is not taken as a landing.
        if (age > 1 && soldier.m_20096_()) {
            LOGGER.debug("Soldat {} traversal: landed at {} after {} ticks, goal distance {}", soldier.m_19879_(), soldier.m_20182_(), age, soldier.m_20182_().m_82554_(flight.to()));
            flight = null;
            retryAt = soldier.f_19797_ + 2;
        } else if (age > 30 || soldier.m_20186_() < Math.min(flight.from().f_82480_, flight.to().f_82480_) - 2.0D) {
            LOGGER.debug("Soldat {} traversal: flight interrupted at {}", soldier.m_19879_(), soldier.m_20182_());
            flight = null;
            retryAt = soldier.f_19797_ + 20;
            soldier.m_21573_().m_26573_();
        }
    }

    /**
     * Returns false when not flying. Otherwise it clears the walking inputs and sets horizontal
     * velocity, keeping the current vertical velocity so gravity still drives the arc.
     */
    boolean controlFlight() {
        if (flight == null) {
            return false;
        }
        soldier.m_7910_(0.0F);
        soldier.m_21564_(0.0F);
        soldier.m_21570_(0.0F);
        soldier.m_6862_(false);
        Vec3 remaining = flight.to().m_82546_(soldier.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // Divides what is left by the ticks remaining in the plan, so drift is corrected on later
        // ticks. Once age reaches ticks it divides by 1 and tries to close the whole gap in one
        // tick.
        Vec3 horizontal = age < flight.riseTicks() ? Vec3.f_82478_ : remaining.m_82490_(1.0D / Math.max(1, flight.ticks() - age));
        if (horizontal.m_82553_() > MAX_SPEED) {
            // The correction is clamped to MAX_SPEED, keeping its direction.
            horizontal = horizontal.m_82541_().m_82490_(MAX_SPEED);
        }
        soldier.m_20334_(horizontal.f_82479_, soldier.m_20184_().f_82480_, horizontal.f_82481_);
        age++;
        return true;
    }
}
