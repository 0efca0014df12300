/*
 * Keeps one soldier away from heat and from primed TNT or TNT minecarts. Blasts are gathered once
 * per level and shared through a per-level cache for up to four ticks, with each blast point
 * pushed ahead along the entity's horizontal motion. Danger at a point adds up each nearby blast,
 * weighted by closeness, by how many of three body heights it can see, and by a short fuse. When
 * the soldier is hot or in danger, tick() takes over its movement and returns true, and the caller
 * is expected to skip its normal behaviour.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SoldatHazards {
    /**
     * The radius is 8 for primed TNT and 12 for a minecart. The point is where the blast is
     * expected, not where the entity is now.
     */
    record Blast(int entityId, Vec3 point, int fuse, double radius) {}
    private record Frame(long tick, List<Blast> blasts) {}
    /**
     * The cache is keyed weakly by level and shared by every soldier in that level.
     */
    private static final Map<ServerLevel, Frame> FRAMES = new WeakHashMap<>();
    private final SoldatEntity soldier;
    /**
     * Both fields are deadlines measured on the soldier's own tick counter: when to replan a
     * route, and when heat relief may be granted again.
     */
    private int nextRoute, heatReady;
    private Vec3 retreat;
    private boolean escaping;
    SoldatHazards(SoldatEntity soldier) { this.soldier = soldier; }
    /**
     * Only the remaining cooldown is stored, never below 0, because the tick counter does not
     * continue across a save.
     */
    void save(CompoundTag tag) { tag.m_128405_("HeatRecovery", Math.max(0, heatReady-soldier.f_19797_)); }
    /**
     * A loaded cooldown is clamped to 0..600 ticks.
     */
    void load(CompoundTag tag) { heatReady = soldier.f_19797_ + Math.max(0, Math.min(600, tag.m_128451_("HeatRecovery"))); }

    // Primed TNT and TNT minecarts per level, cached for a few ticks; points are pushed ahead along horizontal motion
    static List<Blast> blasts(ServerLevel level) { long now = level.m_46467_(); var frame = FRAMES.get(level); if (frame != null && now-frame.tick() < 4) return frame.blasts(); var out = new ArrayList<Blast>(); for (var entity : level.m_8583_()) { int fuse; double radius = 8; if (entity instanceof PrimedTnt tnt) fuse = tnt.m_32100_(); else if (entity instanceof MinecartTNT cart && cart.m_38695_()) { fuse = cart.m_38694_(); radius = 12; } else continue; Vec3 lead = entity.m_20184_().m_82542_(1,0,1).m_82490_(Math.min(8, Math.max(0, fuse))); out.add(new Blast(entity.m_19879_(), entity.m_20182_().m_82549_(lead).m_82520_(0,.4,0), fuse, radius)); } var result = List.copyOf(out); FRAMES.put(level, new Frame(now, result)); return result; }
    // Danger grows with proximity, the number of unblocked lines to the body and a shorter fuse
    private double danger(Vec3 point, List<Blast> blasts) { double danger = 0; for (var blast : blasts) { double distance = point.m_82554_(blast.point()); if (distance > blast.radius()+2) continue; int lanes = 0; for (double height : new double[]{.25,1,1.75}) { var hit = soldier.m_9236_().m_45547_(new ClipContext(blast.point(), point.m_82520_(0,height,0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier)); if (hit.m_6662_() == HitResult.Type.MISS) lanes++; } double exposure = lanes == 0 ? .08 : lanes; danger += Math.max(0, blast.radius()+2-distance) * exposure * Math.max(1, 3-blast.fuse()/30.0); } return danger; }

    boolean tick(LivingEntity target) {
        ServerLevel level = (ServerLevel) soldier.m_9236_(); boolean hot = soldier.m_20077_();
        // Grants a 120-tick effect while hot, at most once per 600 ticks.
        if (hot && soldier.f_19797_ >= heatReady) { heatReady = soldier.f_19797_ + 600; soldier.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 120, 0, false, true)); }
        // Ignores blasts whose entity is gone or whose point is more than 24 blocks away.
        List<Blast> blasts = blasts(level).stream().filter(blast -> level.m_6815_(blast.entityId()) != null && soldier.m_20238_(blast.point()) < 576).toList();
        double current = danger(soldier.m_20182_(), blasts);
        // Below .5 danger and not hot, the soldier is considered safe and the escape state is
        // cleared.
        if (!hot && current < .5) { escaping = false; retreat = null; return false; }
        // The soldier is interrupted only on the tick it starts escaping.
        if (!escaping) { escaping = true; nextRoute = 0; soldier.interruptForDanger(); }
        // A flying soldier keeps the escaping flag but is not steered.
        if (soldier.traversal.flying()) return false;
        // Replans every 10 ticks. It samples 12 angles on rings of 3, 6 and 10 blocks at four
        // heights, with the angles offset by entity id so that soldiers spread out. A spot scores
        // its danger plus .035 per block of distance, minus 20 when hot, plus 2 for each ally
        // within 2 blocks. Only spots scoring below the current danger are kept; for example, a
        // safe spot 6 blocks away scores .21.
        if (soldier.f_19797_ >= nextRoute) { nextRoute = soldier.f_19797_+10; Path best = null; Vec3 point = null; var safe = new ArrayList<Escape>(); var allies = SoldatTactics.squad(soldier);
            // Sample rings of standing spots and keep those safer than the current position
            for (int ring : new int[]{3,6,10}) for (int i=0,n=12;i<n;i++) { double angle = (i+soldier.m_19879_()%n)*Math.PI*2/n; for (int dy : new int[]{0,1,-1,-2}) { BlockPos feet = BlockPos.m_274561_(soldier.m_20185_()+Math.cos(angle)*ring, soldier.m_20186_()+dy, soldier.m_20189_()+Math.sin(angle)*ring); if (!SoldatBreaching.standing(soldier, feet)) continue; Vec3 candidate = Vec3.m_82539_(feet); if (SoldatBreaching.dangerous(level, candidate)) continue; double score = danger(candidate, blasts) + soldier.m_20182_().m_82554_(candidate)*.035; if (hot) score -= 20; for (var ally : allies) if (ally != soldier && ally.m_20238_(candidate) < 4) score += 2; if (score < current) safe.add(new Escape(feet, score)); } }
            safe.sort(Comparator.comparingDouble(Escape::score));
            // The best eight spots are tried in score order, and the first path that can actually
            // reach its spot wins.
            for (var option : safe.subList(0, Math.min(8, safe.size()))) { Path route = soldier.m_21573_().m_7864_(option.feet(), 0); if (route != null && route.m_77403_()) { best = route; point = Vec3.m_82539_(option.feet()); break; } }
            // When hot and no route is found, the first standing spot in an 11x4x11 box becomes a
            // fallback target for direct movement.
            if (best != null) { retreat = point; soldier.m_21573_().m_26536_(best, 1.55); } else if (retreat == null && hot) { for (BlockPos feet : BlockPos.m_121940_(soldier.m_20183_().m_7918_(-5,-1,-5), soldier.m_20183_().m_7918_(5,2,5))) if (SoldatBreaching.standing(soldier, feet)) { retreat = Vec3.m_82539_(feet); break; } }
        }
        // The soldier sprints. Direct steering is used only while navigation is idle and the
        // retreat point is more than 1 block away.
        soldier.m_6858_(true); if (retreat != null && soldier.m_21573_().m_26571_() && soldier.m_20238_(retreat) > 1) soldier.m_21566_().m_6849_(retreat.f_82479_, retreat.f_82480_, retreat.f_82481_, 1.55);
        // A one-shot action is allowed to finish; otherwise the soldier shows a running or
        // knife-ready pose.
        if (soldier.action().oneShot) soldier.tickAction(level,target,false); else soldier.idleAction(soldier.knifeDrawn() ? SoldatAction.KNIFE_READY : SoldatAction.RUN); return true;
    }
    private record Escape(BlockPos feet, double score) {}
}
