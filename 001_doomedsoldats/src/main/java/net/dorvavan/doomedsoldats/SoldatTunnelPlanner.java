/*
 * Plans tunnel routes with a best-first search over standing cells around the soldier, and finds
 * withdrawal paths away from a hazard with a breadth-first search. plan expands walking steps,
 * which may mark blocks to break, and jump steps checked by SoldatTraversal. Each node carries the
 * set of blocks broken so far and the floor cells that must stay intact. route turns the chosen
 * node into Steps, but only if SoldatBreaching.permitted accepts every broken block. Both
 * withdrawal entries share one private search that returns a Path from start to the first cell far
 * enough from the hazard that also passes a goal test.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Plans tunnelling routes that break blocks where needed, and withdrawal paths away from hazards. */
final class SoldatTunnelPlanner {
    private static final ItemStack PICK = new ItemStack(Items.f_42395_);
    /**
     * Cap on nodes taken from the open queue in one plan call, counting stale nodes that are then
     * skipped.
     */
    private static final int SEARCH_NODES = 1024;
    /**
     * Nodes at this depth are not expanded, so a route has at most 48 steps.
     */
    private static final int MAX_STEPS = 48;
    /**
     * Each candidate cell must lie within this many blocks of start on every axis, which bounds
     * the search to a 49-block cube.
     */
    private static final int RADIUS = 24;

    private SoldatTunnelPlanner() {}

    /**
     * One move between standing cells; blocks lists the cells broken to make it and is empty for
     * jumps.
     */
    record Step(BlockPos from, BlockPos to, List<BlockPos> blocks) {}
    /**
     * blocks counts the distinct broken cells, ticks is the node cost plus a fixed 40, and
     * complete is false when exit is a frontier node short of the goal.
     */
    record Route(List<Step> steps, BlockPos exit, int blocks, double ticks, boolean complete) {}
    /**
     * removed and floors are immutable snapshots, copied for each child that changes them, so
     * sibling branches never see each other's breaks; score is cost plus estimate and orders the
     * queue.
     */
    private record Node(BlockPos feet, Node parent, Step step, Set<BlockPos> removed,
                        Set<BlockPos> floors, int depth, double cost, double score) {}

