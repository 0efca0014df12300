// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.20.1, with Forge 47's events): a server
// dimension: ticking, adding and removing entities with Forge's join and leave events, chunks loaded
// near players or forced, players' tracking of entities, particles sent and entity events broadcast.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level {
    /** Chunks within this many chunks of a player are loaded, as a server's view distance. */
    public static final int VIEW_DISTANCE = 10;
    private final MinecraftServer server;
    private final DamageSources damageSources;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<Long, Integer> forced = new HashMap<>();
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();
    private final List<EntityEvent> entityEvents = new ArrayList<>();

    /** An entity event byte sent to the clients tracking the entity. */
    public record EntityEvent(int entityId, byte event) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.damageSources = new DamageSources(server.m_206579_());
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    @Override
    public GameRules m_46469_() { return server.m_129900_(); }

    @Override
    public Difficulty m_46791_() { return server.difficulty(); }

    @Override
    public RegistryAccess m_9598_() { return server.m_206579_(); }

    @Override
    public DamageSources damageSources() { return damageSources; }

    @Override
    public List<ServerPlayer> m_6907_() { return players; }

    public Iterable<Entity> m_8583_() { return entityList(); }

    public Entity m_8791_(UUID id) { return entityByUuid(id); }

    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count, double dx, double dy,
                                                  double dz, double speed) {
        recordParticles(options, x, y, z, count);
        // This counts every player; vanilla counts only those within 32 blocks it sent the packet
        // to.
        return players.size();
    }

    @Override
    public void m_7605_(Entity entity, byte event) { entityEvents.add(new EntityEvent(entity.m_19879_(), event)); }

    /** The entity events broadcast since the last call, for the host to deliver to clients. */
    public List<EntityEvent> drainEntityEvents() {
        List<EntityEvent> out = List.copyOf(entityEvents);
        entityEvents.clear();
        return out;
    }

    // ---- chunks ---------------------------------------------------------------------------------

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        if (forced.containsKey(ChunkPos.m_45589_(chunkX, chunkZ))) return true;
        for (ServerPlayer player : players) {
            ChunkPos at = player.m_146902_();
            if (Math.abs(at.f_45578_ - chunkX) <= VIEW_DISTANCE && Math.abs(at.f_45579_ - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** Adds or removes one force-load hold on a chunk, as Forge's chunk manager asks. */
    public void forceChunk(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        if (add) forced.merge(key, 1, Integer::sum);
        else forced.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
    }

    public Set<Long> m_8902_() { return Set.copyOf(forced.keySet()); }

    // ---- entities -------------------------------------------------------------------------------

    /** Adds a new entity as vanilla does, unless one with its UUID is here or a Forge listener cancels the join. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entityByUuid(entity.m_20148_()) != null) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        track(entity);
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        return true;
    }

    /** Adds an entity loaded from a save, firing the join event as loaded from disk. */
    public boolean addLoadedEntity(Entity entity) {
        if (entityByUuid(entity.m_20148_()) != null) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, true))) return false;
        track(entity);
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        return true;
    }

    @Override
    protected void entityLeft(Entity entity) {
        if (entity instanceof ServerPlayer player) players.remove(player);
        Set<ServerPlayer> viewers = seenBy.remove(entity);
        if (viewers != null) for (ServerPlayer viewer : viewers) entity.m_6452_(viewer);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Takes a player out of this level (logout or a move to another level) without killing it. */
    public void removePlayer(ServerPlayer player, Entity.RemovalReason reason) {
        player.m_142467_(reason);
    }

    // ---- ticking --------------------------------------------------------------------------------

    /** One level tick: time, then every entity in a loaded chunk, then tracking. */
    public void tick() {
        advanceTime();
        for (Entity entity : entityList()) {
            if (entity.m_213877_() || !(entity instanceof ServerPlayer) && !m_46805_(entity.m_20183_())) continue;
            entity.f_19854_ = entity.m_20185_();
            entity.f_19855_ = entity.m_20186_();
            entity.f_19856_ = entity.m_20189_();
            entity.yRotO = entity.m_146908_();
            entity.xRotO = entity.m_146909_();
            entity.m_8119_();
        }
        updateTracking();
    }

    private void updateTracking() {
        for (Entity entity : entityList()) {
            if (entity.m_213877_()) continue;
            Set<ServerPlayer> viewers = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            // Vanilla caps the range at (view distance − 1) × 16 blocks; this stub caps it at 10 ×
            // 16 = 160.
            double range = Math.min(entity.m_6095_().m_20681_(), VIEW_DISTANCE) * 16.0;
            for (ServerPlayer player : players) {
                // This uses 3D distance; vanilla checks only horizontal distance and also asks the
                // entity's broadcastToPlayer.
                boolean sees = player != entity && player.m_20280_(entity) <= range * range;
                if (sees && viewers.add(player)) entity.m_6457_(player);
                else if (!sees && viewers.remove(player)) entity.m_6452_(player);
            }
            viewers.removeIf(player -> {
                if (players.contains(player)) return false;
                entity.m_6452_(player);
                return true;
            });
        }
    }

    @Override
    public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
