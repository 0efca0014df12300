/*
 * Tests for soldiers who reach a player they cannot walk to. They cover a pickaxe tunnel held back
 * by the mob griefing rule and by a per-encounter block budget, a tunnel job that reopens a wall
 * refilled behind it, a stage 4 squad blowing a wall with a charge, and an engineer who drains a
 * moat with a bucket, ladders up a pillar and climbs it. ground, room, run, ledger and count build
 * the scene and read the results; the player's persistent breaching tag holds the mined and charge
 * counts and the encounter id. SoldatConfig values are global, so each test sets the ones it
 * relies on.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J11-J12: soldiers dig, blast and build their way to a player they cannot walk to. */
class BreachingTest {
    /** The cells soldiers asked to fill a bucket from, through Forge's FillBucketEvent. */
    private static final List<BlockPos> SCOOPED = new ArrayList<>();

    static {
        // With the receive-cancelled flag false, cancelled bucket events are not recorded. The
        // name check keeps out any player other than a fake player named Soldat. The target is
        // cast to a block hit, so the event must target a block.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, FillBucketEvent.class, event -> {
            if (event.getEntity() instanceof FakePlayer actor && actor.m_36316_().getName().equals("Soldat"))
                SCOOPED.add(((BlockHitResult) event.getTarget()).m_82425_());
        });
    }

    /** Flat stone; grenades are off, so only breaching and engineering touch the blocks. */
    private static ServerLevel ground(Game game) {
        // Set on every call because the config is shared, so grenades left on by an earlier test
        // cannot alter the block counts.
        SoldatConfig.GRENADES.set(false);
        return TestGames.flat(game, 40);
    }

    /** A stone box with walls (and roof) of the given thickness round a 3x3, two-high room centred on x, z. */
    private static void room(Game game, ServerLevel level, int x, int z, int wall) {
        // The outer box runs from 1+wall on each side of the room and from y 0 up to 1+wall. With
        // wall 2 it is 7x7 and 4 high, and once the 3x3x2 room is cleared it holds 7*7*4-3*3*2 =
        // 178 stone.
        game.fill(level, new BlockPos(x - 1 - wall, 0, z - 1 - wall), new BlockPos(x + 1 + wall, 1 + wall, z + 1 + wall),
                Blocks.f_50069_.m_49966_());
        game.fill(level, new BlockPos(x - 1, 0, z - 1), new BlockPos(x + 1, 1, z + 1), Blocks.f_50016_.m_49966_());
    }

    /** Ticks, keeping the player alive, until the condition holds or the ticks run out; true if it held. */
    private static boolean run(Game game, ServerPlayer player, int ticks, BooleanSupplier until) {
        // The condition is tested before each tick and once more at the end, so one that already
        // holds returns true without ticking.
        for (int tick = 0; tick < ticks && !until.getAsBoolean(); tick++) {
            player.m_21153_(player.m_21233_());
            game.tick();
        }
        return until.getAsBoolean();
    }

    private static CompoundTag ledger(ServerPlayer player) {
        // An absent tag reads as empty, so the mined and charges counts read 0 before any soldier
        // has touched a block.
        return player.getPersistentData().m_128469_("doomedsoldats_breaching");
    }

    /**
     * Counts the positions between the two corners, both included, that hold the given block.
     */
    private static long count(ServerLevel level, BlockPos from, BlockPos to, Block block) {
        long found = 0;
        for (BlockPos pos : BlockPos.m_121940_(from, to)) if (level.m_8055_(pos).m_60713_(block)) found++;
        return found;
    }

    /** J11: a tunnel dug with the pickaxe reaches a sealed player; mob griefing and the encounter's budget bound it. */
    @Test
    void j11SoldierDigsToASealedPlayerWithThePickaxeWithinMobGriefingAndTheEncounterBudget() {
        Game game = TestGames.start();
        try {
            ServerLevel level = ground(game);
            room(game, level, 0, 0, 2);
            room(game, level, 0, 22, 5);
            SoldatConfig.DEMOLITION.set(false);
            SoldatConfig.BREACH_BLOCKS.set(12);
            GameRules.BooleanValue griefing = level.m_46469_().m_46170_(GameRules.f_46132_);
            griefing.m_46246_(false, game.server);
            ServerPlayer player = game.login("Sealed", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            UUID encounter = UUID.randomUUID();
            SoldatEntity soldier = TestGames.soldier(level, player, encounter, 1, false, 12.5, 0.5, 90);

            // The condition never holds, so this always runs the full 150 ticks with griefing off.
            run(game, player, 150, () -> false);
            assertEquals(7 * 7 * 4 - 3 * 3 * 2, count(level, new BlockPos(-3, 0, -3), new BlockPos(3, 3, 3), Blocks.f_50069_),
                    "no block is touched while mob griefing is off");
            assertEquals(0, ledger(player).m_128451_("mined"));

            griefing.m_46246_(true, game.server);
            assertTrue(run(game, player, 400, () -> soldier.breachJob == null && soldier.m_142582_(player)
                    && soldier.m_20270_(player) < 4), "dug through to the player: " + soldier.breachStatus);
            // Only the two-block wall is dug, at the room's two-block height, which gives 4
            // blocks.
            assertEquals(4, ledger(player).m_128451_("mined"), "the two-block wall, two high");
            // The ledger remembers the encounter, so the budget for later digging is counted
            // against this same encounter.
            assertEquals(encounter, ledger(player).m_128342_("encounter"));
            assertEquals(7 * 7 * 4 - 3 * 3 * 2 - 4, count(level, new BlockPos(-3, 0, -3), new BlockPos(3, 3, 3), Blocks.f_50069_));
            List<ItemEntity> drops = game.entities(level, ItemEntity.class);
            assertEquals(4, drops.size(), "a drop for every mined stone");
            assertTrue(drops.stream().allMatch(drop -> drop.m_32055_().m_41720_() == Items.f_42594_), "stone drops cobblestone");
            assertTrue(level.breakingProgress().isEmpty(), "no crack is left on the world");

            // The player gets away into a room with five-block walls; the encounter has 8 of its 12 blocks left.
            player.m_7678_(0.5, 0, 22.5, 0, 0);
            // Tunnelling toward the second room would need 5 blocks deep times 2 high, which is
            // 10, but only 12-4 = 8 remain in the budget.
            run(game, player, 600, () -> soldier.breachJob == null && ledger(player).m_128451_("mined") >= 12);
            // The extra 100 ticks show the count stays at 12 after the job ends, not just at the
            // moment it ends.
            run(game, player, 100, () -> false);
            assertEquals(12, ledger(player).m_128451_("mined"), "the tunnel stops at the budget: " + soldier.breachStatus);
            // The 4 earlier drops plus the 8 new ones.
            assertEquals(12, game.entities(level, ItemEntity.class).size());
            assertFalse(soldier.m_142582_(player), "the rest of the wall holds");
        } finally {
            game.stop();
        }
    }

    /** J11: an outer wall refilled just as the worker sets off across the gap behind it is reopened by the same job. */
    @Test
    void j11AWallRefilledAsTheWorkerSetsOffIsReopenedFromItsOwnStepAndTheTunnelGoesOn() {
        // The soldier starts at x 14.5, outside the outer wall. The two outer cells at x 7 are
        // filled with stone again once he has opened them; the same job must reopen them and then
        // finish the tunnel through the inner wall at x 2.
        Game game = TestGames.start();
        try {
            ServerLevel level = ground(game);
            // The player's room inside a one-block wall, a two-block gap round it, then a one-block outer wall.
            room(game, level, 0, 0, 6);
            // Clears the inside of the thick box two high, which leaves a one-block outer shell at
            // the sides while the upper layers remain as a roof over the gap.
            game.fill(level, new BlockPos(-6, 0, -6), new BlockPos(6, 1, 6), Blocks.f_50016_.m_49966_());
            room(game, level, 0, 0, 1);
            SoldatConfig.DEMOLITION.set(false);
            SoldatConfig.BREACH_BLOCKS.set(12);
            ServerPlayer player = game.login("Sealed", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            SoldatEntity soldier = TestGames.soldier(level, player, UUID.randomUUID(), 1, false, 14.5, 0.5, 90);
            List<BlockPos> outer = List.of(new BlockPos(7, 0, 0), new BlockPos(7, 1, 0));
            BooleanSupplier open = () -> outer.stream().allMatch(cell -> level.m_8055_(cell).m_60795_());

            assertTrue(run(game, player, 200, open), "the worker opens the outer wall: " + soldier.breachStatus);
            // The job is kept so the test can confirm later that the reopening was not done by a
            // fresh job.
            SoldatBreaching.Job job = soldier.breachJob;
            // Flag 3 is the usual block update plus client send, so the soldier sees the wall as
            // solid again.
            for (BlockPos cell : outer) level.m_7731_(cell, Blocks.f_50069_.m_49966_(), 3);
            assertTrue(run(game, player, 200, open), "reopened: " + soldier.breachStatus);
            assertSame(job, soldier.breachJob, "by the same job, from its own step: " + soldier.breachStatus);
            assertTrue(run(game, player, 200, () -> soldier.breachJob == null), soldier.breachStatus);
            assertEquals("tunnel complete", soldier.breachStatus);
            // 2 outer cells mined twice, which is 4, plus 2 cells of the inner wall, which gives
            // 6.
            assertEquals(6, ledger(player).m_128451_("mined"), "the outer wall twice and the inner wall once");
        } finally {
            game.stop();
        }
    }

    /** J11: at stage 4 a squad charges a wall, withdraws out of the blast, blows an opening and goes in. */
    @Test
    void j11AtStageFourTheSquadBlowsAWallWithAChargeFromSafetyAndGoesIn() {
        // Brings the incursion to stage 4 by advancing the player's run to three ticks before the
        // refusal point and then ticking four times. Three charge-carrying soldiers then have to
        // place a charge, all stand clear of it, blow the wall open and go in.
        Game game = TestGames.start();
        try {
            ServerLevel level = ground(game);
            room(game, level, 0, 0, 2);
            ServerPlayer player = game.login("Sealed", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            TestGames.run(player, GrowthSpurtScheduler.refusalProgressTicks() - 3, true);
            game.tick(4);
            CompoundTag incursion = TestGames.incursion(player);
            assertEquals(4, incursion.m_128451_("stage"), "the director opened the final stage");
            UUID encounter = incursion.m_128342_("encounter");
            List<SoldatEntity> squad = List.of(TestGames.soldier(level, player, encounter, 4, false, 12.5, 0.5, 90),
                    TestGames.soldier(level, player, encounter, 4, false, 12.5, 2.5, 90),
                    TestGames.soldier(level, player, encounter, 4, false, 12.5, 4.5, 90));

            // A one-element array, so the lambda can hand back the charge it finds.
            BreachCharge[] charge = new BreachCharge[1];
            assertTrue(run(game, player, 200, () -> (charge[0] = TestGames.first(game, level, BreachCharge.class)) != null),
                    "a charge is placed");
            Vec3 at = charge[0].m_20182_();
            Direction face = charge[0].facing();
            // Stepping 0.6 from the charge against its facing lands in the block it is fixed to,
            // which must be stone.
            assertTrue(level.m_8055_(BlockPos.m_274446_(at.m_82546_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.6))))
                    .m_60713_(Blocks.f_50069_), "it sits on the wall's face");
            assertEquals(1, ledger(player).m_128451_("charges"));
            // One of the three soldiers has used his charge and two still carry one.
            assertEquals(2, squad.stream().filter(SoldatEntity::hasCharge).count(), "the placer spent his");

            double[] nearest = new double[1];
            assertTrue(run(game, player, 300, () -> {
                // The nearest distance is overwritten at every check rather than kept as a running
                // minimum, so the standoff assertion uses the positions at the check where the
                // charge is first found gone.
                nearest[0] = squad.stream().mapToDouble(soldier -> soldier.m_20182_().m_82554_(at)).min().orElseThrow();
                return !charge[0].m_6084_();
            }), "the charge goes off");
            assertTrue(nearest[0] >= BreachCharge.MIN_STANDOFF, "the whole squad was clear: " + nearest[0]);
            BlockPos origin = charge[0].breachOrigin();
            for (int depth = 0; depth < 2; depth++)
                for (int y = 0; y < 2; y++)
                    assertTrue(level.m_8055_(origin.m_5484_(face.m_122424_(), depth).m_6630_(y)).m_60795_(), "an opening");
            // A strip one block below the origin, running 7 blocks each way along the facing and 3
            // across: 15*3 = 45 cells, all of which must still be stone.
            assertEquals(15 * 3, count(level, origin.m_5484_(face, 7).m_7918_(0, -1, -1),
                    origin.m_5484_(face, -7).m_7918_(0, -1, 1), Blocks.f_50069_), "the floor of the way in is kept");

            // Any soldier standing on the ground within 2 blocks of the room's centre on x and z
            // is inside the 3x3 room.
            assertTrue(run(game, player, 300, () -> squad.stream().anyMatch(soldier -> soldier.m_20096_()
                    && Math.abs(soldier.m_20185_()) < 2 && Math.abs(soldier.m_20189_()) < 2)), "the squad goes in");
        } finally {
            game.stop();
        }
    }

    /** J12: a player on a walled pillar top five up, behind a moat, is reached by bucket, ladder and climb. */
    @Test
    void j12SoldierScoopsTheMoatLaddersUpThePillarAndClimbsToThePlayer() {
        // The player stands in the air cell at the top centre of a 3x3 stone pillar six blocks
        // high, with the stone around him as walls. The pillar sits inside a 5x5 moat ring at y -1
        // holding 25-9 = 16 cells.
        Game game = TestGames.start();
        try {
            ServerLevel level = ground(game);
            game.fill(level, new BlockPos(-1, 0, -1), new BlockPos(1, 5, 1), Blocks.f_50069_.m_49966_());
            level.m_7731_(new BlockPos(0, 5, 0), Blocks.f_50016_.m_49966_(), 3);
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-2, -1, -2), new BlockPos(2, -1, 2)))
                if (Math.abs(pos.m_123341_()) == 2 || Math.abs(pos.m_123343_()) == 2)
                    level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 3);
            ServerPlayer player = game.login("Pillar", level, new Vec3(0.5, 5, 0.5), GameType.SURVIVAL);
            SoldatEntity soldier = TestGames.soldier(level, player, UUID.randomUUID(), 1, false, 12.5, 0.5, 90);
            // Cleared after the scene is set and before any tick, so only this soldier's scoops
            // are counted.
            SCOOPED.clear();

            // On the ground above y 5.9 and within 2 blocks of the player means the soldier is
            // standing on top of the pillar.
            assertTrue(run(game, player, 900, () -> soldier.m_20096_() && soldier.m_20186_() > 5.9
                    && soldier.m_20270_(player) < 2), "the soldier stands on the pillar by the player");
            assertFalse(SCOOPED.isEmpty(), "the moat in front was scooped");
            for (BlockPos cell : SCOOPED) assertTrue(level.m_8055_(cell).m_60795_(), "drained " + cell);
            // The remaining moat cells plus the scooped ones make 16, so each scoop was a distinct
            // moat cell.
            assertEquals(16 - SCOOPED.size(), count(level, new BlockPos(-2, -1, -2), new BlockPos(2, -1, 2), Blocks.f_49990_));
            List<BlockPos> rungs = new ArrayList<>();
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-2, 0, -2), new BlockPos(2, 6, 2)))
                if (level.m_8055_(pos).m_60713_(Blocks.f_50155_)) rungs.add(pos.m_7949_());
            assertTrue(rungs.size() >= 5, "a ladder up the five blocks: " + rungs);
            for (BlockPos rung : rungs) assertTrue(level.m_8055_(rung).m_60710_(level, rung), "each rung hangs on the pillar");
            // The ladder stock and the rungs placed add up to 12.
            assertEquals(12 - rungs.size(), soldier.engineer.ladders(), "every rung came from the stock");
            // Every cobblestone in the wide box, minus the remaining block stock, must account for
            // a starting stock of 16.
            assertEquals(16 - soldier.engineer.blocks(), count(level, new BlockPos(-20, -1, -20), new BlockPos(20, 6, 20),
                    Blocks.f_50652_), "every cobblestone step came from the stock");
        } finally {
            game.stop();
        }
    }
}
