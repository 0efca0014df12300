package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J18: Alice, made and added as the host's summon command does, fights a survival player on flat stone. */
class AliceTest {
    /** A hit that reached the player's health: its damage type and amount, and Alice's action when she dealt it. */
    private record Hit(String type, float amount, AliceEntity.Action action) {
    }

    /**
     * Shared by every game in the JVM, so it only reflects the current test once arena has cleared
     * it.
     */
    private static final List<Hit> HITS = new ArrayList<>();

    static {
        // At the lowest priority this listener runs after listeners of higher priority, so the
        // recorded amount is the one left once they have run; with the receive-cancelled flag
        // false, a cancelled damage event is not recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, event -> {
            // Only damage to server players counts; damage dealt to Alice never enters HITS, and
            // the action is null whenever the source's entity is anything other than Alice.
            if (event.getEntity() instanceof ServerPlayer)
                HITS.add(new Hit(event.getSource().m_19385_(), event.getAmount(),
                        event.getSource().m_7640_() instanceof AliceEntity alice ? alice.action() : null));
        });
    }

    /**
     * Must run before anything is ticked, so no hit left over from an earlier test is mistaken for
     * one of this test's hits.
     */
    private static ServerLevel arena(Game game) {
        HITS.clear();
        return TestGames.flat(game, 40);
    }

    private static AliceEntity summon(ServerLevel level, double x) {
        AliceEntity alice = SoldatsMod.ALICE.get().m_20615_(level);
        // Facing +Z as the summon command leaves her, so a player toward -X stands 90 degrees off her nose.
        alice.m_7678_(x, 0, 0.5, 0, 0);
        // She acts only once she has been added to the level; until then game.tick does not reach
        // her.
        level.m_7967_(alice);
        return alice;
    }

    @Test
    void j18IntroThenAimedRifleRoundsApEveryThirdAndABossBarOnHerHealth() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            ServerPlayer player = game.login("target", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            AliceEntity alice = summon(level, 12.5);
            int introTicks = 0;
            boolean aimed = false;
            List<SoldatAmmo> fired = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            for (int tick = 0; tick < 300 && fired.size() < 6; tick++) {
                // Refilling health each tick keeps her rounds from ending the test before six are
                // counted.
                player.m_21153_(player.m_21233_());
                // The player backs off to stay at rifle range.
                if (alice.m_20270_(player) < 11) player.m_6034_(alice.m_20185_() - 12, 0, 0.5);
                game.tick();
                // Counted on every tick she spends in INTRO; this equals the clip length only if
                // the intro plays exactly once and without a break.
                if (alice.action() == AliceEntity.Action.INTRO) introTicks++;
                // Set only while no round has been seen yet, so an AIM that comes after the first
                // shot does not satisfy the check.
                aimed |= alice.action() == AliceEntity.Action.AIM && fired.isEmpty();
                for (SoldatRound round : game.entities(level, SoldatRound.class))
                    if (seen.add(round.m_19879_()) && round.m_19749_() == alice) {
                        assertEquals(AliceEntity.Action.SHOOT, alice.action());
                        // Unit vector from the round to the centre of the player's box. A dot
                        // product above 0.95 with the round's unit velocity means the round flies
                        // within about 18 degrees of the player.
                        Vec3 toPlayer = player.m_20191_().m_82399_().m_82546_(round.m_20182_()).m_82541_();
                        assertTrue(round.m_20184_().m_82541_().m_82526_(toPlayer) > 0.95, "round flies at the player");
                        // Read after the shot has been taken. If each shot spends one round, the
                        // final 12 means the first shot left 17; 17+1=18 divides by 3, so it is
                        // AP, 16 and 15 give tracers, and 14 gives AP again, which is the list
                        // asserted below.
                        assertEquals((alice.ammunition() + 1) % 3 == 0 ? SoldatAmmo.AP : SoldatAmmo.TRACER, round.ammo());
                        fired.add(round.ammo());
                    }
                // Checked on every tick before her first round appears, so any damage reaching the
                // player earlier would fail here.
                if (fired.isEmpty()) assertEquals(0, HITS.size(), "nothing before her first round");
            }
            assertEquals(AliceRig.get().clip("intro").ticks(), introTicks, "the intro clip plays through");
            assertTrue(aimed, "she aims before she fires");
            assertEquals(List.of(SoldatAmmo.AP, SoldatAmmo.TRACER, SoldatAmmo.TRACER, SoldatAmmo.AP, SoldatAmmo.TRACER,
                    SoldatAmmo.TRACER), fired);
            assertEquals(12, alice.ammunition());
            // Shows that at least one AP round reached the player with its own damage type and
            // exactly 10 damage.
            assertTrue(HITS.stream().anyMatch(hit -> hit.type.equals("doomedsoldats.ap") && hit.amount == 10f), "AP lands: " + HITS);

            assertEquals(Set.of(player), alice.bossBar().m_8324_());
            // A 60-point player attack; the following tick must bring the bar's progress to her
            // health fraction, within 1e-6.
            alice.m_6469_(player.m_269291_().m_269333_(player), 60f);
            game.tick();
            assertTrue(alice.m_21223_() < alice.m_21233_());
            assertEquals(alice.m_21223_() / alice.m_21233_(), alice.bossBar().m_142717_(), 1e-6);
            // Lifting the player to y 200 takes him out of her tracking range, so the bar drops
            // him; putting him back at y 0 must add him again.
            player.m_6034_(player.m_20185_(), 200, player.m_20189_());
            game.tick();
            assertEquals(Set.of(), alice.bossBar().m_8324_(), "out of tracking range");
            player.m_6034_(player.m_20185_(), 0, player.m_20189_());
            game.tick();
            assertEquals(Set.of(player), alice.bossBar().m_8324_());
        } finally {
            game.stop();
        }
    }

    @Test
    void j18CloseInSheDrawsTheAxeSlashesAndSlamsAndLeapsAtAPlayerFiveToElevenAway() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            ServerPlayer player = game.login("target", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            AliceEntity alice = summon(level, 3.5);
            double drawnAt = -1, leapFrom = -1, landedAt = -1, pushed = 0;
            Vec3 beforeSlam = null;
            int slamAge = 0;
            boolean flew = false;
            AliceEntity.Action last = null;
            for (int tick = 0; tick < 400 && (landedAt < 0 || pushed == 0 || !slashed()); tick++) {
                player.m_21153_(player.m_21233_());
                int hits = HITS.size();
                Vec3 before = player.m_20182_();
                game.tick();
                AliceEntity.Action action = alice.action();
                if (action != last && action == AliceEntity.Action.DRAW_AXE) drawnAt = alice.m_20270_(player);
                if (action != last && action == AliceEntity.Action.LEAP) leapFrom = alice.m_20270_(player);
                // Stays true once she has been off the ground, so a LAND counts only after a real
                // jump.
                flew |= alice.airborne();
                if (action != last && action == AliceEntity.Action.LAND && flew && landedAt < 0) landedAt = alice.m_20270_(player);
                // HITS.get(hits) is the first hit added during this tick; beforeSlam keeps the
                // player's position from just before the first slam that hurt him.
                if (HITS.size() > hits && HITS.get(hits).action == AliceEntity.Action.SLAM && beforeSlam == null) beforeSlam = before;
                // slamAge reaches 1 on the slam's own tick, so the push is measured four ticks
                // later, against the position before the slam.
                if (beforeSlam != null && ++slamAge == 5) pushed = player.m_20182_().m_82554_(beforeSlam);
                last = action;
            }
            assertTrue(drawnAt > 0 && drawnAt < 5, "draws the axe close in: " + drawnAt);
            for (Hit hit : HITS) {
                assertEquals("mob_attack", hit.type);
                // Every hit is a plain mob attack: a SLAM deals 16 and any other action deals 12.
                assertEquals(hit.action == AliceEntity.Action.SLAM ? 16f : 12f, hit.amount, hit.toString());
            }
            assertTrue(slashed(), "slashes: " + HITS);
            assertTrue(pushed > 2.5, "the slam throws the player back: " + pushed);
            // The test never moves the player, so the 5 to 11 block gap for the leap arises during
            // the fight itself.
            assertTrue(leapFrom > 5 && leapFrom < 11, "leaps from " + leapFrom);
            assertTrue(landedAt >= 0 && landedAt < 3, "lands by the player: " + landedAt);
        } finally {
            game.stop();
        }
    }

    @Test
    void j18SheSlamsThroughTheWallOfASealedStoneHutWithinHerBlockBudget() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            ServerPlayer player = game.login("target", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            AliceEntity alice = summon(level, 12.5);
            // Fails unless she targets the player within 40 ticks; the next line checks that she
            // is still in her intro when the hut goes up.
            TestGames.runUntil(game, 40, () -> alice.m_5448_() == player);
            assertEquals(AliceEntity.Action.INTRO, alice.action());
            // Once she has marked him, the player seals himself in while she plays her intro: stone walls five blocks
            // out and a roof over 4 high, so the spots she probes around him lie inside.
            BlockPos low = new BlockPos(-5, 0, -5), high = new BlockPos(5, 4, 5);
            // A solid 11x5x11 box is filled and then hollowed out to 9x4x9, which leaves walls and
            // a roof one block thick.
            game.fill(level, low, high, Blocks.f_50069_.m_49966_());
            game.fill(level, new BlockPos(-4, 0, -4), new BlockPos(4, 3, 4), Blocks.f_50016_.m_49966_());
            BlockPos from = new BlockPos(-20, -4, -20), to = new BlockPos(20, 4, 20);
            // Baseline count over a box much larger than the hut; it also takes in the flat floor
            // below y 0, so any block she breaks nearby is counted.
            int solid = blocks(level, from, to);
            // A mined-blocks budget of one holds her to one block; on the default she goes on through the wall.
            SoldatConfig.BREACH_BLOCKS.set(1);
            // Starts with 0 so the first change in her counter is recorded. Each later entry is a
            // new counter value, so consecutive entries always differ.
            List<Integer> broken = new ArrayList<>(List.of(0));
            for (int tick = 0; tick < 600 && HITS.isEmpty(); tick++) {
                if (tick == 150) {
                    assertEquals(List.of(0, 1), broken, "a budget of one block");
                    // BREACH_BLOCKS is global config; putting the default back also leaves later
                    // tests with the default.
                    SoldatConfig.BREACH_BLOCKS.set(SoldatConfig.BREACH_BLOCKS.getDefault());
                }
                game.tick();
                int count = broken(alice);
                if (count != broken.get(broken.size() - 1)) {
                    broken.add(count);
                    assertEquals(AliceEntity.Action.SLAM, alice.action(), "blocks go to her slams");
                    // Her counter must equal the number of blocks missing from the region, so each
                    // block she removes is counted exactly once and no block goes uncounted.
                    assertEquals(count, solid - blocks(level, from, to), "every removed block is counted");
                }
            }
            // More than two entries means at least one block was broken after the budget was
            // raised.
            assertTrue(broken.size() > 2, "breaks through: " + broken);
            assertTrue(game.entities(level, ItemEntity.class).isEmpty(), "no drops");
            assertTrue(!HITS.isEmpty() && HITS.get(0).type.equals("mob_attack") && HITS.get(0).action != null,
                    "her axe reaches the player: " + HITS);
            // Both coordinates inside 5 put her within the hut's outer walls at the moment her axe
            // lands.
            assertTrue(Math.abs(alice.m_20185_()) < 5 && Math.abs(alice.m_20189_()) < 5, "inside the hut");
        } finally {
            game.stop();
        }
    }

    private static boolean slashed() { return HITS.stream().anyMatch(hit -> hit.action == AliceEntity.Action.SLASH); }

    /**
     * Counts the positions in the box between the two corners whose block state is not air.
     */
    private static int blocks(ServerLevel level, BlockPos low, BlockPos high) {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(low, high)) if (!level.m_8055_(pos).m_60795_()) count++;
        return count;
    }

    /**
     * Saves Alice into a fresh tag and reads her broken-block counter; the value comes only from
     * what she writes under AliceBrokenBlocks.
     */
    private static int broken(AliceEntity alice) {
        CompoundTag tag = new CompoundTag();
        alice.m_7380_(tag);
        return tag.m_128451_("AliceBrokenBlocks");
    }
}
