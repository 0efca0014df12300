/*
 * Drives the incursion countdown and rift delivery for a player's run. TestGames.run puts the run
 * just under QUARTER, and ticks carry it over the line. The tests then read the countdown and
 * encounter from TestGames.incursion, the HUD from the client's last frame, and the rifts and
 * soldiers present in the level. One test follows a countdown through a rollback and on to rift
 * pairs limited by MAX_ACTIVE and by stage 1's budget. Another follows one rift to its soldier,
 * and the last checks which players get a countdown and what survives respawn.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J2 (incursion) and J3 (rift delivery), run as the example runs them: a flat world and a player's run. */
class IncursionTest {
    /**
     * Runs set to QUARTER - 2 cross this line after two ticks.
     */
    private static final long QUARTER = GrowthSpurtScheduler.maxProgressTicks() / 4;
    private static final Vec3 ORIGIN = new Vec3(0.5, 0.0, 0.5);

    @Test
    void milestoneStartsCountdownThenRiftPairsUpToBudgetAndCapWhileRollbackCancels() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer player = game.login("Runner", level, ORIGIN, GameType.SURVIVAL);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100_000, 4)); // stray rounds must not end the run
            DoomedData run = TestGames.run(player, QUARTER - 2, true);
            game.tick(2);
            assertEquals("Incursion in 49.95", hud(game));
            UUID cancelled = TestGames.incursion(player).m_128342_("encounter");
            // Twenty ticks into the countdown, progress drops below QUARTER. One tick later the
            // HUD is empty and the encounter key is gone.
            game.tick(20);
            run.setProgressTicks(QUARTER - 3);
            game.tick();
            assertEquals("", hud(game));
            assertFalse(TestGames.incursion(player).m_128403_("encounter"));
            // Crossing QUARTER again starts a fresh countdown with a new encounter UUID.
            game.tick(2);
            assertEquals("Incursion in 49.95", hud(game));
            UUID encounter = TestGames.incursion(player).m_128342_("encounter");
            assertNotEquals(cancelled, encounter);

            // A cap of 3 holds for the first two spawns and is then raised to 20. That leaves the
            // stage budget as the only limit on the third.
            SoldatConfig.MAX_ACTIVE.set(3);
            List<Integer> pairs = new ArrayList<>(), ticks = new ArrayList<>();
            Set<RiftEntity> seen = new HashSet<>();
            for (int tick = 1; tick <= 1300; tick++) {
                game.tick();
                // seen.add is true only for rifts not seen before, so fresh holds just this tick's
                // new rifts.
                List<RiftEntity> fresh = game.entities(level, RiftEntity.class).stream().filter(seen::add).toList();
                if (fresh.isEmpty()) continue;
                for (RiftEntity rift : fresh) {
                    double dx = rift.m_20185_() - player.m_20185_(), dz = rift.m_20189_() - player.m_20189_();
                    // Each rift must be between 11 and 23 blocks from the player horizontally. A
                    // sky rift must sit at y 9.0 and a ground one at 0.015.
                    assertTrue(Math.hypot(dx, dz) > 11 && Math.hypot(dx, dz) < 23, "distance " + Math.hypot(dx, dz));
                    assertEquals(rift.isSky() ? 9.0 : 0.015, rift.m_20186_(), 1e-9);
                    assertEquals(encounter, rift.encounterId);
                }
                if (pairs.isEmpty()) assertEquals(1, fresh.stream().filter(RiftEntity::isSky).count()); // one ground, one sky
                pairs.add(fresh.size());
                ticks.add(tick);
                if (pairs.size() == 2) SoldatConfig.MAX_ACTIVE.set(20);
            }
            // A pair, one under the cap of 3 (two soldiers already out), the last of stage 1's budget of 4, then none.
            assertEquals(List.of(2, 1, 1), pairs);
            // Rifts appear on tick 970 and then every 101 ticks after it.
            assertEquals(List.of(970, 1071, 1172), ticks);
            assertEquals(4, game.entities(level, SoldatEntity.class).size());
        } finally {
            game.stop();
        }
    }

    @Test
    void riftOpensAndDeliversASoldierCarryingTargetEncounterAndStage() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer player = game.login("Target", level, ORIGIN, GameType.SURVIVAL);
            UUID encounter = TestGames.hunt(player);
            // A stage 2 rift is placed fifteen blocks east of the player.
            RiftEntity rift = TestGames.rift(level, player, encounter, 2, new Vec3(15.5, 0.015, 0.5));
            game.tick(29);
            assertTrue(game.entities(level, SoldatEntity.class).isEmpty());
            // The client copy has reached age 29 with no soldier yet. The soldier comes out on the
            // 30th tick.
            assertEquals(29, ((RiftEntity) game.client().copyOf(rift)).age());
            game.tick();
            SoldatEntity soldier = TestGames.only(game, level, SoldatEntity.class);
            assertEquals(player.m_20148_(), soldier.targetId);
            assertEquals(encounter, soldier.encounterId);
            assertEquals(2, soldier.m_20240_(new CompoundTag()).m_128451_("SoldatStage"));
            assertEquals(rift.m_20185_(), soldier.m_20185_(), 1e-9);
            assertEquals(90.0F, soldier.m_146908_(), 1e-3F); // facing the target, to the west
            assertTrue(soldier.emergenceTicks() > 0);
            // After 55 more ticks the rift is gone and the soldier is still the only one.
            game.tick(55);
            assertTrue(rift.m_213877_());
            assertEquals(1, game.entities(level, SoldatEntity.class).size());
        } finally {
            game.stop();
        }
    }

    @Test
    void onlyAnEligibleRunStartsAnIncursionAndOnlyDeathWipesIt() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer creative = game.login("Creative", level, ORIGIN, GameType.CREATIVE);
            ServerPlayer idle = game.login("Idle", level, ORIGIN, GameType.SURVIVAL);
            ServerPlayer runner = game.login("Runner", level, ORIGIN, GameType.SURVIVAL);
            TestGames.run(creative, QUARTER - 2, true);
            // idle's flag is false. It gets no countdown even after its progress is set right to
            // QUARTER, so reaching QUARTER alone does not start one.
            DoomedData idleRun = TestGames.run(idle, QUARTER - 2, false);
            TestGames.run(runner, QUARTER - 2, true);
            game.tick();
            idleRun.setProgressTicks(QUARTER);
            game.tick(30);
            assertFalse(TestGames.incursion(creative).m_128441_("countdown"));
            assertFalse(TestGames.incursion(idle).m_128441_("countdown"));
            // The runner's countdown reads 971 after 31 ticks and 970 one tick later.
            assertEquals(971, TestGames.incursion(runner).m_128451_("countdown"));

            // back comes from m_11236_ with true. It keeps the runner's encounter, and its
            // countdown keeps falling.
            ServerPlayer back = game.server.m_6846_().m_11236_(runner, true, ORIGIN);
            assertEquals(TestGames.incursion(runner).m_128342_("encounter"), TestGames.incursion(back).m_128342_("encounter"));
            game.tick();
            assertEquals(970, TestGames.incursion(back).m_128451_("countdown"));
            // reborn comes from m_11236_ with false. It carries no AssaultDirector.KEY in its
            // persistent data.
            ServerPlayer reborn = game.server.m_6846_().m_11236_(back, false, ORIGIN);
            assertFalse(reborn.getPersistentData().m_128441_(AssaultDirector.KEY));
        } finally {
            game.stop();
        }
    }

    private static String hud(Game game) {
        // The texts of the last frame are joined with "|". A frame with no text gives the empty
        // string that the rollback check expects.
        return String.join("|", game.client().lastFrame().gui().texts().stream().map(GuiGraphics.Text::text).toList());
    }
}
