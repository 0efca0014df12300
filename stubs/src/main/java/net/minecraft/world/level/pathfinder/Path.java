// Stand-in for net.minecraft.world.level.pathfinder.Path (Minecraft 1.20.1): a found route of nodes, the index
// of the next node to walk to, its target and whether it reaches it.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).m_77299_(target);
        this.reached = reached;
    }

    public void m_77374_() { nextNodeIndex++; }

    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); }

    public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node m_77375_(int index) { return nodes.get(index); }

    public BlockPos m_77396_(int index) { return nodes.get(index).m_77288_(); }

    public int m_77398_() { return nodes.size(); }

    /** The index of the next node to walk to (vanilla's getNextNodeIndex). */
    public int m_77399_() { return nextNodeIndex; }

    public Vec3 m_77382_(Entity entity, int index) {
        Node node = nodes.get(index);
        double half = (int) (entity.m_20205_() + 1.0F) * 0.5;
        return new Vec3(node.f_77271_ + half, node.f_77272_, node.f_77273_ + half);
    }

    public Vec3 m_77380_(Entity entity) { return m_77382_(entity, nextNodeIndex); }

    public BlockPos m_77400_() { return nodes.get(nextNodeIndex).m_77288_(); }

    public Node m_77401_() { return nodes.get(nextNodeIndex); }

    public boolean m_77403_() { return reached; }

    public float m_77407_() { return distToTarget; }

    public BlockPos m_77406_() { return target; }

    public boolean m_77385_(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(other.nodes.get(i))) return false;
        return true;
    }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
