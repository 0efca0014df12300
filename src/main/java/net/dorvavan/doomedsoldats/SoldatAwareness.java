/*
 * Builds, at most once per server tick, a map from player UUID to dimension and position for every
 * online player whose Doomed capability is present and active. Each server gets its own cached
 * snapshot, so repeated calls in the same tick reuse one immutable map.
 */
package net.dorvavan.doomedsoldats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Positions of active Doomed players, computed once per server tick and shared by all Soldiers. */
public final class SoldatAwareness {
    public record Contact(ResourceKey<Level> dimension, Vec3 position) {}
    private record Frame(int tick, Map<UUID, Contact> contacts) {}
    /**
     * Weak keys let a stopped server's cache entry be collected.
     */
    private static final Map<MinecraftServer, Frame> FRAMES = new WeakHashMap<>();
    private SoldatAwareness() {}

    static Map<UUID, Contact> contacts(MinecraftServer server) {
        var current = FRAMES.get(server);
        // A matching tick count means the cached snapshot is current; any other tick rebuilds it.
        if (current != null && current.tick() == server.m_129921_()) return current.contacts();
        var contacts = new HashMap<UUID, Contact>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            DoomedData data = player.getCapability(DoomedCapability.DOOMED).orElse(null);
            if (data != null && data.isActive()) contacts.put(player.m_20148_(),
                new Contact(player.m_9236_().m_46472_(), player.m_20182_()));
        }
        // The immutable copy is what gets cached and returned, so no caller can alter what later
        // callers see.
        var snapshot = Map.copyOf(contacts);
        FRAMES.put(server, new Frame(server.m_129921_(), snapshot));
        return snapshot;
    }
}
