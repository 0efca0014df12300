/*
 * Tracks every SoldatEntity and RiftEntity per server level, and holds a 3x3 square of Forge chunk
 * tickets around any unit passed to keep. Join and leave events maintain UNITS, while keep and
 * release maintain TICKETS. Tickets that Forge restores at load arrive through validate and wait
 * in RESTORING until the level tick finds the owning unit and adopts them through keep, or drops
 * them after a deadline. Deaths and finished hunts end the hunts aimed at a player, and server
 * stop clears all three maps because they are keyed by level instance.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded chunk lifecycle for autonomous Soldiers. */
@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class SoldatChunks {
    /**
     * Live tracked units per level, keyed by entity UUID; the IdentityHashMap compares levels by
     * instance, not by equals.
     */
    private static final Map<ServerLevel, Map<UUID, Entity>> UNITS = new IdentityHashMap<>();
    /**
     * Packed chunk keys currently forced for each unit UUID; after keep runs, a unit's set is the
     * 3x3 square around its chunk.
     */
    private static final Map<ServerLevel, Map<UUID, Set<Long>>> TICKETS = new IdentityHashMap<>();
    /**
     * Restored tickets waiting for their owner: UUID mapped to the m_129921_() value at which tick
     * gives up and releases them.
     */
    private static final Map<ServerLevel, Map<UUID, Integer>> RESTORING = new IdentityHashMap<>();
    private SoldatChunks() {}

    /**
     * Adopts the tickets Forge restored for this level. The ticking chunk set (getSecond) is
     * recorded with a deadline 200 past the current m_129921_() value, and non-ticking tickets
     * (getFirst) are removed outright, since keep only forces ticking ones.
     */
    static void validate(ServerLevel level, ForgeChunkManager.TicketHelper helper) {
        Map<UUID, Set<Long>> tickets = TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<UUID, Integer> pending = RESTORING.computeIfAbsent(level, ignored -> new HashMap<>());
        helper.getEntityTickets().forEach((id, pair) -> {
            Set<Long> chunks = new HashSet<>();
            pair.getSecond().forEach(chunk -> chunks.add(chunk));
            tickets.put(id, chunks);
            pending.put(id, level.m_7654_().m_129921_() + 200);
            pair.getFirst().forEach(chunk -> helper.removeTicket(id, chunk, false));
        });
    }

    /**
     * Returns a copy so endHunts and deployed can iterate while join and leave events modify
     * UNITS; an untracked level yields an empty list.
     */
    static List<Entity> units(ServerLevel level) {
        Map<UUID, Entity> units = UNITS.get(level);
        return units == null ? List.of() : new ArrayList<>(units.values());
    }

    /**
     * Counts, across every level, the owner's alive Soldiers plus Rifts that are neither removed
     * nor yet deployed; && binds tighter than ||, so each instanceof branch is tested as a whole.
     */
    static int deployed(MinecraftServer server, UUID owner) {
        int count = 0;
        for (ServerLevel level : server.m_129785_())
            for (Entity entity : units(level))
                if (entity instanceof SoldatEntity s && s.m_6084_() && owner.equals(s.deploymentOwnerId)
                        || entity instanceof RiftEntity r && !r.m_213877_() && !r.deployed()
                        && owner.equals(r.deploymentOwner()))
                    count++;
        return count;
    }

    /**
     * LOWEST priority without receiveCanceled means only joins that no other handler cancelled are
     * tracked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && tracked(event.getEntity()))
            UNITS.computeIfAbsent(level, ignored -> new HashMap<>()).put(event.getEntity().m_20148_(), event.getEntity());
    }

    private static boolean tracked(Entity entity) {
        return entity instanceof SoldatEntity || entity instanceof RiftEntity;
    }

    /**
     * Moves the unit's forced square to centre on its current chunk, forcing only newly covered
     * chunks and unforcing only dropped ones. It also claims any restored tickets by removing the
     * UUID from RESTORING, so the deadline no longer applies. Example: a move from chunk (10,4) to
     * (11,4) forces column x=12 and unforces column x=9, three chunks each, and leaves six
     * untouched.
     */
    static void keep(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.m_213877_()) return;
        Map<UUID, Integer> pending = RESTORING.get(level);
        if (pending != null) pending.remove(entity.m_20148_());
        Map<UUID, Set<Long>> byOwner = TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
        Set<Long> previous = byOwner.computeIfAbsent(entity.m_20148_(), ignored -> new HashSet<>());
        ChunkPos center = entity.m_146902_();
        // A 9-chunk set containing both corners (cx-1,cz-1) and (cx+1,cz+1) is taken as the square
        // already held, so no tickets change and a unit standing still costs only these lookups.
        if (previous.size() == 9 && previous.contains(ChunkPos.m_45589_(center.f_45578_ - 1, center.f_45579_ - 1))
            && previous.contains(ChunkPos.m_45589_(center.f_45578_ + 1, center.f_45579_ + 1))) return;
        Set<Long> next = new HashSet<>();
        for (int x = center.f_45578_ - 1; x <= center.f_45578_ + 1; x++) for (int z = center.f_45579_ - 1; z <= center.f_45579_ + 1; z++) {
            long chunk = ChunkPos.m_45589_(x, z);
            next.add(chunk);
            if (!previous.contains(chunk)) ForgeChunkManager.forceChunk(level, "doomedsoldats", entity.m_20148_(), x, z, true, true);
        }
        // Chunks left behind by the move lose their ticket; chunks shared by both squares were
        // neither re-forced nor released.
        for (long chunk : previous)
            if (!next.contains(chunk)) unforce(level, entity.m_20148_(), chunk);
        byOwner.put(entity.m_20148_(), next);
    }

    static void release(Entity entity) {
        if (entity.m_9236_() instanceof ServerLevel level) release(level, entity.m_20148_());
    }

    /**
     * Unforces every chunk recorded for the UUID and forgets any pending restore; a UUID with no
     * entry does nothing, so repeated calls are harmless.
     */
    private static void release(ServerLevel level, UUID id) {
        Map<UUID, Set<Long>> tickets = TICKETS.get(level);
        Set<Long> chunks = tickets == null ? null : tickets.remove(id);
        if (chunks != null) for (long chunk : chunks) unforce(level, id, chunk);
        Map<UUID, Integer> pending = RESTORING.get(level);
        if (pending != null) pending.remove(id);
    }

    /**
     * Splits the packed key back into chunk x and z; the ticking flag true matches how keep forced
     * it, because Forge keeps ticking and non-ticking tickets apart.
     */
    private static void unforce(ServerLevel level, UUID id, long chunk) {
        ForgeChunkManager.forceChunk(level, "doomedsoldats", id, ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false, true);
    }

    static int ticketCount(Entity entity) {
        Map<UUID, Set<Long>> tickets = TICKETS.get(entity.m_9236_());
        Set<Long> chunks = tickets == null ? null : tickets.get(entity.m_20148_());
        return chunks == null ? 0 : chunks.size();
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // A player who leaves the level after SoldatHunt.finished reports true ends every hunt
        // aimed at them.
        if (event.getEntity() instanceof ServerPlayer player && SoldatHunt.finished(player)) endHunts(player);
        if (event.getLevel() instanceof ServerLevel level && tracked(event.getEntity())) {
            Map<UUID, Entity> units = UNITS.get(level);
            // The two-argument remove drops the entry only if it still maps to this exact entity,
            // so a newer instance under the same UUID stays tracked.
            if (units != null) units.remove(event.getEntity().m_20148_(), event.getEntity());
            Entity.RemovalReason reason = event.getEntity().m_146911_();
            // Unloading together with its chunk leaves the tickets in TICKETS; any other removal
            // reason frees them.
            if (reason != null && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) release(event.getEntity());
        }
    }

    /**
     * receiveCanceled lets a cancelled death still end hunts when the dying player counts as
     * SoldatHunt.finished; any other cancelled death is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void died(LivingDeathEvent event) {
        if (event.isCanceled() && !(event.getEntity() instanceof ServerPlayer p && SoldatHunt.finished(p))) return;
        if (event.getEntity() instanceof SoldatEntity soldier) release(soldier);
        if (event.getEntity() instanceof ServerPlayer player) endHunts(player);
    }

    /**
     * Scans tracked units in every level and ends the hunt of each Soldier or Rift whose targetId
     * is this player.
     */
    private static void endHunts(ServerPlayer player) {
        for (ServerLevel level : player.f_8924_.m_129785_())
            for (Entity entity : units(level)) {
                if (entity instanceof SoldatEntity soldier && player.m_20148_().equals(soldier.targetId)) soldier.endHunt();
                else if (entity instanceof RiftEntity rift && player.m_20148_().equals(rift.targetId)) rift.endHunt();
            }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Handles only the END phase of server levels, and returns early while no restored tickets
        // are waiting.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Map<UUID, Integer> pending = RESTORING.get(level);
        if (pending == null || pending.isEmpty()) return;
        // Iterates a copy because keep and release remove entries from pending during the loop.
        for (Map.Entry<UUID, Integer> entry : new ArrayList<>(pending.entrySet())) {
            Entity owner = level.m_8791_(entry.getKey());
            // A live, tracked owner adopts its tickets through keep. Otherwise the tickets are
            // released once m_129921_() reaches the deadline from validate, and they keep waiting
            // before that.
            if (owner != null && tracked(owner) && owner.m_6084_()) keep(owner);
            else if (level.m_7654_().m_129921_() >= entry.getValue()) release(level, entry.getKey());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps hold ServerLevel instances by identity, so they are emptied when the server
        // stops to drop references to its levels.
        UNITS.clear(); TICKETS.clear(); RESTORING.clear();
    }
}
