/*
 * Runs whole-game scenarios on a started Game. Each test builds a flat level, logs players in,
 * places soldiers or rifts through TestGames, advances ticks and then checks targets, entity
 * counts and the mod's chunk tickets. The two helpers at the end give the chunk sets those checks
 * compare against: area packs the 3x3 chunks around one chunk, and held reads the tickets one
 * owner UUID holds under SoldatsMod.ID. Each test stops its Game in a finally block, so a failed
 * assertion still shuts it down.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.VanillaTypes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J13-J16: soldiers pursue their player, end and pick up hunts, hold their chunks and fight monsters. */
class HuntTest {
    /** J13: soldiers follow their player into another dimension and across distance, through rifts. */
    @Test
    void soldiersFollowTheirPlayerToTheNetherAndAcrossDistanceThroughRifts() {
        Game game = TestGames.start();
        try {
            ServerLevel overworld = TestGames.flat(game, 24);
            ServerLevel nether = game.server.m_129880_(Level.f_46429_);
            // Two stone pads, each 25 by 25 and 4 layers deep, are laid in the nether: one around
            // the origin and one centred on x 150. The player stands on each of them in turn.
            game.fill(nether, new BlockPos(-12, 60, -12), new BlockPos(12, 63, 12), Blocks.f_50069_.m_49966_());
            game.fill(nether, new BlockPos(138, 60, -12), new BlockPos(162, 63, 12), Blocks.f_50069_.m_49966_());
            ServerPlayer player = game.login("Quarry", overworld, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            UUID encounter = TestGames.encounter(game, player);
            assertNotNull(encounter);
            // The soldier starts ten blocks east of the player. After forty ticks it is already on
            // the hunt when the player leaves.
            SoldatEntity soldier = TestGames.soldier(overworld, player, encounter, 1, true, 10.5, 0.5, 0);
            game.tick(40);

            // Right after the player changes dimension, the overworld soldier is expected removed
            // and one rift is expected in the nether within 9.5 blocks of the player.
            game.server.m_6846_().changeDimension(player, nether, new Vec3(0.5, 64, 0.5));
            assertTrue(soldier.m_213877_());
            RiftEntity rift = TestGames.only(game, nether, RiftEntity.class);
            assertTrue(rift.m_20270_(player) < 9.5, "rift at " + rift.m_20182_());
            game.tick();
            // One tick later, the rift's own UUID must hold exactly the 3x3 chunks around its
            // chunk.
            assertEquals(area(rift.m_146902_().f_45578_, rift.m_146902_().f_45579_), held(nether, rift.m_20148_()));
            // These 39 ticks make 40 since the move. By then the soldier has come through with its
            // old UUID and the same target.
            game.tick(39);
            SoldatEntity arrived = TestGames.only(game, nether, SoldatEntity.class);
            assertEquals(soldier.m_20148_(), arrived.m_20148_());
            assertEquals(player.m_20148_(), arrived.targetId);
            assertTrue(arrived.m_20270_(player) < 9.5, "soldier at " + arrived.m_20182_());
            // Nothing may be left behind in the overworld: no soldier, and an empty m_8902_ set.
            assertEquals(0, game.entities(overworld, SoldatEntity.class).size());
            assertEquals(Set.of(), overworld.m_8902_());
            assertEquals(area(arrived.m_146902_().f_45578_, arrived.m_146902_().f_45579_), held(nether, arrived.m_20148_()));

            // The player is put on the second pad, 150 blocks east. Within 45 ticks the same
            // soldier UUID must be within 9.5 blocks of them again, and it must still be the only
            // soldier there.
            player.m_7678_(150.5, 64, 0.5, 0, 0);
            game.tick(45);
            SoldatEntity again = TestGames.only(game, nether, SoldatEntity.class);
            assertEquals(soldier.m_20148_(), again.m_20148_());
            assertTrue(again.m_20270_(player) < 9.5, "soldier at " + again.m_20182_());
        } finally {
            game.stop();
        }
    }

    /** J14: a player's death stands down the soldiers and rifts hunting them; idle soldiers find a new quarry. */
    @Test
    void deathEndsTheHuntsAndTheIdleSoldierLocksOnAnotherPlayerInSight() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 24);
            ServerPlayer quarry = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            ServerPlayer bystander = game.login("Bystander", level, new Vec3(0.5, 0, 4.5), GameType.SURVIVAL);
            UUID encounter = TestGames.encounter(game, quarry);
            SoldatEntity soldier = TestGames.soldier(level, quarry, encounter, 1, true, 12.5, 0.5, 0);
            game.tick(31);
            // The rift is placed nine blocks west of the quarry and shares the soldier's
            // encounter.
            RiftEntity rift = TestGames.rift(level, quarry, encounter, 1, new Vec3(-8.5, 0.015, 0.5));
            game.tick();

