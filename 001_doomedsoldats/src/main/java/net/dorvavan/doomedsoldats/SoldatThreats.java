/*
 * Keeps each soldier's decaying memory of players who recently damaged its squad and uses it to
 * choose which player to fight. hit records a qualifying blow in every squad member's memory and
 * resets their choice timers. choose then drops stale entries, keeps the current target for up to
 * 10 ticks, and otherwise scores the remembered attackers against the owner, who is the default.
 * Squad members read each other's fighting field to limit how many of them turn away from the
 * owner.
 */
package net.dorvavan.doomedsoldats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** Shared assault memory and distance-weighted target choice for a squad. */
final class SoldatThreats
{
	/**
	 * damage is capped at 100, and tick records the soldier's f_19797_ at the last blow so that
	 * choose can drop entries older than 240 ticks.
	 */
	private record Hit(float damage, int tick)
	{
	}

	private final Map<UUID, Hit> attackers = new HashMap<>();
	private UUID fighting;
	private int nextChoice;

	void hit(SoldatEntity soldier, DamageSource source, float amount)
	{
		Entity cause = source.m_7639_();
		Entity attacker = cause != null ? cause
			: source.m_7640_() instanceof Projectile projectile
				? projectile.m_19749_()
				: null;
		if (!(attacker instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_())
		{
			return;
		}
		for (SoldatEntity mate : SoldatTactics.squad(soldier))
		{
			Hit previous = mate.threats.attackers.get(player.m_20148_());
			// Earlier damage shrinks by a quarter before the new blow is added: 40 remembered plus
			// a 20 hit gives 30 + 20 = 50.
			float damage = previous == null ? 0.0F : previous.damage() * 0.75F;
			mate.threats.attackers.put(player.m_20148_(), new Hit(Math.min(100.0F, damage + amount), mate.f_19797_));
			mate.threats.nextChoice = 0;
		}
		// This only adds an entry when the squad query left this soldier out, for example when its
		// encounterId is null.
		attackers.putIfAbsent(player.m_20148_(), new Hit(Math.min(100.0F, amount), soldier.f_19797_));
		nextChoice = 0;
	}

	ServerPlayer choose(SoldatEntity soldier, ServerPlayer owner)
	{
		attackers.entrySet().removeIf(entry -> soldier.f_19797_ - entry.getValue().tick() > 240);
		ServerPlayer current = fighting == null ? owner : AssaultDirector.findTarget(owner.m_284548_(), fighting);
		// Both conditions must hold; a target that has become invalid forces a new choice even
		// inside the 10-tick window.
		if (soldier.f_19797_ < nextChoice && valid(soldier, current))
		{
			return current;
		}
		nextChoice = soldier.f_19797_ + 10;
		ServerPlayer best = owner;
		double score = 0.0;
		List<SoldatEntity> squad = SoldatTactics.squad(soldier);
		// A squad of 1 to 3 allows 1 member to fight someone other than the owner, and a squad of
		// 4 or more allows 2.
		int helpers = Math.min(2, Math.max(1, squad.size() / 2));
		long committed = squad.stream()
			.filter(mate -> mate != soldier && mate.threats.fighting != null && !mate.threats.fighting.equals(owner.m_20148_()))
			.count();
		if (committed < helpers)
		{
			for (Map.Entry<UUID, Hit> entry : attackers.entrySet())
			{
				if (entry.getKey().equals(owner.m_20148_()))
				{
					continue;
				}
				ServerPlayer player = AssaultDirector.findTarget(owner.m_284548_(), entry.getKey());
				if (!valid(soldier, player) || !soldier.m_21574_().m_148306_(player))
				{
					continue;
				}
				// Every term is positive, so any attacker that passes the checks beats the owner's
				// starting score of 0. For example, 30 damage at 8 blocks scores 30 + 3 = 33, or
				// 38 if it is already the fought target.
				double value = entry.getValue().damage() + 24.0F / Math.max(1.0F, soldier.m_20270_(player))
					+ (player.m_20148_().equals(fighting) ? 5 : 0);
				if (value > score)
				{
					score = value;
					best = player;
				}
			}
		}
		UUID selected = best.m_20148_();
		if (fighting != null && !fighting.equals(selected))
		{
			soldier.changedCombatTarget();
		}
		fighting = selected;
		return best;
	}

	private static boolean valid(SoldatEntity soldier, ServerPlayer player)
	{
		return player != null && player.m_6084_() && !player.m_7500_() && !player.m_5833_()
			&& player.m_9236_() == soldier.m_9236_() && soldier.m_20280_(player) < 48.0 * 48.0;
	}
}
