// Stand-in for net.minecraft.world.level.block.LadderBlock (Minecraft 1.20.1): a thin climbable panel that
// hangs on the sturdy face of the block behind it.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LadderBlock extends Block {
    /**
     * Vanilla's ladder also has a waterlogged property, so a vanilla ladder can hold water; this
     * stub has only the facing property.
     */
    public static final DirectionProperty f_54337_ = new DirectionProperty("facing");

    public LadderBlock(String id, Properties properties) {
        super(id, properties, Tool.AXE, 0, Map.of(f_54337_, Direction.NORTH));
    }

    @Override
    public VoxelShape shape(BlockState state) {
        double t = 3.0 / 16.0;
        return switch (state.m_61143_(f_54337_)) {
            case NORTH -> Shapes.m_83048_(0, 0, 1 - t, 1, 1, 1);
            case SOUTH -> Shapes.m_83048_(0, 0, 0, 1, 1, t);
            case WEST -> Shapes.m_83048_(1 - t, 0, 0, 1, 1, 1);
            default -> Shapes.m_83048_(0, 0, 0, t, 1, 1);
        };
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(f_54337_);
        BlockPos behind = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(behind).m_60783_(level, behind, facing);
    }
}
