// Stand-in for net.minecraft.client.player.AbstractClientPlayer (Minecraft 1.20.1): a player as the client sees
// it, with the game mode the server lists for it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.VanillaTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    private final GameProfile profile;
    /**
     * Game mode here is a field that starts as SURVIVAL and changes only through setGameMode.
     * Vanilla instead reads creative and spectator from the player info the connection holds.
     */
    private GameType gameMode = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(VanillaTypes.PLAYER, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    public GameProfile m_36316_() { return profile; }

    public GameType gameMode() { return gameMode; }

    public void setGameMode(GameType mode) { gameMode = mode; }

    @Override
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return listener -> listener.handleAddEntity(this); }

    @Override
    public String toString() { return getClass().getSimpleName() + "['" + profile.getName() + "'/" + m_19879_() + "]"; }
}
