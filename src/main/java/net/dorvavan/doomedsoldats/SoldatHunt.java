/*
 * Decides with static checks whether a soldier may go after a player, and which player it spots.
 * Both attackable overloads apply the same rules: a list of player state checks, the config flag,
 * the dimension suspension check, and none of the refusal, death or corebound flags on active
 * capability data. The second overload also ties the result to a stored value of the stat read by
 * deaths. seePlayer scans the soldier's level and returns the closest player that passes
 * attackable, lies in front of the soldier and clears m_148306_.
 */
package net.dorvavan.doomedsoldats;

import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.core.DoomedDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.phys.Vec3;

final class SoldatHunt {
    private SoldatHunt() {
    }

    static boolean finished(ServerPlayer player) {
        DoomedData data = player.getCapability(DoomedCapability.DOOMED).orElse(null);
        // Returns true once m_21223_ is at or below zero, whatever the capability holds. Otherwise
        // a missing capability counts as not finished.
        return player.m_21223_() <= 0.0F || data != null && data.isActive()
                && (data.isRefusalPending() || data.isDeathPending() || data.isCorebound());
    }

    static boolean attackable(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || player.m_9236_().m_46791_() == Difficulty.PEACEFUL || !SoldatConfig.ENABLED.get()) {
            return false;
        }
        if (DoomedDimensions.bodySimSuspended(player.m_9236_())) {
            return false;
        }
        DoomedData data = player.getCapability(DoomedCapability.DOOMED).orElse(null);
        // A missing or inactive capability leaves the player attackable. The three flags checked
        // here are the same ones finished checks.
        return data == null || !data.isActive()
                || !data.isRefusalPending() && !data.isDeathPending() && !data.isCorebound();
    }

    static int deaths(ServerPlayer player) {
        return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12935_));
    }

    static boolean attackable(ServerPlayer player, int rememberedDeaths) {
        // A negative remembered count skips the comparison. Otherwise the stat must equal it
        // exactly, so the player stops being attackable as soon as the stat has moved since it was
        // remembered.
        return attackable(player) && (rememberedDeaths < 0 || deaths(player) == rememberedDeaths);
    }

    static ServerPlayer seePlayer(SoldatEntity soldier) {
        ServerPlayer best = null;
        // Starts at 48 squared (2304) to compare with m_20280_. It shrinks to each accepted
        // distance, so only a strictly closer later player replaces best.
        double nearest = 48.0D * 48.0D;
        Vec3 eye = soldier.m_146892_();
        Vec3 look = soldier.m_20154_();
        for (ServerPlayer candidate : ((ServerLevel) soldier.m_9236_()).m_6907_()) {
            if (!attackable(candidate)) {
                continue;
            }
            double distance = soldier.m_20280_(candidate);
            if (distance >= nearest) {
                continue;
            }
            Vec3 direction = candidate.m_146892_().m_82546_(eye);
            // Skips players whose normalized direction scores below 0.25 against the look vector.
            // The 0.001 guard means a player sitting at the soldier's eye point is not normalized
            // and not rejected.
            if (direction.m_82556_() > 0.001D && look.m_82526_(direction.m_82541_()) < 0.25D) {
                continue;
            }
            if (soldier.m_21574_().m_148306_(candidate)) {
                nearest = distance;
                best = candidate;
            }
        }
        return best;
    }
}
