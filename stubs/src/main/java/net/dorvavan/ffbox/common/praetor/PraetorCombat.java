// Stand-in for the companion mod ffbox's net.dorvavan.ffbox.common.praetor.PraetorCombat, which the mod's
// deployment API looks up by reflection: a table of missions, each opened for one player and closed by its
// caller; units of an open mission may act and hurt only that player, and report when they withdraw.
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PraetorCombat {
    private static final String MISSION_TAG = "ffbox_praetor_mission";
    private static final Map<UUID, UUID> MISSIONS = new HashMap<>();
    private static final List<UUID> WITHDRAWN = new ArrayList<>();

    private PraetorCombat() {
    }

    /** Opens a mission against one player. */
    public static synchronized void open(UUID mission, ServerPlayer player) { MISSIONS.put(mission, player.m_20148_()); }

    /** Closes a mission; its units then withdraw. */
    public static synchronized void close(UUID mission) { MISSIONS.remove(mission); }

    /** The units that reported their withdrawal, by UUID. */
    public static synchronized List<UUID> withdrawn() { return List.copyOf(WITHDRAWN); }

    public static synchronized boolean deploymentAllowed(ServerPlayer player, UUID mission) {
        return player.m_20148_().equals(MISSIONS.get(mission)) && player.m_6084_();
    }

    public static synchronized boolean canRun(Entity unit, UUID mission) {
        return MISSIONS.containsKey(mission) && unit.m_6084_();
    }

    public static synchronized boolean ended(Entity unit, UUID mission) { return !MISSIONS.containsKey(mission); }

    /** A mission unit (or its round) may hurt only its own mission's player. */
    public static synchronized boolean allowedDamage(Entity source, Entity victim) {
        if (source == null || !source.getPersistentData().m_128403_(MISSION_TAG)) return true;
        UUID player = MISSIONS.get(source.getPersistentData().m_128342_(MISSION_TAG));
        return player != null && victim != null && player.equals(victim.m_20148_());
    }

    public static synchronized void troopWithdrawn(Entity unit) { WITHDRAWN.add(unit.m_20148_()); }
}
