// Stand-in for net.minecraft.server.level.ServerBossEvent (Minecraft 1.20.1): a boss bar shown to a set of
// players while visible.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Changes here only update fields; Minecraft also sends boss-bar packets to the players.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void m_6543_(ServerPlayer player) { players.add(player); }

    public void m_6539_(ServerPlayer player) { players.remove(player); }

    public void m_7706_() { players.clear(); }

    public Set<ServerPlayer> m_8324_() { return Set.copyOf(players); }

    public void m_8321_(boolean value) { visible = value; }
}
