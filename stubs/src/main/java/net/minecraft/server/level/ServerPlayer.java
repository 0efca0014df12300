// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.20.1): a player on the server, with its
// connection, game mode (saved with it) and statistics.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.VanillaTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Changing game mode here only sets the field, unlike Minecraft, which also sends packets and
 * fires Forge's game-mode-change event.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    private final GameProfile profile;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(VanillaTypes.PLAYER, level);
        this.f_8924_ = server;
        this.profile = profile;
        m_20084_(profile.getId());
    }

    public GameProfile m_36316_() { return profile; }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public ServerStatsCounter m_8951_() { return stats; }

    public GameType gameMode() { return gameMode; }

    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", gameMode.ordinal());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        gameMode = GameType.values()[tag.m_128451_("playerGameType")];
    }

    @Override
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    @Override
    public void m_6667_(DamageSource source) {
        boolean wasDead = dead;
        super.m_6667_(source);
        if (!wasDead && dead) stats.m_13023_(Stats.f_12988_.m_12902_(Stats.f_12935_), 1);
    }

    @Override
    public String toString() { return "ServerPlayer['" + profile.getName() + "'/" + m_19879_() + "]"; }
}
