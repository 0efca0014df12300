/*
 * Builds a world with two hunted players and runs it until a breach charge, flying rounds,
 * soldiers' shots and throw plans all exist at once. It then adds a thrown grenade and a rift,
 * snapshots each entity's save tag and each player's persistent data, and reloads the game. After
 * the reload, each entity is found again by UUID and re-saved for comparison, and the players'
 * data, progress, effect and forced chunks are checked. A few more ticks then show the round,
 * rift, soldiers and Alice carrying on.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J17: a fight saved and loaded into a fresh server goes on where it stopped. */
class SaveTest {
    /** A player whose run is active at the given progress and who cannot be killed. */
    private static ServerPlayer runner(Game game, String name, Vec3 at, long progress) {
        ServerPlayer player = game.login(name, game.overworld(), at, GameType.SURVIVAL);
        // Amplifier 4 lasting 100,000 ticks outlasts every wait in the test; it is checked again
        // after the reload.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100_000, 4));
        TestGames.run(player, progress, true);
        return player;
    }

    /** A round in the open air whose next step hits nothing. */
    private static boolean flying(SoldatRound round) {
        Vec3 next = round.m_20182_().m_82549_(round.m_20184_());
        // The round counts as flying only if no player is within 6 blocks of its next point and a
        // block ray to that point misses, so its next tick is a plain move whose result can be
        // predicted.
        return round.m_9236_().m_6907_().stream().allMatch(player -> player.m_20182_().m_82554_(next) > 6)
                && round.m_9236_().m_45547_(new ClipContext(round.m_20182_(), next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, round)).m_6662_() == HitResult.Type.MISS;
    }

