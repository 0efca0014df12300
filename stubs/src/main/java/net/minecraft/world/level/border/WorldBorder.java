// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft 1.20.1): the default border, a square of
// vanilla's full world size around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private static final double HALF_SIZE = 5.9999968E7 / 2;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > -HALF_SIZE && pos.m_123341_() < HALF_SIZE
                && pos.m_123343_() + 1 > -HALF_SIZE && pos.m_123343_() < HALF_SIZE;
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > -HALF_SIZE && box.f_82288_ < HALF_SIZE && box.f_82293_ > -HALF_SIZE && box.f_82290_ < HALF_SIZE;
    }
}
