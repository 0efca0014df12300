/*
 * Tracks SoldatEntity and RiftEntity instances in each server level and keeps a 3x3 chunk area
 * forced around each one through Forge entity chunk tickets. Three maps keyed by level identity
 * hold the shared state: UNITS is filled by join and leave events, TICKETS records the chunks each
 * UUID currently has forced, and RESTORING holds deadlines for owners of tickets reloaded by
 * validate. keep moves the tickets as an entity crosses chunks. release drops them on death, on
 * any removal other than unloading to a chunk, or when a restore deadline passes in tick without
 * the owner coming back.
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

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class SoldatChunks {
  private static final Map<ServerLevel, Map<UUID, Entity>> UNITS = new IdentityHashMap<>();
  /**
   * keep diffs against this set so it forces only newly covered chunks and unforces only the ones
   * left behind.
   */
  private static final Map<ServerLevel, Map<UUID, Set<Long>>> TICKETS = new IdentityHashMap<>();
  /**
   * Values are deadlines that tick compares with the server's m_129921_() value.
   */
  private static final Map<ServerLevel, Map<UUID, Integer>> RESTORING = new IdentityHashMap<>();

  private SoldatChunks() {}

  // Adopts saved ticking tickets and gives their owners 200 ticks to reappear before they are released.
  static void validate(ServerLevel level, ForgeChunkManager.TicketHelper helper) {
    Map<UUID, Set<Long>> tickets = TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
    Map<UUID, Integer> pending = RESTORING.computeIfAbsent(level, ignored -> new HashMap<>());
    helper.getEntityTickets().forEach((id, pair) -> {
      Set<Long> chunks = new HashSet<>();
      pair.getSecond().forEach(chunk -> chunks.add(chunk));
      // put replaces any set already recorded for this UUID in this level.
      tickets.put(id, chunks);
      pending.put(id, level.m_7654_().m_129921_() + 200);
      // The first set holds the non-ticking tickets, which are removed (ticking flag false); the
      // ticking ones stay forced and are recorded above so release can drop them later.
      pair.getFirst().forEach(chunk -> helper.removeTicket(id, chunk, false));
    });
  }

  static List<Entity> units(ServerLevel level) {
    Map<UUID, Entity> units = UNITS.get(level);
    // Returns a copy, so callers such as endHunts can iterate without being affected by joins or
    // leaves that change the map.
    return units == null ? List.of() : new ArrayList<>(units.values());
  }

  static int deployed(MinecraftServer server, UUID owner) {
    int count = 0;
    for (ServerLevel level : server.m_129785_()) {
      for (Entity entity : units(level)) {
        // Counts, across every level, live soldats owned by owner plus rifts that are neither
        // removed nor yet deployed.
        if (entity instanceof SoldatEntity s && s.m_6084_() && owner.equals(s.deploymentOwnerId)) count++;
        else if (entity instanceof RiftEntity r && !r.m_213877_()
            && !r.deployed() && owner.equals(r.deploymentOwner())) count++;
      }
    }
    return count;
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void joined(EntityJoinLevelEvent event) {
    // Runs at LOWEST priority without receiveCanceled, so joins cancelled by earlier handlers are
    // never recorded.
    if (!(event.getLevel() instanceof ServerLevel level) || !tracked(event.getEntity())) return;
    // A rejoin under the same UUID replaces the earlier entry.
    UNITS.computeIfAbsent(level, ignored -> new HashMap<>()).put(event.getEntity().m_20148_(), event.getEntity());
  }

  private static boolean tracked(Entity entity) {
    return entity instanceof SoldatEntity || entity instanceof RiftEntity;
  }

  // Keeps the 3x3 chunk area around the entity forced, moving the tickets as it changes chunk.
  static void keep(Entity entity) {
    if (PraetorDeployment.active(entity)) {
      // While PraetorDeployment.active holds, the entity holds no tickets at all.
      release(entity);
      return;
    }
    if (!(entity.m_9236_() instanceof ServerLevel level) || entity.m_213877_()) return;
    Map<UUID, Integer> pending = RESTORING.get(level);
    // The owner is back, so its restore deadline is cleared and tick will not release it.
    if (pending != null) pending.remove(entity.m_20148_());
    Map<UUID, Set<Long>> byOwner = TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
    Set<Long> previous = byOwner.computeIfAbsent(entity.m_20148_(), ignored -> new HashSet<>());
    ChunkPos center = entity.m_146902_();
    // Opposite corners present in a full set means the area is already centred here.
    if (previous.size() == 9
        && previous.contains(ChunkPos.m_45589_(center.f_45578_ - 1, center.f_45579_ - 1))
        && previous.contains(ChunkPos.m_45589_(center.f_45578_ + 1, center.f_45579_ + 1))) return;
    // Example: moving from centre (5,7) to (6,7) forces only the x=7 column, since x=5 and x=6 are
    // already in previous.
    Set<Long> next = new HashSet<>();
    for (int x = center.f_45578_ - 1; x <= center.f_45578_ + 1; x++) {
      for (int z = center.f_45579_ - 1; z <= center.f_45579_ + 1; z++) {
        long chunk = ChunkPos.m_45589_(x, z);
        next.add(chunk);
        if (!previous.contains(chunk)) {
          ForgeChunkManager.forceChunk(level, "doomedsoldats", entity.m_20148_(), x, z, true, true);
        }
      }
    }
    // Continuing the example, only the x=4 column is unforced; the six shared chunks are never
    // touched.
    for (long chunk : previous) if (!next.contains(chunk)) unforce(level, entity.m_20148_(), chunk);
    byOwner.put(entity.m_20148_(), next);
  }

  static void release(Entity entity) {
    if (entity.m_9236_() instanceof ServerLevel level) release(level, entity.m_20148_());
  }

  private static void release(ServerLevel level, UUID id) {
    Map<UUID, Set<Long>> tickets = TICKETS.get(level);
    Set<Long> chunks = tickets == null ? null : tickets.remove(id);
    if (chunks != null) for (long chunk : chunks) unforce(level, id, chunk);
    Map<UUID, Integer> pending = RESTORING.get(level);
    if (pending != null) pending.remove(id);
  }

  private static void unforce(ServerLevel level, UUID id, long chunk) {
    // Passing false removes the ticket; the final true matches the ticking flag used when forcing
    // it.
    ForgeChunkManager.forceChunk(level, "doomedsoldats", id,
        ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false, true);
  }

  /**
   * Gives 9 after a normal keep, 0 for an untracked entity, and the reloaded set's size while a
   * restore is pending.
   */
  static int ticketCount(Entity entity) {
    Map<UUID, Set<Long>> tickets = TICKETS.get(entity.m_9236_());
    Set<Long> chunks = tickets == null ? null : tickets.get(entity.m_20148_());
    return chunks == null ? 0 : chunks.size();
  }

  @SubscribeEvent
  public static void left(EntityLeaveLevelEvent event) {
    if (event.getEntity() instanceof ServerPlayer player && SoldatHunt.finished(player)) endHunts(player);
    if (!(event.getLevel() instanceof ServerLevel level) || !tracked(event.getEntity())) return;
    Map<UUID, Entity> units = UNITS.get(level);
    // The two-argument remove deletes the entry only if it still maps to this same entity, so a
    // newer entity under the same UUID is kept.
    if (units != null) units.remove(event.getEntity().m_20148_(), event.getEntity());
    Entity.RemovalReason reason = event.getEntity().m_146911_();
    // Tickets survive unloading to a chunk, and also survive when there is no reason; any other
    // removal releases them.
    if (reason != null && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) release(event.getEntity());
  }

  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void died(LivingDeathEvent event) {
    // Cancelled deaths are ignored, except for players whose hunt SoldatHunt.finished reports as
    // finished.
    if (event.isCanceled() && !(event.getEntity() instanceof ServerPlayer player
        && SoldatHunt.finished(player))) return;
    if (event.getEntity() instanceof SoldatEntity soldier) release(soldier);
    if (event.getEntity() instanceof ServerPlayer player) endHunts(player);
  }

  private static void endHunts(ServerPlayer player) {
    // Ends hunts in every level whose soldat or rift targetId matches this player.
    for (ServerLevel level : player.f_8924_.m_129785_()) {
      for (Entity entity : units(level)) {
        if (entity instanceof SoldatEntity soldier
            && player.m_20148_().equals(soldier.targetId)) soldier.endHunt();
        else if (entity instanceof RiftEntity rift
            && player.m_20148_().equals(rift.targetId)) rift.endHunt();
      }
    }
  }

  @SubscribeEvent
  public static void tick(TickEvent.LevelTickEvent event) {
    // Only the END phase on server levels is handled.
    if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
    Map<UUID, Integer> pending = RESTORING.get(level);
    if (pending == null || pending.isEmpty()) return;
    // Iterates over a copy because keep and release both remove entries from pending.
    for (var entry : new ArrayList<>(pending.entrySet())) {
      Entity owner = level.m_8791_(entry.getKey());
      // A live tracked owner takes over its tickets through keep; otherwise they are released once
      // m_129921_() reaches the deadline.
      if (owner != null && tracked(owner) && owner.m_6084_()) keep(owner);
      else if (level.m_7654_().m_129921_() >= entry.getValue()) release(level, entry.getKey());
    }
  }

  @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
    // The level keys of a stopped server would never match again, so clearing drops them and the
    // entities they hold.
    UNITS.clear(); TICKETS.clear(); RESTORING.clear();
  }
}
