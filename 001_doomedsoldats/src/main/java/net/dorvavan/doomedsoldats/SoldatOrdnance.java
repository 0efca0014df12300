/*
 * Decides when a soldat throws a grenade, plays the throw through its animation events, and lets
 * soldats react to grenades already in flight. tick first runs cheap checks on range, cooldowns, a
 * per-encounter ledger and tactics for each grenade kind. It then tests each throw animation with
 * SoldatThrow.solve from its planned hand position. The first arc that keeps the squad clear and
 * reaches the target stores an Order and starts GRENADE_DRAW. finished then plays the ordered
 * throw, and events solves the arc again from the real hand position at the release event before
 * it spawns the grenade.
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

final class SoldatOrdnance {
	/**
	 * Plan held from the draw to the release: the aim point chosen in tick and the throw animation
	 * to play once GRENADE_DRAW ends.
	 */
	record Order(Vec3 target, SoldatAction action) {}

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Key of the compound kept in a player's persistent data; it holds the encounter id, the
	 * thrown count and the nextThrow time.
	 */
	private static final String LEDGER = "doomedsoldats_ordnance";

	private SoldatOrdnance() {}

	/**
	 * Returns the throw ledger kept on the encounter owner, or on the given player when there is
	 * no owner. Because it lives on the player, all soldats with that owner and encounterId share
	 * one count and one cooldown. When the stored encounter id is absent or differs, a fresh
	 * compound replaces the old one, so counts from an earlier encounter never carry over.
	 */
	private static CompoundTag ledger(SoldatEntity entity, ServerPlayer anyTarget) {
		ServerPlayer target = entity.encounterOwner() == null ? anyTarget : entity.encounterOwner();
		CompoundTag root = target.getPersistentData().m_128469_(LEDGER);
		if (!root.m_128403_("encounter") || !root.m_128342_("encounter").equals(entity.encounterId)) {
			root = new CompoundTag();
			root.m_128362_("encounter", entity.encounterId);
			target.getPersistentData().m_128365_(LEDGER, root);
		}
		return root;
	}

	/**
	 * Returns true while a grenade action is already playing or when this call starts one. While a
	 * grenade action plays, navigation is halted and the tick goes to tickAction.
	 */
	static boolean tick(SoldatEntity entity, ServerPlayer target, boolean sees) {
		if (entity.action().grenade()) {
			entity.m_21573_().m_26573_();
			entity.m_6858_(false);
			entity.tickAction((ServerLevel) entity.m_9236_(), target, sees);
			return true;
		}
		// Re-anchors when the target moves more than 2.5 (6.25 squared, the same squared measure
		// safe uses) from the last anchor; grenadeAnchorAt then times how long the target has
		// stayed near it.
		if (entity.grenadeAnchor == null
			|| entity.grenadeAnchor.m_82557_(target.m_20182_()) > 6.25) {
			entity.grenadeAnchor = target.m_20182_();
			entity.grenadeAnchorAt = entity.f_19797_;
		}
		// Cheap rejections come first: config, stock, busy states, the per-soldat retry time,
		// f_19797_ below 100, and a distance outside the 49 to 400 window.
		if (!SoldatConfig.GRENADES.get() || !entity.hasGrenade()
			|| entity.breachJob != null || entity.knifeDrawn()
			|| entity.equipment() != 0 || entity.action().oneShot
			|| entity.f_19797_ < entity.nextGrenadeAt
			|| entity.f_19797_ < 100
			|| entity.m_20280_(target) < 49.0D || entity.m_20280_(target) > 400.0D) return false;
		// Set before the ledger checks, so an attempt that is refused later still waits 30 before
		// the next try.
		entity.nextGrenadeAt = entity.f_19797_ + 30;
		CompoundTag ledger = ledger(entity, target);
		long now = entity.m_9236_().m_46467_();
		// Shared limits: the ledger cooldown, and a cap of min(budget, escalation + 2). For
		// example, a budget of 4 at escalation 1 allows 3 throws per encounter.
		if (now < ledger.m_128454_("nextThrow")
			|| ledger.m_128451_("thrown") >= Math.min(SoldatConfig.GRENADE_BUDGET.get(), entity.escalation() + 2)) return false;
		// No throw while a live breach charge, or a grenade of this soldat's that has not turned
		// into a cloud, is within 32; a gas cloud does not block.
		if (!entity.m_9236_().m_6443_(BreachCharge.class, entity.m_20191_().m_82400_(32.0),
			BreachCharge::m_6084_).isEmpty()) return false;
		List<SoldatGrenade> active = entity.m_9236_().m_6443_(SoldatGrenade.class, entity.m_20191_().m_82400_(32.0),
			grenade -> grenade.m_6084_() && grenade.belongsTo(entity));
		if (active.stream().anyMatch(grenade -> !grenade.cloud())) return false;
		// The target has stayed within the anchor radius for more than 45 counts.
		boolean heldCover = entity.f_19797_ - entity.grenadeAnchorAt > 45;
		// True when another squad member that has ammunition and is not working passes the
		// m_21574_ check on the target.
		boolean covered = SoldatTactics.squad(entity).stream().anyMatch(other ->
			other != entity && other.ammunition() > 0 && !other.action().working()
				&& other.m_21574_().m_148306_(target));
		// Arrow cases do not fall through. GAS needs a held position and no cloud of this soldat's
		// yet. FLASH needs covering squadmates and a target not already FLASHED. FRAG is refused
		// against a seen target unless it has held cover and this soldat has fired at least 3
		// shots.
		switch (entity.grenadeKind()) {
			case GAS -> {
				if (heldCover && !active.stream().anyMatch(SoldatGrenade::cloud)) break;
				return false;
			}
			case FRAG -> {
				if (!heldCover && sees || entity.shotsFired() < 3 && sees) return false;
			}
			case FLASH -> {
				if (covered && !target.m_21023_(SoldatsMod.FLASHED.get())) break;
				return false;
			}
		}
		// Aim point sits 0.2 above the target, led by five times its horizontal motion (y zeroed)
		// only when seen; an unseen target gets no lead.
		Vec3 aim = target.m_20182_().m_82549_(target.m_20184_().m_82542_(1.0, 0.0, 1.0)
			.m_82490_(sees ? 5.0 : 0.0)).m_82520_(0.0, 0.2, 0.0);
		// Below 100, GRENADE_TOSS is tried before GRENADE_THROW; otherwise only GRENADE_THROW is
		// offered.
		SoldatAction[] choices = entity.m_20280_(target) < 100.0
			? new SoldatAction[] { SoldatAction.GRENADE_TOSS, SoldatAction.GRENADE_THROW }
			: new SoldatAction[] { SoldatAction.GRENADE_THROW };
		// The first action whose solved landing passes both safe and canAffect wins; the shared
		// 140 cooldown is spent only on that success.
		for (SoldatAction action : choices) {
			Vec3 release = plannedRelease(entity, action);
			SoldatThrow.Solution solution = SoldatThrow.solve(entity, release, aim,
				SoldatGrenade.fuse(entity.grenadeKind()));
			if (solution == null || !safe(entity, solution.landing())
				|| !canAffect(entity, solution.landing(), target)) continue;
			ledger.m_128356_("nextThrow", now + 140);
			entity.grenadeOrder = new Order(aim, action);
			entity.startAction(SoldatAction.GRENADE_DRAW);
			entity.m_21573_().m_26573_();
			entity.maneuver.clear();
			report(entity, "preparing " + entity.grenadeKind() + " with " + action.clip);
			return true;
		}
		report(entity, "no safe, effective throw arc from this position");
		return false;
	}

	/**
	 * Predicts where the hand will be at the clip's grenade_release event. The event tick over 20
	 * gives seconds, the rig socket gives a model offset in pixels (hence the 1/16), and yaw turns
	 * that offset into a world offset from the entity's position. At yaw 0 a local (x, y, z)
	 * becomes (x, y, -z).
	 */
	private static Vec3 plannedRelease(SoldatEntity entity, SoldatAction action) {
		SoldatRig.Clip clip = entity.poseRig().clip(action.clip);
		float t = clip.eventTick("grenade_release") / 20.0F;
		var local = SoldatRig.socket(entity.poseRig(), clip, t, "grenade_hand",
			new Vector3f(), 0.0F, 0.0F).mul(1.0F / 16.0F);
		double yaw = Math.toRadians(entity.m_146908_());
		double cos = Math.cos(yaw);
		double sin = Math.sin(yaw);
		return entity.m_20182_().m_82520_(cos * local.x + sin * local.z,
			local.y, sin * local.x - cos * local.z);
	}

	/**
	 * Rejects a landing that SoldatBreaching flags, or one with any squad member inside the blast
	 * radius: 3.8 for gas, 6.5 otherwise, compared squared (6.5 gives 42.25).
	 */
	private static boolean safe(SoldatEntity entity, Vec3 point) {
		var level = entity.m_9236_();
		double radius = entity.grenadeKind() == SoldatGrenade.Kind.GAS ? 3.8D : 6.5D;
		return !SoldatBreaching.dangerous(level, point)
			&& SoldatTactics.squad(entity).stream().noneMatch(member ->
				member.m_20182_().m_82557_(point) < radius * radius);
	}

	/**
	 * Gas counts when the simulated cloud of radius 3.75 around the landing contains the target's
	 * block or the block at m_146892_. Other kinds need a clear collider ray from the landing to
	 * that point.
	 */
	private static boolean canAffect(SoldatEntity entity, Vec3 point, ServerPlayer target) {
		if (entity.grenadeKind() == SoldatGrenade.Kind.GAS) {
			List<BlockPos> cloud = SoldatGrenade.gasVolume(entity.m_9236_(), point, 3.75D);
			return cloud.contains(target.m_20183_()) || cloud.contains(BlockPos.m_274446_(target.m_146892_()));
		}
		var clip = entity.m_9236_().m_45547_(new ClipContext(point, target.m_146892_(),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		return clip.m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Logs only when the message changes, so a check repeated every tick writes one debug line for
	 * each state.
	 */
	private static void report(SoldatEntity entity, String message) {
		if (message.equals(entity.ordnanceStatus)) return;
		entity.ordnanceStatus = message;
		LOGGER.debug("Soldat {} grenade: {}", entity.m_19879_(), message);
	}

	/**
	 * Driven by named animation events at the given tick: take and return switch the BOMB
	 * equipment bit, and pin plays a sound. At release everything is checked again against the
	 * real pose, because the world may have changed during the draw.
	 */
	static void events(SoldatEntity entity, ServerPlayer target, int tick) {
		if (entity.event("grenade_take", tick))
			entity.equipment(SoldatKit.BOMB, true);
		if (entity.event("grenade_return", tick))
			entity.equipment(SoldatKit.BOMB, false);
		if (entity.event("grenade_pin", tick))
			entity.sound(SoldatsMod.GRENADE_PIN.get(), 0.8F, 1.0F);
		if (!entity.event("grenade_release", tick)) return;
		if (entity.grenadeOrder == null || !entity.hasGrenade()
			|| !SoldatKit.BOMB.isSet(entity.equipment())) {
			cancel(entity);
			return;
		}
		// Real hand position from the current pose; the ray from 1.4 above the entity's position
		// to it must be clear, so the grenade is not released through a block.
		Vec3 release = new SoldatPose(entity, 0.0F)
			.socket("grenade_hand", 0.0F, 0.0F, 0.0F);
		var clip = entity.m_9236_().m_45547_(new ClipContext(entity.m_20182_().m_82520_(0.0, 1.4, 0.0),
			release, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		Vec3 aim = entity.grenadeOrder.target();
		// If the target has drifted more than 3 (9 squared) from the planned aim, aim at its
		// current position without lead.
		if (aim.m_82557_(target.m_20182_()) > 9.0) aim = target.m_20182_().m_82520_(0.0, 0.2, 0.0);
		SoldatThrow.Solution solution = SoldatThrow.solve(entity, release, aim,
			SoldatGrenade.fuse(entity.grenadeKind()));
		if (clip.m_6662_() != HitResult.Type.MISS || solution == null
			|| !safe(entity, solution.landing()) || !canAffect(entity, solution.landing(), target)) {
			report(entity, "throw cancelled: clearance, target cover or squad position changed");
			cancel(entity);
			return;
		}
		SoldatGrenade grenade = new SoldatGrenade(SoldatsMod.GRENADE.get(), entity.m_9236_());
		grenade.configure(entity, release, solution);
		// The grenade is consumed and counted in the ledger only after the level accepts the
		// spawned entity.
		if (!entity.m_9236_().m_7967_(grenade)) {
			cancel(entity);
			return;
		}
		entity.consumeGrenade();
		entity.grenadeOrder = null;
		report(entity, "released " + entity.grenadeKind());
		CompoundTag ledger = ledger(entity, target);
		ledger.m_128405_("thrown", ledger.m_128451_("thrown") + 1);
		entity.sound(SoundEvents.f_12473_, 0.85F, 0.7F);
	}

	/**
	 * Called when an action ends. A finished draw with a pending order plays the chosen throw; any
	 * other ending clears the order and returns to equipmentReturn if equipment is held, else to
	 * AIM.
	 */
	static void finished(SoldatEntity entity, SoldatAction finished) {
		if (finished == SoldatAction.GRENADE_DRAW && entity.grenadeOrder != null) {
			entity.startAction(entity.grenadeOrder.action());
		} else {
			entity.grenadeOrder = null;
			entity.startAction(entity.equipment() != 0 ? entity.equipmentReturn() : SoldatAction.AIM);
		}
	}

	/**
	 * Always drops the order, but interrupts the animation only while a grenade action other than
	 * GRENADE_STOW plays, so stowing completes.
	 */
	static void cancel(SoldatEntity entity) {
		entity.grenadeOrder = null;
		if (!entity.action().grenade() || entity.action() == SoldatAction.GRENADE_STOW) return;
		entity.idleAction(entity.equipment() != 0 ? entity.equipmentReturn() : SoldatAction.AIM);
	}

	/**
	 * Sends at most two free squad members, nearest to their own last known position first, into
	 * exploit maneuvers; members with no last known position sort last through infinity.
	 */
	static void exploit(SoldatEntity entity) {
		List<SoldatEntity> squad = SoldatTactics.squad(entity);
		squad.stream()
			.filter(other -> other.breachJob == null && !other.knifeDrawn()
				&& other.ammunition() > 0 && !other.action().working())
			.sorted(Comparator.comparingDouble(other -> other.lastKnownPosition() == null
				? Double.POSITIVE_INFINITY : other.m_20238_(other.lastKnownPosition())))
			.limit(2)
			.forEach(other -> other.maneuver.exploit(other));
	}

	/**
	 * True when a live grenade, neither cloud nor gas, found within 28 of the point will land
	 * within 6 (36 squared) of it.
	 */
	static boolean dangerous(Level level, Vec3 point) {
		return level.m_6443_(SoldatGrenade.class, new AABB(point, point).m_82400_(28.0),
			grenade -> grenade.m_6084_() && !grenade.cloud()
				&& grenade.kind() != SoldatGrenade.Kind.GAS
				&& grenade.landing().m_82557_(point) < 36.0D).size() > 0;
	}

	/**
	 * Returns true while such a grenade lands within 6.5 of this soldat. A new threat, keyed by
	 * m_20148_, resets navigation, breaching, grenade and maneuver state once, so later calls for
	 * the same grenade don't restart the retreat. A withdrawal path to 7.5 from the landing is
	 * requested at most every 10 counts, and only when m_26571_ holds.
	 */
	static boolean evade(SoldatEntity entity) {
		List<SoldatGrenade> threats = entity.m_9236_().m_6443_(SoldatGrenade.class,
			entity.m_20191_().m_82400_(28.0), grenade -> grenade.m_6084_() && !grenade.cloud()
				&& grenade.kind() != SoldatGrenade.Kind.GAS
				&& entity.m_20182_().m_82557_(grenade.landing()) < 42.25D);
		// Clearing grenadeEvading makes the next threat count as new.
		if (threats.isEmpty()) {
			entity.grenadeEvading = null;
			return false;
		}
		SoldatGrenade threat = threats.get(0);
		if (!threat.m_20148_().equals(entity.grenadeEvading)) {
			entity.grenadeEvading = threat.m_20148_();
			entity.nextGrenadeEscapeAt = 0;
			entity.m_21573_().m_26573_();
			SoldatBreaching.cancel(entity);
			cancel(entity);
			entity.maneuver.clear();
			if (entity.equipment() != 0) entity.idleAction(entity.equipmentReturn());
			else entity.idleAction(SoldatAction.AIM);
		}
		if (entity.f_19797_ >= entity.nextGrenadeEscapeAt && entity.m_21573_().m_26571_()) {
			entity.nextGrenadeEscapeAt = entity.f_19797_ + 10;
			Path escape = SoldatTunnelPlanner.withdrawal(entity, entity.m_20183_(),
				threat.landing(), 7.5, null);
			if (escape != null) entity.m_21573_().m_26536_(escape, 1.35D);
		}
		entity.m_6858_(true);
		return true;
	}
}
