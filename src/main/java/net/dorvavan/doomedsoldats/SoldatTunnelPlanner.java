/*
 * Plans a dig-and-jump route for a mob toward a goal, and separately finds a walking path away
 * from a hazard. plan runs a best-first search over foot positions. Each step is either a walk
 * that may need blocks broken or a jump checked by SoldatTraversal. Each node carries its own set
 * of blocks broken so far and floor positions that must stay intact, while per-position probes and
 * floor checks are cached once per call and shared by all branches. If the goal is not reached, a
 * frontier node that made enough progress can be returned as an incomplete Route. withdrawal runs
 * a breadth-first search and returns a vanilla Path to the first cell that is far enough from the
 * hazard and passes a safety predicate.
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class SoldatTunnelPlanner {
    /**
     * Reference tool whose checks in probe feed the break-time estimate for every block.
     */
    private static final ItemStack PICK = new ItemStack(Items.f_42395_);
    /**
     * Caps how many nodes one plan call pops from the queue, stale entries included.
     */
    private static final int SEARCH_NODES = 1024;
    /**
     * Depth cap for a branch; a quarter of it (12) is the depth after which a frontier route may
     * be returned early.
     */
    private static final int MAX_STEPS = 48;
    /**
     * Bounds each axis offset from the start cell. It also scales the frontier thresholds: RADIUS
     * * 8 = 192 of estimate progress, and 24 removed blocks.
     */
    private static final int RADIUS = 24;

    /**
     * One move of the route; blocks lists what must be broken for it and is empty for jumps.
     */
    record Step(BlockPos from, BlockPos to, List<BlockPos> blocks) {}
    /**
     * exit is the final foot position, blocks is the number of distinct blocks removed, ticks is
     * path cost plus 40, and complete is true only when the exact target cell was reached.
     */
    record Route(List<Step> steps, BlockPos exit, int blocks, double ticks, boolean complete) {}
    /**
     * allowed false rules the cell out; solid true means it must be broken, taking ticks.
     */
    private record Probe(boolean allowed, boolean solid, double ticks) {}

    /**
     * removed accumulates every block broken along this branch and floors every position the
     * branch stands on or must keep; score is cost plus estimate to the target.
     */
    private record Node(BlockPos feet, Node parent, Step step, Set<BlockPos> removed, Set<BlockPos> floors,
                        int depth, double cost, double score) {}

    private SoldatTunnelPlanner() {
    }

    /**
     * Keeps intact the floor cell under each breach-job trail position and under each squad member
     * that passes the m_20096_ check, so a new tunnel does not dig those out; no cells are
     * avoided.
     */
    static Route plan(SoldatEntity soldier, Vec3 goal, int allowance) {
        Set<BlockPos> retainedFloors = new HashSet<>();
        if (soldier.breachJob != null) {
            for (BlockPos step : soldier.breachJob.trail) retainedFloors.add(step.m_7495_());
        }
        for (SoldatEntity ally : SoldatTactics.squad(soldier)) {
            if (ally.m_20096_()) retainedFloors.add(ally.m_20183_().m_7495_());
        }
        return plan(soldier, goal, allowance, retainedFloors, Set.of());
    }

    /**
     * Returns null when allowance (the most blocks the whole route may break) is zero or less,
     * when the search finds nothing, or when route rejects the result.
     */
    static Route plan(Mob soldier, Vec3 goal, int allowance, Set<BlockPos> retained, Set<BlockPos> avoid) {
        if (allowance <= 0) return null;
        BlockPos start = soldier.m_20183_();
        BlockPos target = BlockPos.m_274446_(goal);
        Level world = soldier.m_9236_();
        Map<BlockPos, Probe> probes = new HashMap<>();
        Map<BlockPos, Boolean> floors = new HashMap<>();
        Map<BlockPos, Double> best = new HashMap<>();
        // Lowest score first; equal scores prefer the cheaper node.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::score).thenComparingDouble(Node::cost));
        Set<BlockPos> retainedFloors = new HashSet<>(retained);
        // The start cell's floor is always kept, so the mob cannot plan to break what it stands
        // on.
        retainedFloors.add(start.m_7495_());
        open.add(new Node(start, null, null, Set.of(), Set.copyOf(retainedFloors), 0, 0, estimate(start, target)));
        best.put(start, 0.0);
        Node frontier = null;
        double frontierScore = Double.POSITIVE_INFINITY;
        for (int expanded = 0; !open.isEmpty() && expanded++ < SEARCH_NODES;) {
            Node node = open.remove();
            // The queue cannot lower a key, so superseded entries stay in it and are skipped here.
            // best is keyed by position only, so a cheaper branch with a different removed set
            // replaces a dearer one.
            if (node.cost() > best.getOrDefault(node.feet(), Double.POSITIVE_INFINITY)) continue;
            if (node.feet().equals(target)) return route(soldier, node, true);
            double remaining = estimate(node.feet(), target);
            // A frontier candidate must have broken something and cut the estimate by at least
            // 192, for example four horizontal columns at 48 each. By the m_123331_ measure it
            // must also lie more than 4 nearer the target than the start. Among candidates,
            // remaining distance counts far more than cost, which is weighted by 0.15.
            if (!node.removed().isEmpty() && estimate(start, target) - remaining >= RADIUS * 8
                    && node.feet().m_123331_(target) < start.m_123331_(target) - 4 && remaining + node.cost() * 0.15 < frontierScore) {
                frontier = node;
                frontierScore = remaining + node.cost() * 0.15;
            }
            // Once a branch is 12 deep and a frontier exists, the search stops early when the
            // start is over 400 from the target by that measure or this branch has broken at least
            // 24 blocks.
            if (node.depth() >= MAX_STEPS / 4 && frontier != null
                    && (start.m_123331_(target) > 400.0D || node.removed().size() >= RADIUS)) return route(soldier, frontier, false);
            // Nodes at the depth cap were already tested as target and frontier, but they are not
            // expanded.
            if (node.depth() >= MAX_STEPS) continue;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Offsets tried: level, down one, down two, up one.
                for (int dy : new int[] {0, -1, -2, 1}) {
                    BlockPos next = node.feet().m_121945_(direction).m_7918_(0, dy, 0);
                    BlockPos floor = next.m_7495_();
                    // Keeps within the cube around the start, and never stands on a block this
                    // branch has broken.
                    if (Math.abs(next.m_123341_() - start.m_123341_()) > RADIUS
                            || Math.abs(next.m_123343_() - start.m_123343_()) > RADIUS
                            || Math.abs(next.m_123342_() - start.m_123342_()) > RADIUS || node.removed().contains(floor)) continue;
                    // Floor results depend only on the world, so they are cached once per position
                    // for the whole search.
                    boolean supported = floors.computeIfAbsent(floor, p -> world.m_46805_(p)
                            && world.m_6857_().m_61937_(p) && world.m_6425_(p).m_76178_()
                            && world.m_8055_(p).m_60783_(world, p, Direction.UP));
                    if (!supported) continue;
                    // Cells that must be open for the move, in order and without duplicates. For
                    // dy=1 the cell at height 2 over the current feet comes first. For dy=-1 the
                    // loop adds height 2 over next, and for dy=-2 heights 2 and 3; for 0 and 1 it
                    // adds nothing.
                    LinkedHashSet<BlockPos> required = new LinkedHashSet<>();
                    if (dy > 0) required.add(node.feet().m_6630_(2));
                    for (int height = 2; height < 2 - dy; height++) required.add(next.m_6630_(height));
                    required.add(next.m_7494_());
                    required.add(next);
                    List<BlockPos> breaking = new ArrayList<>();
                    // Base move cost is 5 plus 2 per level changed; the break ticks of each solid
                    // cell are added below.
                    double cost = node.cost() + 5.0D + Math.abs(dy) * 2;
                    boolean allowed = true;
                    for (BlockPos block : required) {
                        // Blocks already broken earlier in this branch cost nothing again.
                        if (node.removed().contains(block)) continue;
                        if (avoid.contains(block)) { allowed = false; break; }
                        Probe probe = probes.computeIfAbsent(block, p -> probe(soldier, p));
                        // Rejects unbreakable cells, and solid cells that this branch relies on as
                        // floor.
                        if (!probe.allowed() || probe.solid() && node.floors().contains(block)) { allowed = false; break; }
                        if (probe.solid()) {
                            breaking.add(block);
                            cost += probe.ticks();
                        }
                    }
                    // A two-level drop is only allowed through open space. The allowance counts
                    // the whole branch, not one step, and the move must beat the best cost known
                    // for next.
                    if (dy == -2 && !breaking.isEmpty() || !allowed
                            || node.removed().size() + breaking.size() > allowance
                            || cost >= best.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                    // Fresh copies keep sibling branches from sharing mutable sets; nodes hold
                    // immutable copies only.
                    Set<BlockPos> removed = new HashSet<>(node.removed());
                    removed.addAll(breaking);
                    Set<BlockPos> support = new HashSet<>(node.floors());
                    // The new floor joins the kept set, so later steps of this branch will not
                    // break it.
                    support.add(floor);
                    best.put(next, cost);
                    open.add(new Node(next, node, new Step(node.feet(), next, List.copyOf(breaking)), Set.copyOf(removed),
                            Set.copyOf(support), node.depth() + 1, cost, cost + estimate(next, target)));
                }
            }
            // Jumps are tried only where SoldatTraversal.edge accepts the direction. They reach 2
            // to 4 cells out, break nothing and reuse the parent's removed set unchanged.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (!SoldatTraversal.edge(soldier, node.feet(), direction, node.removed())) continue;
                for (int span = 2; span <= 4; span++) {
                    for (int dy : new int[] {0, -1, -2, 1}) {
                        BlockPos next = node.feet().m_5484_(direction, span).m_7918_(0, dy, 0);
                        if (Math.abs(next.m_123341_() - start.m_123341_()) > RADIUS
                                || Math.abs(next.m_123343_() - start.m_123343_()) > RADIUS
                                || Math.abs(next.m_123342_() - start.m_123342_()) > RADIUS) continue;
                        SoldatTraversal.Jump jump = SoldatTraversal.jump(soldier, node.feet(), next, node.removed());
                        if (jump == null) continue;
                        // A flat 6 is added on top of the jump's own ticks.
                        double cost = node.cost() + jump.ticks() + 6.0D;
                        if (cost >= best.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                        Set<BlockPos> support = new HashSet<>(node.floors());
                        support.add(next.m_7495_());
                        best.put(next, cost);
                        open.add(new Node(next, node, new Step(node.feet(), next, List.of()), node.removed(),
                                Set.copyOf(support), node.depth() + 1, cost, cost + estimate(next, target)));
                    }
                }
            }
        }
        // Reached when the queue empties or the node cap runs out.
        return frontier == null ? null : route(soldier, frontier, false);
    }

    private static Route route(Mob soldier, Node node, boolean complete) {
        // A route that breaks no block gives null, even when it reaches the target.
        if (node.removed().isEmpty()) return null;
        List<Step> steps = new ArrayList<>();
        // The root node has no step, so the walk stops before it; the steps are then reversed to
        // start-first order.
        for (Node cursor = node; cursor.parent() != null; cursor = cursor.parent()) steps.add(cursor.step());
        Collections.reverse(steps);
        // Permission is checked only here, once per removed block of the chosen node; any refusal
        // drops the whole route.
        for (BlockPos block : node.removed()) if (!SoldatBreaching.permitted(soldier, block)) return null;
        return new Route(List.copyOf(steps), node.feet(), node.removed().size(), node.cost() + 40.0D, complete);
    }

    /**
     * The search range equals the required distance, and every far-enough cell counts as safe.
     */
    static Path withdrawal(SoldatEntity soldier, BlockPos start, Vec3 hazard, double distance, BreachCharge except) {
        return withdrawal(soldier, start, hazard, distance, except, distance, point -> true);
    }

    /**
     * Needs RETREAT_DISTANCE from the hazard, sizes the search for 27.5 and requires
     * BreachCharge.safePosition.
     */
    static Path withdrawalForCharge(SoldatEntity soldier, BlockPos start, Vec3 hazard, BreachCharge except) {
        return withdrawal(soldier, start, hazard, BreachCharge.RETREAT_DISTANCE, except, 27.5D,
                point -> BreachCharge.safePosition(soldier, hazard, point));
    }

    private static Path withdrawal(SoldatEntity soldier, BlockPos start, Vec3 hazard, double distance, BreachCharge except,
                                   double searchDistance, Predicate<Vec3> safe) {
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Map<BlockPos, BlockPos> parents = new HashMap<>();
        Map<BlockPos, Boolean> standing = new HashMap<>();
        open.add(start);
        // parents doubles as the visited set; start maps to itself, and that self-link ends the
        // path walk below.
        parents.put(start, start);
        // For 27.5: radius is 28 * 2 = 56 and the node limit is ceil(756.25 * 6) = 4538, which
        // lies inside [1024, 8192]. For a distance of 5: the radius stays 24 and the limit is
        // raised to 1024.
        int searchRadius = Math.max(24, (int) Math.ceil(searchDistance) * 2);
        for (int expanded = 0, nodeLimit = Math.min(8192,
                Math.max(1024, (int) Math.ceil(searchDistance * searchDistance * 6))); !open.isEmpty() && expanded++ < nodeLimit;) {
            BlockPos cell = open.remove();
            // The start cell never counts, even when it is already far enough away.
            if (!cell.equals(start) && Vec3.m_82539_(cell).m_82557_(hazard) >= distance * distance
                    && safe.test(Vec3.m_82539_(cell))) {
                List<net.minecraft.world.level.pathfinder.Node> nodes = new ArrayList<>();
                for (BlockPos p = cell; !p.equals(start); p = parents.get(p))
                    nodes.add(new net.minecraft.world.level.pathfinder.Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
                nodes.add(new net.minecraft.world.level.pathfinder.Node(start.m_123341_(), start.m_123342_(), start.m_123343_()));
                Collections.reverse(nodes);
                return new Path(nodes, cell, true);
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Same headroom rules as plan, but neighbours are tried in the order level, up,
                // down one, down two.
                for (int dy : new int[] {0, 1, -1, -2}) {
                    BlockPos next = cell.m_121945_(direction).m_7918_(0, dy, 0);
                    // Skips visited cells, cells beyond searchRadius from start by m_123333_, and
                    // non-standing spots (cached per cell). Stepping up also needs the cell at
                    // height 2 over the current one to be clear.
                    if (parents.containsKey(next) || next.m_123333_(start) > searchRadius
                            || !standing.computeIfAbsent(next, spot -> SoldatBreaching.standing(soldier, spot))
                            || dy > 0 && !clear(soldier, cell.m_6630_(2))) continue;
                    boolean headroom = true;
                    for (int height = 2; height < 2 - dy; height++)
                        if (!clear(soldier, next.m_6630_(height))) headroom = false;
                    // Cells rejected here are not marked visited, so they may be tested again from
                    // another neighbour.
                    if (headroom && !SoldatBreaching.dangerousOther(soldier.m_9236_(), Vec3.m_82539_(next), except)) {
                        parents.put(next, cell);
                        open.add(next);
                    }
                }
            }
        }
        return null;
    }

    private static boolean clear(SoldatEntity soldier, BlockPos pos) {
        // True only when all three world queries pass; probe uses the same shape query to treat a
        // cell as open.
        return soldier.m_9236_().m_46805_(pos) && soldier.m_9236_().m_6425_(pos).m_76178_()
                && soldier.m_9236_().m_8055_(pos).m_60812_(soldier.m_9236_(), pos).m_83281_();
    }

    private static double estimate(BlockPos from, BlockPos to) {
        // Horizontal offsets weigh 48 per block and vertical 24, far above the base step cost of
        // 5, so the search favours progress over cheapness. Example: an offset of (3, 0, 4) gives
        // 7 * 48 = 336.
        return (Math.abs(from.m_123341_() - to.m_123341_()) + Math.abs(from.m_123343_() - to.m_123343_())) * 48
                + Math.abs(from.m_123342_() - to.m_123342_()) * 24;
    }

    private static Probe probe(Mob soldier, BlockPos pos) {
        Level world = soldier.m_9236_();
        // Cells failing any of these three world queries can be neither passed nor broken.
        if (!world.m_46805_(pos) || !world.m_6857_().m_61937_(pos) || !world.m_6425_(pos).m_76178_())
            return new Probe(false, false, 0.0D);
        BlockState state = world.m_8055_(pos);
        if (state.m_60812_(world, pos).m_83281_()) return new Probe(true, false, 0.0D);
        // Blocks failing any of these three checks are solid but cannot be broken. This includes a
        // negative m_60800_ value, which otherwise scales the break time.
        if (state.m_155947_() || state.m_60800_(world, pos) < 0.0F || !state.canEntityDestroy(world, pos, soldier))
            return new Probe(false, true, 0.0D);
        for (Direction dir : Direction.values()) {
            BlockPos adjacent = pos.m_121945_(dir);
            // Refuses cells next to an unloaded position or next to fluid that
            // SoldatEngineer.manageable rejects.
            if (!world.m_46805_(adjacent) || !world.m_6425_(adjacent).m_76178_()
                    && !SoldatEngineer.manageable(world.m_6425_(adjacent))) return new Probe(false, true, 0.0D);
        }
        // The divisor is 100 when the state's m_60834_ flag is set and PICK's check fails,
        // otherwise 30.
        float divisor = state.m_60834_() && !PICK.m_41735_(state) ? 100.0F : 30.0F;
        // Example: a value of 1.5 with divisor 30 and PICK speed 1 gives 1.5 * 30 / 1 + 12 = 57
        // ticks; speeds below 1 are raised to 1.
        double ticks = state.m_60800_(world, pos) * divisor / Math.max(1.0F, PICK.m_41691_(state)) + 12.0F;
        return new Probe(true, true, ticks);
    }
}
