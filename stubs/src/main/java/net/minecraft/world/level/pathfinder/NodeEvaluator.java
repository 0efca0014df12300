// Stand-in for net.minecraft.world.level.pathfinder.NodeEvaluator (Minecraft 1.20.1): gives a path search its
// nodes and each node's neighbours for one mob.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class NodeEvaluator {
    protected Level level;
    protected Mob f_77313_;
    protected final Map<Long, Node> nodes = new HashMap<>();
    protected int entityWidth;
    protected int entityHeight;
    protected int entityDepth;
    protected boolean canPassDoors;

    /**
     * Takes a live Level, where vanilla takes a PathNavigationRegion snapshot of nearby chunks.
     */
    public void m_6028_(Level region, Mob mob) {
        level = region;
        f_77313_ = mob;
        nodes.clear();
        entityWidth = Mth.m_14143_(mob.m_20205_() + 1.0F);
        entityHeight = Mth.m_14143_(mob.m_20206_() + 1.0F);
        entityDepth = entityWidth;
    }

    public void m_6802_() {
        level = null;
        f_77313_ = null;
    }

    protected Node m_77349_(BlockPos pos) { return m_5676_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }

    protected Node m_5676_(int x, int y, int z) {
        return nodes.computeIfAbsent(Node.key(x, y, z), k -> new Node(x, y, z));
    }

    public abstract Node m_7171_();

    public Target m_7568_(double x, double y, double z) {
        return new Target(m_5676_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)));
    }

    public abstract int m_6065_(Node[] result, Node origin);

    public void m_77351_(boolean value) { canPassDoors = value; }

}
