/*
 * Plans and drives a soldier's jumps across gaps, down drops and up ledges. The static helpers
 * judge a candidate jump: jump filters it by block offsets and footing, arc simulates the vertical
 * motion tick by tick to get a duration and a horizontal speed, and clear tests the soldier's box
 * at points along that path, treating positions in the removed set as empty. On the instance side,
 * launch either starts a charge before a climb of more than one block or sets the flight and its
 * first velocity. Each tick, beforeNavigation advances the charge or ends the flight, and
 * controlFlight steers horizontal velocity while airborne; retryAt spaces out attempts after
 * failures.
 */
package net.dorvavan.doomedsoldats;

import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.slf4j.Logger;

final class SoldatTraversal {
    /**
     * Initial upward velocity for ordinary jumps; arc uses 0.86 instead when the target is more
     * than one block higher.
     */
    private static final double JUMP_VELOCITY = 0.42;
    /**
     * Horizontal blocks per tick; arc rejects plans above it and controlFlight clamps steering to
     * it.
     */
    private static final double MAX_SPEED = 0.46;
    /** Longest horizontal air gap a soldier will attempt; three blank blocks. */
    static final int MAX_GAP = 3;
    private static final Logger LOGGER = LogUtils.getLogger();
    private final SoldatEntity soldier;
    /**
     * Non-null exactly while a launched jump is being steered.
     */
    private Jump flight;
    private int age;
    /**
     * Tick count before which launch refuses; set 2, 10 or 20 ticks ahead depending on how the
     * last attempt ended.
     */
    private int retryAt;
    /**
     * A pending high jump; chargedTo being non-null is what charging() reports, and launch uses it
     * to skip a second charge.
     */
    private BlockPos chargedFrom;
    private BlockPos chargedTo;
    private int chargeTicks;

    SoldatTraversal(SoldatEntity soldier) {
        this.soldier = soldier;
    }

    boolean flying() {
        return this.flight != null;
    }

    boolean charging() {
        return this.chargedTo != null;
    }

    void cancelCharge() {
        this.chargedFrom = null;
        this.chargedTo = null;
        this.chargeTicks = 0;
    }

    /**
     * True when the block under the neighbouring column is loaded and is either in the removed set
     * or has no sturdy upper face, so the soldier stands at a drop.
     */
    static boolean edge(SoldatEntity soldier, BlockPos from, Direction direction, Set<BlockPos> removed) {
        BlockPos floor = from.m_121945_(direction).m_7495_();
        return soldier.m_9236_().m_46805_(floor)
            && (removed.contains(floor) || !soldier.m_9236_().m_8055_(floor).m_60783_(soldier.m_9236_(), floor, Direction.UP));
    }

    /**
     * Needs a non-removed, loaded floor with a sturdy top face under the feet, and room for the
     * body centred on that block.
     */
    static boolean standing(SoldatEntity soldier, BlockPos feet, Set<BlockPos> removed) {
        Level level = soldier.m_9236_();
        BlockPos floor = feet.m_7495_();
        return !removed.contains(floor)
            && level.m_46805_(floor)
            && level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
            && clear(soldier, Vec3.m_82539_(feet), removed);
    }

