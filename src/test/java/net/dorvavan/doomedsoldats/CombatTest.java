/*
 * Drives a started test game tick by tick with soldiers spawned through TestGames against survival
 * players, and checks firing order, damage per ammo, melee, and movement around walls. A static
 * listener at LOWEST priority on the Forge event bus records each uncancelled LivingDamageEvent on
 * a ServerPlayer into the shared HITS list. It tags the hit with the round's ammo when the event
 * source's m_7640_ entity is a SoldatRound. Each test calls arena first, which empties HITS and
 * builds the flat level, then reads HITS through hits or streams. HITS is only cleared in arena.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.dorvavan.doomedmatu.body.BodyPart;
import net.dorvavan.doomedmatu.body.WoundRecord;
import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J4-J7: soldiers made as the host makes them fight a survival player on flat stone. */
class CombatTest {
    /**
     * Expected ammo for one six-round cycle; j4 checks round i against entry i % 6, so round 7 (i
     * = 6) must again be AP.
     */
    private static final List<SoldatAmmo> MAGAZINE = List.of(SoldatAmmo.AP, SoldatAmmo.HOLLOW_POINT, SoldatAmmo.AP,
            SoldatAmmo.TRACER, SoldatAmmo.AP, SoldatAmmo.HE);

    /** A hit that reached a player's health, after every other listener had its say. */
    private record Hit(ServerPlayer player, String type, SoldatAmmo ammo, float amount) {
    }

    /**
     * Shared by the listener and every test; it grows across ticks until arena empties it.
     */
    private static final List<Hit> HITS = new ArrayList<>();

