// Stand-in for net.minecraftforge.common.world.ForgeChunkManager (Forge 47): chunks force-loaded by mods under
// an owner's UUID, ticking or not. The tickets are kept per level; when a level is loaded from a save, each
// mod's validation callback sees its saved tickets and may drop them, and the rest are forced again.
package net.minecraftforge.common.world;

import com.mojang.datafixers.util.Pair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new LinkedHashMap<>();
    private static final Map<ServerLevel, Map<String, Map<UUID, Pair<Set<Long>, Set<Long>>>>> TICKETS = new IdentityHashMap<>();

    private ForgeChunkManager() {
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    public static boolean hasCallback(String modId) { return CALLBACKS.containsKey(modId); }

    /** Adds or removes an owner's ticket on a chunk; answers whether the ticket changed. */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add,
                                     boolean ticking) {
        Map<UUID, Pair<Set<Long>, Set<Long>>> byOwner = TICKETS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(modId, m -> new HashMap<>());
        Pair<Set<Long>, Set<Long>> sets = byOwner.computeIfAbsent(owner, o -> new Pair<>(new HashSet<>(), new HashSet<>()));
        Set<Long> set = ticking ? sets.getSecond() : sets.getFirst();
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        boolean changed = add ? set.add(chunk) : set.remove(chunk);
        // Forge keeps a separate ticket per owner, so removing one owner's ticket never frees a
        // chunk another owner still forces. Here the level gets this call without regard to other
        // owners.
        if (changed) level.forceChunk(chunkX, chunkZ, add);
        if (sets.getFirst().isEmpty() && sets.getSecond().isEmpty()) byOwner.remove(owner);
        return changed;
    }

    /** A copy of every ticket in a level, by mod and owner, as a save would write them. */
    public static Map<String, Map<UUID, Pair<Set<Long>, Set<Long>>>> tickets(ServerLevel level) {
        Map<String, Map<UUID, Pair<Set<Long>, Set<Long>>>> copy = new HashMap<>();
        TICKETS.getOrDefault(level, Map.of()).forEach((mod, owners) -> {
            Map<UUID, Pair<Set<Long>, Set<Long>>> o = new HashMap<>();
            owners.forEach((id, p) -> o.put(id, new Pair<>(new HashSet<>(p.getFirst()), new HashSet<>(p.getSecond()))));
            copy.put(mod, o);
        });
        return copy;
    }

    /** Loads saved tickets into a freshly loaded level: each mod's callback validates its own, the rest are forced. */
    public static void restore(ServerLevel level, Map<String, Map<UUID, Pair<Set<Long>, Set<Long>>>> saved) {
        saved.forEach((mod, owners) -> {
            Map<UUID, Pair<Set<Long>, Set<Long>>> live = new HashMap<>();
            owners.forEach((id, p) -> live.put(id, new Pair<>(new HashSet<>(p.getFirst()), new HashSet<>(p.getSecond()))));
            LoadingValidationCallback callback = CALLBACKS.get(mod);
            if (callback != null) callback.validateTickets(level, new TicketHelper(live));
            live.forEach((id, p) -> {
                for (long c : p.getFirst()) forceChunk(level, mod, id, ChunkPos.m_45592_(c), ChunkPos.m_45602_(c), true, false);
                for (long c : p.getSecond()) forceChunk(level, mod, id, ChunkPos.m_45592_(c), ChunkPos.m_45602_(c), true, true);
            });
        });
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** A mod's saved tickets during validation: by owner, (non-ticking, ticking) chunk sets. */
    public static class TicketHelper {
        private final Map<UUID, Pair<Set<Long>, Set<Long>>> entityTickets;

        TicketHelper(Map<UUID, Pair<Set<Long>, Set<Long>>> entityTickets) {
            this.entityTickets = entityTickets;
        }

        /**
         * Forge's helper also offers block-position tickets; this one holds only UUID-owned ones.
         */
        public Map<UUID, Pair<Set<Long>, Set<Long>>> getEntityTickets() { return Map.copyOf(entityTickets); }

        public void removeTicket(UUID owner, long chunk, boolean ticking) {
            Pair<Set<Long>, Set<Long>> sets = entityTickets.get(owner);
            if (sets != null) (ticking ? sets.getSecond() : sets.getFirst()).remove(chunk);
        }

        public void removeAllTickets(UUID owner) { entityTickets.remove(owner); }
    }
}
