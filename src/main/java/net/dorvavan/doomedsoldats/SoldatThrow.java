/*
 * Simulates a small thrown sphere one tick at a time, including bounces, drag and gravity, and
 * searches for a launch velocity that lands it near a goal. solve derives a closed-form velocity
 * for each candidate flight time, replays it through step for the fuse length, and keeps the
 * closest valid result.
 */
package net.dorvavan.doomedsoldats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shared ballistic model used by soldiers. */
final class SoldatThrow
{
	static final double RADIUS = 0.13;
	static final double GRAVITY = 0.04;
	static final double DRAG = 0.99;

	record Flight(Vec3 position, Vec3 velocity, boolean bounced, boolean loaded)
	{
	}

	record Solution(Vec3 velocity, Vec3 landing, boolean underhand)
	{
	}

	private SoldatThrow()
	{
	}

	static Flight step(Level world, Entity context, Vec3 position, Vec3 velocity)
	{
		Vec3 end = position.m_82549_(velocity);
		BlockPos lo = BlockPos.m_274561_(Math.min(position.f_82479_, end.f_82479_) - RADIUS,
			Math.min(position.f_82480_, end.f_82480_) - RADIUS,
			Math.min(position.f_82481_, end.f_82481_) - RADIUS);
		BlockPos hi = BlockPos.m_274561_(Math.max(position.f_82479_, end.f_82479_) + RADIUS,
			Math.max(position.f_82480_, end.f_82480_) + RADIUS,
			Math.max(position.f_82481_, end.f_82481_) + RADIUS);
		if (!world.m_46832_(lo, hi) || !world.m_6857_().m_61937_(hi) || !world.m_6857_().m_61937_(lo))
		{
			return new Flight(position, Vec3.f_82478_, false, false);
		}

		BlockHitResult nearest = null;
		double fraction = 1.0;
		for (Vec3 offset : List.of(Vec3.f_82478_,
			new Vec3(RADIUS, 0, 0), new Vec3(-RADIUS, 0, 0),
			new Vec3(0, RADIUS, 0), new Vec3(0, -RADIUS, 0),
			new Vec3(0, 0, RADIUS), new Vec3(0, 0, -RADIUS)))
		{
			BlockHitResult hit = world.m_45547_(new ClipContext(position.m_82549_(offset),
				end.m_82549_(offset), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
			if (hit.m_6662_() != HitResult.Type.BLOCK)
			{
				continue;
			}
			// t is the hit's fraction of this tick's travel, so the earliest of the seven rays
			// wins. A zero velocity gives 0 to avoid dividing by zero.
			double t = velocity.m_82556_() < 1.0e-10 ? 0.0 : position.m_82549_(offset).m_82554_(hit.m_82450_()) / velocity.m_82553_();
			if (t <= fraction)
			{
				fraction = t;
				nearest = hit;
			}
		}

		boolean bounced = nearest != null;
		if (bounced)
		{
			Vec3 normal = Vec3.m_82528_(nearest.m_82434_().m_122436_());
			// The position is pulled back 0.002 of the step and pushed 0.002 off the face, so the
			// next step's rays do not start inside the block.
			end = position.m_82549_(velocity.m_82490_(Math.max(0.0, fraction - 0.002))).m_82549_(normal.m_82490_(0.002));
			double impact = velocity.m_82526_(normal);
			// The reflection keeps 42% of the normal component, and the 0.68 factor damps
			// everything. Falling at -0.5 onto a floor gives 0.21 × 0.68 ≈ 0.143 upward.
			velocity = velocity.m_82546_(normal.m_82490_(1.42 * impact)).m_82490_(0.68);
			// A weak rebound off a top face stops the vertical motion and slows the sphere to roll
			// instead of bouncing forever.
			if (normal.f_82480_ > 0 && velocity.f_82480_ < 0.09)
			{
				velocity = new Vec3(velocity.f_82479_ * 0.65, 0.0, velocity.f_82481_ * 0.65);
			}
		}
		return new Flight(end, velocity.m_82490_(DRAG).m_82520_(0.0, -GRAVITY, 0.0), bounced, true);
	}

	static Solution solve(SoldatEntity soldier, Vec3 release, Vec3 goal, int fuse)
	{
		Solution best = null;
		double bestScore = Double.POSITIVE_INFINITY;
		List<SoldatEntity> squad = SoldatTactics.squad(soldier);
		for (int flight : new int[] { 12, 18, 24, 30 })
		{
			// sum is the travel per unit of initial speed over flight ticks of drag. Subtracting
			// the gravity drop g·(n−sum)/(1−DRAG) gives the vertical speed. For a flat 6-block
			// throw over 12 ticks, sum ≈ 11.36, vx ≈ 0.53 and vy ≈ 2.56/11.36 ≈ 0.23.
			double sum = (1.0 - Math.pow(DRAG, flight)) / (1.0 - DRAG);
			Vec3 delta = goal.m_82546_(release);
			Vec3 initial = new Vec3(delta.f_82479_ / sum,
				(delta.f_82480_ + GRAVITY * (flight - sum) / (1.0 - DRAG)) / sum,
				delta.f_82481_ / sum);
			if (initial.m_82553_() > 1.2 || initial.f_82480_ > 0.95)
			{
				continue;
			}
			Vec3 position = release;
			Vec3 moving = initial;
			boolean valid = true;
			// The replay runs for fuse ticks, not flight ticks, so bounces and rolling after
			// landing count toward where the sphere rests.
			for (int tick = 0; tick < fuse; tick++)
			{
				Flight step = step(soldier.m_9236_(), soldier, position, moving);
				if (!step.loaded())
				{
					valid = false;
					break;
				}
				for (SoldatEntity ally : squad)
				{
					if (ally != soldier && ally.m_20191_().m_82400_(0.3).m_82371_(position, step.position()).isPresent())
					{
						valid = false;
						break;
					}
				}
				if (!valid)
				{
					break;
				}
				position = step.position();
				moving = step.velocity();
			}
			double error = position.m_82557_(goal);
			// Results must land within 2.4 blocks, and each flight tick adds 0.008, so shorter
			// throws win near-ties. Underhand means a quick throw to a goal under 3 blocks away
			// horizontally.
			if (valid && error < 2.4 * 2.4 && error + flight * 0.008 < bestScore)
			{
				bestScore = error + flight * 0.008;
				best = new Solution(initial, position, flight <= 18 && delta.m_165924_() < 3.0 * 3.0);
			}
		}
		return best;
	}
}