    static {
        // LOWEST priority records the amount left after earlier listeners have run, and passing
        // false skips cancelled events.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, event -> {
            // Hits on non-player entities are dropped; ammo stays null whenever the source's
            // m_7640_ entity is not a SoldatRound.
            if (event.getEntity() instanceof ServerPlayer player)
                HITS.add(new Hit(player, event.getSource().m_19385_(),
                        event.getSource().m_7640_() instanceof SoldatRound round ? round.ammo() : null, event.getAmount()));
        });
    }

    /**
     * Clearing HITS before building the level keeps hits from an earlier test from satisfying this
     * test's checks.
     */
    private static ServerLevel arena(Game game) {
        HITS.clear();
        return TestGames.flat(game, 40);
    }

    /**
     * Matches the player by identity and the type string by equality, so hits(player,
     * "doomedsoldats.kick") gives only that player's kicks, in arrival order.
     */
    private static List<Hit> hits(ServerPlayer player, String type) {
        return HITS.stream().filter(hit -> hit.player == player && hit.type.equals(type)).toList();
    }

    /**
     * Runs up to 900 ticks until both soldiers are seen reloading, logging each new round's ammo
     * and game time per owner, then checks aim, magazine order, reload point and burst grouping.
     */
    @Test
    void j4SoldiersAimAndFireBurstsOfTheMagazineSequenceThenReload() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            ServerPlayer player = game.login("target", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            UUID squad = UUID.randomUUID();
            List<SoldatEntity> soldiers = List.of(TestGames.soldier(level, player, squad, 1, false, 15.5, -1.5, 90),
                    TestGames.soldier(level, player, squad, 1, false, 15.5, 2.5, 90));
            Map<LivingEntity, List<SoldatAmmo>> fired = new HashMap<>();
            Map<LivingEntity, List<Long>> firedAt = new HashMap<>();
            Map<LivingEntity, Integer> beforeReload = new HashMap<>();
            // A round stays in the level over several ticks, so ids already counted are kept here
            // to log each round once.
            Set<Integer> seen = new HashSet<>();
            boolean aimed = false;
            // Ends early once every soldier has a recorded reload point.
            for (int tick = 0; tick < 900 && beforeReload.size() < soldiers.size(); tick++) {
                player.m_21153_(player.m_21233_());
                game.tick();
                for (SoldatRound round : game.entities(level, SoldatRound.class))
                    if (seen.add(round.m_19879_()) && round.m_19749_() instanceof SoldatEntity owner) {
                        fired.computeIfAbsent(owner, k -> new ArrayList<>()).add(round.ammo());
                        firedAt.computeIfAbsent(owner, k -> new ArrayList<>()).add(level.m_46467_());
                        // Because aimed is OR-ed, one qualifying round is enough: its owner must
                        // report rifleAimed() and the aim-point measure against the player must be
                        // under 2.0.
                        aimed |= owner.rifleAimed() && owner.aimPoint().m_82554_(player.m_20191_().m_82399_()) < 2.0;
                    }
                // The first tick a soldier that has fired is in RELOAD with ammunition 18 fixes
                // its magazine size; putIfAbsent keeps that first count against later reloads.
                for (SoldatEntity soldier : soldiers)
                    if (soldier.action() == SoldatAction.RELOAD && soldier.ammunition() == 18 && fired.containsKey(soldier))
                        beforeReload.putIfAbsent(soldier, fired.get(soldier).size());
            }
            assertTrue(aimed, "shots leave with the laser on the player");
            assertEquals(soldiers.size(), beforeReload.size(), "every soldier reloaded: " + beforeReload);
            for (SoldatEntity soldier : soldiers) {
                int magazine = beforeReload.get(soldier);
                // Between 15 and 18 rounds means the soldier reloads with 3 to 0 of 18 left.
                assertTrue(magazine >= 15 && magazine <= 18, "reloads after at most 18 rounds, at 3 or fewer left: " + magazine);
                for (int i = 0; i < magazine; i++) assertEquals(MAGAZINE.get(i % 6), fired.get(soldier).get(i), "round " + i);
                // Shots at ticks 10, 12, 14 and 30 give gaps of 2, 2 and 16; only 16 exceeds 6, so
                // bursts become [3, 1].
                List<Integer> bursts = new ArrayList<>(List.of(1));
                List<Long> at = firedAt.get(soldier);
                for (int i = 1; i < magazine; i++)
                    if (at.get(i) - at.get(i - 1) <= 6) bursts.set(bursts.size() - 1, bursts.get(bursts.size() - 1) + 1);
                    else bursts.add(1);
                // Needs at least three bursts, none larger than six, and at least one of more than
                // a single round.
                assertTrue(bursts.size() >= 3 && bursts.stream().allMatch(n -> n <= 6)
                        && bursts.stream().anyMatch(n -> n > 1), "bursts of at most six: " + bursts);
            }
            // Only rounds set ammo, so any non-null ammo proves a SoldatRound reached a player.
            assertTrue(HITS.stream().anyMatch(hit -> hit.ammo != null), "rounds land on the player");
        } finally {
            game.stop();
        }
    }

    /**
     * One soldier fires at a bare player and another at a player whose Attributes.f_22284_
     * instance gets 20.0. The loop runs until AP on the armoured player and hollow-point, tracer
     * and HE hits all exist. Amounts are then checked against fixed per-ammo values, and
     * fragmented wounds are counted.
     */
    @Test
    void j5RoundsHurtByTheirAmmoApThroughArmourHeSmallHollowPointsFragment() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            ServerPlayer bare = game.login("bare", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            ServerPlayer armoured = game.login("armoured", level, new Vec3(0.5, 0, 30.5), GameType.SURVIVAL);
            armoured.m_21051_(Attributes.f_22284_).m_22100_(20.0);
            TestGames.soldier(level, bare, UUID.randomUUID(), 1, false, 15.5, 0.5, 90).consumeGrenade();
            TestGames.soldier(level, armoured, UUID.randomUUID(), 1, false, 15.5, 30.5, 90).consumeGrenade();
            for (int tick = 0; tick < 1500; tick++) {
                // The stop condition is checked only every 50 ticks, so up to 49 more ticks may
                // run after all four kinds of hit exist.
                if (tick % 50 == 0 && !hits(armoured, "doomedsoldats.ap").isEmpty()
                        && HITS.stream().anyMatch(hit -> hit.player == bare && hit.ammo == SoldatAmmo.HOLLOW_POINT)
                        && HITS.stream().anyMatch(hit -> hit.player == bare && hit.ammo == SoldatAmmo.TRACER)
                        && HITS.stream().anyMatch(hit -> hit.ammo == SoldatAmmo.HE)) break;
                for (ServerPlayer player : List.of(bare, armoured)) {
                    player.m_21153_(player.m_21233_());
                    // Zeroing invulnerableTime each tick lets rounds arriving on consecutive ticks
                    // each register as damage.
                    player.invulnerableTime = 0;
                }
                game.tick();
            }
            // These are bare-player amounts. AP must equal 10.0 on both players, while hollow
            // point and tracer on the armoured player must come in under half, e.g. below 4.5 for
            // hollow point.
            Map<SoldatAmmo, Float> expected = Map.of(SoldatAmmo.AP, 10.0F, SoldatAmmo.HOLLOW_POINT, 9.0F, SoldatAmmo.TRACER, 8.0F);
            int hollowPoints = 0;
            for (Hit hit : HITS) {
                if (hit.ammo == null) continue;
                // HE on either player only has to lie strictly between 0 and 10.
                if (hit.ammo == SoldatAmmo.HE) assertTrue(hit.amount > 0 && hit.amount < 10, "HE is a small burst: " + hit);
                else if (hit.player == bare || hit.ammo == SoldatAmmo.AP) assertEquals(expected.get(hit.ammo), hit.amount, hit.toString());
                else assertTrue(hit.amount < expected.get(hit.ammo) / 2, "armour stops most of it: " + hit);
                if (hit.ammo == SoldatAmmo.HOLLOW_POINT && hit.player == bare) hollowPoints++;
            }
            assertTrue(HITS.stream().anyMatch(hit -> hit.player == armoured && hit.ammo == SoldatAmmo.AP), "AP hit the armour");
            assertTrue(HITS.stream().anyMatch(hit -> hit.ammo == SoldatAmmo.HE), "an HE round burst on a player");
            assertTrue(hollowPoints > 0 && HITS.stream().anyMatch(hit -> hit.player == bare && hit.ammo == SoldatAmmo.TRACER));
            int fragmented = 0;
            // Counts wounds across every BodyPart of the bare player whose foreignBodyCount is
            // exactly 3; this must equal the number of bare hollow-point hits.
            for (BodyPart part : BodyPart.VALUES)
                for (WoundRecord wound : bare.getCapability(DoomedCapability.DOOMED).orElse(null).getLimb(part).getWounds())
                    if (wound.foreignBodyCount() == 3) fragmented++;
            assertEquals(hollowPoints, fragmented, "each hollow point adds two fragments to its gunshot wound");
            // Checks every block at y = -1 for x from -30 to 30 and z from -30 to 40, and fails if
            // m_60795_ is true for any of them.
            for (int x = -30; x <= 30; x++)
                for (int z = -30; z <= 40; z++) assertFalse(level.m_8055_(new BlockPos(x, -1, z)).m_60795_(), "floor kept");
        } finally {
            game.stop();
        }
    }

    /**
     * A soldier spawned 1.5 blocks from the player with the true flag must land a 2.5 kick within
     * 80 ticks. The player is then kept near the soldier, and the knife must be drawn only after
     * SoldatConfig.MELEE_SHOTS shots and hit for 3.5.
     */
    @Test
    void j6CloseSoldierKicksThenTakesTheKnifeAfterTheConfiguredShots() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            ServerPlayer player = game.login("target", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            SoldatEntity soldier = TestGames.soldier(level, player, UUID.randomUUID(), 1, true, 2.0, 0.5, 90);
            soldier.consumeGrenade();
            Vec3 kicked = null;
            for (int tick = 0; tick < 80 && kicked == null; tick++) {
                player.m_21153_(player.m_21233_());
                game.tick();
                // The motion value is taken on the first tick a kick hit exists, before later
                // ticks can change it.
                if (!hits(player, "doomedsoldats.kick").isEmpty()) kicked = player.m_20184_();
            }
            assertTrue(kicked != null, "the emerged soldier kicks the player at its feet");
            assertEquals(2.5F, hits(player, "doomedsoldats.kick").get(0).amount);
            // This is the horizontal unit direction from the soldier to the player; the captured
            // motion must score above 0.3 against it.
            Vec3 away = player.m_20182_().m_82546_(soldier.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            assertTrue(kicked.m_82526_(away) > 0.3, "knocked back: " + kicked);
            int shotsAtDraw = -1;
            for (int tick = 0; tick < 500 && hits(player, "doomedsoldats.slash").isEmpty()
                    && hits(player, "doomedsoldats.stab").isEmpty(); tick++) {
                player.m_21153_(player.m_21233_());
                Vec3 gap = player.m_20182_().m_82546_(soldier.m_20182_()).m_82542_(1, 0, 1);
                // When the gap measure exceeds 2.0, the player is placed at the soldier's position
                // plus the gap scaled to 2.0. For example, a gap of (5, 0, 0) becomes (2, 0, 0).
                if (gap.m_82553_() > 2.0) player.m_146884_(soldier.m_20182_().m_82549_(gap.m_82541_().m_82490_(2.0)));
                game.tick();
                // shotsFired is sampled on the first tick knifeDrawn is true, so the count is
                // taken at the draw, not at the first knife hit.
                if (shotsAtDraw < 0 && soldier.knifeDrawn()) shotsAtDraw = soldier.shotsFired();
            }
            assertTrue(shotsAtDraw >= SoldatConfig.MELEE_SHOTS.get(), "knife only after the configured shots: " + shotsAtDraw);
            List<Hit> knife = new ArrayList<>(hits(player, "doomedsoldats.slash"));
            knife.addAll(hits(player, "doomedsoldats.stab"));
            assertFalse(knife.isEmpty(), "the knife lands");
            // Slash hits are listed before stabs, so this checks the first slash if there is one,
            // otherwise the first stab.
            assertEquals(3.5F, knife.get(0).amount);
        } finally {
            game.stop();
        }
    }

    /**
     * Three squad soldiers behind a wall at x = 6, spanning z -3 to 3 and 3 blocks high, must each
     * sight the player and spread to at least 90 degrees around the stand point. A lone soldier
     * west of a 2-high wall at x = -8 must charge once and leap over it without hopping.
     */
    @Test
    void j7SquadWalksAroundAWallByPathAndSpreadsToFlankAndALoneSoldierLeapsALowWall() {
        Game game = TestGames.start();
        try {
            ServerLevel level = arena(game);
            game.fill(level, new BlockPos(6, 0, -3), new BlockPos(6, 2, 3), Blocks.f_50069_.m_49966_());
            // On the other side a wall 2 high across the whole floor, which a soldier can only climb.
            game.fill(level, new BlockPos(-8, 0, -40), new BlockPos(-8, 1, 40), Blocks.f_50069_.m_49966_());
            Vec3 stand = new Vec3(0.5, 0, 0.5);
            ServerPlayer player = game.login("target", level, stand, GameType.SURVIVAL);
            UUID squad = UUID.randomUUID();
            List<SoldatEntity> soldiers = new ArrayList<>();
            // Soldiers at x 12.5 and z -0.5, 0.5 and 1.5 put the wall at x 6 between them and the
            // player at x 0.5.
            for (double z : new double[]{-0.5, 0.5, 1.5})
                soldiers.add(TestGames.soldier(level, player, squad, 1, false, 12.5, z, 90));
            SoldatEntity climber = TestGames.soldier(level, player, UUID.randomUUID(), 1, false, -16.5, 0.5, -90);
            soldiers.forEach(soldier -> assertFalse(soldier.m_142582_(player), "the wall hides the player"));
            Map<SoldatEntity, Vec3> firstSight = new HashMap<>();
            double spread = 0;
            int charged = -1, chargeStart = -1, leapt = -1;
            double hop = 0;
            // Keeps going while any soldier has not sighted the player, the spread is under 90, or
            // the climber's m_20185_ value is below -7, for at most 400 ticks.
            for (int tick = 0; tick < 400 && (firstSight.size() < soldiers.size() || spread < 90 || climber.m_20185_() < -7);
                 tick++) {
                player.m_21153_(player.m_21233_());
                // The player is reset from stand and Vec3.f_82478_ before every tick; spread is
                // always measured about stand.
                player.m_146884_(stand);
                player.m_20256_(Vec3.f_82478_);
                SoldatAction before = climber.action();
                game.tick();
                for (SoldatEntity soldier : soldiers)
                    if (soldier.m_142582_(player)) firstSight.putIfAbsent(soldier, soldier.m_20182_());
                // spread is the largest angle in degrees between any two soldiers' bearings from
                // stand; one bearing north and one east give 90. The value is clamped to [-1, 1]
                // so rounding cannot make acos return NaN.
                for (SoldatEntity a : soldiers)
                    for (SoldatEntity b : soldiers) spread = Math.max(spread, Math.abs(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                            bearing(a, stand).m_82526_(bearing(b, stand))))))));
                // A charge counts when LEAP_CHARGE begins on this tick; charged keeps the first
                // start and chargeStart the latest, so the leap is timed from the last charge.
                if (climber.action() == SoldatAction.LEAP_CHARGE && before != SoldatAction.LEAP_CHARGE) {
                    if (charged < 0) charged = tick;
                    chargeStart = tick;
                }
                if (climber.action() == SoldatAction.JUMP && leapt < 0) leapt = tick;
                // hop keeps the climber's highest m_20186_ value between its first charge and its
                // leap; it must stay 0 within 1e-6.
                if (charged >= 0 && leapt < 0) hop = Math.max(hop, climber.m_20186_());
            }
            assertEquals(soldiers.size(), firstSight.size(), "every soldier got round the wall: " + firstSight);
            // Each first-sight point's f_82481_ must differ from 0.5 by more than 3.
            firstSight.values().forEach(at -> assertTrue(Math.abs(at.f_82481_ - 0.5) > 3, "seen past the wall's end: " + at));
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(6, 0, -3), new BlockPos(6, 2, 3)))
                assertFalse(level.m_8055_(pos).m_60795_(), "the wall stands: " + pos);
            assertTrue(spread >= 90, "the squad spreads around the player: " + spread);
            // The climber winds up on the ground and leaps from one charge of about 20 ticks, over the low wall.
            assertTrue(charged >= 0 && leapt > chargeStart && leapt - chargeStart <= 25,
                    "one charge, then the leap: " + chargeStart + " " + leapt);
            // From the first charge to the leap may take at most 60 ticks, while the last charge
            // to the leap is held to 25.
            assertTrue(leapt - charged <= 60, "no long wind-up: " + charged + " " + leapt);
            assertEquals(0, hop, 1e-6, "no hops against the wall while charging");
            assertTrue(climber.m_20185_() > -7, "over the wall: " + climber.m_20182_());
        } finally {
            game.stop();
        }
    }

    /**
     * The y part is zeroed before normalising, so height differences between soldiers do not
     * change the angles.
     */
    private static Vec3 bearing(SoldatEntity soldier, Vec3 centre) {
        return soldier.m_20182_().m_82546_(centre).m_82542_(1, 0, 1).m_82541_();
    }
}
