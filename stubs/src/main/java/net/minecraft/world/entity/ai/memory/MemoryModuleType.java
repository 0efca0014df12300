// Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType (Minecraft 1.20.1): a kind of brain memory.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only four memory types exist in this stub; vanilla registers many more.
 */
public final class MemoryModuleType<U> {
    public static final MemoryModuleType<Long> f_26326_ = new MemoryModuleType<>("cant_reach_walk_target_since");
    public static final MemoryModuleType<UUID> f_26334_ = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<Boolean> f_26357_ = new MemoryModuleType<>("pacified");
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
