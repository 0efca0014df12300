/*
 * Bridges soldier entities to an optional mission API reached by reflection, so this code works
 * whether or not that API is present. resolve looks the methods up once. spawn checks
 * authorization, config, chunk loading and a global cap of 20, then places a soldier tagged with
 * mission and target UUIDs. tick hands tagged soldiers to mission control, or withdraws them over
 * 40 calls once the mission is over, and protect cancels attacks from tagged entities that the API
 * does not approve. Reflective failures count as refusal.
 */
package net.dorvavan.doomedsoldats;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class PraetorDeployment {
    /**
     * Persistent-data keys. An entity counts as on a mission when its data holds MISSION; marked
     * requires both keys.
     */
    public static final String MISSION = "ffbox_praetor_mission";
    public static final String TARGET = "ffbox_praetor_target";
    private static Method canRun;
    private static Method ended;
    private static Method allowedDamage;
    private static Method withdrawn;
    private static Method deploymentAllowed;
    /**
     * Set on the first resolve so the lookup runs only once, even when it fails.
     */
    private static boolean resolved;

    public static int deploymentApiVersion() { return 2; }

    static boolean marked(CompoundTag tag) { return tag.m_128403_(MISSION) && tag.m_128403_(TARGET); }
    public static boolean active(Entity entity) { return entity != null && entity.getPersistentData().m_128403_(MISSION); }

    /**
     * Lookup failures are caught. Callers treat a null handle as denial or skip it.
     */
    private static void resolve() {
        if (resolved) return; resolved = true;
        try {
            Class<?> api = Class.forName("net.dorvavan.ffbox.common.praetor.PraetorCombat");
            canRun = api.getMethod("canRun", Entity.class, UUID.class);
            ended = api.getMethod("ended", Entity.class, UUID.class);
            allowedDamage = api.getMethod("allowedDamage", Entity.class, Entity.class);
            withdrawn = api.getMethod("troopWithdrawn", Entity.class);
            deploymentAllowed = api.getMethod("deploymentAllowed", ServerPlayer.class, UUID.class);
        } catch (ReflectiveOperationException | LinkageError missing) {
            canRun = ended = allowedDamage = null;
        }
    }

    /**
     * Every refusal throws IllegalStateException with its reason rather than returning null. Stage
     * is clamped to 1..4, so 0 becomes 1 and 7 becomes 4.
     */
    public static Entity spawn(ServerLevel level, ServerPlayer target, UUID mission, Vec3 position, int stage) {
        resolve();
        if (canRun == null || deploymentAllowed == null) throw new IllegalStateException("Matched FFBox deployment API missing");
        if (!permittedTarget(target, mission)) throw new IllegalStateException("Mission does not authorize this player or life");
        if (!SoldatConfig.ENABLED.get()) throw new IllegalStateException("Soldats disabled in configuration");
        if (!level.m_46805_(BlockPos.m_274446_(position))) throw new IllegalStateException("Pod landing chunk unloaded");
        int live = 0;
        // Counts live soldiers across every dimension the server holds, not just this level.
        for (ServerLevel dimension : level.m_7654_().m_129785_()) for (Entity unit : SoldatChunks.units(dimension)) if (!unit.m_213877_()) live++;
        if (live >= 20) throw new IllegalStateException("Global Soldats cap reached (20)");
        SoldatEntity soldier = SoldatsMod.SOLDAT.get().m_20615_(level);
        if (soldier == null) throw new IllegalStateException("Soldat entity registry unavailable");
        soldier.configure(target.m_20148_(), mission, Math.max(1, Math.min(4, stage)), true);
        soldier.getPersistentData().m_128362_(MISSION, mission);
        soldier.getPersistentData().m_128362_(TARGET, target.m_20148_());
        soldier.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0, 0);
        // If the pod point is blocked, it tries 8 points on a 2.2-block ring in 45-degree steps
        // (index 2 lies at +z 2.2). It keeps the first point that passes the level's space check
        // and has a non-empty block beneath it.
        if (!level.m_45786_(soldier)) for (int index = 0; index < 8; index++) {
            double angle = Math.PI * index / 4.0;
            Vec3 candidate = position.m_82520_(Math.cos(angle) * 2.2, 0, Math.sin(angle) * 2.2);
            BlockPos ground = BlockPos.m_274446_(candidate);
            if (level.m_46805_(ground)) {
                soldier.m_7678_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_, 0, 0);
                if (level.m_45786_(soldier) && !level.m_8055_(ground.m_7495_()).m_60795_()) break;
            }
            if (index == 7) throw new IllegalStateException("No clear standing space at pod hatch");
        }
        if (!level.m_7967_(soldier)) throw new IllegalStateException("Soldat spawn cancelled by another mod");
        return soldier;
    }

    /**
     * Only an explicit Boolean TRUE authorizes; null, other values and reflective errors all deny.
     */
    private static boolean permittedTarget(ServerPlayer player, UUID mission) {
        try { return deploymentAllowed != null && Boolean.TRUE.equals(deploymentAllowed.invoke(null, player, mission)); }
        catch (ReflectiveOperationException | LinkageError missing) { return false; }
    }

    /**
     * Soldiers with no mission fall back to the ordinary hunt rule. Mission soldiers need the
     * player to match the stored target and the mission to still authorize that player.
     */
    static boolean targetActive(SoldatEntity soldier, ServerPlayer player) {
        if (!active(soldier)) return SoldatHunt.attackable(player, soldier.targetDeaths);
        resolve();
        return player != null && player.m_20148_().equals(soldier.getPersistentData().m_128342_(TARGET))
                && permittedTarget(player, soldier.getPersistentData().m_128342_(MISSION));
    }

    private static boolean call(Method method, Entity entity, UUID mission) {
        try { return method != null && Boolean.TRUE.equals(method.invoke(null, entity, mission)); }
        catch (ReflectiveOperationException | LinkageError unavailable) { return false; }
    }

    /**
     * Returns true when it has taken over the soldier for this call. While the mission is live and
     * a target id is set, a refused canRun stops navigation, targeting, digging, breaching and
     * ordnance but keeps the soldier. A permitted canRun returns false so normal behaviour
     * continues.
     */
    static boolean tick(SoldatEntity soldier) {
        if (!active(soldier)) return false;
        resolve();
        SoldatChunks.release(soldier);
        UUID mission = soldier.getPersistentData().m_128342_(MISSION);
        boolean missionLive = ended != null && marked(soldier.getPersistentData()) && !call(ended, soldier, mission);
        if (missionLive && soldier.targetId != null) {
            if (!call(canRun, soldier, mission)) {
                soldier.m_21573_().m_26573_(); soldier.m_6710_(null); soldier.engineer.cancel();
                SoldatBreaching.cancel(soldier); SoldatOrdnance.cancel(soldier);
                return true;
            }
            return false;
        }
        // Reached when the mission has ended, the API is absent, the tags are incomplete or there
        // is no target, and the soldier withdraws.
        soldier.m_21573_().m_26573_(); soldier.m_6710_(null);
        // Withdraw over 40 ticks with periodic particles instead of vanishing at once.
        int elapsed = soldier.getPersistentData().m_128451_("praetor_withdrawal") + 1;
        soldier.getPersistentData().m_128405_("praetor_withdrawal", elapsed);
        // Emits a burst of 8 particles every 5th call, which gives 8 bursts over the withdrawal.
        if (elapsed % 5 == 0) ((ServerLevel) soldier.m_9236_()).m_8767_(ParticleTypes.f_123760_, soldier.m_20185_(), soldier.m_20186_()+1, soldier.m_20189_(), 8, .4,1,.4,.05);
        // The API is notified before removal; its errors are swallowed so removal still happens.
        if (elapsed >= 40) { try { if (withdrawn != null) withdrawn.invoke(null, soldier); } catch (ReflectiveOperationException | LinkageError ignored) {} soldier.m_146870_(); }
        return true;
    }

    static void inherit(Entity source, Entity child) { copyTags(source.getPersistentData(), child.getPersistentData()); }
    /**
     * Copies mission tags to another entity, and only when the source carries both keys.
     */
    static void copyTags(CompoundTag source, CompoundTag child) {
        if (!marked(source)) return;
        child.m_128362_(MISSION, source.m_128342_(MISSION)); child.m_128362_(TARGET, source.m_128342_(TARGET));
    }
    /**
     * Non-mission sources are unaffected. A mission source may damage only what the API approves,
     * and nothing when the API is missing.
     */
    public static boolean permitsDamage(Entity source, Entity victim) {
        if (!active(source)) return true; resolve();
        try { return allowedDamage != null && Boolean.TRUE.equals(allowedDamage.invoke(null, source, victim)); }
        catch (ReflectiveOperationException | LinkageError unavailable) { return false; }
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingAttackEvent event) {
        // Uses the first entity on the damage source, or the second if the first is not on a
        // mission. Running at the highest priority lets the cancel land before other handlers see
        // the attack.
        Entity source = event.getSource().m_7640_(); if (!active(source)) source = event.getSource().m_7639_();
        if (active(source) && !permitsDamage(source, event.getEntity())) event.setCanceled(true);
    }
}
