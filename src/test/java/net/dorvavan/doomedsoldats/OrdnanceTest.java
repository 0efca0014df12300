package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.VanillaTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Game;

/** J8 (grenades), J9 (hazard escape) and J10 (hex shield) on flat stone, a player hunted by soldiers made as rifts make them. */
class OrdnanceTest {
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    /**
     * Game time of the drop, health lost, the damage type's name and the source's entity.
     */
    private record Hit(long tick, float amount, String type, Object by) {
    }

    private record Throw(SoldatGrenade grenade, SoldatEntity by, SoldatGrenade.Kind kind, long at) {
    }

    @Test
    void j8GrenadesHurtGasAndFlashUntilTheHuntEndsAndSoldiersThrowEachKindWithinTheBudget() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            // The player stands on an island seven blocks wide in a ring of lava six wide: soldiers stay out of a grenade's
            // reach of it, and with mining and demolition off they dig no way in.
            game.fill(level, new BlockPos(-9, -1, -9), new BlockPos(9, -1, 9), Blocks.f_49991_.m_49966_());
            game.fill(level, new BlockPos(-3, -1, -3), new BlockPos(3, -1, 3), STONE);
            SoldatConfig.MINING.set(false);
            SoldatConfig.DEMOLITION.set(false);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            player.m_146926_(90.0F); // looking down at the ground around its feet
            player.m_21051_(Attributes.f_22278_).m_22100_(1.0); // no knockback: it stays where it is put
            // A bystander three blocks off, behind a wall three blocks high.
            game.fill(level, new BlockPos(-2, 0, -3), new BlockPos(-2, 2, 3), STONE);
            ServerPlayer beside = game.login("Beside", level, new Vec3(-2.5, 0, 0.5), GameType.SURVIVAL);
            UUID encounter = TestGames.hunt(player);
            // Gas does 1.5 damage per hit, so every recorded hit must equal it exactly.
            SoldatConfig.GAS_DAMAGE.set(1.5);

