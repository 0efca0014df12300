// Stand-in for net.minecraft.world.level.ExplosionDamageCalculator (Minecraft 1.20.1): how much a block resists
// an explosion, and whether it breaks.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    public Optional<Float> m_6617_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.m_60795_() && fluid.m_76178_()) return Optional.empty();
        // Any fluid counts as 100 here, while vanilla asks the fluid state for its own resistance.
        float fluidResistance = fluid.m_76178_() ? 0.0F : 100.0F;
        return Optional.of(Math.max(state.getExplosionResistance(level, pos, explosion), fluidResistance));
    }

    public boolean m_6714_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }
}
