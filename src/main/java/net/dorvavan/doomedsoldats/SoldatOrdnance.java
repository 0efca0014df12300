/*
 * Decides when a soldat throws a grenade, carries the throw out at its animation events, and
 * steers soldats away from live grenades. tick checks eligibility and cooldowns, solves a throw
 * arc and stores an Order. It then starts GRENADE_DRAW; finished chains the draw into the planned
 * throw action. events spawns the grenade at the "grenade_release" clip event, after re-solving
 * the arc from the real hand position. A per-encounter tag in the player's persistent data counts
 * throws and holds the shared cooldown for the squad. State on the soldier (grenadeOrder,
 * grenadeAnchor, nextGrenadeAt, ordnanceStatus, grenadeEvading) links these calls across ticks.
 */
package net.dorvavan.doomedsoldats;

import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

final class SoldatOrdnance {
    /**
     * Captured at planning time; at release the target is reused only if the player has stayed
     * within 3 blocks of it.
     */
    record Order(Vec3 target, SoldatAction action) {}
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LEDGER = "doomedsoldats_ordnance";
    private SoldatOrdnance() {}

    /**
     * The ledger is read from the encounter owner when there is one, otherwise from the target.
     */
    private static CompoundTag ledger(SoldatEntity soldier, ServerPlayer target) {
        if (soldier.encounterOwner() != null) target = soldier.encounterOwner();
        CompoundTag record = target.getPersistentData().m_128469_(LEDGER);
        // If the tag lacks an "encounter" entry or holds a different id, a fresh tag holding only
        // the new id replaces it, which drops "thrown" and "nextThrow" from the earlier encounter.
        if (!record.m_128403_("encounter") || !record.m_128342_("encounter").equals(soldier.encounterId)) {
            record = new CompoundTag();
            record.m_128362_("encounter", soldier.encounterId);
            target.getPersistentData().m_128365_(LEDGER, record);
        }
        return record;
    }

