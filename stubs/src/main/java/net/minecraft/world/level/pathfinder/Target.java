// Stand-in for net.minecraft.world.level.pathfinder.Target (Minecraft 1.20.1): a goal cell of a path search,
// with the closest node found so far.
package net.minecraft.world.level.pathfinder;

public class Target extends Node {
    private float bestHeuristic = Float.MAX_VALUE;
    private Node bestNode;
    private boolean reached;

    public Target(Node node) {
        super(node.f_77271_, node.f_77272_, node.f_77273_);
    }

    public void m_77503_(float heuristic, Node node) {
        if (heuristic < bestHeuristic) {
            bestHeuristic = heuristic;
            bestNode = node;
        }
    }

    public Node m_77509_() { return bestNode; }

    public void m_77510_() { reached = true; }

}
