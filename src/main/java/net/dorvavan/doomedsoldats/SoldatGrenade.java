/*
 * A thrown soldier grenade that flies, counts down and then acts according to its kind. FRAG
 * explodes, FLASH blinds players who can see it, and GAS turns into a stationary cloud that harms
 * players inside it. configure() must run before the first server tick, because it arms the
 * grenade and copies the owner, target and encounter that every server tick checks. The server
 * moves the grenade along SoldatThrow steps and owns the fuse. The client only mirrors the flight
 * and draws particles, and it reads kind, fuse and cloud state through the synced entity data.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class SoldatGrenade extends Projectile {
    /**
     * floorMod maps any int, negatives included, onto a kind: 4 gives GAS and -1 gives FLASH.
     */
    public enum Kind {FRAG, GAS, FLASH; public static Kind from(int value) { return values()[Math.floorMod(value, 3)]; }}
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(SoldatGrenade.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FUSE = SynchedEntityData.m_135353_(SoldatGrenade.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CLOUD = SynchedEntityData.m_135353_(SoldatGrenade.class, EntityDataSerializers.f_135035_);
    /**
     * armed stays false until configure() runs and is cleared again on load. landing is the
     * predicted rest point, and gasCells is the current cloud volume, which stays empty until a
     * cloud exists.
     */
    UUID targetId; UUID encounterId; int targetDeaths = -1; private Vec3 landing = Vec3.f_82478_; private int cloudAge; private float spin; private float oldSpin; private boolean armed; private List<BlockPos> gasCells = List.of();
    public SoldatGrenade(EntityType<? extends SoldatGrenade> type, Level level) { super(type, level); }
    /**
     * The defaults are kind 0 (FRAG), a 50-tick fuse and no cloud.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(KIND, 0); f_19804_.m_135372_(FUSE, 50); f_19804_.m_135372_(CLOUD, false); }
    public Kind kind() { return Kind.from(f_19804_.m_135370_(KIND)); }
    public boolean cloud() { return f_19804_.m_135370_(CLOUD); }
    public int fuse() { return f_19804_.m_135370_(FUSE); }
    /**
     * Interpolates between last tick's spin and this tick's spin for rendering; for example,
     * partial .5 between 90 and 135 gives 112.5.
     */
    public float tumble(float partial) { return Mth.m_14179_(partial, oldSpin, spin); }
    /**
     * The fuse is 50 ticks for FRAG and 40 ticks for GAS and FLASH.
     */
    static int fuse(Kind kind) { return kind == Kind.FRAG ? 50 : 40; }
    /**
     * Once the grenade is a cloud, the cloud's own position is the landing point.
     */
    Vec3 landing() { return cloud() ? m_20182_() : landing; }
    /**
     * A grenade with no encounter belongs to no soldier.
     */
    boolean belongsTo(SoldatEntity soldier) { return encounterId != null && encounterId.equals(soldier.encounterId); }

    /**
     * The kind must be written before the fuse, because fuse(kind()) reads it back from the synced
     * data. The owner, target, encounter and death count are copied so the server tick can tell
     * whether the throw still applies.
     */
    void configure(SoldatEntity soldier, Vec3 release, SoldatThrow.Solution throwPlan) { m_5602_(soldier); targetId = soldier.targetId; encounterId = soldier.encounterId; targetDeaths = soldier.targetDeaths; armed = true; f_19804_.m_135381_(KIND, soldier.grenadeKind().ordinal()); f_19804_.m_135381_(FUSE, fuse(kind())); m_146884_(release); m_20256_(throwPlan.velocity()); landing = throwPlan.landing(); }
    @Override public void m_8119_() {
        super.m_8119_(); oldSpin = spin;
        // Spin only advances while the grenade is moving faster than a squared speed of .004. It
        // gains 45 degrees per unit of speed and at most 45 per tick, so a speed of .5 adds 22.5.
        if (!cloud() && m_20184_().m_82556_() > .004) spin += Math.min(45f, (float)m_20184_().m_82553_() * 45f);
        // On the client a cloud refreshes its cell list at ages 1, 11, 21 and so on, using a
        // radius of 1 + .14 per tick that is capped at 3.75. It then scatters five dust specks in
        // random cells. A flying grenade repeats the server's step locally and leaves smoke every
        // second tick. The return keeps all fuse and damage logic on the server.
        if (m_9236_().f_46443_) { if (cloud()) { cloudAge++; if (cloudAge % 10 == 1) gasCells = gasVolume(m_9236_(), m_20182_(), Math.min(3.75, 1 + cloudAge * .14)); for (int i = 0; i < 5 && !gasCells.isEmpty(); i++) { BlockPos c = gasCells.get(f_19796_.m_188503_(gasCells.size())); m_9236_().m_7106_(new DustParticleOptions(new Vector3f(.32f, .38f, .25f), 2.5f), c.m_123341_() + f_19796_.m_188500_(), c.m_123342_() + f_19796_.m_188500_(), c.m_123343_() + f_19796_.m_188500_(), 0, .015, 0); } } else { var flight = SoldatThrow.step(m_9236_(), this, m_20182_(), m_20184_()); if (flight.loaded()) { m_146884_(flight.position()); m_20256_(flight.velocity()); } if (f_19797_ % 2 == 0) m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_()+.08, m_20189_(), 0,.012,0); } return; }
        ServerLevel level = (ServerLevel) m_9236_(); var target = targetId == null ? null : AssaultDirector.findTarget(level, targetId);
        // The grenade is removed without effect if it was never armed or was reloaded from a save,
        // if grenades are disabled, if the target is gone or in another level, if the encounter no
        // longer belongs to the target, or if its own chunk is unloaded.
        if (!armed || !SoldatConfig.GRENADES.get() || target == null || target.m_9236_() != level || encounterId == null || !AssaultDirector.ownsEncounter(target, encounterId) || !level.m_46805_(m_20183_())) { m_146870_(); return; }
        // A cloud no longer moves or counts down.
        if (cloud()) { gas(level); return; }
        var flight = SoldatThrow.step(level, this, m_20182_(), m_20184_());
        if (!flight.loaded()) { m_146870_(); return; }
        // The speed check uses the velocity from before this step, so slow rolling bounces stay
        // silent.
        if (flight.bounced() && m_20184_().m_82556_() > .015) level.m_5594_(null, m_20183_(), SoundEvents.f_11744_, SoundSource.HOSTILE, .65f, .8f);
        m_146884_(flight.position()); m_20256_(flight.velocity());
        // The fuse drops by one each server tick and syncs to clients, so a FRAG goes off 50 ticks
        // after it is thrown.
        f_19804_.m_135381_(FUSE, fuse() - 1);
        // Beeps sound at 20 and 10 ticks left, but not at 0.
        if (fuse() <= 20 && fuse() > 0 && fuse() % 10 == 0) level.m_5594_(null, m_20183_(), SoldatsMod.GRENADE_BEEP.get(), SoundSource.HOSTILE, .45f, 1.35f);
        // Re-predict where the grenade will come to rest over its remaining fuse
        if (f_19797_ % 10 == 0) { Vec3 p = m_20182_(), v = m_20184_(); for (int i = 0; i < fuse(); i++) { var next = SoldatThrow.step(level, this, p, v); if (!next.loaded()) break; p = next.position(); v = next.velocity(); } landing = p; }
        // The landing prediction above is refreshed before detonation.
        if (fuse() <= 0) detonate(level);
    }

    /**
     * Every block within 8 horizontally and 4 vertically must be loaded, or the grenade vanishes.
     * A FLASH affects each player within 8 blocks who is not in creative or spectator mode, is
     * alive, has line of sight and is past their grace tick. Strength starts at 1 - distance/10
     * clamped to .15..1 and is scaled by 1, .55 or .22 depending on where the player is looking.
     * For example, at 5 blocks facing the grenade the strength is .5, which gives a 32-tick effect
     * at amplifier 1. Each affected player then gets 100 ticks of grace.
     */
    private void detonate(ServerLevel level) {
        if (!level.m_46832_(m_20183_().m_7918_(-8,-4,-8), m_20183_().m_7918_(8,4,8))) { m_146870_(); return; }
        // GAS does not end the entity: it becomes a stopped cloud with an initial radius of 1,
        // since cloudAge is 0 here, and then returns before the removal below.
        if (kind() == Kind.GAS) { f_19804_.m_135381_(CLOUD, true); m_20256_(Vec3.f_82478_); gasCells = gasVolume(m_9236_(), m_20182_(), Math.min(3.75, 1 + cloudAge * .14)); return; }
        if (kind() == Kind.FRAG) level.m_254849_(this, m_20185_(), m_20186_(), m_20189_(), SoldatConfig.FRAG_POWER.get().floatValue(), Level.ExplosionInteraction.NONE);
        else { level.m_5594_(null, m_20183_(), SoldatsMod.FLASH_BANG.get(), SoundSource.HOSTILE, 2f, 1f); level.m_8767_(ParticleTypes.f_123747_, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0); boolean affectedTarget = false;
            // Flash strength falls off with distance and with how far the player is looking away
            for (var player : level.m_6907_()) if (!player.m_7500_() && !player.m_5833_() && player.m_6084_() && !(player.m_20280_(this) > 64) && level.m_46467_() >= player.getPersistentData().m_128454_("SoldatFlashGrace") && level.m_45547_(new ClipContext(m_20182_(), player.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS) { double facing = player.m_20154_().m_82526_(m_20182_().m_82546_(player.m_146892_()).m_82541_()), strength = Mth.m_14008_(1-player.m_20270_(this)/10f,.15,1) * (facing>.2?1:facing>-.35?.55:.22); player.m_147207_(new MobEffectInstance(SoldatsMod.FLASHED.get(), Math.max(10,(int)(65*strength)), (int)(strength*3), false, false, false), this); SoldatExposure.remember(player, this, "Flash"); if (player.m_20148_().equals(targetId)) affectedTarget = true; player.getPersistentData().m_128356_("SoldatFlashGrace", level.m_46467_()+100); }
            // The owning soldier follows up only when its own target was among the players
            // flashed.
            if (affectedTarget && m_19749_() instanceof SoldatEntity soldier) SoldatOrdnance.exploit(soldier); }
        // FRAG and FLASH grenades are removed right after taking effect.
        m_146870_();
    }
    /**
     * A cloud lasts 160 of its own ticks and refreshes its volume every 10 ticks. Every 5 ticks it
     * checks players within 6 blocks whose eye or feet cell lies in the volume. Damage is limited
     * to once per 20 game ticks per player through persistent data, so overlapping clouds do not
     * stack damage.
     */
    private void gas(ServerLevel level) { if (++cloudAge > 160) { m_146870_(); return; } if (cloudAge % 10 == 1) gasCells = gasVolume(m_9236_(), m_20182_(), Math.min(3.75, 1 + cloudAge * .14)); if (cloudAge % 5 != 0) return; for (var player : level.m_6907_()) if (player.m_6084_() && !player.m_7500_() && !player.m_5833_() && !(player.m_20280_(this) > 36) && (gasCells.contains(BlockPos.m_274446_(player.m_146892_())) || gasCells.contains(player.m_20183_()))) { player.m_147207_(new MobEffectInstance(SoldatsMod.GASSED.get(), 30, 0, false, false, false), this); SoldatExposure.remember(player, this, "Gas"); if (level.m_46467_() >= player.getPersistentData().m_128454_("SoldatGasDamageAt")) { player.getPersistentData().m_128356_("SoldatGasDamageAt", level.m_46467_()+20); player.m_6469_(m_269291_().m_269104_(this, m_19749_()), SoldatConfig.GAS_DAMAGE.get().floatValue()); } } }
    // Flood-fills open cells around the origin, bounded by radius, height and cell count
    static List<BlockPos> gasVolume(Level level, Vec3 origin, double radius) { BlockPos seed = BlockPos.m_274446_(origin); if (!open(level, seed)) seed = seed.m_7494_(); if (!open(level, seed)) return List.of(); Set<BlockPos> cells = new LinkedHashSet<>(); ArrayDeque<BlockPos> q = new ArrayDeque<>(); q.add(seed); cells.add(seed); while (!q.isEmpty() && cells.size() < 256) { BlockPos c = q.remove(); for (Direction d : Direction.values()) { BlockPos n = c.m_121945_(d); if (!cells.contains(n) && Math.abs(n.m_123342_() - seed.m_123342_()) <= 2 && !(Vec3.m_82512_(n).m_82557_(origin.m_82520_(0, .8, 0)) > radius * radius) && open(level, n)) { cells.add(n); q.add(n); } } } return List.copyOf(cells); }
    /**
     * A cell counts as open only if it is loaded, inside the world border, free of fluid and has
     * an empty collision shape.
     */
    private static boolean open(Level level, BlockPos pos) { return level.m_46805_(pos) && level.m_6857_().m_61937_(pos) && level.m_6425_(pos).m_76178_() && level.m_8055_(pos).m_60812_(level, pos).m_83281_(); }
    /**
     * Disarming on every load means a grenade restored from a save is removed on its first server
     * tick.
     */
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); armed = false; }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("DisarmOnLoad", true); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
