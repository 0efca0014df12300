// Stand-in for net.minecraft.world.entity.ai.Brain (Minecraft 1.20.1): a mob's memories, each registered for
// its kind of mob and expiring after a time to live.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E> {
    private final Map<MemoryModuleType<?>, Memory<?>> memories = new HashMap<>();

    public Brain(Set<MemoryModuleType<?>> registered) {
        for (MemoryModuleType<?> type : registered) memories.put(type, null);
    }

    private record Memory<U>(U value, long expiresIn) {
    }

    public boolean m_21874_(MemoryModuleType<?> type) { return memories.get(type) != null; }

    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        if (!memories.containsKey(type)) return false;
        return switch (status) {
            case REGISTERED -> true;
            case VALUE_PRESENT -> memories.get(type) != null;
            case VALUE_ABSENT -> memories.get(type) == null;
        };
    }

    public <U> void m_21882_(MemoryModuleType<U> type, U value, long ttl) {
        if (memories.containsKey(type)) memories.put(type, value == null ? null : new Memory<>(value, ttl));
    }

    public void m_21936_(MemoryModuleType<?> type) {
        if (memories.containsKey(type)) memories.put(type, null);
    }

    /** Counts every memory's time to live down by a tick, forgetting those that run out. */
    public void tick() {
        // Only memories age here; vanilla's brain tick also runs sensors and behaviors.
        for (Map.Entry<MemoryModuleType<?>, Memory<?>> e : memories.entrySet()) {
            Memory<?> m = e.getValue();
            if (m != null) e.setValue(m.expiresIn() <= 1 ? null : new Memory<>(m.value(), m.expiresIn() - 1));
        }
    }
}
