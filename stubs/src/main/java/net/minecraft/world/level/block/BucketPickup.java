// Stand-in for net.minecraft.world.level.block.BucketPickup (Minecraft 1.20.1): a block a bucket can take up.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public interface BucketPickup {
    ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state);
}
