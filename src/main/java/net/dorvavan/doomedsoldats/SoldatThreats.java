/*
 * Tracks which players have hurt a soldier and picks whom it should fight. A hit from a
 * non-creative, non-spectator player, directly or through a projectile they own, is recorded in
 * every squad mate's table. choose() drops stale entries, keeps the current target between
 * re-evaluations and may send a limited number of mates after the strongest nearby attacker.
 * Otherwise it returns the deployment owner.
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

final class SoldatThreats {
    /**
     * Accumulated damage from one player and the tick of their latest hit, measured on the owning
     * soldier's clock.
     */
    private record Hit(float damage, int tick) {}

    private final Map<UUID, Hit> attackers = new HashMap<>();
    private UUID fighting;
    /**
     * The soldier tick before which choose() reuses the current target; zero forces a fresh
     * choice.
     */
    private int nextChoice;

    void clear() {
        attackers.clear();
        fighting = null;
        nextChoice = 0;
    }

    void hit(SoldatEntity soldier, DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        if (attacker == null && source.m_7640_() instanceof Projectile projectile) {
            attacker = projectile.m_19749_();
        }
        if (!(attacker instanceof ServerPlayer player) || player.m_7500_()
                || player.m_5833_()) {
            return;
        }
        for (SoldatEntity mate : SoldatTactics.squad(soldier)) {
            var previous = mate.threats.attackers.get(player.m_20148_());
            // Older damage decays by a quarter per new hit and is capped at 100, e.g. a stored 40
            // hit for 8 becomes 30 + 8 = 38.
            float damage = previous == null ? 0.0F : previous.damage() * 0.75F;
            mate.threats.attackers.put(player.m_20148_(),
                    new Hit(Math.min(100.0F, damage + amount), mate.f_19797_));
            mate.threats.nextChoice = 0;
        }
        // putIfAbsent keeps any entry the squad loop already wrote for this soldier, so its own
        // hit is not added twice.
        attackers.putIfAbsent(player.m_20148_(), new Hit(Math.min(100.0F, amount), soldier.f_19797_));
        nextChoice = 0;
    }

    ServerPlayer choose(SoldatEntity soldier, ServerPlayer owner) {
        // While a deployment is active, or the owner passed in differs from the soldier's
        // deployment owner, the owner is returned unchanged.
        if (PraetorDeployment.active(soldier)) return owner;
        if (!owner.m_20148_().equals(soldier.deploymentOwnerId)) return owner;
        // Attackers silent for more than 240 ticks are forgotten.
        attackers.entrySet().removeIf(entry -> soldier.f_19797_ - entry.getValue().tick() > 240);
        var current = fighting == null ? owner : AssaultDirector.findTarget(owner.m_284548_(), fighting);
        // Between re-evaluations the current target sticks as long as it stays valid; a
        // re-evaluation then happens at most every 10 ticks.
        if (soldier.f_19797_ < nextChoice && valid(soldier, current)) return current;
        nextChoice = soldier.f_19797_ + 10;
        ServerPlayer best = owner;
        double score = 0.0;
        List<SoldatEntity> squad = SoldatTactics.squad(soldier);
        // Only a few squad mates turn away from the owner to chase other attackers
        int helpers = Math.min(2, Math.max(1, squad.size() / 2));
        long committed = squad.stream().filter(mate -> mate != soldier
                && mate.targetId != null && !mate.targetId.equals(soldier.deploymentOwnerId)).count();
        if (committed < helpers) {
            for (var entry : attackers.entrySet()) {
                if (entry.getKey().equals(owner.m_20148_())) continue;
                var player = AssaultDirector.findTarget(owner.m_284548_(), entry.getKey());
                if (!valid(soldier, player) || !soldier.m_21574_().m_148306_(player)) continue;
                // Score is damage plus 24 over the distance plus 5 for the current target, e.g. 20
                // damage at 6 blocks gives 24, or 29 if already fought.
                double value = entry.getValue().damage() + 24.0F / Math.max(1.0F, soldier.m_20270_(player))
                        + (player.m_20148_().equals(fighting) ? 5 : 0);
                if (value > score) {
                    best = player;
                    score = value;
                }
            }
        }
        UUID selected = best.m_20148_();
        // A switch notifies the soldier, and a non-owner pick is also locked as its target.
        if (fighting != null && !fighting.equals(selected)) soldier.changedCombatTarget();
        fighting = selected;
        if (!selected.equals(owner.m_20148_())) soldier.lockTarget(best);
        return best;
    }

    private static boolean valid(SoldatEntity soldier, ServerPlayer player) {
        // 2304 is 48 squared, so targets must be within 48 blocks in the same level.
        return SoldatHunt.attackable(player) && player.m_9236_() == soldier.m_9236_()
                && soldier.m_20280_(player) < 2304.0;
    }
}
