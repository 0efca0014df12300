/*
 * Coordinates a squad, meaning the alive soldiers within 24 blocks that share an encounterId. It
 * caps melee at two nearby attackers, lets only one member reload at a time unless it is out of
 * ammo, and searches for cover spots hidden from the target, falling back to scored retreat
 * points. It also checks shooting lanes for friendly bodies and spreads melee approach points.
 * CombatMoveControl lets a soldier walk along its path while its body faces a separate combat yaw.
 */
package net.dorvavan.doomedsoldats;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Squad formations, melee engagement limits, reload cover, and lane safety. */
final class SoldatTactics
{
	private SoldatTactics()
	{
	}

	/**
	 * The result includes the soldier itself when it is alive, and it is empty when the soldier's
	 * encounterId is null.
	 */
	static List<SoldatEntity> squad(SoldatEntity soldier)
	{
		return soldier.m_9236_().m_6443_(SoldatEntity.class, soldier.m_20191_().m_82400_(24.0),
			found -> found.m_6084_() && soldier.encounterId != null && soldier.encounterId.equals(found.encounterId));
	}

	static boolean meleeSlot(SoldatEntity soldier, ServerPlayer target)
	{
		// Melee is refused outright when two other committed members are already within 8 blocks
		// of the target. Otherwise the soldier must be one of the two squad members nearest the
		// target, with ties broken by m_19879_.
		if (squad(soldier).stream().filter(found -> found != soldier && found.meleeCommitted() && found.m_20280_(target) < 64.0).count()
			>= 2L)
		{
			return false;
		}
		return squad(soldier).stream()
			.filter(found -> found.m_20280_(target) < 64.0)
			.sorted(Comparator.<SoldatEntity>comparingDouble(found -> found.m_20280_(target))
				.thenComparingInt(Entity::m_19879_))
			.limit(2L)
			.anyMatch(found -> found == soldier);
	}

	static boolean reloadCovered(SoldatEntity soldier)
	{
		// An empty magazine always permits reloading; otherwise the soldier waits until no other
		// squad member is reloading.
		return soldier.ammunition() == 0
			|| squad(soldier).stream().noneMatch(found -> found != soldier && found.action() == SoldatAction.RELOAD);
	}

