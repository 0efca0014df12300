/*
 * Ground navigation for soldats. Its node evaluator adds jump destinations alongside the normal
 * walking neighbours, and its per-tick update hands multi-block leaps to the soldier's traversal
 * object. m_7638_ first calls traversal.beforeNavigation. It skips path following while traversal
 * is flying or charging. After the vanilla step, it checks whether the next path segment is a
 * leap; if so, the soldier walks to the launch block and then asks traversal to launch. The
 * Evaluator only proposes a jump node when SoldatTraversal.jump accepts it.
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
    @Override protected PathFinder m_5532_(int range) {
        // The evaluator is stored in f_26508_ before the PathFinder is built, so the navigation
        // and the finder use the same Evaluator instance.
        this.f_26508_ = new Evaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, range);
    }
    @Override public void m_7638_() {
        // Precondition: the navigated mob must be a SoldatEntity, or this cast throws
        // ClassCastException.
        SoldatEntity soldier = (SoldatEntity)this.f_26494_;
        soldier.traversal.beforeNavigation();
        if (soldier.traversal.flying() || soldier.traversal.charging()) return;
        super.m_7638_();
        // A null path, an m_77392_() path, or index 0 all return, because the segment below needs
        // the node before the current one.
        if (this.f_26496_ == null || this.f_26496_.m_77392_() || this.f_26496_.m_77399_() == 0) return;
        BlockPos from = this.f_26496_.m_77396_(this.f_26496_.m_77399_() - 1);
        BlockPos to = this.f_26496_.m_77400_();
        // Only segments along one horizontal axis can be leaps; any segment that changes both x
        // and z is left to vanilla movement.
        if (from.m_123341_() != to.m_123341_() && from.m_123343_() != to.m_123343_()) return;
        int span = Math.abs(from.m_123341_() - to.m_123341_()) + Math.abs(from.m_123343_() - to.m_123343_());
        // A leap is a horizontal span of at least 2 or a rise of at least 2. Example:
        // (0,64,0)→(0,64,3) has span 3 and is a leap, while (0,64,0)→(1,65,0) has span 1 and rise
        // 1 and is an ordinary step. Drops never count through the rise term.
        if (span < 2 && to.m_123342_() - from.m_123342_() < 2) return;
        // Walk to the launch block first, then hand the leap over to the traversal logic
        Vec3 launch = Vec3.m_82539_(from);
        // The soldier counts as positioned once the launch offset is at most 0.09 by m_165925_ and
        // within 0.1 vertically. Until then it steers at no less than speed 1.2.
        if (soldier.m_20182_().m_82546_(launch).m_165925_() > 0.09D || Math.abs(soldier.m_20186_() - from.m_123342_()) > 0.1D) this.f_26494_.m_21566_().m_6849_(launch.f_82479_, launch.f_82480_, launch.f_82481_, Math.max(1.2D, this.f_26497_));
        else if (!soldier.traversal.launch(from, to)) ((SoldatTactics.CombatMoveControl)soldier.m_21566_()).halt();
    }
    /**
     * Returns false for every BlockPathTypes value.
     */
    @Override public boolean m_264193_(BlockPathTypes type) { return false; }

    static final class Evaluator extends WalkNodeEvaluator {
        @Override public int m_6065_(Node[] result, Node origin) {
            // Vanilla neighbours come first; extra jump nodes are appended after index `count`.
            int count = super.m_6065_(result, origin);
            // Only soldats and Alice get jump nodes; every other mob sees plain walking
            // neighbours.
            if (!(this.f_77313_ instanceof SoldatEntity) && !(this.f_77313_ instanceof AliceEntity)) return count;
            Mob soldier = this.f_77313_;
            BlockPos from = origin.m_77288_();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Climb candidates: 2 rises × 3 distances give 6 targets per horizontal direction.
                for (int rise : new int[]{2, 3}) for (int distance : new int[]{1, 2, 3}) {
                    // Stops as soon as the result array is full, so late candidates are dropped
                    // rather than overflowing.
                    if (count >= result.length) return count;
                    BlockPos to = from.m_5484_(dir, distance).m_6630_(rise);
                    if (SoldatTraversal.jump(soldier, from, to, Set.of()) == null) continue;
                    Node node = this.m_77349_(to);
                    if (node.f_77279_) continue;
                    node.f_77282_ = BlockPathTypes.WALKABLE;
                    // Climb nodes get an f_77281_ of at least 5.0, compared with 1.5 for the gap
                    // jumps below.
                    node.f_77281_ = Math.max(node.f_77281_, 5.0F);
                    result[count++] = node;
                }
                // Gap jumps are only tried in directions where SoldatTraversal.edge succeeds from
                // this node.
                if (!SoldatTraversal.edge(soldier, from, dir, Set.of())) continue;
                // 3 distances × 4 height offsets give 12 candidates, tried at dy 0, −1, −2, then
                // +1 for each distance.
                for (int distance = 2; distance <= 4; distance++) for (int dy : new int[]{0, -1, -2, 1}) {
                    if (count >= result.length) return count;
                    BlockPos to = from.m_5484_(dir, distance).m_7918_(0, dy, 0);
                    if (SoldatTraversal.jump(soldier, from, to, Set.of()) == null) continue;
                    Node node = this.m_77349_(to);
                    if (node.f_77279_) continue;
                    node.f_77282_ = BlockPathTypes.WALKABLE;
                    node.f_77281_ = Math.max(node.f_77281_, 1.5F);
                    result[count++] = node;
                }
            }
            return count;
        }
    }
}
