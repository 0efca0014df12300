/*
 * Keeps an AliceEntity's target and turns it into attack choices, facing and movement. remember
 * settles the target: a remembered target sticks while it is valid, and an attacker scored by
 * hurtBy can replace it. It also updates a smoothed estimate of the target's horizontal motion,
 * which intercept, retreating, windUp and move read. windUp, contact and recovery share swing
 * state (last swing, landed hit, aim point, swing yaw) with attack, facing and swingStep. move
 * picks door handling, cover, a path to the predicted point, ring probes, a leap or a partial
 * path, and the nested Walk navigation and Feet move control carry it out.
 */
package net.dorvavan.doomedsoldats;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BadIntentions {
    private final AliceEntity alice;
    final DoorProblem doors;

    /**
     * Target kept across calls; while it passes valid it replaces whatever target remember is
     * given.
     */
    private LivingEntity remembered;
    /**
     * previous is the target position last sampled and motion the smoothed per-tick velocity built
     * from it; destination is the end of the followed path, marked as a dead end when stuck, and
     * checkpoint is the position last compared for stuck detection.
     */
    private Vec3 previous, motion = Vec3.f_82478_, destination, checkpoint;
    /**
     * All timing fields are f_19797_ values. lastSwing starts at -1000 so attack's 40-tick and
     * 55-tick gap checks treat the first swing as having no recent predecessor.
     */
    private int sampledAt, nextPlan, stuck, still, lastSwing = -1000, nextSlam,
        targetSince, nextThreatCheck;
    private AliceEntity.Action previousSwing = AliceEntity.Action.BACKSWING;
    private boolean landedHit, needsJump;
    private float swingYaw;
    private Vec3 swingPoint;
    /**
     * Maps a path end to the f_19797_ value at which it stops being avoided; remember removes
     * expired entries.
     */
    private final Map<BlockPos, Integer> deadEnds = new HashMap<>();
    /**
     * Accumulated damage per attacker: at most 30 per hit, 100 in total, and at most 8 entries; it
     * decays by 0.9 at each threat check.
     */
    private final Map<LivingEntity, Float> trouble = new HashMap<>();

    BadIntentions(AliceEntity alice) {
        this.alice = alice;
        doors = new DoorProblem(alice);
    }

    LivingEntity remember(LivingEntity current) {
        LivingEntity previousTarget = remembered;
        // Invalid attackers are dropped first so they can neither be scored nor chosen.
        trouble.entrySet().removeIf(entry -> !valid(entry.getKey()));
        if (!valid(remembered)) remembered = null;
        if (remembered != null) current = remembered;

        // A switch is considered at most every 20 ticks, only after 60 ticks on the same target,
        // and only while the current action is looping.
        if (current != null && alice.f_19797_ >= nextThreatCheck &&
            alice.f_19797_ - targetSince >= 60 && alice.action().looping()) {
            nextThreatCheck = alice.f_19797_ + 20;
            LivingEntity best = current;
            // The current target gets a 6.0 bonus so close scores do not flip targets: with
            // trouble 10 and m_20270_ of 8 it scores 10 - 2 + 6 = 14, so an attacker with 20 at 12
            // (score 17) wins and one with 18 at 12 (score 15) does not beat it... 15 > 14, so it
            // does win; one with 16 at 12 (score 13) does not.
            double score = threat(current) + 6.0;
            for (var entry : trouble.entrySet()) {
                // Candidates must pass the m_142582_ check and have m_20280_ below 1024.
                if (!alice.m_142582_(entry.getKey()) ||
                    alice.m_20280_(entry.getKey()) >= 1024.0) continue;
                double candidate = threat(entry.getKey());
                if (candidate > score) {
                    score = candidate;
                    best = entry.getKey();
                }
            }
            current = best;
            // Decay at every check lets old damage fade, for example 30 to 27 to 24.3.
            trouble.replaceAll((entity, amount) -> amount * 0.9f);
        }

        // Any change, including to null, resets the old target's motion sample, path, dead ends,
        // door work and swing timing so none of it carries over.
        if (current != previousTarget) {
            remembered = current;
            previous = null;
            motion = Vec3.f_82478_;
            still = 0;
            targetSince = alice.f_19797_;
            destination = checkpoint = null;
            stuck = nextPlan = 0;
            deadEnds.clear();
            doors.cancel();
            lastSwing = -1000;
            landedHit = false;
        }
        if (current != null) {
            // At least 1, so two samples with the same f_19797_ value cannot divide by zero.
            int delta = Math.max(1, alice.f_19797_ - sampledAt);
            Vec3 velocity = previous == null ? Vec3.f_82478_ :
                current.m_20182_().m_82546_(previous);
            if (velocity.m_82556_() > 16.0) {
                // A jump of more than four blocks is not movement: reset the
                // predictor instead of smoothing it into a velocity sample.
                motion = Vec3.f_82478_;
                nextPlan = 0;
            } else {
                // Smoothed horizontal velocity per tick.
                motion = motion.m_165921_(velocity.m_82542_(1.0 / delta, 0.0, 1.0 / delta),
                    0.3);
            }
            // Counts ticks the target has stood roughly still; feeds the slam.
            if (motion.m_165924_() < 0.045) ++still;
            else still = 0;
            previous = current.m_20182_();
            sampledAt = alice.f_19797_;
        }
        // Runs even without a target, so dead ends still expire.
        deadEnds.entrySet().removeIf(entry -> entry.getValue() < alice.f_19797_);
        return current;
    }

    private boolean valid(LivingEntity entity) {
        // Requires the same m_9236_ result as Alice, eligibility, and failing the m_7307_ check.
        return entity != null && entity.m_9236_() == alice.m_9236_() &&
            AliceEntity.eligible(entity) && !alice.m_7307_(entity);
    }

    private double threat(LivingEntity entity) {
        // More damage raises the score and each unit of m_20270_ lowers it by 0.25.
        return trouble.getOrDefault(entity, 0f) - alice.m_20270_(entity) * 0.25;
    }

    void hurtBy(LivingEntity entity, float damage) {
        if (!valid(entity)) return;
        // When 8 attackers are held, a new one evicts the lowest-scored entry; known attackers
        // only add to their total.
        if (trouble.size() >= 8 && !trouble.containsKey(entity)) {
            trouble.remove(Collections.min(trouble.entrySet(),
                Map.Entry.comparingByValue()).getKey());
        }
        // Two 25-damage hits give 50; a 40-damage hit on 90 adds only 30 and stops at 100.
        trouble.merge(entity, Math.min(30f, damage),
            (previousDamage, sample) -> Math.min(100f, previousDamage + sample));
        // Zero forces move to replan on its next call instead of waiting out its 12-tick interval.
        nextPlan = 0;
    }

    Vec3 intercept(LivingEntity target) {
        // Lead time is m_20270_ / 0.5 clamped to 4..14 ticks: 3 gives 6 ticks, 10 gives 20 and is
        // clamped to 14.
        double ticks = Mth.m_14008_(alice.m_20270_(target) / 0.5, 4.0, 14.0);
        var lead = motion.m_82490_(ticks);
        // Cap the lead so a noisy velocity sample cannot throw the aim far away.
        if (lead.m_82553_() > 5.0) lead = lead.m_82541_().m_82490_(5.0);
        return target.m_20182_().m_82549_(lead);
    }

    /// True when the target is moving away from Alice.
    boolean retreating(LivingEntity target) {
        var away = target.m_20182_().m_82546_(alice.m_20182_())
            .m_82542_(1, 0, 1).m_82541_();
        // The 0.075 threshold lets slow drift count as not retreating.
        return motion.m_82526_(away) > 0.075;
    }

    /// The axe is wanted while a door is being dealt with or a leap is needed.
    boolean wantsAxe() { return doors.active() || needsJump; }

    AliceEntity.Action attack(LivingEntity target) {
        double distance = alice.m_20270_(target);
        // Returns null when no attack should start; callers must handle that.
        if (distance > 3.45 || !alice.m_142582_(target)) return null;
        // Hold off while the target pulls away near the edge of reach.
        if (retreating(target) && distance > 2.65) return null;

        // Slam a target that blocks or stands still, on its own cooldown.
        if (alice.f_19797_ >= nextSlam && distance < 2.9 &&
            (target.m_21254_() || still > 24) &&
            (alice.f_19797_ - lastSwing > 40 || landedHit)) {
            // The 90-tick slam cooldown starts when the slam is chosen, whether or not windUp
            // follows.
            nextSlam = alice.f_19797_ + 90;
            return AliceEntity.Action.SLAM;
        }
        // A slash followed within 55 ticks by the next attack becomes a backswing; otherwise, and
        // after a backswing or slam, a slash. previousSwing changes only in windUp, so the
        // alternation needs windUp to be called with the chosen action.
        return previousSwing == AliceEntity.Action.SLASH &&
            alice.f_19797_ - lastSwing < 55 ? AliceEntity.Action.BACKSWING : AliceEntity.Action.SLASH;
    }

    void windUp(AliceEntity.Action action, LivingEntity target) {
        previousSwing = action;
        lastSwing = alice.f_19797_;
        landedHit = false;
        // The aim point leads the target by four ticks of motion; with no target it stays null, so
        // swingStep does nothing and facing keeps swingYaw.
        swingPoint = target == null ? null : target.m_20182_().m_82549_(motion.m_82490_(4.0));
        swingYaw = alice.m_146908_();
    }

    /**
     * A landed hit shortens recovery and lets the next slam skip the 40-tick wait in attack.
     */
    void contact(boolean hit) { landedHit = hit; }

    int recovery(AliceEntity.Action action) {
        return action == AliceEntity.Action.SLAM ? (landedHit ? 12 : 22) :
            (landedHit ? 3 : 8);
    }

    /// During a melee clip the swing yaw only follows the aim point until
    /// shortly before the hit frame, then stays fixed.
    float facing(LivingEntity target, int age) {
        // A door strike's yaw overrides everything else.
        if (doors.striking()) return doors.yaw();
        if (alice.action().melee()) {
            // The hit tick comes from the current clip's "hit" event; with a hit at tick 10, the
            // yaw turns toward the swing point by steps of 5.0 only while age is below 6.
            int hit = AliceRig.get().clip(alice.action().clip).eventTick("hit");
            if (age < hit - 4 && swingPoint != null) {
                swingYaw = Mth.m_14148_(swingYaw, yaw(swingPoint), 5.0F);
            }
            return swingYaw;
        }
        // Outside melee clips Alice turns toward the target by steps of 24.0.
        return Mth.m_14148_(alice.m_146908_(), yaw(target.m_20182_()), 24.0F);
    }

    private float yaw(Vec3 point) {
        var offset = point.m_82546_(alice.m_20182_());
        return (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
    }

    /// Small forward lunge around the hit frame. It is skipped when the aim
    /// point is already close, and a step that is blocked or would leave
    /// support is not taken.
    void swingStep(int age) {
        // Halting first means no path movement mixes with the lunge, even when no lunge is taken.
        halt();
        if (doors.striking() || !alice.m_20096_() || swingPoint == null) return;
        int hit = AliceRig.get().clip(alice.action().clip).eventTick("hit");
        // The lunge runs from hit - 5 to hit + 1 and is skipped within 1.6 of the aim point,
        // compared squared as 2.56.
        if (age < hit - 5 || age > hit + 1 ||
            alice.m_20182_().m_82557_(swingPoint) < 1.6 * 1.6) return;

        double alpha = age - (hit - 5) + 1.0;
        // alpha runs 1..7, so sin(alpha * PI / 8) peaks at alpha 4: a slash steps 0.24 there and
        // about 0.092 at alpha 1; a slam uses 0.13.
        double magnitude = (alice.action() == AliceEntity.Action.SLAM
                ? 0.13 : 0.24) * Math.sin(alpha * Math.PI / 8.0);
        Vec3 step = Vec3.m_82498_(0, swingYaw).m_82490_(magnitude);
        Vec3 next = alice.m_20182_().m_82549_(step);
        // The step keeps the current vertical velocity and is taken only if the spot is clear and
        // supported.
        if (SoldatTraversal.clear(alice, next, Set.of()) && supported(next)) {
            alice.m_20334_(step.f_82479_, alice.m_20184_().f_82480_, step.f_82481_);
        }
    }

    void move(LivingEntity target, double speed, boolean reloading) {
        // With no target or while airborne, movement is stopped and nothing is planned.
        if (target == null || alice.airborne()) { halt(); return; }
        boolean visible = alice.m_142582_(target);
        double distance = alice.m_20270_(target);

        // Door handling takes over movement while it is active.
        if (doors.tick(target, visible)) return;

        // Without the axe drawn, make room from a close target.
        boolean repositioning = !alice.axeDrawn() && distance < 5.5;
        // A target counts as engaging when visible, passing m_6117_ and failing m_21254_; Alice
        // then holds at up to 5.0 instead of 8.0.
        boolean engaging = visible && target.m_6117_() && !target.m_21254_();
        // Holds position only while the target is nearly still: the squared motion limit of 0.003
        // is about 0.055 per tick.
        if (!reloading && !repositioning && visible &&
            distance < (alice.axeDrawn() ? 2.15 : engaging ? 5.0 : 8.0) &&
            motion.m_82556_() < 0.003) {
            halt();
            stuck = 0;
            return;
        }

        if (checkpoint == null) checkpoint = alice.m_20182_();
        // Every 10 ticks a move below 0.0144 (0.12 squared) adds 10 to stuck and anything more
        // removes 20, so three stalled samples reach 30.
        if (alice.f_19797_ % 10 == 0) {
            if (alice.m_20182_().m_82557_(checkpoint) < 0.0144) stuck += 10;
            else stuck = Math.max(0, stuck - 20);
            checkpoint = alice.m_20182_();
            // At 30 the current destination is avoided for 120 ticks; when 8 are already stored
            // the map is cleared instead of growing.
            if (stuck >= 30 && destination != null) {
                if (deadEnds.size() >= 8) deadEnds.clear();
                deadEnds.put(BlockPos.m_274446_(destination), alice.f_19797_ + 120);
                destination = null;
                nextPlan = 0;
            }
        }
        // Between plans the navigation only gets the speed update.
        if (alice.f_19797_ < nextPlan) { alice.m_21573_().m_26517_(speed); return; }
        nextPlan = alice.f_19797_ + 12;

        Path path = null;
        // Fallback order: cover when reloading or repositioning, then the predicted point (not
        // while repositioning), then the target's own position.
        if (reloading || repositioning) path = cover(target, repositioning);
        Vec3 interception = intercept(target);
        if (path == null && !repositioning) path = path(interception);
        if (path == null) path = path(target.m_20182_());
        // The probe ring also runs when stuck, even if a path was found.
        if (path == null || stuck >= 30) {
            Path best = null;
            double bestScore = Double.MAX_VALUE;
            for (int i = 0; i < 6; ++i) {
                // Six probes around the predicted point, rotated by entity id
                // parity so neighbouring guards spread out.
                double angle = i * Math.PI / 3.0 + (alice.m_19879_() % 2) * 0.4;
                var probe = interception.m_82520_(Math.cos(angle) * 4.0, 0,
                    Math.sin(angle) * 4.0);
                var candidate = path(probe);
                if (candidate == null) continue;
                var end = Vec3.m_82539_(candidate.m_77395_().m_77288_());
                // Ends below 4.0 from a dead end by m_123331_ are skipped.
                if (deadEnds.keySet().stream().anyMatch(pos ->
                    pos.m_123331_(BlockPos.m_274446_(end)) < 4.0)) continue;
                // Lower is better: an m_77398_ of 20 ending 3 away in view scores 7 + 3 = 10,
                // beating 10 ending 4 away out of view at 3.5 + 4 + 4 = 11.5.
                double score = candidate.m_77398_() * 0.35 +
                    end.m_82554_(interception) +
                    (visibleFrom(end, target) ? 0.0 : 4.0);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best != null) {
                path = best;
                stuck = 0;
            }
        }
        // Without a usable path, try a leap toward the predicted point.
        needsJump = false;
        // A found leap ends the call, whether the leap starts now or Alice waits for it.
        if ((path == null || stuck >= 30) && tryJump(interception)) return;
        // A stuck count of 40 or more skips the path and falls through to door and partial-path
        // handling.
        if (path != null && stuck < 40) {
            destination = Vec3.m_82539_(path.m_77395_().m_77288_());
            // Passed false only while reloading within 12 of the target.
            alice.m_6858_(!reloading || distance > 12.0);
            alice.m_21573_().m_26536_(path, speed);
            return;
        }
        // Out of sight and not getting anywhere: look for a door in the way.
        if (!visible && (stuck >= 20 || alice.m_21573_().m_26571_()) &&
            doors.find(target)) {
            return;
        }
        if (alice.m_21573_().m_26571_()) {
            var partial = alice.m_21573_().m_7864_(BlockPos.m_274446_(target.m_20182_()), 0);
            // A partial path whose end lies within 1.0 by m_20238_ is ignored so Alice does not
            // start a path that ends where she stands.
            if (partial != null && partial.m_77395_() != null &&
                alice.m_20238_(Vec3.m_82539_(partial.m_77395_().m_77288_())) > 1.0) {
                alice.m_21573_().m_26536_(partial, speed);
            }
        }
    }

    /// Looks for a safe leap of up to four blocks that lands clearly closer
    /// to the goal than Alice stands now.
    boolean tryJump(Vec3 goal) {
        // Only considered while m_20096_ holds and canLeap allows it.
        if (!alice.m_20096_() || !alice.canLeap()) return false;
        SoldatTraversal.Jump best = null;
        // A landing must beat Alice's own squared distance to the goal by more than 3.0, and each
        // accepted jump tightens the bar, so the last one kept is the closest of the 96 spots
        // tried.
        double bestDistance = alice.m_20182_().m_82557_(goal) - 3.0;
        for (var direction : Direction.Plane.HORIZONTAL) {
            for (int span = 1; span <= 4; ++span) {
                for (int rise : new int[]{0, 1, 2, 3, -1, -2}) {
                    var landing = alice.m_20183_().m_5484_(direction, span)
                        .m_7918_(0, rise, 0);
                    if (Vec3.m_82539_(landing).m_82557_(goal) >= bestDistance)
                        continue;
                    var jump = SoldatTraversal.jump(alice, alice.m_20183_(),
                        landing, Set.of());
                    if (jump == null || SoldatBreaching.dangerous(alice.m_9236_(),
                        jump.to())) continue;
                    best = jump;
                    bestDistance = jump.to().m_82557_(goal);
                }
            }
        }
        if (best == null) return false;
        // Set before the leap starts so wantsAxe asks for the axe while Alice waits.
        needsJump = true;
        // Leap right away when ready for it; otherwise stop and wait.
        if (alice.axeDrawn() && alice.action().looping()) alice.prepareLeap(best);
        else halt();
        return true;
    }

    /// A leap that lands just short of the target's predicted position.
    SoldatTraversal.Jump chaseJump(LivingEntity target) {
        // The target's predicted point is first snapped to a standable spot; without one there is
        // no chase leap.
        var goal = ground(intercept(target));
        if (goal == null) return null;
        Vec3 away = goal.m_82546_(alice.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // Landing 1.8 short along the horizontal approach direction keeps Alice from landing on
        // the target.
        Vec3 landing = ground(goal.m_82546_(away.m_82490_(1.8)));
        return landing != null && !SoldatBreaching.dangerous(alice.m_9236_(), landing)
            ? SoldatTraversal.arc(alice, alice.m_20182_(), landing, Set.of(), 0.62)
            : null;
    }

    /// Picks a reachable spot about four blocks away from the target,
    /// preferring distance from it and broken line of sight. When retreating,
    /// spots that do not gain distance are skipped.
    private Path cover(LivingEntity target, boolean retreat) {
        var away = alice.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        Path best = null;
        double bestScore = -Double.MAX_VALUE;
        // Seven directions fanned around the direction away from the target, straight away first.
        for (float offset : new float[]{0, 0.7f, -0.7f, 1.4f, -1.4f, 2.2f, -2.2f}) {
            var direction = away.m_82524_(offset);
            var candidate = path(alice.m_20182_().m_82549_(direction.m_82490_(4.0)));
            if (candidate == null) continue;
            var end = Vec3.m_82539_(candidate.m_77395_().m_77288_());
            // When retreating, an end whose squared distance to the target is not at least 4.0
            // above Alice's current m_20280_ is skipped.
            if (retreat && end.m_82557_(target.m_20182_()) < alice.m_20280_(target) + 4.0)
                continue;
            // Higher is better: distance from the target counts 0.4, m_77398_ costs 0.15, and a
            // hidden end adds 8.
            double score = end.m_82554_(target.m_20182_()) * 0.4 -
                candidate.m_77398_() * 0.15 + (visibleFrom(end, target) ? 0.0 : 8.0);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private boolean visibleFrom(Vec3 feet, LivingEntity target) {
        // The ray runs from the m_20192_ height above the given feet to the target's m_146892_,
        // stopping on block colliders and ignoring fluids; no hit means visible.
        return alice.m_9236_().m_45547_(new ClipContext(feet.m_82520_(0, alice.m_20192_(), 0),
            target.m_146892_(), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, alice)).m_6662_() == HitResult.Type.MISS;
    }

    private Path path(Vec3 point) {
        var ground = ground(point);
        if (ground == null) return null;
        if (SoldatBreaching.dangerous(alice.m_9236_(), ground)) return null;
        var path = alice.m_21573_().m_7864_(BlockPos.m_274446_(ground), 0);
        // Returns null unless the path passes m_77403_ and has an end node, so callers move on to
        // their next fallback.
        return path != null && path.m_77403_() && path.m_77395_() != null ? path : null;
    }

    Vec3 ground(Vec3 point) {
        // Tries the given level first, then up to three below, and above only last.
        for (int drop : new int[]{0, -1, -2, -3, 1, 2}) {
            var pos = BlockPos.m_274446_(point).m_7918_(0, drop, 0);
            if (SoldatBreaching.standing(alice, pos)) return Vec3.m_82539_(pos);
        }
        return null;
    }

    boolean supported(Vec3 nextPosition) {
        // Supported when some block collision lies within two blocks below.
        return alice.m_9236_().m_186434_(alice, new AABB(nextPosition.f_82479_ - .15,
            nextPosition.f_82480_ - 2.05, nextPosition.f_82481_ - .15, nextPosition.f_82479_ + .15,
            nextPosition.f_82480_, nextPosition.f_82481_ + .15)).iterator().hasNext();
    }

    void halt() {
        alice.m_21573_().m_26573_();
        alice.m_6858_(false);
        ((Feet) alice.m_21566_()).halt();
    }

    static final class Walk extends GroundPathNavigation {
        private final AliceEntity alice;
        Walk(AliceEntity alice, Level level) { super(alice, level); this.alice = alice; }
        @Override protected PathFinder m_5532_(int range) {
            // A fresh SoldatNavigation.Evaluator is installed with m_77351_(true) before the
            // PathFinder is built.
            f_26508_ = new SoldatNavigation.Evaluator();
            f_26508_.m_77351_(true);
            return new PathFinder(f_26508_, range);
        }
        /**
         * Returns false for every path type.
         */
        @Override public boolean m_264193_(BlockPathTypes type) { return false; }
        @Override public void m_7638_() {
            // No path following while airborne or leaping, so the leap is not steered.
            if (alice.airborne() || alice.action() == AliceEntity.Action.LEAP) return;
            super.m_7638_();
            // After the normal tick, looks at the step from the node before index m_77399_ to the
            // current node.
            if (f_26496_ == null || f_26496_.m_77392_() || f_26496_.m_77399_() == 0) return;
            BlockPos source = f_26496_.m_77396_(f_26496_.m_77399_() - 1);
            BlockPos destination = f_26496_.m_77400_();
            // Only steps along a single horizontal axis are treated as gaps.
            if (source.m_123341_() != destination.m_123341_() && source.m_123343_() != destination.m_123343_()) return;
            int horizontal = Math.abs(source.m_123341_() - destination.m_123341_()) +
                Math.abs(source.m_123343_() - destination.m_123343_());
            // A step of 2 blocks flat, or 2 blocks up, is a gap to leap; a one-block step up is
            // left to normal walking.
            if (horizontal < 2 && destination.m_123342_() - source.m_123342_() < 2) return;
            Vec3 launch = Vec3.m_82539_(source);
            // Off the launch point by more than 0.3 horizontally or 0.1 vertically, Alice first
            // walks back to it at 1.5.
            if (alice.m_20182_().m_82546_(launch).m_165925_() > 0.09 ||
                Math.abs(alice.m_20186_() - source.m_123342_()) > 0.1) {
                alice.m_21566_().m_6849_(launch.f_82479_, launch.f_82480_, launch.f_82481_, 1.5);
                return;
            }
            ((Feet) alice.m_21566_()).halt();
            // Flags the leap so wantsAxe asks for the axe while she waits at the lip.
            alice.intentions.needsJump = true;
            // At the lip of a gap or step: leap when the axe is out and Alice
            // is free to, otherwise just wait there.
            if (alice.axeDrawn() && alice.canLeap() && alice.action().looping()) {
                var jump = SoldatTraversal.jump(alice, source, destination, Set.of());
                if (jump != null) alice.prepareLeap(jump);
            }
        }
    }

    /// Move control that turns toward the wanted position and refuses to step
    /// off unsupported edges. While Alice has a target, her facing is kept and
    /// the travel direction is turned into forward/strafe input instead.
    static final class Feet extends MoveControl {
        private final AliceEntity alice;
        Feet(AliceEntity alice) { super(alice); this.alice = alice; }
        void halt() {
            // Zeroes every movement input and the m_6862_ flag along with switching to WAIT.
            f_24981_ = Operation.WAIT;
            alice.m_7910_(0);
            alice.m_21564_(0);
            alice.m_21570_(0);
            alice.m_6862_(false);
        }
        @Override public void m_8126_() {
            if (alice.controlFlight()) {
                halt();
                return;
            }
            // The facing set by other code is saved so it can be restored after the step.
            float controlledYaw = alice.m_146908_();
            alice.m_21570_(0);
            // Turn toward the wanted position before the vanilla step.
            if (f_24981_ == Operation.MOVE_TO ||
                f_24981_ == Operation.JUMPING) {
                double dx = f_24975_ - alice.m_20185_(), dz = f_24977_ - alice.m_20189_();
                // Turns only when the wanted position is more than 0.05 away; with dx 0 and dz
                // positive the yaw becomes 90 - 90 = 0.
                if (dx * dx + dz * dz > 0.0025) {
                    alice.m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);
                }
            }
            super.m_8126_();
            float yaw = alice.m_146908_();
            // Stop instead of walking onto a spot without support below.
            if (alice.m_20096_() && !alice.m_20069_() && !alice.m_6147_()) {
                Vec3 next = alice.m_20182_().m_82549_(Vec3.m_82498_(0, yaw)
                    .m_82490_(alice.m_6113_()));
                // Looks one m_6113_ step ahead along the travel yaw; if unsupported, input and
                // horizontal velocity are zeroed while vertical velocity is kept.
                if (!alice.intentions.supported(next)) {
                    halt();
                    alice.m_20334_(0, alice.m_20184_().f_82480_, 0);
                }
            }
            if (alice.m_5448_() != null) {
                // Rotate the input into the kept facing, then restore it.
                double angle = Math.toRadians(yaw - controlledYaw);
                float forward = alice.f_20902_, strafe = alice.f_20900_;
                // A travel yaw 90 degrees from the kept facing turns forward 1, strafe 0 into
                // forward 0, strafe -1, so Alice sidesteps while still facing the target.
                alice.m_21564_((float) (strafe * Math.sin(angle) + forward * Math.cos(angle)));
                alice.m_21570_((float) (strafe * Math.cos(angle) - forward * Math.sin(angle)));
                alice.m_146922_(controlledYaw);
            }
        }
    }
}
