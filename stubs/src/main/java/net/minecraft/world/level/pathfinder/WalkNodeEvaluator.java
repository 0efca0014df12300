// Stand-in for net.minecraft.world.level.pathfinder.WalkNodeEvaluator (Minecraft 1.20.1): walking neighbours
// as vanilla finds them: a floor below and room for the body, one-block steps up, drops down to the mob's
// safe fall distance, and diagonals between two open sides.
package net.minecraft.world.level.pathfinder;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class WalkNodeEvaluator extends NodeEvaluator {
    /**
     * Here only a falling mob is lowered to the cell above its floor; vanilla's getStart also
     * lifts a swimming mob through water, rounds a grounded mob's Y, and tries the bounding-box
     * corners when the start cell's malus is negative.
     */
    @Override
    public Node m_7171_() {
        BlockPos pos = f_77313_.m_20183_();
        int floor = level.m_141937_();
        while (!f_77313_.m_20096_() && pos.m_123342_() > floor + 1
                && type(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) == BlockPathTypes.OPEN) pos = pos.m_7495_();
        Node start = m_77349_(pos);
        start.f_77282_ = type(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        start.f_77281_ = f_77313_.m_21439_(start.f_77282_);
        return start;
    }

    @Override
    public int m_6065_(Node[] result, Node origin) {
        int count = 0;
        int stepUp = f_77313_.m_21439_(type(origin.f_77271_, origin.f_77272_ + 1, origin.f_77273_)) >= 0.0F
                ? Math.max(1, (int) Math.floor(Math.max(1.0F, f_77313_.m_274421_()))) : 0;
        Node[] sides = new Node[4];
        // Neighbours come out south, west, east, north; vanilla walks north, east, south, west, so
        // equal-cost ties may break differently.
        Direction[] horizontal = {Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.NORTH};
        for (int i = 0; i < 4; i++) {
            Direction d = horizontal[i];
            Node n = accepted(origin.f_77271_ + d.m_122429_(), origin.f_77272_, origin.f_77273_ + d.m_122431_(), stepUp, origin);
            sides[i] = n;
            if (valid(n, origin)) result[count++] = n;
        }
        int[][] diagonals = {{0, 1}, {0, 2}, {3, 1}, {3, 2}};
        for (int[] pair : diagonals) {
            Node a = sides[pair[0]], b = sides[pair[1]];
            if (a == null || b == null || a.f_77281_ < 0 || b.f_77281_ < 0 || a.f_77272_ > origin.f_77272_ || b.f_77272_ > origin.f_77272_)
                continue;
            int dx = horizontal[pair[0]].m_122429_() + horizontal[pair[1]].m_122429_();
            int dz = horizontal[pair[0]].m_122431_() + horizontal[pair[1]].m_122431_();
            Node n = accepted(origin.f_77271_ + dx, origin.f_77272_, origin.f_77273_ + dz, stepUp, origin);
            if (valid(n, origin) && n.f_77272_ <= origin.f_77272_ && count < result.length) result[count++] = n;
        }
        return count;
    }

    private static boolean valid(Node n, Node origin) { return n != null && !n.f_77279_ && (n.f_77281_ >= 0.0F || origin.f_77281_ < 0.0F); }

    private Node accepted(int x, int y, int z, int stepUp, Node origin) {
        BlockPathTypes type = type(x, y, z);
        float malus = f_77313_.m_21439_(type);
        Node result = null;
        if (malus >= 0.0F) result = costed(x, y, z, type, malus);
        if (type == BlockPathTypes.WALKABLE) return result;
        if ((result == null || result.f_77281_ < 0.0F) && stepUp > 0 && type == BlockPathTypes.BLOCKED
                && type(origin.f_77271_, origin.f_77272_ + entityHeight, origin.f_77273_) != BlockPathTypes.BLOCKED) {
            result = accepted(x, y + 1, z, stepUp - 1, origin);
            if (result != null && result.f_77272_ == y + 1 && collides(x, y + 1, z)) result = null;
        }
        if (type == BlockPathTypes.OPEN) {
            int fall = 0;
            int top = y;
            while (type == BlockPathTypes.OPEN) {
                y--;
                if (y < level.m_141937_()) return blocked(x, top, z);
                if (fall++ >= f_77313_.m_6056_()) return blocked(x, y, z);
                type = type(x, y, z);
                malus = f_77313_.m_21439_(type);
                if (type != BlockPathTypes.OPEN && malus >= 0.0F) return costed(x, y, z, type, malus);
                if (malus < 0.0F) return blocked(x, y, z);
            }
        }
        return result;
    }

    private boolean collides(int x, int y, int z) {
        double half = f_77313_.m_20205_() / 2.0;
        AABB box = new AABB(x + 0.5 - half, y + 0.001, z + 0.5 - half, x + 0.5 + half, y + f_77313_.m_20206_(), z + 0.5 + half);
        return !level.m_45772_(box);
    }

    private Node costed(int x, int y, int z, BlockPathTypes type, float malus) {
        Node node = m_5676_(x, y, z);
        node.f_77282_ = type;
        node.f_77281_ = Math.max(node.f_77281_, malus);
        return node;
    }

    private Node blocked(int x, int y, int z) {
        Node node = m_5676_(x, y, z);
        node.f_77282_ = BlockPathTypes.BLOCKED;
        node.f_77281_ = -1.0F;
        return node;
    }

    /** The type for the whole body at a cell: the costliest type it fills (in type order, as vanilla's set), or OPEN
     *  when the feet cell is open and a one-wide body meets no cost. */
    protected BlockPathTypes type(int x, int y, int z) {
        EnumSet<BlockPathTypes> types = EnumSet.noneOf(BlockPathTypes.class);
        BlockPathTypes feet = null;
        for (int i = 0; i < entityWidth; i++)
            for (int j = 0; j < entityHeight; j++)
                for (int k = 0; k < entityDepth; k++) {
                    BlockPathTypes t = m_77604_(level, new BlockPos.MutableBlockPos(x + i, y + j, z + k));
                    if (feet == null) feet = t;
                    types.add(t);
                }
        BlockPathTypes worst = BlockPathTypes.BLOCKED;
        for (BlockPathTypes t : types) {
            float malus = f_77313_.m_21439_(t);
            if (malus < 0.0F) return t;
            if (malus >= f_77313_.m_21439_(worst)) worst = t;
        }
        return entityWidth <= 1 && f_77313_.m_21439_(worst) == 0.0F && feet == BlockPathTypes.OPEN ? BlockPathTypes.OPEN : worst;
    }

    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockPathTypes type = raw(level, pos);
        if (type == BlockPathTypes.OPEN && pos.m_123342_() >= minY(level) + 1) {
            BlockPathTypes below = raw(level, pos.m_7495_());
            type = below != BlockPathTypes.WALKABLE && below != BlockPathTypes.OPEN && below != BlockPathTypes.WATER
                    && below != BlockPathTypes.LAVA ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
            if (below == BlockPathTypes.DAMAGE_FIRE) type = BlockPathTypes.DAMAGE_FIRE;
        }
        // Only nearby lava gives DANGER_FIRE here; vanilla also flags fire, magma, cactus and
        // berry bushes, and marks nearby water as WATER_BORDER.
        if (type == BlockPathTypes.WALKABLE) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        if (level.m_6425_(pos.m_7918_(dx, dy, dz)).m_205070_(FluidTags.f_13132_)) return BlockPathTypes.DANGER_FIRE;
                    }
        }
        return type;
    }

    /**
     * Vanilla uses the getter's own minimum build height; any getter that is not a Level gets -64
     * here.
     */
    private static int minY(BlockGetter level) {
        return level instanceof net.minecraft.world.level.Level l ? l.m_141937_() : -64;
    }

    /**
     * Only air, lava, water and a sturdy top face are told apart here; vanilla also knows fences,
     * doors, fire and more, and gives BLOCKED for any block not pathfindable by land.
     */
    private static BlockPathTypes raw(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return BlockPathTypes.OPEN;
        FluidState fluid = state.m_60819_();
        if (fluid.m_205070_(FluidTags.f_13132_)) return BlockPathTypes.LAVA;
        if (fluid.m_205070_(FluidTags.f_13131_)) return BlockPathTypes.WATER;
        return state.m_60783_(level, pos, Direction.UP) ? BlockPathTypes.BLOCKED : BlockPathTypes.OPEN;
    }
}