    @Test
    void j17AFightSavedAndReloadedGoesOnWithEveryEntityAndLedger() {
        Game game = TestGames.start();
        // Holds whichever game is live, so the finally block stops the reloaded one once reload
        // has replaced it.
        Game[] current = {game};
        try {
            ServerLevel level = TestGames.flat(game, 64);
            // A solid stone box from -3 to 3 with a 3x2x3 cell cut inside it encloses Sealed at
            // 0.5, 0, 0.5.
            game.fill(level, new BlockPos(-3, 0, -3), new BlockPos(3, 3, 3), Blocks.f_50069_.m_49966_());
            game.fill(level, new BlockPos(-1, 0, -1), new BlockPos(1, 1, 1), Blocks.f_50016_.m_49966_());
            // A sealed player at the last stage draws a breach charge; another, in the open, a fight with Alice.
            ServerPlayer sealed = runner(game, "Sealed", new Vec3(0.5, 0, 0.5), GrowthSpurtScheduler.refusalProgressTicks() - 3);
            // Each run sits 3 ticks below its threshold; like TestGames.encounter, the following
            // ticks let the director open an encounter on each before the ids are read.
            ServerPlayer quarry = runner(game, "Quarry", new Vec3(0.5, 0, 40.5), GrowthSpurtScheduler.maxProgressTicks() / 4 - 3);
            game.tick(4);
            UUID sealedHunt = TestGames.incursion(sealed).m_128342_("encounter");
            UUID quarryHunt = TestGames.incursion(quarry).m_128342_("encounter");
            // Three stage-4 soldiers stand in a row at x 12.5 beside the box, hunting Sealed.
            for (double z : new double[]{0.5, 2.5, 4.5}) TestGames.soldier(level, sealed, sealedHunt, 4, false, 12.5, z, 90);
            SoldatEntity fighter = TestGames.soldier(level, quarry, quarryHunt, 1, false, 12.5, 39.5, 90);
            SoldatEntity carried = TestGames.soldier(level, quarry, quarryHunt, 1, false, 12.5, 42.5, 90);
            AliceEntity alice = SoldatsMod.ALICE.get().m_20615_(level);
            // Alice stands at x -14.5 facing the other way from the soldiers at x 12.5, so the
            // quarry is between them.
            alice.m_7678_(-14.5, 0, 40.5, -90, 0);
            level.m_7967_(alice);
            // All conditions must hold on the same tick, so the snapshot catches a charge, a spent
            // magazine, an ordnance ledger, both soldiers' shots and a round in flight together.
            assertTrue(TestGames.runUntil(game, 200, () -> TestGames.first(game, level, BreachCharge.class) != null
                    && alice.ammunition() < 18 && quarry.getPersistentData().m_128441_("doomedsoldats_ordnance")
                    && fighter.shotsFired() > 0 && carried.shotsFired() > 0
                    && game.entities(level, SoldatRound.class).stream().anyMatch(SaveTest::flying)),
                    "a charge is set, rounds fly and the soldiers plan throws");
            // A grenade leaves the fighter's hand (made as its release makes one), and the other soldier rides a rift.
            SoldatGrenade grenade = new SoldatGrenade(SoldatsMod.GRENADE.get(), level);
            grenade.configure(fighter, fighter.m_146892_(), new SoldatThrow.Solution(new Vec3(-0.4, 0.3, 0), quarry.m_20182_(), false));
            assertTrue(level.m_7967_(grenade));
            // The transfer must succeed; the soldier it moves is found later as the rift's
            // Passenger.
            assertTrue(SoldatPursuit.transfer(carried, quarry));
            BreachCharge charge = TestGames.first(game, level, BreachCharge.class);
            // Steps 0.6 back from the charge against its facing, to the block it is set on; that
            // block must still be stone after the reload.
            BlockPos wall = BlockPos.m_274446_(charge.m_20182_().m_82546_(Vec3.m_82528_(charge.facing().m_122436_()).m_82490_(0.6)));
            RiftEntity rift = TestGames.first(game, level, RiftEntity.class);
            SoldatRound round = game.entities(level, SoldatRound.class).stream().filter(SaveTest::flying).findFirst().orElseThrow();
            Map<UUID, CompoundTag> saved = new LinkedHashMap<>();
            for (Entity entity : List.of(fighter, rift, round, grenade, charge, alice))
                saved.put(entity.m_20148_(), entity.m_20240_(new CompoundTag()));
            Map<UUID, CompoundTag> ledgers = new LinkedHashMap<>();
            for (ServerPlayer player : List.of(sealed, quarry)) ledgers.put(player.m_20148_(), player.getPersistentData().m_6426_());
            assertTrue(quarry.getPersistentData().m_128431_().containsAll(
                    Set.of(AssaultDirector.KEY, "doomedsoldats_ordnance", "doomedsoldats_breaching")));
            // Sealed's breaching ledger counts exactly one charge.
            assertEquals(1, ledgers.get(sealed.m_20148_()).m_128469_("doomedsoldats_breaching").m_128451_("charges"));
            Set<Long> forced = level.m_8902_();
            long progress = quarry.getCapability(DoomedCapability.DOOMED).orElse(null).getProgressTicks();

            Game loaded = current[0] = game.reload();
            ServerLevel again = loaded.overworld();
            for (Map.Entry<UUID, CompoundTag> entry : saved.entrySet()) {
                // A saved entity missing after the reload makes this lookup fail.
                CompoundTag after = again.m_8791_(entry.getKey()).m_20240_(new CompoundTag());
                // A loaded soldier waits at least 10 ticks to fire, and its burst count is not read back.
                if (after.m_128441_("Burst")) for (CompoundTag tag : List.of(after, entry.getValue())) {
                    tag.m_128473_("Burst");
                    // For example, a saved cooldown of 3 and a loaded 10 both become 10, while 14
                    // on both sides stays 14.
                    tag.m_128405_("FireCooldown", Math.max(10, tag.m_128451_("FireCooldown")));
                }
                assertEquals(entry.getValue(), after, again.m_8791_(entry.getKey()).toString());
            }
            ServerPlayer back = loaded.server.m_6846_().m_11259_(quarry.m_20148_());
            // Each reloaded player must have a ledger entry; a player missing from the snapshot
            // compares against null and fails.
            for (ServerPlayer player : loaded.server.m_6846_().m_11314_())
                assertEquals(ledgers.get(player.m_20148_()), player.getPersistentData(), player.toString());
            assertEquals(progress, back.getCapability(DoomedCapability.DOOMED).orElse(null).getProgressTicks());
            assertTrue(back.m_21023_(MobEffects.f_19606_));
            assertEquals(forced, again.m_8902_());

            // The grenade and the charge were saved disarmed, so they go quietly; the round flies on.
            SoldatRound flown = (SoldatRound) again.m_8791_(round.m_20148_());
            Vec3 next = flown.m_20182_().m_82549_(flown.m_20184_());
            loaded.tick();
            // Position and velocity are both restored only if one tick moves the round exactly to
            // its old position plus its old velocity.
            assertEquals(next, flown.m_20182_());
            assertEquals(List.of(), loaded.entities(again, SoldatGrenade.class));
            assertEquals(List.of(), loaded.entities(again, BreachCharge.class));
            // The stone behind the charge shows that the disarmed charge went quietly.
            assertTrue(again.m_8055_(wall).m_60713_(Blocks.f_50069_), "the charge did not go off");
            // The rift delivers its soldier as it was; the fighter and Alice fight on; the director keeps the encounter.
            SoldatEntity fought = (SoldatEntity) again.m_8791_(fighter.m_20148_());
            AliceEntity alive = (AliceEntity) again.m_8791_(alice.m_20148_());
            CompoundTag passenger = saved.get(rift.m_20148_()).m_128469_("Passenger");
            assertTrue(TestGames.runUntil(loaded, 40, () -> again.m_8791_(carried.m_20148_()) != null), "the rift delivers");
            // The delivered soldier keeps the round count the rift saved for it.
            assertEquals(passenger.m_128451_("Rounds"), ((SoldatEntity) again.m_8791_(carried.m_20148_())).ammunition());
            // The fighter fires beyond its saved ShotsFired, and Alice's target is the reloaded
            // quarry.
            assertTrue(TestGames.runUntil(loaded, 100, () -> fought.shotsFired() > saved.get(fighter.m_20148_())
                    .m_128451_("ShotsFired") && alive.m_5448_() == back), "the fight goes on");
            // The reloaded director keeps the same encounter UUID rather than opening a new one.
            assertEquals(ledgers.get(quarry.m_20148_()).m_128469_(AssaultDirector.KEY).m_128342_("encounter"),
                    TestGames.incursion(back).m_128342_("encounter"));
        } finally {
            current[0].stop();
        }
    }
}
