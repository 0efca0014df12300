// Stand-in for the companion mod ffbox's net.dorvavan.ffbox.common.praetor.PraetorCombat, which the mod's
// deployment API looks up by reflection: a table of missions, each opened for one life of a player and closed by
// its caller; units of an open mission may act and hurt only that player, and report when they withdraw.
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;

public final class PraetorCombat {
    private static final String MISSION_TAG = "ffbox_praetor_mission";
    private static final Map<UUID, Life> MISSIONS = new HashMap<>();
    private static final List<UUID> WITHDRAWN = new ArrayList<>();

    /** A player and the deaths they had when the mission opened: a death ends that life. */
    private record Life(UUID player, int deaths) {
    }

    private PraetorCombat() {
    }

    /** Opens a mission against the player's current life. */
    public static synchronized void open(UUID mission, ServerPlayer player) { MISSIONS.put(mission, life(player)); }

    private static Life life(ServerPlayer player) {
        return new Life(player.m_20148_(), player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12935_)));
    }

    /** Closes a mission; its units then withdraw. */
    public static synchronized void close(UUID mission) { MISSIONS.remove(mission); }

    /** The units that reported their withdrawal, by UUID. */
    public static synchronized List<UUID> withdrawn() { return List.copyOf(WITHDRAWN); }

    public static synchronized boolean deploymentAllowed(ServerPlayer player, UUID mission) {
        return life(player).equals(MISSIONS.get(mission)) && player.m_6084_();
    }

    public static synchronized boolean canRun(Entity unit, UUID mission) {
        return MISSIONS.containsKey(mission) && unit.m_6084_();
    }

    public static synchronized boolean ended(Entity unit, UUID mission) { return !MISSIONS.containsKey(mission); }

    /** A mission unit (or its round) may hurt only its own mission's player. */
    public static synchronized boolean allowedDamage(Entity source, Entity victim) {
        if (source == null || !source.getPersistentData().m_128403_(MISSION_TAG)) return true;
        Life life = MISSIONS.get(source.getPersistentData().m_128342_(MISSION_TAG));
        return life != null && victim != null && life.player().equals(victim.m_20148_());
    }

    public static synchronized void troopWithdrawn(Entity unit) { WITHDRAWN.add(unit.m_20148_()); }
}
