// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.20.1): a ray segment and which block
// shapes and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 from() { return from; }

    public Vec3 to() { return to; }

    VoxelShape blockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL takes the same shape as OUTLINE in this stub, while vanilla asks the state for
        // its separate visual shape.
        return block == Block.COLLIDER ? state.m_60742_(level, pos, collisionContext) : state.shape();
    }

    boolean fluidClips(FluidState state) {
        return fluid == Fluid.ANY && !state.m_76178_() || fluid == Fluid.SOURCE_ONLY && state.m_76170_();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
