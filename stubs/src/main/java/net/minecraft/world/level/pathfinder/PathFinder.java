// Stand-in for net.minecraft.world.level.pathfinder.PathFinder (Minecraft 1.20.1): A* over the node
// evaluator's neighbours and costs, answering the path to the first target reached or else the closest
// partial path.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;

    public PathFinder(NodeEvaluator evaluator, int maxVisitedNodes) {
        this.nodeEvaluator = evaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path m_77427_(Level region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float multiplier) {
        nodeEvaluator.m_6028_(region, mob);
        try {
            Node start = nodeEvaluator.m_7171_();
            if (start == null) return null;
            Map<Target, BlockPos> goals = new HashMap<>();
            for (BlockPos pos : targets)
                goals.put(nodeEvaluator.m_7568_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), pos);
            return search(start, goals, maxRange, accuracy, multiplier);
        } finally {
            // The evaluator's done() runs here even when no start node is found; vanilla's
            // findPath returns null before calling done() in that case.
            nodeEvaluator.m_6802_();
        }
    }

    private Path search(Node start, Map<Target, BlockPos> goals, float maxRange, int accuracy, float multiplier) {
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f_77277_));
        start.f_77275_ = 0.0F;
        start.f_77276_ = bestH(start, goals.keySet());
        start.f_77277_ = start.f_77276_;
        open.add(start);
        start.heapIdx = 0;
        int visited = 0;
        int limit = (int) (maxVisitedNodes * multiplier);
        List<Target> reached = new ArrayList<>();
        while (!open.isEmpty() && ++visited < limit) {
            Node node = open.poll();
            node.heapIdx = -1;
            node.f_77279_ = true;
            for (Target target : goals.keySet())
                if (node.m_77304_(target) <= accuracy) {
                    target.m_77510_();
                    reached.add(target);
                }
            if (!reached.isEmpty()) break;
            if (node.m_77293_(start) >= maxRange) continue;
            int count = nodeEvaluator.m_6065_(neighbors, node);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float step = node.m_77293_(next);
                next.f_77280_ = node.f_77280_ + step;
                float g = node.f_77275_ + step + next.f_77281_;
                if (next.f_77280_ < maxRange && (!next.m_77303_() || g < next.f_77275_)) {
                    next.f_77278_ = node;
                    next.f_77275_ = g;
                    next.f_77276_ = bestH(next, goals.keySet()) * 1.5F;
                    if (next.m_77303_()) open.remove(next);
                    next.f_77277_ = next.f_77275_ + next.f_77276_;
                    open.add(next);
                    next.heapIdx = 0;
                }
            }
        }
        for (Node n : open) n.heapIdx = -1;
        if (!reached.isEmpty()) {
            return reached.stream().map(t -> build(t.m_77509_() != null ? t.m_77509_() : start, goals.get(t), true))
                    .min(Comparator.comparingInt(Path::m_77398_)).orElse(null);
        }
        return goals.entrySet().stream().map(e -> build(e.getKey().m_77509_() != null ? e.getKey().m_77509_() : start, e.getValue(), false))
                .min(Comparator.comparingDouble(Path::m_77407_).thenComparingInt(Path::m_77398_)).orElse(null);
    }

    private static float bestH(Node node, Set<Target> targets) {
        float best = Float.MAX_VALUE;
        for (Target target : targets) {
            float d = node.m_77293_(target);
            target.m_77503_(d, node);
            best = Math.min(best, d);
        }
        return best;
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.f_77278_) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
