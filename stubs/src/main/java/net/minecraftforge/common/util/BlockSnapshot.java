// Stand-in for net.minecraftforge.common.util.BlockSnapshot (Forge 47): a block as it was, to put back.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = replaced;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        // Forge's snapshot also saves the block entity's data and puts it back on restore; this
        // stub keeps only the block state.
        return new BlockSnapshot(dimension, level, pos, level.m_8055_(pos));
    }

    public ResourceKey<Level> getDimension() { return dimension; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getReplacedBlock() { return replaced; }

    public BlockState getCurrentBlock() { return level.m_8055_(pos); }

    /** Puts the saved block back, if it changed or when forced; neighbours are told only if asked. */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        if (!force && getCurrentBlock().equals(replaced)) return false;
        level.m_7731_(pos, replaced, notifyNeighbors ? 3 : 2);
        return true;
    }
}
