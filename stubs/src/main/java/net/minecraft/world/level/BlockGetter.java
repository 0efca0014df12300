// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft 1.20.1): reads blocks and fluids, and clips rays
// through their shapes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    /**
     * Vanilla BlockGetter leaves this abstract, while this stub reads the fluid from the block
     * state.
     */
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Walks the blocks the segment crosses and answers the first block (or fluid) face it hits. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-14) {
            return BlockHitResult.m_82426_(to, Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
        }
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int stepX = (int) Math.signum(d.f_82479_), stepY = (int) Math.signum(d.f_82480_), stepZ = (int) Math.signum(d.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82481_);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos);
            if (hit != null) return hit;
            if (tMaxX > 1 && tMaxY > 1 && tMaxZ > 1) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = m_8055_(pos);
        BlockHitResult best = clipShape(context.from(), context.to(), context.blockShape(state, this, pos), pos);
        if (context.fluidClips(state.m_60819_())) {
            BlockHitResult fluid = clipShape(context.from(), context.to(), state.m_60819_().shape(), pos);
            if (fluid != null && (best == null
                    || fluid.m_82450_().m_82557_(context.from()) < best.m_82450_().m_82557_(context.from()))) best = fluid;
        }
        return best;
    }

    private static BlockHitResult clipShape(Vec3 from, Vec3 to, VoxelShape shape, BlockPos pos) {
        BlockHitResult best = null;
        // Every hit here is marked not inside, whereas vanilla's shape clip returns a hit marked
        // inside, just past the start, when the start point lies within the shape.
        for (AABB box : shape.m_83299_()) {
            AABB world = box.m_82338_(pos);
            var hit = world.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            if (best == null || hit.get().m_82557_(from) < best.m_82450_().m_82557_(from))
                best = new BlockHitResult(hit.get(), world.entryFace(from, to), pos, false);
        }
        return best;
    }
}
