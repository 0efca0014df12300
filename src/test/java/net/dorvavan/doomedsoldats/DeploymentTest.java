/*
 * Checks PraetorDeployment.spawn against missions opened with PraetorCombat. One test follows a
 * deployed soldier through targeting, then through its stand-down and removal after the mission
 * closes. The other matches the exact message of each IllegalStateException that spawn throws when
 * it refuses. Both tests open the mission before spawning and close it in finally, so a failed
 * assertion does not leave the mission open.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import net.dorvavan.ffbox.common.praetor.PraetorCombat;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J19: the companion deploys a unit for a mission through PraetorDeployment and later withdraws it. */
class DeploymentTest {
    /**
     * The spawned soldier's persistent data must hold the mission id under MISSION and the
     * player's id under TARGET, and the level must return the same instance by its id.
     */
    @Test
    void missionUnitFightsOnlyItsPlayerAndWithdrawsWhenTheMissionCloses() {
        Game game = TestGames.start();
        UUID mission = UUID.randomUUID();
        try {
            ServerLevel level = TestGames.flat(game, 24);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            ServerPlayer bystander = game.login("Bystander", level, new Vec3(8.5, 0, -6.5), GameType.SURVIVAL);
            PraetorCombat.open(mission, player);
            Vec3 hatch = new Vec3(8.5, 0, 0.5);
            SoldatEntity soldier = (SoldatEntity) PraetorDeployment.spawn(level, player, mission, hatch, 2);
            assertEquals(mission, soldier.getPersistentData().m_128342_(PraetorDeployment.MISSION));
            assertEquals(player.m_20148_(), soldier.getPersistentData().m_128342_(PraetorDeployment.TARGET));
            assertSame(soldier, level.m_8791_(soldier.m_20148_()));

            // Its blows reach only the mission's player.
            float before = bystander.m_21223_();
            assertFalse(bystander.m_6469_(level.damageSources().m_269333_(soldier), 4));
            assertEquals(before, bystander.m_21223_());
            assertTrue(player.m_6469_(level.damageSources().m_269333_(soldier), 1));

            game.tick(31);
            assertSame(player, soldier.m_5448_());
            // The bystander's blows do not turn it from the mission's player.
            assertTrue(soldier.m_6469_(level.damageSources().playerAttack(bystander), 2));
            game.tick(2);
            assertSame(player, soldier.m_5448_());

            // Closed: it stands down, sends portal particles every 5 ticks and reports and goes at tick 40.
            PraetorCombat.close(mission);
            // Counting starts at the game time of the close. Over 39 ticks, bursts every 5 ticks
            // fall at 5, 10, ..., 35, giving the 7 checked below; the 40th tick removes the unit
            // and lists its id in withdrawn.
            long closed = level.m_46467_();
            game.tick(39);
            assertTrue(soldier.m_6084_());
            assertNull(soldier.m_5448_());
            assertEquals(7, level.particles().stream().filter(p -> p.time() >= closed
                    && p.options() == ParticleTypes.f_123760_ && p.count() == 8).count());
            assertFalse(PraetorCombat.withdrawn().contains(soldier.m_20148_()));
            game.tick();
            assertTrue(soldier.m_213877_());
            assertTrue(PraetorCombat.withdrawn().contains(soldier.m_20148_()));
        } finally {
            PraetorCombat.close(mission);
            game.stop();
        }
    }

    /**
     * Refusals are checked in order by exact message: an unauthorised player, soldiers disabled in
     * config, an unloaded chunk at x 400.5, and a buried hatch. Then 20 spawns fill the cap of 20,
     * and the 21st must be refused.
     */
    @Test
    void spawnRefusesUnauthorisedDisabledUnloadedCappedAndBlockedDeployments() {
        Game game = TestGames.start();
        UUID mission = UUID.randomUUID();
        try {
            ServerLevel level = TestGames.flat(game, 24);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            ServerPlayer other = game.login("Other", level, new Vec3(4.5, 0, 0.5), GameType.SURVIVAL);
            Vec3 hatch = new Vec3(8.5, 0, 0.5);
            PraetorCombat.open(mission, player);
            refused("Mission does not authorize this player or life", level, other, mission, hatch);
            // The previous ENABLED value is restored in finally, so a failure here cannot leave
            // soldiers disabled for later tests.
            boolean enabled = SoldatConfig.ENABLED.get();
            SoldatConfig.ENABLED.set(false);
            try {
                refused("Soldats disabled in configuration", level, player, mission, hatch);
            } finally {
                SoldatConfig.ENABLED.set(enabled);
            }
            refused("Pod landing chunk unloaded", level, player, mission, new Vec3(400.5, 0, 0.5));
            // Buried in the floor, the hatch and every point of its ring are solid stone.
            refused("No clear standing space at pod hatch", level, player, mission, new Vec3(8.5, -3, 0.5));
            // Refused calls must leave no SoldatEntity behind, so the later count of 20 comes from
            // the loop alone.
            assertEquals(0, game.entities(level, SoldatEntity.class).size());
            for (int unit = 0; unit < 20; unit++) PraetorDeployment.spawn(level, player, mission, hatch, 1);
            refused("Global Soldats cap reached (20)", level, player, mission, hatch);
            assertEquals(20, game.entities(level, SoldatEntity.class).size());
        } finally {
            PraetorCombat.close(mission);
            game.stop();
        }
    }

    /**
     * Passes only if spawn throws IllegalStateException whose message equals the given one
     * exactly; each attempt asks for 1.
     */
    private static void refused(String message, ServerLevel level, ServerPlayer player, UUID mission, Vec3 hatch) {
        assertEquals(message, assertThrows(IllegalStateException.class,
                () -> PraetorDeployment.spawn(level, player, mission, hatch, 1)).getMessage());
    }
}