    static Jump jump(SoldatEntity soldier, BlockPos from, BlockPos to, Set<BlockPos> removed) {
        int dx = Math.abs(to.m_123341_() - from.m_123341_());
        int dz = Math.abs(to.m_123343_() - from.m_123343_());
        int dy = to.m_123342_() - from.m_123342_();
        // Rejects diagonals, rises over 3, drops over 2, and horizontal spans above MAX_GAP + 1;
        // from x=0 to x=4 is allowed, leaving three empty blocks between. The minimum span is 2,
        // or 1 when rising more than a block.
        if (dx != 0 && dz != 0 || dx + dz < (dy > 1 ? 1 : 2) || dx + dz > MAX_GAP + 1 || dy > 3 || dy < -2 || !standing(soldier, to, removed) || !standing(soldier, from, removed)) {
            return null;
        } else {
            Direction forward = Direction.m_122372_((float)(to.m_123341_() - from.m_123341_()), 0.0F, (float)(to.m_123343_() - from.m_123343_()));
            // Jumps that rise at most one block must start at an edge, since otherwise the soldier
            // can walk.
            if (dy <= 1 && !edge(soldier, from, forward, removed)) {
                return null;
            } else if (dy < 0) {
                // A walkable foothold one or two blocks down past the edge means the descent can be walked instead.
                for (int drop = 1; drop <= 2; drop++) {
                    BlockPos lower = from.m_121945_(forward).m_6625_(drop);
                    if (standing(soldier, lower, removed) && WalkNodeEvaluator.m_77604_(soldier.m_9236_(), lower.m_122032_()) == BlockPathTypes.WALKABLE) {
                        return null;
                    }
                }
            }

            // The landing block's path type must be WALKABLE or OPEN before the arc is simulated.
            BlockPathTypes type = WalkNodeEvaluator.m_77604_(soldier.m_9236_(), to.m_122032_());
            return type != BlockPathTypes.WALKABLE && type != BlockPathTypes.OPEN ? null : arc(soldier, Vec3.m_82539_(from), Vec3.m_82539_(to), removed);
        }
    }

