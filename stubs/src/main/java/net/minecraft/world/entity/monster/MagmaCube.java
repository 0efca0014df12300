// Stand-in for net.minecraft.world.entity.monster.MagmaCube (Minecraft 1.20.1): a fire-proof slime.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Size sets no armor here; vanilla gives three armor per size.
 */
public class MagmaCube extends Slime {
    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_5825_() { return true; }
}
