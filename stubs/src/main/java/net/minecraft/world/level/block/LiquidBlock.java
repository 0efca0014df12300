// Stand-in for net.minecraft.world.level.block.LiquidBlock (Minecraft 1.20.1): a water or lava block, whose
// LEVEL 0 is a source; a bucket takes up a source and leaves air.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block implements BucketPickup {
    public static final IntegerProperty f_54688_ = new IntegerProperty("level", 0, 15);
    private final FlowingFluid fluid;

    public LiquidBlock(String id, FlowingFluid fluid, Properties properties) {
        super(id, properties.m_60910_(), Tool.NONE, 0, Map.of(f_54688_, 0));
        this.fluid = fluid;
    }

    @Override
    public VoxelShape shape(BlockState state) { return Shapes.m_83040_(); }

    @Override
    public FluidState fluidState(BlockState state) {
        int level = state.m_61143_(f_54688_);
        // Levels 1 to 7 match vanilla, but levels 8 to 15 give amount 1 here, where vanilla gives
        // a falling fluid of amount 8.
        return level == 0 ? fluid.m_76145_() : fluid.flowing(level);
    }

    @Override
    public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        if (state.m_61143_(f_54688_) != 0) return ItemStack.f_41583_;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
        return new ItemStack(fluid.bucket());
    }
}
