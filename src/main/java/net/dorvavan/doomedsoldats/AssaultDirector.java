/*
 * Runs timed soldat assaults against individual players from their growth progress. Each server
 * player end-of-tick compares the progress held in DoomedData with the values last stored under
 * KEY in the player's persistent data. When EncounterProgress reports a newly reached stage, it
 * starts an encounter: a countdown shown through IncursionClock, then a window of ticks in which
 * rifts are placed in pairs at sites chosen by findSite. Rollbacks or loss of vulnerability cancel
 * the encounter, login re-sends the clock, and respawn after death clears the stored state.
 */
package net.dorvavan.doomedsoldats;

import java.util.UUID;

import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.core.DoomedDimensions;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class AssaultDirector {
    /**
     * Name of the persistent-data tag that holds every encounter field, among them observed,
     * progress, encounter, stage, deployed, untilPair, remaining and countdown.
     */
    static final String KEY = "DoomedSoldats";
    private AssaultDirector() {}

    /**
     * Tries the server-wide player lookup first and, only when that gives null, the level's own
     * lookup, keeping it only if it is a ServerPlayer; otherwise the result is null.
     */
    static ServerPlayer findTarget(ServerLevel level, UUID targetId) {
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(targetId);
        if (player == null && level.m_46003_(targetId) instanceof ServerPlayer serverPlayer) {
            player = serverPlayer;
        }
        return player;
    }

    /**
     * Gate used both to cancel encounters and to decide whether deployment may continue: the
     * player-state, dimension, difficulty and config checks must all pass, and the DOOMED
     * capability must exist, be active, use a transforming mode and have no corebound, death or
     * refusal state pending.
     */
    public static boolean vulnerableTarget(ServerPlayer player) {
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()
                || DoomedDimensions.bodySimSuspended(player.m_9236_()) || player.m_9236_().m_46791_() == Difficulty.PEACEFUL
                || !SoldatConfig.ENABLED.get()) {
            return false;
        }
        DoomedData data = player.getCapability(DoomedCapability.DOOMED).orElse(null);
        return data != null && data.isActive() && data.getMode().transforms()
                && !data.isCorebound() && !data.isDeathPending() && !data.isRefusalPending();
    }

    /**
     * A stale id from an encounter that was cancelled or replaced by a newer UUID fails here, as
     * does any id once the player stops being vulnerable.
     */
    public static boolean ownsEncounter(ServerPlayer player, UUID encounterId) {
        CompoundTag state = player.getPersistentData().m_128469_(KEY);
        return vulnerableTarget(player) && state.m_128403_("encounter") && state.m_128342_("encounter").equals(encounterId);
    }

    /**
     * Runs last among handlers, only in the END phase and only for server players.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        DoomedData data = player.getCapability(DoomedCapability.DOOMED).orElse(null);
        if (data == null) return;
        tick(player, data);
    }

    static void tick(ServerPlayer player, DoomedData data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag state = root.m_128469_(KEY);
        long progress = data.getProgressTicks();
        long max = GrowthSpurtScheduler.maxProgressTicks();
        long refusal = GrowthSpurtScheduler.refusalProgressTicks();
        int reached = EncounterProgress.reached(progress, max, refusal);
        // -1 marks that no stage has been observed yet.
        int lastStage = state.m_128441_("observed") ? state.m_128451_("observed") : -1;
        long lastProgress = state.m_128454_("progress");
        // Any drop in progress below the last stored value counts as a rollback and cancels the
        // running encounter.
        boolean rollback = progress < lastProgress;
        int next = EncounterProgress.next(lastStage, lastProgress, progress, max, refusal);
        if (rollback || !vulnerableTarget(player)) {
            // The clock is told 0 only if a countdown was still running.
            if (state.m_128451_("countdown") > 0) IncursionClock.send(player, 0);
            state.m_128473_("countdown");
            state.m_128473_("encounter");
            state.m_128405_("remaining", 0);
        }
        // Observed stage and progress are stored every tick, even for players who are not targets,
        // so the next tick's comparison starts from this tick's values.
        state.m_128405_("observed", reached);
        state.m_128356_("progress", progress);
        root.m_128365_(KEY, state);
        if (!vulnerableTarget(player)) return;

        // A fresh UUID makes ownsEncounter reject everything tied to the previous encounter.
        // Windows are 600, 900 and 1200 ticks for stages 1 to 3; stage 4 takes FINAL_WINDOW from
        // config. Returning here delays deployment until the countdown has been run.
        if (next > 0 && !rollback) {
            state.m_128362_("encounter", UUID.randomUUID());
            state.m_128405_("stage", next);
            state.m_128405_("deployed", 0);
            state.m_128405_("untilPair", 0);
            int earlyWindow = switch (next) {
                case 1 -> 600;
                case 2 -> 900;
                default -> 1200;
            };
            state.m_128405_("remaining", next == 4 ? SoldatConfig.FINAL_WINDOW.get() : earlyWindow);
            state.m_128405_("countdown", IncursionClock.WAIT_TICKS);
            IncursionClock.send(player, IncursionClock.WAIT_TICKS);
            return;
        }

        // The countdown is clamped to WAIT_TICKS and sent every 20 ticks. Deployment starts once
        // it is down to PORTAL_LEAD_TICKS, so rifts open during the last stretch of the visible
        // clock.
        int countdown = Math.min(state.m_128451_("countdown"), IncursionClock.WAIT_TICKS);
        if (countdown > 0) {
            countdown--;
            state.m_128405_("countdown", countdown);
            if (countdown % 20 == 0) IncursionClock.send(player, countdown);
            if (countdown > IncursionClock.PORTAL_LEAD_TICKS) return;
        }
        int remaining = state.m_128451_("remaining");
        // remaining is consumed one per tick whether or not a pair is due, so the window limits
        // the encounter's length rather than the number of pairs.
        if (remaining <= 0 || !state.m_128403_("encounter")) return;
        state.m_128405_("remaining", remaining - 1);
        int wait = state.m_128451_("untilPair");
        if (wait > 0) {
            state.m_128405_("untilPair", wait - 1);
            return;
        }

        // Clamping to 1..4 keeps the index into COUNTS and INTERVALS in range.
        int stage = Math.max(1, Math.min(4, state.m_128451_("stage")));
        int deployed = state.m_128451_("deployed");
        int budget = SoldatConfig.COUNTS[stage - 1].get();
        ServerLevel level = player.m_284548_();
        AABB vicinity = player.m_20191_().m_82400_(112.0);
        // Counts soldats and rifts aimed at this player within 112 blocks of their box, and checks
        // that sum against MAX_ACTIVE.
        int active = level.m_6443_(SoldatEntity.class, vicinity, soldat -> player.m_20148_().equals(soldat.targetId)).size()
                + level.m_6443_(RiftEntity.class, vicinity, rift -> player.m_20148_().equals(rift.targetId)).size();

        // At most two placement attempts per pass. A failed site still uses up an attempt, and
        // because deployed does not change, the retry keeps the same parity.
        for (int i = 0; i < 2 && deployed < budget && active < SoldatConfig.MAX_ACTIVE.get(); i++) {
            // Deployments alternate between ground and sky rifts
            boolean aerial = (deployed & 1) == 1;
            Vec3 spawn = findSite(player, aerial);
            if (spawn == null && aerial) {
                aerial = false;
                spawn = findSite(player, false);
            }
            if (spawn == null) continue;
            RiftEntity rift = new RiftEntity(SoldatsMod.RIFT.get(), level);
            rift.configure(player.m_20148_(), state.m_128342_("encounter"), stage, aerial);
            rift.m_146884_(spawn);
            if (level.m_7967_(rift)) {
                deployed++;
                active++;
            }
        }
        // untilPair is reset even when nothing spawned, so a pass that finds no site waits a full
        // interval.
        state.m_128405_("deployed", deployed);
        state.m_128405_("untilPair", SoldatConfig.INTERVALS[stage - 1].get());
    }

    /**
     * Aerial sites are refused outright when the surface height at the player's column is above
     * the player's rounded-up y. Otherwise up to 20 random points on a ring 12 to 22 blocks out
     * are tried; for example, a player at x 10.5 with angle 0 and distance 12 gives x 22.
     */
    static Vec3 findSite(ServerPlayer player, boolean aerial) {
        ServerLevel level = player.m_284548_();
        if (aerial) {
            int ceiling = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                    player.m_20183_().m_123341_(), player.m_20183_().m_123343_());
            if (ceiling > Math.ceil(player.m_20186_())) return null;
        }
        for (int n = 0; n < 20; n++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 12.0 + level.f_46441_.m_188500_() * 10.0;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            // Thirteen offsets cover heights from 6 below to 6 above the player; for example,
            // delta 11 gives -6 and delta 12 gives +6.
            for (int delta = 0; delta <= 12; delta++) {
                // Search outward from the player's height: 0, -1, +1, -2, +2, ...
                int dy = delta == 0 ? 0 : (delta % 2 == 0 ? delta / 2 : -(delta + 1) / 2);
                BlockPos feet = new BlockPos(x, player.m_20183_().m_123342_() + dy, z);
                // The position must sit at least one block above the minimum height and 12 below
                // the top, leaving room for the aerial column, and must rest on a block with a
                // sturdy upward face.
                if (!level.m_46805_(feet) || !level.m_6857_().m_61937_(feet)
                        || feet.m_123342_() < level.m_141937_() + 1
                        || feet.m_123342_() + 12 >= level.m_151558_()
                        || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                        || !level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7494_()).m_76178_()) continue;
                Vec3 base = Vec3.m_82539_(feet);
                // The box is 0.8 wide and 2.2 tall for ground rifts, or 12 tall for aerial ones.
                // It must fit the border, be free of collisions and have no soldat within one
                // block.
                AABB bounds = new AABB(base.f_82479_ - 0.4, base.f_82480_, base.f_82481_ - 0.4,
                        base.f_82479_ + 0.4, base.f_82480_ + (aerial ? 12.0 : 2.2), base.f_82481_ + 0.4);
                if (!level.m_6857_().m_61935_(bounds)
                        || !level.m_45772_(bounds)
                        || !level.m_45976_(SoldatEntity.class, bounds.m_82400_(1.0)).isEmpty()) continue;
                // Aerial sites also need the dimension flag and open sky, with no surface above
                // the feet.
                if (aerial && (!level.m_6042_().f_223549_()
                        || level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) > feet.m_123342_())) {
                    continue;
                }
                return aerial ? base.m_82520_(0.0, 9.0, 0.0) : base.m_82520_(0.0, 0.015, 0.0);
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Re-sends whatever countdown is stored, so a rejoining player sees the running clock;
            // with no countdown stored, 0 is sent, the same value sent on cancellation.
            IncursionClock.send(player, player.getPersistentData().m_128469_(KEY).m_128451_("countdown"));
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Death drops all encounter state, so the respawned player starts without an encounter.
        // Other clones carry the stored tag over.
        if (event.isWasDeath()) {
            event.getEntity().getPersistentData().m_128473_(KEY);
        } else if (event.getOriginal().getPersistentData().m_128441_(KEY)) {
            event.getEntity().getPersistentData().m_128365_(KEY, event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_());
        }
    }
}