    private static Jump arc(SoldatEntity soldier, Vec3 from, Vec3 to, Set<BlockPos> removed) {
        double lift = to.f_82480_ - from.f_82480_ > 1.0 ? 0.86 : JUMP_VELOCITY;
        double y = from.f_82480_;
        double vy = lift;
        int duration = 0;
        int riseTicks = 0;

        int t;
        // Follows gravity and drag for up to 24 ticks; duration is the first descending tick at or
        // below the target height.
        for (t = 1; t <= 24; t++) {
            y += vy;
            vy = (vy - 0.08) * 0.98;
            // For high jumps, riseTicks marks when the feet first clear the target by 0.05;
            // horizontal motion is held back until then.
            if (lift > JUMP_VELOCITY && riseTicks == 0 && y >= to.f_82480_ + 0.05) {
                riseTicks = t;
            }

            if (vy < 0.0 && y <= to.f_82480_) {
                duration = t;
                break;
            }
        }

        // Fails when no landing tick was found, a high jump never cleared the ledge, or no ticks
        // remain after rising.
        if (duration != 0 && (!(lift > JUMP_VELOCITY) || riseTicks != 0) && duration > riseTicks) {
            // Speed spreads the horizontal distance over the ticks after rising; with duration 12
            // and riseTicks 0, a 4-block jump needs about 0.333, while anything over 0.46 × 12 =
            // 5.52 blocks is rejected.
            double speed = to.m_82546_(from).m_165924_() / (double)(duration - riseTicks);
            if (speed > MAX_SPEED) {
                return null;
            } else {
                Vec3 horizontal = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0).m_82490_(1.0 / (double)(duration - riseTicks));
                Vec3 previous = from;
                y = from.f_82480_;
                vy = lift;

                for (t = 1; t <= duration; t++) {
                    y += vy;
                    vy = (vy - 0.08) * 0.98;
                    // The final tick is lifted to at least the target height, so the last sample
                    // sits on the landing rather than inside it.
                    Vec3 next = from.m_82549_(horizontal.m_82490_((double)Math.max(0, t - riseTicks))).m_82520_(0.0, (t == duration ? Math.max(to.f_82480_, y) : y) - from.f_82480_, 0.0);

                    // Four samples between consecutive tick positions keep thin obstacles from
                    // being skipped between ticks.
                    for (int sample = 1; sample <= 4; sample++) {
                        if (!clear(soldier, previous.m_165921_(next, (double)sample / 4.0), removed)) {
                            return null;
                        }
                    }

                    previous = next;
                }

                return new Jump(from, to, duration, speed, lift, riseTicks);
            }
        } else {
            return null;
        }
    }

    private static boolean clear(SoldatEntity soldier, Vec3 feet, Set<BlockPos> removed) {
        Level level = soldier.m_9236_();
        // The current bounding box moved to the given feet position and grown by 0.001 on each
        // side.
        AABB box = soldier.m_20191_().m_82383_(feet.m_82546_(soldier.m_20182_())).m_82406_(0.001);
        BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
        BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        if (!level.m_46832_(min.m_7918_(-1, -1, -1), max.m_7918_(1, 1, 1))) {
            return false;
        } else if (!level.m_6857_().m_61935_(box)) {
            return false;
        } else if (removed.isEmpty() && level.m_186434_(soldier, box).iterator().hasNext()) {
            return false;
        } else {
            for (BlockPos p : BlockPos.m_121940_(min, max)) {
                if (!removed.contains(p)) {
                    BlockState state = level.m_8055_(p);
                    // Any fluid inside the box blocks the position.
                    if (!state.m_60819_().m_76178_()) {
                        return false;
                    }
                }
            }

            // With removed blocks, collision shapes are checked by hand over the box plus a
            // one-block margin, skipping removed positions so they count as air.
            if (!removed.isEmpty()) {
                for (BlockPos pos : BlockPos.m_121940_(min.m_7918_(-1, -1, -1), max.m_7918_(1, 1, 1))) {
                    if (removed.contains(pos)) {
                        continue;
                    }

                    for (AABB shape : level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82750_(soldier)).m_83299_()) {
                        if (shape.m_82338_(pos).m_82381_(box)) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    boolean launch(BlockPos from, BlockPos to) {
        // Refuses while already flying, before retryAt, or when not on the ground.
        if (this.flight != null || soldier.f_19797_ < this.retryAt || !soldier.m_20096_()) {
            return false;
        } else {
            // One-shot actions block a jump unless they are LAND, JUMP or LEAP_CHARGE, which lets
            // a charge finish into a launch.
            if (soldier.action().oneShot && soldier.action() != SoldatAction.LAND && soldier.action() != SoldatAction.JUMP && soldier.action() != SoldatAction.LEAP_CHARGE) {
                return false;
            } else if (jump(this.soldier, from, to, Set.of()) == null || SoldatBreaching.dangerous(this.soldier.m_9236_(), Vec3.m_82539_(to))) {
                this.retryAt = soldier.f_19797_ + 10;
                return false;
            } else {
                Jump jump = arc(this.soldier, this.soldier.m_20182_(), Vec3.m_82539_(to), Set.of());
                if (jump == null) {
                    this.retryAt = soldier.f_19797_ + 10;
                    return false;
                } else if (to.m_123342_() - from.m_123342_() > 1 && this.chargedTo == null) {
                    this.chargedFrom = from.m_7949_();
                    this.chargedTo = to.m_7949_();
                    this.chargeTicks = 0;
                    ((SoldatTactics.CombatMoveControl)this.soldier.m_21566_()).halt();
                    soldier.startAction(SoldatAction.LEAP_CHARGE);
                    return true;
                } else {
                    AABB landing = soldier.m_20191_().m_82383_(jump.to().m_82546_(soldier.m_20182_()));
                    // Another living soldier in the landing box blocks the jump without setting a
                    // cooldown.
                    if (!soldier.m_9236_().m_6443_(SoldatEntity.class, landing, s -> s != soldier && s.m_6084_()).isEmpty()) {
                        return false;
                    } else {
                        this.flight = jump;
                        this.age = 0;
                        ((SoldatTactics.CombatMoveControl)this.soldier.m_21566_()).halt();
                        // High jumps start with no horizontal motion; controlFlight adds it once
                        // riseTicks have passed.
                        Vec3 motion = jump.riseTicks() > 0 ? Vec3.f_82478_ : jump.to().m_82546_(jump.from()).m_82542_(1.0, 0.0, 1.0).m_82490_(1.0 / (double)jump.ticks());
                        this.cancelCharge();
                        soldier.m_20334_(motion.f_82479_, jump.lift(), motion.f_82481_);
                        soldier.f_19812_ = true;
                        soldier.m_6858_(true);
                        soldier.startAction(SoldatAction.JUMP);
                        LOGGER.debug("Soldat {} traversal: jump {} -> {} ({} empty blocks)", soldier.m_19879_(), from, to, from.m_123333_(to) - Math.abs(to.m_123342_() - from.m_123342_()) - 1);
                        return true;
                    }
                }
            }
        }
    }

    void beforeNavigation() {
        if (this.chargedTo != null) {
            // The charge ends if the soldier leaves the ground, changes action, or drifts more
            // than 0.4 blocks from the charge start (compared as squared distance).
            if (!soldier.m_20096_() || soldier.action() != SoldatAction.LEAP_CHARGE || soldier.m_20182_().m_82557_(Vec3.m_82539_(this.chargedFrom)) > 0.4 * 0.4) {
                this.cancelCharge();
            } else {
                ((SoldatTactics.CombatMoveControl)this.soldier.m_21566_()).halt();
                // A launch that fails after charging falls back to aiming and waits 20 ticks.
                if (++this.chargeTicks >= 20) {
                    if (!this.launch(this.chargedFrom, this.chargedTo)) {
                        cancelCharge();
                        this.retryAt = soldier.f_19797_ + 20;
                        soldier.idleAction(SoldatAction.AIM);
                    }

                }
            }
        } else {
            if (this.flight != null) {
                // age must exceed 1 so ground contact on the launch tick is not taken as a
                // landing.
                if (this.age > 1 && soldier.m_20096_()) {
                    LOGGER.debug("Soldat {} traversal: landed at {} after {} ticks, goal distance {}", soldier.m_19879_(), soldier.m_20182_(), this.age, soldier.m_20182_().m_82554_(this.flight.to()));
                    this.flight = null;
                    this.retryAt = soldier.f_19797_ + 2;
                } else if (this.age <= 30 && !(soldier.m_20186_() < Math.min(this.flight.from().f_82480_, this.flight.to().f_82480_) - 2.0)) {
                    ;
                } else {
                    LOGGER.debug("Soldat {} traversal: flight interrupted at {}", soldier.m_19879_(), soldier.m_20182_());
                    this.flight = null;
                    this.retryAt = soldier.f_19797_ + 20;
                    soldier.m_21573_().m_26573_();
                }
            }

        }
    }

    /**
     * Returns true while it owns movement, zeroing movement inputs so they cannot fight the
     * steering.
     */
    boolean controlFlight() {
        if (this.flight == null) {
            return false;
        } else {
            soldier.m_7910_(0.0F);
            soldier.m_21564_(0.0F);
            soldier.m_21570_(0.0F);
            soldier.m_6862_(false);
            Vec3 remaining = this.flight.to().m_82546_(soldier.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Remaining distance is spread over the planned ticks left; 2 blocks with ticks 12 and
            // age 8 gives 0.5, clamped to 0.46. Vertical velocity is left to gravity.
            Vec3 horizontal = this.age < this.flight.riseTicks() ? Vec3.f_82478_ : remaining.m_82490_(1.0 / (double)Math.max(1, this.flight.ticks() - this.age));
            if (horizontal.m_82553_() > MAX_SPEED) {
                horizontal = horizontal.m_82541_().m_82490_(MAX_SPEED);
            }

            soldier.m_20334_(horizontal.f_82479_, soldier.m_20184_().f_82480_, horizontal.f_82481_);
            this.age++;
            return true;
        }
    }

    /**
     * A planned jump: endpoints at block centres, total ticks, horizontal speed, initial lift and
     * ticks spent rising before moving sideways.
     */
    record Jump(Vec3 from, Vec3 to, int ticks, double speed, double lift, int riseTicks) {
    }
}
