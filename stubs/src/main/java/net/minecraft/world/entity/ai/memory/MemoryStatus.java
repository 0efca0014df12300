// Stand-in for net.minecraft.world.entity.ai.memory.MemoryStatus (Minecraft 1.20.1).
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus { VALUE_PRESENT, VALUE_ABSENT, REGISTERED }
