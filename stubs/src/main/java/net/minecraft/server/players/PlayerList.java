// Stand-in for net.minecraft.server.players.PlayerList (Minecraft 1.20.1, with Forge 47's player events): the
// online players; logging in and out, respawning (Forge's Clone event) and moving between levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** Logs a player in at its position in the level, with a live connection, and fires PlayerLoggedInEvent. */
    public void m_11261_(ServerPlayer player, ServerLevel level) {
        if (player.f_8906_ == null) player.f_8906_ = new ServerGamePacketListenerImpl();
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        player.f_8906_.f_9742_.disconnect();
        players.remove(player);
        player.m_284548_().removePlayer(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /**
     * Replaces a player by a new one at the level's spawn point (or where given), as vanilla's respawn
     * does after death (keepEverything false) or on returning from the End; fires Forge's Clone event.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything, Vec3 at) {
        ServerLevel level = old.m_284548_();
        players.remove(old);
        level.removePlayer(old, Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.f_8906_ = old.f_8906_;
        fresh.m_143403_(old.gameMode());
        // Only the deaths count carries over; the game looks stats up by player UUID, so the new
        // player keeps them all.
        fresh.m_8951_().m_6085_(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12935_),
                old.m_8951_().m_13015_(net.minecraft.stats.Stats.f_12988_.m_12902_(net.minecraft.stats.Stats.f_12935_)));
        fresh.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        players.add(fresh);
        level.m_7967_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    /** Moves a player to another level at a position, firing PlayerChangedDimensionEvent. */
    public void changeDimension(ServerPlayer player, ServerLevel to, Vec3 at) {
        ServerLevel from = player.m_284548_();
        from.removePlayer(player, Entity.RemovalReason.CHANGED_DIMENSION);
        player.revive();
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        to.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to.m_46472_()));
    }
}
