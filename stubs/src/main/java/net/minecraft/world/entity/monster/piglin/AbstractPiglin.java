// Stand-in for net.minecraft.world.entity.monster.piglin.AbstractPiglin (Minecraft 1.20.1): a piglin, run by a
// brain with an attack-target memory.
package net.minecraft.world.entity.monster.piglin;

import java.util.Set;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
        // Only four memories are registered here; vanilla's piglin brain has many more.
        setBrain(new Brain<>(Set.of(MemoryModuleType.f_26372_, MemoryModuleType.f_26326_, MemoryModuleType.f_26334_,
                MemoryModuleType.f_26357_)));
    }
}
