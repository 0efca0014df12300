// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (Minecraft 1.20.1): runs goals by priority, a
// higher-priority goal taking over the flags a lower one holds.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean m_8036_() { return false; }
    });
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    /**
     * Vanilla also stops and skips goals whose flags are disabled; this stub has no disabled
     * flags.
     */
    public void m_25373_() {
        List<WrappedGoal> goals = List.copyOf(availableGoals);
        for (WrappedGoal w : goals)
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal w : goals) {
            if (w.m_7620_() || !replaceable(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.m_7684_()) {
                lockedFlags.getOrDefault(flag, NO_GOAL).m_8041_();
                lockedFlags.put(flag, w);
            }
            w.m_8056_();
        }
        m_186081_(true);
    }

    public void m_186081_(boolean tickAll) {
        for (WrappedGoal w : List.copyOf(availableGoals))
            if (w.m_7620_() && (tickAll || w.m_183429_())) w.m_8037_();
    }

    private boolean replaceable(WrappedGoal w) {
        for (Goal.Flag flag : w.m_7684_()) if (!lockedFlags.getOrDefault(flag, NO_GOAL).m_26002_(w)) return false;
        return true;
    }
}