    /**
     * Returns true while the soldier is busy with grenades this tick, either mid-action or just
     * starting a draw. It returns false when the caller should carry on with other behaviour.
     */
    static boolean tick(SoldatEntity soldier, ServerPlayer target, boolean sees) {
        if (PraetorDeployment.active(soldier)) { cancel(soldier); return false; }
        // While any grenade action runs, navigation is stopped and the action is ticked here
        // instead of planning anew.
        if (soldier.action().grenade()) {
            soldier.m_21573_().m_26573_();
            soldier.m_6858_(false);
            soldier.tickAction((ServerLevel)soldier.m_9236_(), target, sees);
            return true;
        }
        // The anchor moves whenever the target strays more than 2.5 blocks from it (6.25 = 2.5²).
        // So grenadeAnchorAt marks when the target settled in its current spot.
        if (soldier.grenadeAnchor == null || soldier.grenadeAnchor.m_82557_(target.m_20182_()) > 6.25D) {
            soldier.grenadeAnchor = target.m_20182_();
            soldier.grenadeAnchorAt = soldier.f_19797_;
        }
        if (!SoldatConfig.GRENADES.get() || !soldier.hasGrenade() || soldier.breachJob != null || soldier.knifeDrawn() || soldier.equipment() != 0
                || soldier.action().oneShot || soldier.f_19797_ < soldier.nextGrenadeAt || soldier.f_19797_ < 100
                || soldier.m_20280_(target) < 49.0D || soldier.m_20280_(target) > 400.0D) return false;
        // Set before the remaining checks, so a failed attempt still waits 30 ticks before trying
        // again.
        soldier.nextGrenadeAt = soldier.f_19797_ + 30;
        CompoundTag record = ledger(soldier, target);
        long now = soldier.m_9236_().m_46467_();
        // Throws per encounter are capped at min(GRENADE_BUDGET, escalation + 2). For example, a
        // budget of 6 with escalation 1 allows 3 throws.
        if (now < record.m_128454_("nextThrow") || record.m_128451_("thrown") >= Math.min(SoldatConfig.GRENADE_BUDGET.get(), soldier.escalation() + 2)) return false;
        if (!soldier.m_9236_().m_6443_(BreachCharge.class, soldier.m_20191_().m_82400_(32.0), c -> c.m_6084_()).isEmpty()) return false;
        List<SoldatGrenade> active = soldier.m_9236_().m_6443_(SoldatGrenade.class, soldier.m_20191_().m_82400_(32.0),
                g -> g.m_6084_() && g.belongsTo(soldier));
        // Any of this soldier's grenades that has not yet become a cloud blocks a new throw;
        // lingering clouds do not.
        if (active.stream().anyMatch(g -> !g.cloud())) return false;
        // heldCover means the target has stayed within 2.5 blocks of the anchor for more than 45
        // ticks.
        boolean heldCover = soldier.f_19797_ - soldier.grenadeAnchorAt > 45;
        boolean covered = SoldatTactics.squad(soldier).stream().anyMatch(s -> s != soldier && s.ammunition() > 0 && !s.action().working()
                && s.m_21574_().m_148306_(target));
        switch (soldier.grenadeKind()) {
            // Gas needs a target that held still and no gas cloud of this soldier's own; otherwise
            // the method returns. Frag is refused while the target is seen, unless the target has
            // held still and the soldier has fired at least 3 shots. Flash needs a covering
            // squadmate and a target without FLASHED.
            case GAS -> { if (heldCover && !active.stream().anyMatch(SoldatGrenade::cloud)) break; return false; }
            case FRAG -> { if (!heldCover && sees || soldier.shotsFired() < 3 && sees) return false; }
            case FLASH -> { if (!covered || target.m_21023_(SoldatsMod.FLASHED.get())) return false; }
        }
        // When the target is seen, the aim leads it by 5× its horizontal velocity. For example, a
        // velocity of (0.1, 0, 0.2) shifts the aim by (0.5, 0, 1.0). The point is then raised 0.2.
        Vec3 aim = target.m_20182_().m_82549_(target.m_20184_().m_82542_(1, 0, 1).m_82490_(sees ? 5 : 0)).m_82520_(0, 0.2, 0);
        // Within 10 blocks the toss is tried before the overhand throw; beyond that, only the
        // throw. The first action whose arc passes every check is used.
        for (SoldatAction action : soldier.m_20280_(target) < 100 ? new SoldatAction[]{SoldatAction.GRENADE_TOSS, SoldatAction.GRENADE_THROW} : new SoldatAction[]{SoldatAction.GRENADE_THROW}) {
            Vec3 release = plannedRelease(soldier, action);
            SoldatThrow.Solution solution = SoldatThrow.solve(soldier, release, aim, SoldatGrenade.fuse(soldier.grenadeKind()));
            if (solution == null || !safe(soldier, solution.landing()) || !canAffect(soldier, solution.landing(), target)) continue;
            // The squad cooldown starts at planning time, 140 ticks ahead, so a later cancelled
            // throw still uses it up. "thrown" only rises at release.
            record.m_128356_("nextThrow", now + 140);
            soldier.grenadeOrder = new Order(aim, action);
            soldier.startAction(SoldatAction.GRENADE_DRAW);
            soldier.m_21573_().m_26573_();
            soldier.maneuver.clear();
            report(soldier, "preparing " + soldier.grenadeKind() + " with " + action.clip);
            return true;
        }
        report(soldier, "no safe, effective throw arc from this position");
        return false;
    }

    /**
     * Predicts where the grenade hand will be at the clip's "grenade_release" event tick (divided
     * by 20 to get seconds). The rig offset is scaled by 0.0625 and rotated by yaw around the
     * soldier's position. At yaw 0 a local offset (x, y, z) maps to (x, y, −z); at yaw 90 it maps
     * to (z, y, x).
     */
    private static Vec3 plannedRelease(SoldatEntity soldier, SoldatAction action) {
        SoldatRig.Clip clip = soldier.poseRig().clip(action.clip);
        Vector3f local = SoldatRig.socket(soldier.poseRig(), clip, clip.eventTick("grenade_release") / 20.0F,
                "grenade_hand", new Vector3f(), 0, 0).mul(0.0625F);
        double angle = Math.toRadians(soldier.m_146908_());
        double c = Math.cos(angle), s = Math.sin(angle);
        return soldier.m_20182_().m_82520_(c * local.x + s * local.z, local.y, s * local.x - c * local.z);
    }

