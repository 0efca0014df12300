/*
 * Runs a server-side rift that delivers one Soldier to a target player during an encounter. Each
 * server tick it keeps its chunk loaded and looks up the target. It discards itself when its IDs
 * are missing, when the target has been gone too long, or when the target no longer holds the
 * encounter. While the player is in another dimension or beyond 112 blocks, it only follows them.
 * Within range its synchronized age counts up, and from 30 it tries to place a Soldier, new or
 * restored from a saved passenger tag. It closes at LIFETIME, and all of its state round-trips
 * through the save tag.
 */
package net.dorvavan.doomedsoldats;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Temporary delivery point for Soldiers. It follows the live target player and deploys one
 * Soldier once it has been open long enough.
 */
public final class RiftEntity extends Entity {
    /**
     * Age at which the rift discards itself; age only advances on ticks where the target is
     * present and in range, so this counts those ticks rather than elapsed time.
     */
    public static final int LIFETIME = 85;
    /**
     * Synchronized entity data, so the sky flag and age set on the server reach clients.
     */
    private static final EntityDataAccessor<Boolean> SKY = SynchedEntityData.m_135353_(RiftEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(RiftEntity.class, EntityDataSerializers.f_135028_);
    UUID targetId;
    UUID encounterId;
    int stage;
    private boolean deployed;
    /**
     * Consecutive ticks with no target found; reset to zero whenever the target is found again.
     */
    private int absent;
    /**
     * Saved Soldier data to restore instead of configuring a fresh Soldier; the getter and setter
     * hand out and store copies, so callers never share the held tag.
     */
    private CompoundTag passenger;

    public RiftEntity(EntityType<? extends RiftEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Sets the fields the server tick checks first; until both IDs are non-null, the first server
     * tick discards the rift.
     */
    public void configure(UUID target, UUID encounter, int stage, boolean sky) { this.targetId = target; this.encounterId = encounter; this.stage = stage; f_19804_.m_135381_(SKY, sky); }
    public boolean isSky() { return f_19804_.m_135370_(SKY); }
    public int age() { return f_19804_.m_135370_(AGE); }
    boolean deployed() { return deployed; }
    UUID deploymentOwner() { return targetId; }
    void endHunt() { targetId = null; }
    CompoundTag passenger() { return passenger == null ? null : passenger.m_6426_(); }
    void passenger(CompoundTag saved) { this.passenger = saved == null ? null : saved.m_6426_(); }

    /** Inflated so the rift is not culled as soon as its box leaves the view frustum. */
    @Override public AABB m_6921_() { return m_20191_().m_82400_(3.0); }

    @Override protected void m_8097_() { f_19804_.m_135372_(SKY, false); f_19804_.m_135372_(AGE, 0); }

    @Override public void m_8119_() {
        super.m_8119_();
        // Client copies only run the base entity tick; all deployment logic is server-side.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        SoldatChunks.keep(this);
        if (targetId == null || encounterId == null) { m_146870_(); return; }
        ServerPlayer target = AssaultDirector.findTarget(server, targetId);
        // While the target can't be found, the rift neither ages nor deploys; on the 1201st
        // consecutive absent tick it is discarded.
        if (target == null) {
            if (++absent > 60 * 20) m_146870_();  // about one minute at 20 ticks per second
            return;
        }
        absent = 0;
        // A target who no longer owns this encounter ends the rift at once.
        if (!AssaultDirector.ownsEncounter(target, encounterId)) { m_146870_(); return; }
        // Compared against squared distance, 112 * 112 = 12544 makes the limit 112 blocks.
        if (target.m_9236_() != m_9236_() || m_20280_(target) > 112 * 112) {
            // Keep following the target, but never spawn out of relevance.
            if (f_19797_ % 10 == 0) SoldatPursuit.moveRift(this, target);
            return;
        }
        // Age is stored back into synchronized data so clients see the rift's progress.
        int cycle = age() + 1;
        f_19804_.m_135381_(AGE, cycle);
        // From age 30 the spawn is retried on each later tick until one succeeds, so a blocked
        // attempt at 30 is tried again at 31.
        if (cycle >= 30 && !deployed) {
            var soldat = new SoldatEntity(SoldatsMod.SOLDAT.get(), server);
            // The Soldier's arrival flag is the inverse of the sky flag, so ground rifts pass
            // true.
            if (passenger == null) soldat.configure(targetId, encounterId, stage, !isSky());
            else {
                soldat.m_20258_(passenger.m_6426_());
                soldat.arriveThroughRift(!isSky());
            }
            soldat.m_146884_(m_20182_());
            soldat.m_20256_(Vec3.f_82478_);
            // The Soldier is only added when its box collides with nothing and lies inside the
            // world border; otherwise deployed stays false.
            if (server.m_45786_(soldat) && server.m_6857_().m_61935_(soldat.m_20191_())) {
                // atan2 of the z and x offsets gives the heading to the target in degrees, and
                // subtracting 90 turns it into a yaw: a target due +z gives atan2 = 90, so yaw 0.
                soldat.m_146922_((float) Math.toDegrees(Math.atan2(target.m_20189_() - m_20189_(), target.m_20185_() - m_20185_())) - 90f);
                deployed = server.m_7967_(soldat);
            }
            // A passenger rift returns here before the lifetime check, so it keeps relocating
            // instead of closing.
            if (!deployed && passenger != null) { SoldatPursuit.moveRift(this, target); return; }  // no in-wall spawn; try again elsewhere
            // Clearing the passenger after success stops it from being saved or restored a second
            // time.
            if (deployed) passenger = null;
        }
        if (cycle >= LIFETIME) m_146870_();
    }

    @Override protected void m_7378_(CompoundTag tag) {
        targetId = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        encounterId = tag.m_128403_("Encounter") ? tag.m_128342_("Encounter") : null;
        // Stage is clamped to 1..4, so a missing tag, which reads as 0, becomes stage 1.
        stage = Math.max(1, Math.min(4, tag.m_128451_("Stage")));
        f_19804_.m_135381_(SKY, tag.m_128471_("Sky"));
        f_19804_.m_135381_(AGE, tag.m_128451_("Age"));
        deployed = tag.m_128471_("Deployed");
        passenger = tag.m_128441_("Passenger") ? tag.m_128469_("Passenger").m_6426_() : null;
    }

    @Override protected void m_7380_(CompoundTag tag) {
        if (targetId != null) tag.m_128362_("Target", targetId);
        if (encounterId != null) tag.m_128362_("Encounter", encounterId);
        tag.m_128405_("Stage", stage);
        tag.m_128379_("Sky", isSky());
        tag.m_128405_("Age", age());
        tag.m_128379_("Deployed", deployed);
        if (passenger != null) tag.m_128365_("Passenger", passenger.m_6426_());
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
