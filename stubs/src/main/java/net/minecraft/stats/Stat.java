// Stand-in for net.minecraft.stats.Stat (Minecraft 1.20.1): one statistic of a kind.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
