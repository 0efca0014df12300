// Stand-in for net.minecraft.world.level.pathfinder.Node (Minecraft 1.20.1): a cell of a path search.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;
    int heapIdx = -1;
    public float f_77275_;
    public float f_77276_;
    public float f_77277_;
    public Node f_77278_;
    public boolean f_77279_;
    public float f_77280_;
    public float f_77281_;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;

    public Node(int x, int y, int z) {
        f_77271_ = x;
        f_77272_ = y;
        f_77273_ = z;
    }

    /** A unique key per cell; the packed position is multiplied by an odd constant so map hashes spread. */
    public static long key(int x, int y, int z) { return BlockPos.asLong(x, y, z) * 0x9E3779B97F4A7C15L; }

    public float m_77293_(Node other) {
        float dx = other.f_77271_ - f_77271_, dy = other.f_77272_ - f_77272_, dz = other.f_77273_ - f_77273_;
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float m_77304_(Node other) {
        return Math.abs(other.f_77271_ - f_77271_) + Math.abs(other.f_77272_ - f_77272_) + Math.abs(other.f_77273_ - f_77273_);
    }

    public float m_77299_(BlockPos pos) {
        return Math.abs(pos.m_123341_() - f_77271_) + Math.abs(pos.m_123342_() - f_77272_) + Math.abs(pos.m_123343_() - f_77273_);
    }

    public BlockPos m_77288_() { return new BlockPos(f_77271_, f_77272_, f_77273_); }

    public boolean m_77303_() { return heapIdx >= 0; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.f_77271_ == f_77271_ && n.f_77272_ == f_77272_ && n.f_77273_ == f_77273_;
    }

    @Override
    public int hashCode() { return Long.hashCode(key(f_77271_, f_77272_, f_77273_)); }

    @Override
    public String toString() { return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}"; }
}