            // The checks right after this call run before any tick. So clearing both targetIds and
            // counting the death must happen during the damage itself.
            quarry.m_6469_(level.damageSources().generic(), 1000);
            assertEquals(1, SoldatHunt.deaths(quarry));
            assertNull(soldier.targetId);
            assertNull(rift.targetId);
            // Removing the rift and clearing the soldier's m_5448_ take one more tick.
            game.tick();
            assertTrue(rift.m_213877_());
            assertNull(soldier.m_5448_());
            // The bystander stands four blocks from the quarry's spot. Within 25 ticks the idle
            // soldier takes them as targetId with targetDeaths back at 0, and m_5448_ follows two
            // ticks later.
            game.tick(25);
            assertEquals(bystander.m_20148_(), soldier.targetId);
            assertEquals(0, soldier.targetDeaths);
            game.tick(2);
            assertSame(bystander, soldier.m_5448_());
        } finally {
            game.stop();
        }
    }

    /** J15: a monster given the mod's soldier goal goes for a soldier, and the soldier fights it. */
    @Test
    void aSpiderInTheDarkTargetsANearbySoldierWhichTurnsOnIt() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 48);
            // The soldier's player watches in creative mode, so the soldier stands idle and no monster goes for them.
            ServerPlayer watcher = game.login("Watcher", level, new Vec3(0.5, 0, -20.5), GameType.CREATIVE);
            // No encounter is given, so the soldier belongs to the watcher alone. After 31 ticks
            // it still has no targetId.
            SoldatEntity soldier = TestGames.soldier(level, watcher, null, 1, true, 0.5, 0.5, 0);
            game.tick(31);
            assertNull(soldier.targetId);
            Spider spider = VanillaTypes.SPIDER.m_20615_(level);
            // The spider is put eleven blocks west of the soldier.
            spider.m_7678_(-10.5, 0, 0.5, 0, 0);
            level.m_7967_(spider);
            // In daylight the spider leaves the soldier alone.
            game.tick(20);
            assertNull(spider.m_5448_());
            level.m_8615_(18000);
            // This waits up to 60 ticks for the first shot. Once it comes, each side must be the
            // other's m_5448_.
            TestGames.runUntil(game, 60, () -> soldier.shotsFired() != 0);
            assertSame(soldier, spider.m_5448_());
            // The soldier turns about onto the spider and fires at it.
            assertSame(spider, soldier.m_5448_());
            Vec3 to = spider.m_20182_().m_82546_(soldier.m_20182_());
            // The expected yaw is atan2(z, x) in degrees minus 90. A spider due west gives to =
            // (-11, 0, 0), and atan2(0, -11) = 180, so the yaw is 90. The difference run through
            // Mth.m_14177_ may be at most 35 off zero.
            float facing = (float) Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90F;
            assertEquals(0, Mth.m_14177_(facing - soldier.m_146908_()), 35);
            assertTrue(soldier.shotsFired() > 0);
            TestGames.runUntil(game, 100, () -> spider.m_21223_() < spider.m_21233_());
            assertTrue(spider.m_21223_() < spider.m_21233_(), "the spider is hit");
            // Held on the ground in knife reach (at most 2 blocks off) and healed, the spider loses health to the soldier's slashes.
            boolean cut = false;
            // The loop gives up after 100 ticks. Because health is restored before every tick, any
            // loss it sees came from that tick.
            for (int tick = 0; tick < 100 && !cut; tick++) {
                spider.m_21153_(spider.m_21233_());
                Vec3 off = spider.m_20182_().m_82546_(soldier.m_20182_()).m_82542_(1, 0, 1);
                if (off.m_82553_() > 2.0 || spider.m_20186_() > 0) {
                    // A spider found 5 blocks off is set back 2 blocks from the soldier in the
                    // same direction. One within reach but off the ground keeps its horizontal
                    // offset.
                    Vec3 at = soldier.m_20182_().m_82549_(off.m_82553_() > 2.0 ? off.m_82541_().m_82490_(2.0) : off);
                    spider.m_146884_(new Vec3(at.f_82479_, 0, at.f_82481_));
                    spider.m_20256_(Vec3.f_82478_);
                }
                game.tick();
                // The damage check also requires the doomedsoldats.slash message, so a loss from
                // any other source does not end the loop.
                cut = spider.m_21223_() < spider.m_21233_() && spider.m_21225_().m_19385_().equals("doomedsoldats.slash");
            }
            assertTrue(cut, "the knife cuts the spider");
        } finally {
            game.stop();
        }
    }

    /** J16: a soldier keeps the 3x3 chunks around it loaded while it lives (rifts likewise, see J13). */
    @Test
    void aSoldiersChunksAreForcedAroundItFollowItAndAreReleasedWhenItDies() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            // The soldier stands at (8.5, 8.5), which lies in chunk (0, 0).
            SoldatEntity soldier = TestGames.soldier(level, player, null, 1, true, 8.5, 8.5, 0);
            game.tick();
            // area(0, 0) holds the nine chunks from -1 to 1 on each axis. The level's m_8902_ set
            // must contain all of them.
            assertEquals(area(0, 0), held(level, soldier.m_20148_()));
            assertTrue(level.m_8902_().containsAll(area(0, 0)));
            // x 24.5 lies in chunk 1. After one tick the soldier holds area(1, 0), and the level's
            // set must equal it exactly, so the column left behind at x -1 has been released.
            soldier.m_7678_(24.5, 0, 8.5, 0, 0);
            game.tick();
            assertEquals(area(1, 0), held(level, soldier.m_20148_()));
            assertEquals(area(1, 0), level.m_8902_());
            // With no player logged in, the soldier's age must still advance by exactly 5 over 5
            // ticks.
            game.server.m_6846_().remove(player);
            int age = soldier.f_19797_;
            game.tick(5);
            assertEquals(age + 5, soldier.f_19797_);
            // Killing the soldier must leave both its own tickets and the level's set empty.
            soldier.m_6469_(level.damageSources().generic(), 1000);
            assertFalse(soldier.m_6084_());
            assertEquals(Set.of(), held(level, soldier.m_20148_()));
            assertEquals(Set.of(), level.m_8902_());
        } finally {
            game.stop();
        }
    }

    /** A creative player or one whose refusal began is no quarry; back in survival and in sight, they are again. */
    @Test
    void creativeOrARefusalStandsTheHuntDownAndASurvivorInSightIsHuntedAgain() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 24);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            SoldatEntity soldier = TestGames.soldier(level, player, null, 1, true, 12.5, 0.5, 0);
            // Switching to creative clears the target within one tick, and it stays clear for the
            // next 40.
            game.tick(31);
            player.m_143403_(GameType.CREATIVE);
            game.tick();
            assertNull(soldier.targetId);
            game.tick(40);
            assertNull(soldier.targetId);
            player.m_143403_(GameType.SURVIVAL);
            // After 20 ticks back in survival at 12 blocks, the soldier has the player as its
            // target again.
            game.tick(20);
            assertEquals(player.m_20148_(), soldier.targetId);
            DoomedData data = player.getCapability(DoomedCapability.DOOMED).orElse(null);
            // Setting both flags on the player's DoomedData drops the target within one tick.
            data.setActive(true);
            data.setRefusalPending(true);
            game.tick();
            assertNull(soldier.targetId);
        } finally {
            game.stop();
        }
    }

    /** On load the saved ticking tickets are adopted (the others dropped); an owner gone 200 ticks loses them. */
    @Test
    void savedTicketsAreAdoptedOnLoadAndReleasedWhenTheirOwnerNeverReturns() {
        Game game = TestGames.start();
        // The array holds whichever Game is live. Because reload returns a new Game, the finally
        // block stops the reloaded one, not the first.
        Game[] current = {game};
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            // kept stands in chunk (0, 0) and lost in chunk (2, 0).
            UUID kept = TestGames.soldier(level, player, null, 1, true, 8.5, 8.5, 0).m_20148_();
            SoldatEntity lost = TestGames.soldier(level, player, null, 1, true, 40.5, 8.5, 0);
            game.tick();
            // An extra ticket is added for lost at chunk (9, 9) with ticking false. After the
            // reload, both must hold only the two 3x3 areas, so this non-ticking ticket is
            // dropped.
            ForgeChunkManager.forceChunk(level, SoldatsMod.ID, lost.m_20148_(), 9, 9, true, false);
            // The lost soldier's chunk never comes back: it is unloaded with its tickets and not saved.
            lost.m_142467_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            game.server.m_6846_().remove(player);
            Game loaded = current[0] = game.reload();
            ServerLevel again = loaded.overworld();
            Set<Long> both = area(0, 0);
            both.addAll(area(2, 0));
            assertEquals(both, again.m_8902_());
            // For 199 ticks after loading, lost's tickets survive without their owner. The 200th
            // tick releases them, while kept's area stays.
            loaded.tick(199);
            assertEquals(area(2, 0), held(again, lost.m_20148_()));
            loaded.tick();
            assertEquals(area(0, 0), again.m_8902_());
            assertEquals(area(0, 0), held(again, kept));
        } finally {
            current[0].stop();
        }
    }

    /**
     * Each chunk is packed with ChunkPos.m_45589_. For example, cx 1 and cz 0 give x from 0 to 2
     * and z from -1 to 1, which is nine entries.
     */
    private static Set<Long> area(int cx, int cz) {
        Set<Long> chunks = new HashSet<>();
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) chunks.add(ChunkPos.m_45589_(x, z));
        return chunks;
    }

    private static Set<Long> held(ServerLevel level, UUID owner) {
        // A missing mod entry falls back to an empty map, and a missing owner gives an empty set.
        // Otherwise the result is the second set of the owner's pair.
        var tickets = ForgeChunkManager.tickets(level).getOrDefault(SoldatsMod.ID, Map.of()).get(owner);
        return tickets == null ? Set.of() : tickets.getSecond();
    }
}
