package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import standin.Game;

/** Starts games the way the example does (both mods loaded, as a client) and sets the scenes the tests share. */
final class TestGames {
    /**
     * Class names of the two mods, not mod ids.
     */
    static final String[] MODS = {"net.dorvavan.doomedmatu.DoomedMatu", "net.dorvavan.doomedsoldats.SoldatsMod"};

    private TestGames() {
    }

    static Game start() { return Game.start(Dist.CLIENT, MODS); }

    /** The overworld made flat stone out to the radius (floor top at y = -1, stand at y = 0). */
    static ServerLevel flat(Game game, int radius) {
        ServerLevel level = game.overworld();
        game.flatWorld(level, radius, Blocks.f_50069_.m_49966_());
        return level;
    }

    // ---- the player's run and the director's encounter -----------------------------------------

    /** Sets the player's run in the companion: its progress and whether it is active. */
    static DoomedData run(ServerPlayer player, long progress, boolean active) {
        // Assumes the player carries the DOOMED capability. Without it this gives null and the
        // next line throws NullPointerException.
        DoomedData run = player.getCapability(DoomedCapability.DOOMED).orElse(null);
        run.setProgressTicks(progress);
        run.setActive(active);
        return run;
    }

    /** What the assault director keeps on a player: the countdown, the stage and the encounter. */
    static CompoundTag incursion(ServerPlayer player) { return player.getPersistentData().m_128469_(AssaultDirector.KEY); }

    /** Starts the player's run just below the first milestone and lets the director open the encounter. */
    static UUID encounter(Game game, ServerPlayer player) {
        // With a run of 120,000 ticks this sets 29,997. The three ticks below bring an active run
        // to 30,000, the quarter mark.
        run(player, GrowthSpurtScheduler.maxProgressTicks() / 4 - 3, true);
        game.tick(3);
        return incursion(player).m_128342_("encounter");
    }

    /** The player's run is active and an encounter is under way, as the director would have it (no director ticks). */
    static UUID hunt(ServerPlayer player) {
        // Same precondition as run: a player without the capability throws here.
        player.getCapability(DoomedCapability.DOOMED).orElse(null).setActive(true);
        UUID encounter = UUID.randomUUID();
        CompoundTag state = new CompoundTag();
        state.m_128362_("encounter", encounter);
        // Replaces whatever the director kept under its key, so the tag holds only the encounter.
        // It has no countdown and no stage.
        player.getPersistentData().m_128365_(AssaultDirector.KEY, state);
        return encounter;
    }

    // ---- soldiers, grenades and rifts ----------------------------------------------------------

    /** A soldier hunting the target in the encounter at a stage (ground: it emerges), at x, 0, z facing yaw; not yet added. */
    static SoldatEntity newSoldier(ServerLevel level, ServerPlayer target, UUID encounter, int stage, boolean ground,
                                   double x, double z, float yaw) {
        SoldatEntity soldier = SoldatsMod.SOLDAT.get().m_20615_(level);
        soldier.configure(target.m_20148_(), encounter, stage, ground);
        soldier.m_7678_(x, 0, z, yaw, 0);
        return soldier;
    }

    /** The same soldier, added to the level. */
    static SoldatEntity soldier(ServerLevel level, ServerPlayer target, UUID encounter, int stage, boolean ground,
                                double x, double z, float yaw) {
        SoldatEntity soldier = newSoldier(level, target, encounter, stage, ground, x, z, yaw);
        level.m_7967_(soldier);
        return soldier;
    }

    /** A grenade of a kind dropped at a spot by a soldier who carries that kind (the kind follows the entity id). */
    static SoldatGrenade grenade(Game game, ServerPlayer player, UUID encounter, SoldatGrenade.Kind kind, Vec3 at) {
        ServerLevel level = game.overworld();
        SoldatEntity thrower;
        // Each pass builds a fresh soldier, and so gets a fresh entity id, until one carries the
        // kind. The soldiers are never added to the level. A kind no soldier can carry would loop
        // forever.
        do thrower = newSoldier(level, player, encounter, 1, false, 400.5, 0.5, 0); while (thrower.grenadeKind() != kind);
        SoldatGrenade grenade = new SoldatGrenade(SoldatsMod.GRENADE.get(), level);
        grenade.configure(thrower, at, new SoldatThrow.Solution(Vec3.f_82478_, at, true));
        level.m_7967_(grenade);
        return grenade;
    }

    /** A ground rift for the target's encounter at a stage, opened at a spot (asserted to join the level). */
    static RiftEntity rift(ServerLevel level, ServerPlayer target, UUID encounter, int stage, Vec3 at) {
        RiftEntity rift = new RiftEntity(SoldatsMod.RIFT.get(), level);
        rift.configure(target.m_20148_(), encounter, stage, false);
        rift.m_146884_(at);
        // m_7967_ answers whether the entity joined, so a refused rift fails the test here rather
        // than later.
        assertTrue(level.m_7967_(rift));
        return rift;
    }

    // ---- ticking and looking --------------------------------------------------------------------

    /** Ticks until the condition holds or the ticks run out; true if it held. */
    static boolean runUntil(Game game, int ticks, BooleanSupplier until) {
        // The condition is checked before each tick, so one that already holds costs no tick.
        for (int tick = 0; tick < ticks && !until.getAsBoolean(); tick++) game.tick();
        // Checked once more after the loop, so a condition that first holds after the last tick
        // still counts.
        return until.getAsBoolean();
    }

    /** The first live entity of a type in the level, or null. */
    static <T extends Entity> T first(Game game, ServerLevel level, Class<T> type) {
        // "First" follows the order game.entities returns them in.
        return game.entities(level, type).stream().findFirst().orElse(null);
    }

    /** The one live entity of a type in the level (asserted). */
    static <T extends Entity> T only(Game game, ServerLevel level, Class<T> type) {
        List<T> found = game.entities(level, type);
        assertEquals(1, found.size(), type.getSimpleName() + " in " + level);
        return found.get(0);
    }
}