            // Gas at the player's feet: a cloud of the cells connected to it, 1.5 damage a second and the gassed effect.
            TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.GAS, new Vec3(0.5, 0.2, 0.5));
            List<Hit> hits = new ArrayList<>();
            run(game, player, 90, hits);
            // Gas hurts once every 20 ticks, which is once a second.
            assertEquals(List.of(45L, 65L, 85L), hits.stream().map(Hit::tick).toList());
            assertTrue(hits.stream().allMatch(h -> h.amount() == 1.5F && h.type().equals("indirect_magic")));
            assertTrue(player.m_21023_(SoldatsMod.GASSED.get()));
            // The three-block wall cuts the bystander off from the cloud's connected cells, so it
            // stays ungassed at full health of 20.
            assertFalse(beside.m_21023_(SoldatsMod.GASSED.get()));
            assertEquals(20.0F, beside.m_21223_());

            // A frag two blocks off blows up after its 50-tick fuse and hurts the player.
            SoldatGrenade frag = TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.FRAG, new Vec3(2.5, 0.2, 0.5));
            hits.clear();
            run(game, player, 50, hits);
            assertTrue(frag.m_213877_());
            Hit blast = hits.get(hits.size() - 1);
            // 90 ticks of gas plus the 50-tick fuse put the blast at game time 140.
            assertEquals(140L, blast.tick());
            // The last drop is the blast, not gas, because its source entity is the frag itself.
            assertEquals(frag, blast.by());
            assertTrue(blast.amount() > 5.0F, "blast " + blast);

            // A flash a block before the eyes of the gassed player flashes it at full strength; the hunt ends and both go.
            TestGames.grenade(game, player, encounter, SoldatGrenade.Kind.FLASH, new Vec3(0.5, 0.2, 1.5));
            game.tick(40);
            MobEffectInstance flashed = player.m_21124_(SoldatsMod.FLASHED.get());
            assertNotNull(flashed);
            assertEquals(2, flashed.m_19564_());
            assertTrue(player.m_21023_(SoldatsMod.GASSED.get()));
            // Leaving survival ends the hunt, and on the next tick both effects are taken off.
            player.m_143403_(GameType.CREATIVE);
            game.tick();
            assertFalse(player.m_21023_(SoldatsMod.FLASHED.get()));
            assertFalse(player.m_21023_(SoldatsMod.GASSED.get()));

            // A new hunt of stage 1, with a budget of 3 grenades, by a frag, a gas and a flash carrier. Rounds do no harm.
            player.m_143403_(GameType.SURVIVAL);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100_000, 4));
            UUID again = TestGames.hunt(player);
            List<SoldatEntity> carriers = List.of(soldier(level, player, again, 1, SoldatGrenade.Kind.FRAG, 13.5, 0.5),
                    soldier(level, player, again, 1, SoldatGrenade.Kind.GAS, 0.5, 13.5),
                    soldier(level, player, again, 1, SoldatGrenade.Kind.FLASH, 10.5, 10.5));
            List<Throw> thrown = new ArrayList<>();
            // Up to 800 ticks for the three carriers to throw.
            throwing(game, level, thrown, 3, 800);
            // Each of the three carriers throws exactly one of the first three grenades, and each
            // throws its own kind.
            assertEquals(Set.copyOf(carriers), Set.of(thrown.get(0).by(), thrown.get(1).by(), thrown.get(2).by()));
            for (Throw t : thrown) assertEquals(t.by().grenadeKind(), t.kind());
            // Throws within a hunt are at least 140 ticks apart.
            for (int i = 1; i < 3; i++) assertTrue(thrown.get(i).at() - thrown.get(i - 1).at() >= 140, "thrown " + thrown);
            // A flash carrier of stage 1 joins and is refused a fourth grenade; one of stage 2 throws it.
            SoldatEntity refused = soldier(level, player, again, 1, SoldatGrenade.Kind.FLASH, 10.5, -9.5);
            // 300 ticks is longer than the gap between throws, so a fourth throw would have
            // happened if it were allowed.
            game.tick(300);
            assertTrue(refused.hasGrenade());
            // The refusal follows the thrower's stage: a stage 2 carrier in the same hunt still
            // throws.
            SoldatEntity fourth = soldier(level, player, again, 2, SoldatGrenade.Kind.FLASH, 0.5, -12.5);
            throwing(game, level, thrown, 4, 600);
            assertEquals(fourth, thrown.get(3).by());
            // The hunt's ordnance ledger on the player counts all four throws.
            assertEquals(4, player.getPersistentData().m_128469_("doomedsoldats_ordnance").m_128451_("thrown"));
        } finally {
            game.stop();
        }
    }

    @Test
    void j9SoldiersRunClearOfPrimedTntAndATntMinecartAndClimbOutOfLava() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100_000, 4));
            UUID encounter = TestGames.hunt(player);
            // This 3 by 3 pool lies under the third soldier's spawn at (0.5, -12.5).
            game.fill(level, new BlockPos(-1, -1, -14), new BlockPos(1, -1, -12), Blocks.f_49991_.m_49966_()); // a lava pool
            SoldatEntity byTnt = soldier(level, player, encounter, 1, null, 12.5, 0.5);
            SoldatEntity byCart = soldier(level, player, encounter, 1, null, -12.5, 0.5);
            SoldatEntity inLava = soldier(level, player, encounter, 1, null, 0.5, -12.5);
            game.tick(20);
            assertTrue(inLava.m_21023_(MobEffects.f_19607_)); // taken in the lava
            // TNT lit at one soldier's feet, a TNT minecart primed at another's: both blow 80 ticks later.
            PrimedTnt tnt = new PrimedTnt(level, byTnt.m_20185_(), byTnt.m_20186_(), byTnt.m_20189_());
            level.m_7967_(tnt);
            MinecartTNT cart = new MinecartTNT(VanillaTypes.TNT_MINECART, level);
            cart.m_146884_(byCart.m_20182_());
            level.m_7967_(cart);
            cart.m_38693_();
            double tntClear = 0, cartClear = 0;
            // Each distance is kept from the last tick its explosive still existed, which is the
            // moment before it blew.
            while (tnt.m_6084_() || cart.m_6084_()) {
                if (tnt.m_6084_()) tntClear = byTnt.m_20270_(tnt);
                if (cart.m_6084_()) cartClear = byCart.m_20270_(cart);
                game.tick();
            }
            // A blast of power 4 hurts within 8 blocks.
            assertTrue(tntClear > 8 && cartClear > 8, "clear of the blasts by " + tntClear + " and " + cartClear);
            // A soldier's full health is 40, so neither soldier was hurt.
            assertEquals(40.0F, byTnt.m_21223_());
            assertEquals(40.0F, byCart.m_21223_());
            // The lava soldier gets up to 200 ticks to leave the lava and stand on ground again.
            TestGames.runUntil(game, 200, () -> !inLava.m_20077_() && inLava.m_20096_());
            assertFalse(inLava.m_20077_());
            assertTrue(inLava.m_20096_() && inLava.m_6084_());
        } finally {
            game.stop();
        }
    }

    @Test
    void j10TheHexShieldCatchesASpellOfTenOrMoreAndRechargesFor240Ticks() {
        Game game = TestGames.start();
        try {
            ServerLevel level = TestGames.flat(game, 40);
            ServerPlayer player = game.login("Quarry", level, new Vec3(0.5, 0, 0.5), GameType.SURVIVAL);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100_000, 4));
            SoldatEntity soldier = soldier(level, player, TestGames.hunt(player), 1, null, 12.5, 0.5);
            game.tick(20);
            DamageSource spell = level.damageSources().m_269104_(player, player); // indirect magic, cast by the player
            // At 9 the spell is below the shield's threshold of 10, so it lands in full: 40 down
            // to 31.
            soldier.m_6469_(spell, 9.0F);
            assertEquals(31.0F, soldier.m_21223_());
            game.tick(20);
            // Caught: no damage, the flare starts now, turned toward the caster.
            soldier.m_6469_(spell, 12.0F);
            assertEquals(31.0F, soldier.m_21223_());
            assertEquals(0.0F, soldier.shieldFlareAge(0.0F));
            // The unit vector toward the caster, flattened to the ground plane. A dot product
            // above 0.999 means the shield turned to within about 2.6 degrees of it.
            Vec3 toCaster = player.m_20182_().m_82546_(soldier.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            assertTrue(Vec3.m_82498_(0.0F, soldier.shieldYaw()).m_82526_(toCaster) > 0.999);
            game.tick(20);
            // 20 ticks after the catch the shield is still recharging, so 12 lands (31 down to
            // 19), and the flare age reads 20.
            soldier.m_6469_(spell, 12.0F);
            assertEquals(19.0F, soldier.m_21223_());
            assertEquals(20.0F, soldier.shieldFlareAge(0.0F));
            // 20 plus 220 is 240 ticks since the catch, so the shield is back and catches the next
            // 12-point hit.
            game.tick(220);
            soldier.m_6469_(level.damageSources().m_269425_(), 12.0F);
            assertEquals(19.0F, soldier.m_21223_());
            assertEquals(0.0F, soldier.shieldFlareAge(0.0F));
        } finally {
            game.stop();
        }
    }

    /** Ticks until a count of grenades is thrown, noting each throw. */
    private static void throwing(Game game, ServerLevel level, List<Throw> thrown, int count, int limit) {
        // Stops as soon as the count is reached or the limit runs out.
        for (int tick = 0; tick < limit && thrown.size() < count; tick++) {
            game.tick();
            // A grenade is matched by identity, so each is noted once, with the game time of the
            // tick it first appears.
            for (SoldatGrenade grenade : game.entities(level, SoldatGrenade.class))
                if (thrown.stream().noneMatch(t -> t.grenade() == grenade))
                    thrown.add(new Throw(grenade, (SoldatEntity) grenade.m_19749_(), grenade.kind(), level.m_46467_()));
        }
        // Fails if fewer grenades than the count were thrown within the limit.
        assertEquals(count, thrown.size(), "thrown " + thrown);
    }

    /** Ticks, noting each drop of the player's health with the game time, the amount and the source's type and entity. */
    private static void run(Game game, ServerPlayer player, int ticks, List<Hit> hits) {
        for (int i = 0; i < ticks; i++) {
            float before = player.m_21223_();
            game.tick();
            // Only drops are noted. A tick's drop is one hit, credited to the last damage source.
            if (player.m_21223_() < before)
                hits.add(new Hit(player.m_9236_().m_46467_(), before - player.m_21223_(), player.m_21225_().m_19385_(),
                        player.m_21225_().m_7640_()));
        }
    }

    /** A soldier of a stage carrying a kind of grenade (the kind follows the entity id; null: any), hunting the player. */
    private static SoldatEntity soldier(ServerLevel level, ServerPlayer target, UUID encounter, int stage, SoldatGrenade.Kind kind,
                                        double x, double z) {
        SoldatEntity soldier;
        // Spawns new soldiers until one carries the wanted kind, since the kind follows the entity
        // id.
        do soldier = TestGames.newSoldier(level, target, encounter, stage, false, x, z, 0);
        while (kind != null && soldier.grenadeKind() != kind);
        level.m_7967_(soldier);
        return soldier;
    }
}