    private static boolean safe(SoldatEntity soldier, Vec3 point) {
        // Rejects landings in a spot SoldatBreaching.dangerous flags, or within 3.8 blocks (gas)
        // or 6.5 blocks (others) of any squad member.
        double radius = soldier.grenadeKind() == SoldatGrenade.Kind.GAS ? 3.8 : 6.5;
        return !SoldatBreaching.dangerous(soldier.m_9236_(), point)
                && SoldatTactics.squad(soldier).stream().noneMatch(s -> s.m_20182_().m_82557_(point) < radius * radius);
    }

    private static boolean canAffect(SoldatEntity soldier, Vec3 point, ServerPlayer target) {
        if (soldier.grenadeKind() == SoldatGrenade.Kind.GAS) {
            // Gas counts only if the spread volume of radius 3.75 reaches the target's block or
            // its m_146892_ block. Other kinds need an unblocked line from the landing to that
            // point, ignoring fluids.
            List<BlockPos> volume = SoldatGrenade.gasVolume(soldier.m_9236_(), point, 3.75);
            return volume.contains(target.m_20183_()) || volume.contains(BlockPos.m_274446_(target.m_146892_()));
        }
        return soldier.m_9236_().m_45547_(new ClipContext(point, target.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, soldier)).m_6662_() == HitResult.Type.MISS;
    }

    private static void report(SoldatEntity soldier, String message) {
        // Repeated messages are suppressed, so the debug log only records changes in the soldier's
        // grenade status.
        if (message.equals(soldier.ordnanceStatus)) return;
        soldier.ordnanceStatus = message;
        LOGGER.debug("Soldat {} grenade: {}", soldier.m_19879_(), message);
    }

    /**
     * Called with the current clip tick. The take and return events toggle the BOMB equipment bit,
     * and the pin event plays a sound; all spawning happens on the release event.
     */
    static void events(SoldatEntity soldier, ServerPlayer target, int tick) {
        if (soldier.event("grenade_take", tick)) soldier.equipment(SoldatKit.BOMB, true);
        if (soldier.event("grenade_return", tick)) soldier.equipment(SoldatKit.BOMB, false);
        if (soldier.event("grenade_pin", tick)) soldier.sound(SoldatsMod.GRENADE_PIN.get(), 0.8F, 1.0F);
        if (!soldier.event("grenade_release", tick)) return;
        // Aborts if the order was cleared, the soldier has no grenade left, or the bomb is not
        // actually in hand.
        if (soldier.grenadeOrder == null || !soldier.hasGrenade() || !SoldatKit.BOMB.isSet(soldier.equipment())) { cancel(soldier); return; }
        Vec3 release = new SoldatPose(soldier, 0).socket("grenade_hand", 0, 0, 0);
        // A ray from 1.4 above the soldier's feet to the real hand position must hit no block
        // collider, otherwise the throw is cancelled below.
        BlockHitResult clip = soldier.m_9236_().m_45547_(new ClipContext(soldier.m_20182_().m_82520_(0, 1.4, 0), release,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier));
        Vec3 aim = soldier.grenadeOrder.target();
        // If the target has moved more than 3 blocks (9 = 3²) from the planned aim, the aim is
        // replaced by its current position raised by 0.2.
        if (aim.m_82557_(target.m_20182_()) > 9) aim = target.m_20182_().m_82520_(0, 0.2, 0);
        SoldatThrow.Solution solution = SoldatThrow.solve(soldier, release, aim, SoldatGrenade.fuse(soldier.grenadeKind()));
        if (clip.m_6662_() != HitResult.Type.MISS || solution == null
                || !safe(soldier, solution.landing()) || !canAffect(soldier, solution.landing(), target)) {
            report(soldier, "throw cancelled: clearance, target cover or squad position changed");
            cancel(soldier);
            return;
        }
        SoldatGrenade grenade = new SoldatGrenade(SoldatsMod.GRENADE.get(), soldier.m_9236_());
        grenade.configure(soldier, release, solution);
        // If the level does not accept the entity, the throw is cancelled and no grenade is
        // consumed or counted.
        if (!soldier.m_9236_().m_7967_(grenade)) { cancel(soldier); return; }
        soldier.consumeGrenade();
        soldier.grenadeOrder = null;
        report(soldier, "released " + soldier.grenadeKind());
        CompoundTag record = ledger(soldier, target);
        // The throw counts toward the encounter budget only here, after a successful spawn.
        record.m_128405_("thrown", record.m_128451_("thrown") + 1);
        soldier.sound(SoundEvents.f_12473_, 0.85F, 0.7F);
    }

