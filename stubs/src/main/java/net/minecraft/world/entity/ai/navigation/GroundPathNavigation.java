// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation (Minecraft 1.20.1): walking
// navigation; a target in the air is moved down to the ground below it, one inside a block up out of it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int range) {
        f_26508_ = new WalkNodeEvaluator();
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, range);
    }

    /**
     * Riding mobs cannot update their path here, unlike vanilla, which allows it.
     */
    @Override
    protected boolean m_7632_() { return f_26494_.m_20096_() || f_26494_.m_20069_() || f_26494_.m_20077_(); }

    @Override
    protected Vec3 m_7475_() { return new Vec3(f_26494_.m_20185_(), Math.floor(f_26494_.m_20186_() + 0.5), f_26494_.m_20189_()); }

    /**
     * Any non-air block counts as filled; vanilla lifts the target only out of solid blocks.
     */
    @Override
    public Path m_7864_(BlockPos pos, int accuracy) {
        if (level.m_8055_(pos).m_60795_()) {
            BlockPos below = pos.m_7495_();
            while (below.m_123342_() > level.m_141937_() && level.m_8055_(below).m_60795_()) below = below.m_7495_();
            if (below.m_123342_() > level.m_141937_()) return super.m_7864_(below.m_7494_(), accuracy);
            return super.m_7864_(pos, accuracy);
        }
        BlockPos above = pos.m_7494_();
        while (above.m_123342_() < level.m_151558_() && !level.m_8055_(above).m_60795_()) above = above.m_7494_();
        return super.m_7864_(above, accuracy);
    }
}
