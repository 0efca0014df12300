// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft 1.20.1): the client's copy of one
// dimension: the entities the server sends it, the server level's blocks (as chunk packets would carry them,
// with the client's own block changes kept until the next update), and sounds and particles made locally.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level server;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<Long, BlockState> predicted = new HashMap<>();

    /** The client's level for a server level: same dimension, type, rules and time. */
    public ClientLevel(Level server) {
        super(server.m_46472_(), server.m_6042_(), true);
        this.server = server;
        setGameTime(server.m_46467_());
        m_8615_(server.m_46468_());
    }

    /** The server level this one mirrors. */
    public Level server() { return server; }

    @Override
    public GameRules m_46469_() { return server.m_46469_(); }

    @Override
    public Difficulty m_46791_() { return server.m_46791_(); }

    @Override
    public RegistryAccess m_9598_() { return server.m_9598_(); }

    @Override
    public DamageSources damageSources() { return server.damageSources(); }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) { return server.m_7232_(chunkX, chunkZ); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState own = predicted.get(BlockPos.asLong(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        return own != null ? own : server.m_8055_(pos);
    }

    /** A block changed on the client, shown until the server's blocks are next sent. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos) || m_8055_(pos).equals(state)) return false;
        predicted.put(BlockPos.asLong(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), state);
        return true;
    }

    /** The server's blocks arrive: client-side changes give way to them. */
    public void syncBlocks() { predicted.clear(); }

    /** Entities come from the server; the client cannot add fresh ones. */
    @Override
    public boolean m_7967_(Entity entity) { return false; }

    /** Adds an entity the server sent. */
    public void addEntity(Entity entity) {
        track(entity);
        if (entity instanceof AbstractClientPlayer player && !players.contains(player)) players.add(player);
    }

    @Override
    protected void entityLeft(Entity entity) {
        if (entity instanceof AbstractClientPlayer player) players.remove(player);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() { return players; }

    public Iterable<Entity> m_104735_() { return entityList(); }

    /** Records the sound; the client hears it at once only when its own player caused it. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                        float pitch) {
        super.m_6263_(except, x, y, z, sound, source, volume, pitch);
        if (except != null && except == Minecraft.m_91087_().f_91074_) playLocalSound(x, y, z, sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }

    @Override
    public String toString() { return "ClientLevel[" + m_46472_().m_135782_() + "]"; }
}