    /**
     * A draw with an order still pending chains into the planned toss or throw. Any other finish
     * clears the order and returns to the equipment's return action, or to AIM when nothing is
     * held.
     */
    static void finished(SoldatEntity soldier, SoldatAction action) {
        if (action == SoldatAction.GRENADE_DRAW && soldier.grenadeOrder != null) soldier.startAction(soldier.grenadeOrder.action());
        else {
            soldier.grenadeOrder = null;
            soldier.startAction(soldier.equipment() != 0 ? soldier.equipmentReturn() : SoldatAction.AIM);
        }
    }

    static void cancel(SoldatEntity soldier) {
        soldier.grenadeOrder = null;
        // GRENADE_STOW is left to finish on its own; any other grenade action is replaced at once.
        if (soldier.action().grenade() && soldier.action() != SoldatAction.GRENADE_STOW)
            soldier.idleAction(soldier.equipment() != 0 ? soldier.equipmentReturn() : SoldatAction.AIM);
    }

    /**
     * Sends up to two free squad members with ammunition to exploit the situation. Those closest
     * to their own last known position go first, and members with none sort last.
     */
    static void exploit(SoldatEntity soldier) {
        SoldatTactics.squad(soldier).stream().filter(s -> s.breachJob == null && !s.knifeDrawn() && s.ammunition() > 0
                && !s.action().working())
                .sorted(Comparator.comparingDouble(s -> s.lastKnownPosition() == null ? Double.POSITIVE_INFINITY : s.m_20238_(s.lastKnownPosition())))
                .limit(2).forEach(s -> s.maneuver.exploit(s));
    }

    static boolean dangerous(Level world, Vec3 point) {
        // Flags a point when any live, non-cloud, non-gas grenade within 28 of it has a landing
        // within 6 blocks (36 = 6²).
        return world.m_6443_(SoldatGrenade.class, new AABB(point, point).m_82400_(28),
                g -> g.m_6084_() && !g.cloud() && g.kind() != SoldatGrenade.Kind.GAS && g.landing().m_82557_(point) < 36).size() > 0;
    }

    /**
     * Reacts to grenades landing within 6.5 blocks (42.25 = 6.5²) and returns true while evading;
     * with no threat it clears grenadeEvading and returns false. Only the first grenade in the
     * query result is treated as the threat.
     */
    static boolean evade(SoldatEntity soldier) {
        List<SoldatGrenade> threats = soldier.m_9236_().m_6443_(SoldatGrenade.class, soldier.m_20191_().m_82400_(28),
                g -> g.m_6084_() && !g.cloud() && g.kind() != SoldatGrenade.Kind.GAS && soldier.m_20182_().m_82557_(g.landing()) < 42.25);
        if (threats.isEmpty()) {
            soldier.grenadeEvading = null;
            return false;
        }
        SoldatGrenade threat = threats.get(0);
        // A new threat interrupts whatever the soldier was doing
        if (!threat.m_20148_().equals(soldier.grenadeEvading)) {
            soldier.grenadeEvading = threat.m_20148_();
            // Resetting the escape timer lets a withdrawal route be planned on this same tick.
            soldier.nextGrenadeEscapeAt = 0;
            soldier.m_21573_().m_26573_();
            SoldatBreaching.cancel(soldier);
            cancel(soldier);
            soldier.maneuver.clear();
            if (soldier.equipment() != 0) soldier.idleAction(soldier.equipmentReturn());
            else soldier.idleAction(SoldatAction.AIM);
        }
        // A new route away from the landing (7.5 blocks, speed 1.35) is planned at most every 10
        // ticks, and only when m_26571_() is true.
        if (soldier.f_19797_ >= soldier.nextGrenadeEscapeAt && soldier.m_21573_().m_26571_()) {
            soldier.nextGrenadeEscapeAt = soldier.f_19797_ + 10;
            Path route = SoldatTunnelPlanner.withdrawal(soldier, soldier.m_20183_(), threat.landing(), 7.5, null);
            if (route != null) soldier.m_21573_().m_26536_(route, 1.35);
        }
        soldier.m_6858_(true);
        return true;
    }
}
