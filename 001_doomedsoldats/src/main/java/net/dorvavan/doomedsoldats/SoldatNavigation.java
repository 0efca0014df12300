/*
 * Extends ground path navigation for SoldatEntity so that its paths can include climbs and gap
 * jumps. The nested Evaluator adds those jump targets as extra path neighbours, and
 * SoldatTraversal.jump and SoldatTraversal.edge decide which ones are allowed. On each per-tick
 * call the soldier's traversal.beforeNavigation runs first, and ground navigation is skipped while
 * it is flying or charging. When the next link of the path is a jump link, the soldier is steered
 * onto the launch block and only then asked to launch.
 */
package net.dorvavan.doomedsoldats;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

final class SoldatNavigation extends GroundPathNavigation {
    SoldatNavigation(Mob mob, Level level) { super(mob, level); }

    @Override
    protected PathFinder m_5532_(int range) {
        // Stores the custom Evaluator in the inherited field as well as giving it to the
        // PathFinder, so every neighbour query made while building paths adds the jump targets.
        f_26508_ = new Evaluator();
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, range);
    }
    @Override
    public void m_7638_() {
        SoldatEntity soldier = (SoldatEntity) f_26494_;
        soldier.traversal.beforeNavigation();
        if (soldier.traversal.flying() || soldier.traversal.charging()) return;
        super.m_7638_();
        // The rest of this method needs a path that is not finished and whose m_77399_ index is
        // above zero, because it reads the node just before that index.
        if (f_26496_ == null || f_26496_.m_77392_() || f_26496_.m_77399_() == 0) return;
        BlockPos from = f_26496_.m_77396_(f_26496_.m_77399_() - 1), to = f_26496_.m_77400_();
        // Links where both x and z change are diagonal steps, never jump links.
        if (from.m_123341_() != to.m_123341_() && from.m_123343_() != to.m_123343_()) return;
        int gap = Math.abs(from.m_123341_() - to.m_123341_()) + Math.abs(from.m_123343_() - to.m_123343_());
        // This filters out ordinary steps. For example, (0,64,0) to (1,65,0) has a gap of 1 and a
        // rise of 1 and is walked normally. (0,64,0) to (3,64,0) has a gap of 3, and (0,64,0) to
        // (1,66,0) rises 2, so both are treated as jumps.
        if (gap < 2 && to.m_123342_() - from.m_123342_() < 2) return;
        // A jump link: walk to the launch block first, then jump once standing on it.
        Vec3 launch = Vec3.m_82539_(from);
        // The soldier counts as standing on the launch block only when the horizontal offset is
        // within 0.3 (0.09 is 0.3 squared) and the height is within 0.1 of the block's y.
        if (soldier.m_20182_().m_82546_(launch).m_165925_() > .09 || Math.abs(soldier.m_20186_() - from.m_123342_()) > .1) {
            soldier.m_21566_().m_6849_(launch.f_82479_, launch.f_82480_, launch.f_82481_, Math.max(1.2, f_26497_));
        } else if (!soldier.traversal.launch(from, to)) ((SoldatTactics.CombatMoveControl)soldier.m_21566_()).halt();
    }

    /**
     * Returns false for every path type.
     */
    @Override
    public boolean m_264193_(BlockPathTypes type) { return false; }

    // Adds jump targets (climbs and gap jumps) as extra neighbours of each node.
    private static final class Evaluator extends WalkNodeEvaluator {
        /**
         * First takes the normal walking neighbours from super, then adds jump targets in each
         * horizontal direction. Climbs go 2 or 3 blocks up at 1 to 3 blocks out. Gap jumps,
         * offered only where edge allows one, go 2 to 4 blocks out at heights 0, -1, -2 or +1. A
         * mob that is not a SoldatEntity gets no extra neighbours.
         */
        @Override
        public int m_6065_(Node[] result, Node node) {
            int count = super.m_6065_(result, node);
            if (!(f_77313_ instanceof SoldatEntity soldier)) return count;
            BlockPos from = node.m_77288_();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                for (int dy : new int[]{2, 3}) for (int d = 1; d <= 3; d++) {
                    // Stops adding once the result array is full, so any later candidates are
                    // dropped.
                    if (count >= result.length) return count;
                    BlockPos to = from.m_5484_(direction, d).m_6630_(dy);
                    // A null result from jump means that this climb is not possible.
                    if (SoldatTraversal.jump(soldier, from, to, Set.of()) == null) continue;
                    Node neighbor = m_77349_(to); if (neighbor.f_77279_) continue;
                    // The target is marked walkable, and its cost is raised to at least 5 so the
                    // pathfinder prefers walking over climbing.
                    neighbor.f_77282_ = BlockPathTypes.WALKABLE; neighbor.f_77281_ = Math.max(neighbor.f_77281_, 5); result[count++] = neighbor;
                }
                // Gap jumps are only tried in directions where edge confirms there is a ledge to
                // leave from.
                if (!SoldatTraversal.edge(soldier, from, direction, Set.of())) continue;
                for (int d = 2; d <= 4; d++) for (int dy : new int[]{0, -1, -2, 1}) {
                    if (count >= result.length) return count;
                    BlockPos to = from.m_5484_(direction, d).m_7918_(0, dy, 0);
                    if (SoldatTraversal.jump(soldier, from, to, Set.of()) == null) continue;
                    Node neighbor = m_77349_(to); if (neighbor.f_77279_) continue;
                    // Gap jumps get a lower cost floor of 1.5, which makes them cheaper for the
                    // pathfinder than climbs.
                    neighbor.f_77282_ = BlockPathTypes.WALKABLE; neighbor.f_77281_ = Math.max(neighbor.f_77281_, 1.5f); result[count++] = neighbor;
                }
            }
            return count;
        }
    }
}
