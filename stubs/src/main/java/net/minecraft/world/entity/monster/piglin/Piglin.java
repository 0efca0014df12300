// Stand-in for net.minecraft.world.entity.monster.piglin.Piglin (Minecraft 1.20.1): an adult or baby piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Piglin extends AbstractPiglin {
    private boolean baby;

    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing here sets it, so it is always false; vanilla sets it through setBaby and syncs it.
     */
    @Override
    public boolean m_6162_() { return baby; }

}
