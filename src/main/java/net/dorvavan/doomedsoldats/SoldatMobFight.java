/*
 * Holds per-soldier state for fighting ordinary mobs: the current enemy, when it last acted as a
 * threat, how long it has been out of sight, and whether a fight is under way. hit records a mob
 * attacker. tick first drops a stale enemy, then searches every 10 ticks for a mob targeting the
 * soldier. It then either winds down a finished fight or steers movement and picks one action.
 * tick returns true when the fight used the soldier's tick, and false when other behaviour may
 * run.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

final class SoldatMobFight {
    private Mob enemy;
    private int nextLook;
    private int lastThreat;
    private int unseen;
    private boolean fighting;

    void hit(SoldatEntity soldier, DamageSource source) {
        if (source.m_7639_() instanceof Mob mob && !(mob instanceof SoldatEntity) && mob.m_6084_()) {
            enemy = mob;
            // lastThreat is measured in the soldier's f_19797_ counter, and tick drops the enemy
            // once more than 200 counts pass without a refresh.
            lastThreat = soldier.f_19797_;
        }
    }

    boolean tick(SoldatEntity soldier) {
        // Drops the enemy if it is not m_6084_, is in another level, is beyond 24 (576 squared),
        // or has not threatened for over 200 ticks. For example, with lastThreat 1000 it is
        // dropped at f_19797_ 1201.
        if (enemy != null && (!enemy.m_6084_() || enemy.m_9236_() != soldier.m_9236_()
                || soldier.m_20280_(enemy) > 24.0D * 24.0D || soldier.f_19797_ - lastThreat > 200)) {
            enemy = null;
        }
        if (soldier.f_19797_ >= nextLook) {
            nextLook = soldier.f_19797_ + 10;
            if (enemy == null) {
                // Starts at 144, twelve squared, to match the box inflated by 12. It shrinks as
                // candidates are accepted, so the nearest visible mob targeting the soldier wins.
                double distance = 144.0D;
                for (Mob mob : soldier.m_9236_().m_6443_(Mob.class, soldier.m_20191_().m_82400_(12.0D),
                        other -> !(other instanceof SoldatEntity) && other.m_6084_() && other.m_5448_() == soldier)) {
                    double candidate = soldier.m_20280_(mob);
                    if (candidate < distance && soldier.m_142582_(mob)) {
                        enemy = mob;
                        distance = candidate;
                    }
                }
            }
            // lastThreat is refreshed only while the enemy still targets the soldier, so an enemy
            // that has turned away expires after 200 ticks.
            if (enemy != null && enemy.m_5448_() == soldier) {
                lastThreat = soldier.f_19797_;
            }
        }
        if (enemy == null) {
            // fighting stays true after the unseen timeout clears enemy, so this branch runs on
            // the next call and resets the target and idle action.
            if (fighting) {
                fighting = false;
                soldier.changedCombatTarget();
                soldier.idleAction(SoldatAction.IDLE);
            }
            return false;
        }
        // These states return false without clearing enemy, so the enemy is kept for later ticks.
        if (soldier.emergenceTicks() > 0 || soldier.transferWaiting || soldier.traversal.flying()
                || soldier.traversal.charging()) {
            return false;
        }
        if (!fighting) {
            fighting = true;
            soldier.interruptForDanger();
            soldier.chase.clear();
            unseen = 0;
        }
        boolean sees = soldier.m_142582_(enemy);
        // Counts consecutive ticks out of sight, and the enemy is dropped once this passes 40.
        unseen = sees ? 0 : unseen + 1;
        if (unseen > 40) {
            enemy = null;
            return false;
        }
        soldier.m_6710_(enemy);
        soldier.facePoint(enemy.m_20191_().m_82399_(), 24.0F);
        soldier.mobAim(sees && !soldier.knifeDrawn() && soldier.equipment() == 0);
        // The hazard, breaching and ordnance handlers run in that order. The first one to return
        // true takes the tick, skipping movement and actions.
        if (soldier.hazards.tick(enemy) || SoldatBreaching.evacuate(soldier) || SoldatOrdnance.evade(soldier)) {
            return true;
        }
        if (!soldier.m_20096_()) {
            return true;
        }
        if (soldier.equipment() != 0 && !soldier.action().oneShot) {
            soldier.startAction(soldier.equipmentReturn());
        }
        if (!soldier.action().planted()) {
            // Closes in when the enemy is beyond 10 (100 squared) or unseen. Otherwise it halts
            // navigation and holds position.
            if (soldier.m_20280_(enemy) > 10.0D * 10.0D || !sees) {
                soldier.chase.move(soldier, enemy, Vec3.f_82478_, 1.3D);
            } else {
                soldier.m_21573_().m_26573_();
                soldier.m_6858_(false);
            }
        }
        // A running oneShot action is ticked first. Otherwise actions are chosen in this order:
        // reload when out of ammunition with no knife drawn, use the knife when the enemy is seen
        // and in reach, stow a drawn knife, shoot when the enemy is seen and a shot is ready at
        // least 0.15 into the current action, and aim in all other cases.
        if (soldier.action().oneShot) {
            soldier.tickAction((ServerLevel) soldier.m_9236_(), enemy, sees);
        } else if (soldier.ammunition() == 0 && !soldier.knifeDrawn()) {
            soldier.startAction(SoldatAction.RELOAD);
        } else if (sees && soldier.knifeReach(enemy)) {
            soldier.startAction(soldier.knifeDrawn() ? soldier.nextKnifeAttack(enemy) : SoldatAction.DRAW_KNIFE);
        } else if (soldier.knifeDrawn()) {
            soldier.startAction(SoldatAction.STOW_KNIFE);
        } else if (sees && soldier.shotReady() && soldier.actionSeconds(0.0F) >= 0.15F) {
            soldier.startAction(SoldatAction.SHOOT);
        } else {
            soldier.idleAction(SoldatAction.AIM);
        }
        return true;
    }
}
