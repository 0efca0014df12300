// Stand-in for net.minecraft.stats.StatsCounter (Minecraft 1.20.1): counts of statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Increments may overflow here; Minecraft caps at Integer.MAX_VALUE.
 */
public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void m_6085_(Stat<?> stat, int value) { values.put(stat, value); }

    public void m_13023_(Stat<?> stat, int amount) { m_6085_(stat, m_13015_(stat) + amount); }

    public void copyFrom(StatsCounter other) { values.putAll(other.values); }

    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }
}
