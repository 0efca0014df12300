// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft 1.20.1): a readable and writable world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