	static Vec3 cover(SoldatEntity soldier, ServerPlayer target)
	{
		for (int spoke = 0; spoke < 8; spoke++)
		{
			// Offsetting the starting spoke by m_19879_ modulo 8 makes soldiers try different
			// 45-degree directions first, so they do not all head for the same spot.
			double angle = (spoke + soldier.m_19879_() % 8) * Math.PI / 4.0;
			Vec3 preferred = soldier.m_20182_().m_82520_(Math.cos(angle) * 4.0, 0.0, Math.sin(angle) * 4.0);
			for (int dy : new int[] { 0, 1, -1, 2, -2 })
			{
				BlockPos floor = BlockPos.m_274561_(preferred.f_82479_, soldier.m_20186_() + dy, preferred.f_82481_);
				Vec3 position = Vec3.m_82539_(floor);
				if (!SoldatBreaching.standing(soldier, floor) || SoldatBreaching.dangerous(soldier.m_9236_(), position))
				{
					continue;
				}
				Path path = soldier.m_21573_().m_7864_(floor, 0);
				// A spot counts only if it is reachable by path and the ray from the target's eye
				// to head height above it (1.55) hits a block.
				if (path == null || !path.m_77403_() || soldier.m_9236_().m_45547_(new ClipContext(target.m_146892_(),
					position.m_82520_(0.0, 1.55, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier))
					.m_6662_() != HitResult.Type.BLOCK)
				{
					continue;
				}
				return position;
			}
		}
		// The result can be null when retreat also finds nothing.
		return retreat(soldier, target);
	}

	static Vec3 retreat(SoldatEntity soldier, LivingEntity target)
	{
		Vec3 away = soldier.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
		if (away.m_82556_() < 0.01)
		{
			// When the soldier stands almost on the target's horizontal position, the reverse of
			// its own facing is used as the escape direction.
			away = Vec3.m_82498_(0.0F, soldier.m_146908_()).m_82490_(-1.0);
		}
		Vec3 best = null;
		double bestScore = -Double.MAX_VALUE;
		for (float spread : new float[] { 0F, 0.6F, -0.6F, 1.1F, -1.1F })
		{
			Vec3 preferred = soldier.m_20182_().m_82549_(away.m_82524_(spread).m_82490_(4.0));
			BlockPos floor = BlockPos.m_274446_(preferred);
			if (!soldier.m_9236_().m_46805_(floor) || !soldier.m_9236_().m_6857_().m_61937_(floor)
				|| SoldatBreaching.dangerous(soldier.m_9236_(), preferred))
			{
				continue;
			}
			Path path = soldier.m_21573_().m_7864_(floor, 0);
			if (path == null || !path.m_77403_() || path.m_77395_() == null)
			{
				continue;
			}
			Vec3 endpoint = Vec3.m_82539_(path.m_77395_().m_77288_());
			// Both sides of this comparison are squared, so the 3.0 margin applies to squared
			// distances. The test rejects endpoints that do not end up farther from the target.
			if (endpoint.m_82557_(target.m_20182_()) < soldier.m_20280_(target) + 3.0)
			{
				continue;
			}
			// The score favours distance from the target, loses 0.12 per unit of m_77398_, and
			// loses 3 for each ally within about 1.4 blocks of the endpoint.
			double score = endpoint.m_82554_(target.m_20182_()) - path.m_77398_() * 0.12;
			for (SoldatEntity ally : squad(soldier))
			{
				if (ally != soldier && ally.m_20238_(endpoint) < 2.0)
				{
					score -= 3.0;
				}
			}
			if (score > bestScore)
			{
				bestScore = score;
				best = endpoint;
			}
		}
		return best;
	}

	static boolean clearFriendlyLane(SoldatEntity soldier, Vec3 from, Vec3 to)
	{
		return soldier.m_9236_().m_6443_(SoldatEntity.class, new AABB(from, to).m_82400_(0.4),
			found -> found != soldier && found.m_6084_()).stream()
			.noneMatch(found -> found.m_20191_().m_82400_(0.15).m_82390_(from)
				|| found.m_20191_().m_82400_(0.15).m_82371_(from, to).isPresent());
	}

	static Vec3 attackPosition(SoldatEntity soldier, ServerPlayer target)
	{
		// The slot counts committed squad members with a lower m_19879_. Even slots aim 0.25
		// radians to one side and odd slots to the other, 1.05 blocks from the target.
		int slot = (int) squad(soldier).stream()
			.filter(found -> found.m_19879_() < soldier.m_19879_() && found.meleeCommitted())
			.count();
		Vec3 away = soldier.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
		return target.m_20182_().m_82549_(away.m_82524_(slot % 2 == 0 ? 0.25F : -0.25F).m_82490_(1.05));
	}

	static final class CombatMoveControl extends MoveControl
	{
		private final SoldatEntity soldier;

		CombatMoveControl(SoldatEntity soldier)
		{
			super(soldier);
			this.soldier = soldier;
		}

		void halt()
		{
			// Setting WAIT before zeroing the inputs stops super.m_8126_ from issuing new movement
			// until another move is requested.
			f_24981_ = Operation.WAIT;
			soldier.m_7910_(0.0F);
			soldier.m_21564_(0.0F);
			soldier.m_21570_(0.0F);
			soldier.m_6862_(false);
		}

		@Override
		public void m_8126_()
		{
			if (soldier.traversal.controlFlight())
			{
				return;
			}
			soldier.m_21570_(0.0F);
			if (f_24981_ == Operation.MOVE_TO || f_24981_ == Operation.JUMPING)
			{
				double dx = f_24975_ - soldier.m_20185_();
				double dz = f_24977_ - soldier.m_20189_();
				// Turning is skipped within 0.05 blocks horizontally, because atan2 of tiny
				// offsets would spin the soldier in place.
				if (dx * dx + dz * dz > 0.0025)
				{
					soldier.m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
				}
			}

			super.m_8126_();
			if (!soldier.combatFacing())
			{
				return;
			}

			float movementYaw = soldier.m_146908_();
			float combatYaw = soldier.combatYaw();
			double angle = Math.toRadians(movementYaw - combatYaw);
			float forward = soldier.f_20902_;
			float side = soldier.f_20900_;
			// The inputs are rotated from the movement frame into the combat frame so the
			// world-space motion stays the same. With combatYaw 90 degrees from movementYaw,
			// forward becomes side and side becomes negative forward.
			soldier.m_21564_((float) (forward * Math.cos(angle) + side * Math.sin(angle)));
			soldier.m_21570_((float) (side * Math.cos(angle) - forward * Math.sin(angle)));
			soldier.m_146922_(combatYaw);
		}
	}
}