    /**
     * Returns null for a non-positive allowance, for a route that breaks nothing, or when no goal
     * or frontier node is found; allowance caps the blocks one route may break.
     */
    static Route plan(SoldatEntity soldier, Vec3 target, int allowance) {
        if (allowance <= 0) return null;
        BlockPos start = soldier.m_20183_();
        BlockPos goal = BlockPos.m_274446_(target);
        Level level = soldier.m_9236_();
        Map<BlockPos, Probe> probes = new HashMap<>();
        Map<BlockPos, Boolean> supported = new HashMap<>();
        // best keeps the lowest cost seen per feet cell, which lets stale queue entries and
        // costlier arrivals be pruned.
        Map<BlockPos, Double> best = new HashMap<>();
        // Equal scores fall back to the cheaper accumulated cost.
        PriorityQueue<Node> open =
            new PriorityQueue<>(Comparator.comparingDouble(Node::score).thenComparingDouble(Node::cost));
        // Floors under the soldier, its breach trail and grounded squad mates must never be broken.
        Set<BlockPos> initialFloors = new HashSet<>(); initialFloors.add(start.m_7495_());
        if (soldier.breachJob != null) {
            for (BlockPos step : soldier.breachJob.trail) initialFloors.add(step.m_7495_());
        }
        for (SoldatEntity ally : SoldatTactics.squad(soldier)) {
            if (ally.m_20096_()) initialFloors.add(ally.m_20183_().m_7495_());
        }
        open.add(new Node(start, null, null, Set.of(), Set.copyOf(initialFloors),
            0, 0, estimate(start, goal)));
        best.put(start, 0.0D);
        Node frontier = null; double frontierScore = Double.POSITIVE_INFINITY; int searched = 0;
        // searched is incremented on every removal, stale or not.
        while (!open.isEmpty() && searched++ < SEARCH_NODES) {
            Node current = open.remove();
            if (current.cost() > best.getOrDefault(current.feet(), Double.POSITIVE_INFINITY)) continue;
            // An exact arrival returns a complete route, though route still yields null if nothing
            // was broken on the way.
            if (current.feet().equals(goal)) return route(soldier, current, true);
            double distance = estimate(current.feet(), goal);
            double originDistance = estimate(start, goal);
            // A node becomes a frontier candidate only if it broke something, cut the estimate by
            // at least 192 (four horizontal blocks at 48 each), and its m_123331_ value to goal is
            // more than 4 below start's.
            if (!current.removed().isEmpty() && originDistance - distance >= 192.0D
                    && current.feet().m_123331_(goal) < start.m_123331_(goal) - 4.0D) {
                // Remaining estimate plus 15% of cost; e.g. estimate 96 and cost 200 score 126, so
                // lower is better.
                double score = distance + current.cost() * 0.15D;
                if (score < frontierScore) { frontier = current; frontierScore = score; }
            }
            // Once a node at depth 12 or more is dequeued and a frontier exists, the search stops
            // with a partial route if start's m_123331_ value to goal exceeds 400 or this node has
            // broken 24 or more blocks.
            if (current.depth() >= 12 && frontier != null
                    && (start.m_123331_(goal) > 400.0D || current.removed().size() >= 24)) {
                return route(soldier, frontier, false);
            }
            if (current.depth() >= MAX_STEPS) continue;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Height offsets tried: level, one down, two down, then one up.
                for (int dy : new int[] {0, -1, -2, 1}) {
                    BlockPos feet = current.feet().m_121945_(facing).m_7918_(0, dy, 0);
                    BlockPos ground = feet.m_7495_();
                    // Cells outside the RADIUS box are skipped, and so is a move whose ground this
                    // branch already broke.
                    if (Math.abs(feet.m_123341_() - start.m_123341_()) > RADIUS
                        || Math.abs(feet.m_123343_() - start.m_123343_()) > RADIUS
                        || Math.abs(feet.m_123342_() - start.m_123342_()) > RADIUS
                        || current.removed().contains(ground)) continue;
                    // The support result is cached per cell across all branches and does not
                    // reflect blocks a branch removed, which is why broken ground is rejected
                    // before this check.
                    boolean stable = supported.computeIfAbsent(ground, position -> level.m_46805_(position)
                        && level.m_6857_().m_61937_(position)
                        && level.m_6425_(position).m_76178_()
                        && level.m_8055_(position)
                            .m_60783_(level, position, Direction.UP));
                    if (!stable) continue;
                    // occupied lists, top first, current.m_6630_(2) when stepping up, then
                    // feet.m_6630_(h) for h from 2 to 1-dy, then feet.m_7494_() and feet; e.g.
                    // dy=-2 adds h=2 and h=3, while dy=0 and dy=1 add nothing in the loop.
                    LinkedHashSet<BlockPos> occupied = new LinkedHashSet<>();
                    if (dy > 0) occupied.add(current.feet().m_6630_(2));
                    for (int height = 2; height < 2 - dy; height++) occupied.add(feet.m_6630_(height));
                    occupied.add(feet.m_7494_()); occupied.add(feet);
                    List<BlockPos> breaches = new ArrayList<>();
                    // Base cost 5 per step plus 2 per block of height change; e.g. dy=-2 costs 9
                    // before any breaking.
                    double cost = current.cost() + 5.0D + Math.abs(dy) * 2.0D;
                    boolean passable = true;
                    for (BlockPos block : occupied) {
                        // Blocks this branch already broke are passable at no extra cost.
                        if (current.removed().contains(block)) continue;
                        Probe probe = probes.computeIfAbsent(block, position ->
                            probe(soldier, position));
                        // A disallowed probe, or a solid block that is one of this branch's
                        // protected floors, rejects the whole move.
                        if (!probe.allowed() || probe.solid() && current.floors().contains(block)) {
                            passable = false; break;
                        }
                        if (probe.solid()) { breaches.add(block); cost += probe.ticks(); }
                    }
                    // A two-block drop that also needs breaking is refused, and the allowance
                    // check adds new breaches to the blocks already removed.
                    if (dy == -2 && !breaches.isEmpty() || !passable
                            || current.removed().size() + breaches.size() > allowance
                            || cost >= best.getOrDefault(feet, Double.POSITIVE_INFINITY)) continue;
                    Set<BlockPos> removed = new HashSet<>(current.removed());
                    removed.addAll(breaches);
                    Set<BlockPos> floors = new HashSet<>(current.floors()); floors.add(ground);
                    // Recording the cost here makes any older queued node at feet stale once it is
                    // dequeued.
                    best.put(feet, cost);
                    open.add(new Node(feet, current, new Step(current.feet(), feet, List.copyOf(breaches)),
                        Set.copyOf(removed), Set.copyOf(floors), current.depth() + 1, cost,
                        cost + estimate(feet, goal)));
                }
            }
            // Jumps are tried only where SoldatTraversal.edge accepts the direction, spanning 2 to
            // 4 cells with the same height offsets as walking.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                if (!SoldatTraversal.edge(soldier, current.feet(), facing, current.removed())) continue;
                for (int span = 2; span <= 4; span++) {
                    for (int dy : new int[] {0, -1, -2, 1}) {
                        BlockPos feet = current.feet().m_5484_(facing, span).m_7918_(0, dy, 0);
                        if (Math.abs(feet.m_123341_() - start.m_123341_()) > RADIUS
                            || Math.abs(feet.m_123343_() - start.m_123343_()) > RADIUS
                            || Math.abs(feet.m_123342_() - start.m_123342_()) > RADIUS) continue;
                        var jump = SoldatTraversal.jump(soldier, current.feet(), feet, current.removed());
                        if (jump == null) continue;
                        // A jump costs its own ticks plus a flat 6.
                        double cost = current.cost() + jump.ticks() + 6.0D;
                        if (cost >= best.getOrDefault(feet, Double.POSITIVE_INFINITY)) continue;
                        Set<BlockPos> floors = new HashSet<>(current.floors()); floors.add(feet.m_7495_());
                        best.put(feet, cost);
                        // Jumps break nothing, so the parent's removed set is reused without
                        // copying.
                        open.add(new Node(feet, current, new Step(current.feet(), feet, List.of()),
                            current.removed(), Set.copyOf(floors), current.depth() + 1, cost,
                            cost + estimate(feet, goal)));
                    }
                }
            }
        }
        // When the queue empties or the node cap is hit, the best frontier is used if one exists.
        return frontier == null ? null : route(soldier, frontier, false);
    }

    private static Route route(SoldatEntity soldier, Node node, boolean complete) {
        // Routes that break nothing are discarded, so plan returns null for a goal that can be
        // reached by walking alone.
        if (node.removed().isEmpty()) return null;
        List<Step> steps = new ArrayList<>();
        // Parent links are followed back to the root, which has no step, and then reversed into
        // start-to-exit order.
        for (Node current = node; current.parent() != null; current = current.parent()) {
            steps.add(current.step());
        }
        Collections.reverse(steps);
        // Permission is checked only on the final removed set, and one refused block discards the
        // whole route.
        for (BlockPos block : node.removed()) if (!SoldatBreaching.permitted(soldier, block)) return null;
        return new Route(List.copyOf(steps), node.feet(), node.removed().size(),
            node.cost() + 40.0D, complete);
    }

    /** Finds a walkable path to a cell at least {@code radius} away from the hazard. */
    static Path withdrawal(SoldatEntity soldier, BlockPos start, Vec3 hazard, double radius,
                           BreachCharge except) {
        return withdrawal(soldier, start, hazard, radius, except, radius, position -> true);
    }

    /** Finds a walkable path to a position the charge's blast is judged safe at. */
    static Path withdrawalForCharge(SoldatEntity soldier, BlockPos start, Vec3 hazard, BreachCharge except) {
        return withdrawal(soldier, start, hazard, BreachCharge.RETREAT_DISTANCE, except, 27.5D,
            position -> BreachCharge.safePosition(soldier, hazard, position));
    }

    private static Path withdrawal(SoldatEntity soldier, BlockPos start, Vec3 hazard, double radius,
                                   BreachCharge except, double searchRadius,
                                   Predicate<Vec3> safeGoal) {
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        Map<BlockPos, Boolean> supported = new HashMap<>();
        open.add(start); parent.put(start, start);
        // reach bounds m_123333_ from start at twice searchRadius rounded up, with a minimum of
        // 24; e.g. 27.5 rounds up to 28 and gives 56.
        int reach = Math.max(24, (int) Math.ceil(searchRadius) * 2);
        // The limit is six times searchRadius squared, clamped to 1024..8192; e.g. 27.5 gives
        // ceil(4537.5) = 4538.
        int searchLimit = Math.min(8192, Math.max(1024, (int) Math.ceil(searchRadius * searchRadius * 6.0D)));
        int searched = 0;
        while (!open.isEmpty() && searched++ < searchLimit) {
            BlockPos current = open.remove();
            // Because the search is breadth-first and start is excluded, the first qualifying cell
            // found has the fewest steps under this move model.
            if (!current.equals(start) && Vec3.m_82539_(current).m_82557_(hazard) >= radius * radius
                    && safeGoal.test(Vec3.m_82539_(current))) {
                List<net.minecraft.world.level.pathfinder.Node> nodes = new ArrayList<>();
                // Start maps to itself in parent, so the walk stops there and start is appended
                // separately before reversing.
                for (BlockPos cursor = current; !cursor.equals(start); cursor = parent.get(cursor)) {
                    nodes.add(new net.minecraft.world.level.pathfinder.Node(cursor.m_123341_(), cursor.m_123342_(),
                        cursor.m_123343_()));
                }
                nodes.add(new net.minecraft.world.level.pathfinder.Node(start.m_123341_(), start.m_123342_(),
                    start.m_123343_()));
                Collections.reverse(nodes);
                return new Path(nodes, current, true);
            }
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (int dy : new int[] {0, 1, -1, -2}) {
                    BlockPos feet = current.m_121945_(facing).m_7918_(0, dy, 0);
                    // A cell already in parent has been reached, and the standing test is cached
                    // per cell.
                    if (parent.containsKey(feet) || feet.m_123333_(start) > reach
                            || !supported.computeIfAbsent(feet, position ->
                                SoldatBreaching.standing(soldier, position))) continue;
                    boolean clear = true;
                    // These are the same body cells above height 1 that plan probes, but here they
                    // must be clear, because nothing is broken during withdrawal.
                    if (dy > 0 && !clear(soldier, current.m_6630_(2))) clear = false;
                    for (int height = 2; height < 2 - dy; height++) {
                        if (!clear(soldier, feet.m_6630_(height))) clear = false;
                    }
                    // Cells judged dangerous by a source other than except are never entered.
                    if (!clear || SoldatBreaching.dangerousOther(soldier.m_9236_(),
                            Vec3.m_82539_(feet), except)) continue;
                    parent.put(feet, current); open.add(feet);
                }
            }
        }
        return null;
    }

    private static boolean clear(SoldatEntity soldier, BlockPos feet) {
        return soldier.m_9236_().m_46805_(feet)
            && soldier.m_9236_().m_6425_(feet).m_76178_()
            && soldier.m_9236_().m_8055_(feet)
                .m_60812_(soldier.m_9236_(), feet).m_83281_();
    }

    private static double estimate(BlockPos feet, BlockPos goal) {
        // Horizontal offset weighs 48 per block and vertical 24; e.g. dx 3, dz 1, dy 2 gives 4*48
        // + 2*24 = 240.
        return (Math.abs(feet.m_123341_() - goal.m_123341_()) + Math.abs(feet.m_123343_() - goal.m_123343_())) * 48.0D
            + Math.abs(feet.m_123342_() - goal.m_123342_()) * 24.0D;
    }

    private record Probe(boolean allowed, boolean solid, double ticks) {}
    private static Probe probe(SoldatEntity soldier, BlockPos block) {
        Level level = soldier.m_9236_();
        // A cell failing these checks is disallowed and not solid, so plan rejects any move
        // through it.
        if (!level.m_46805_(block) || !level.m_6857_().m_61937_(block)
                || !level.m_6425_(block).m_76178_()) return new Probe(false, false, 0.0D);
        BlockState state = level.m_8055_(block);
        if (state.m_60812_(level, block).m_83281_()) return new Probe(true, false, 0.0D);
        // Protected blocks are reported as solid but disallowed, so they are never broken.
        boolean protectedBlock = state.m_155947_()
            || state.m_60800_(level, block) < 0.0F
            || !state.canEntityDestroy(level, block, soldier);
        if (protectedBlock) return new Probe(false, true, 0.0D);
        // Refuse blocks next to unloaded space or fluid the soldier cannot manage.
        for (Direction face : Direction.values()) {
            BlockPos neighbor = block.m_121945_(face);
            if (level.m_46805_(neighbor) && (level.m_6425_(neighbor).m_76178_()
                    || SoldatEngineer.manageable(level.m_6425_(neighbor)))) continue;
            return new Probe(false, true, 0.0D);
        }
        // The multiplier is 100 when the state's first test holds and PICK's test fails, otherwise
        // 30.
        float multiplier = state.m_60834_() && !PICK.m_41735_(state)
            ? 100.0F : 30.0F;
        // e.g. a value of 1.5 with multiplier 30 and PICK.m_41691_ of 6 gives 1.5*30/6 + 12 = 19.5
        // ticks; the divisor never drops below 1.
        double ticks = state.m_60800_(level, block) * multiplier
            / Math.max(1.0F, PICK.m_41691_(state)) + 12.0F;
        return new Probe(true, true, ticks);
    }
}
