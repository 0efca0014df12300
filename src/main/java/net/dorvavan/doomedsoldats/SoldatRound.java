/*
 * Runs a fired soldier bullet that moves itself one velocity step per tick instead of relying on
 * default projectile motion. On the server it discards the round once it is too old, has no
 * encounter, has lost its player or mob target, or is about to enter an unloaded chunk. Otherwise
 * it ray-casts the step for blocks, then picks any nearer entity, and hands a hit to the impact
 * handlers. Those apply the ammo's damage or an explosion, and the Detonate subscriber trims who
 * that explosion may hurt. On the client the same tick only draws tracer dust.
 */
package net.dorvavan.doomedsoldats;

import java.util.UUID;

import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.capability.DoomedDataUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class SoldatRound extends Projectile {
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.m_135353_(SoldatRound.class,
            EntityDataSerializers.f_135028_);
    /**
     * Set by the shooter: a null encounterId makes the server discard the round on its next tick,
     * and a non-null mobTargetId switches target checking from the player to a mob.
     */
    UUID targetId;
    UUID encounterId;
    UUID mobTargetId;
    /**
     * Stays -1 unless set or loaded, and is handed to SoldatHunt.attackable with the target player
     * each tick.
     */
    int targetDeaths = -1;

    public SoldatRound(EntityType<? extends SoldatRound> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(AMMO, SoldatAmmo.AP.ordinal());
    }

    public SoldatAmmo ammo() {
        return SoldatAmmo.fromId(f_19804_.m_135370_(AMMO));
    }

    public void setAmmo(SoldatAmmo ammo) {
        f_19804_.m_135381_(AMMO, ammo.ordinal());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ && ammo() == SoldatAmmo.TRACER) {
            Vec3 motion = m_20184_();
            for (int i = 0; i < 4; i++) {
                // Dust is laid at 0, 1/4, 1/2 and 3/4 of the velocity behind the current position,
                // so a step of (4,0,0) leaves puffs 0, 1, 2 and 3 blocks back.
                Vec3 particlePos = m_20182_().m_82546_(motion.m_82490_(i / 4.0));
                m_9236_().m_7106_(new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.06F), 0.7F),
                        particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 0, 0, 0);
            }
        } else if (!m_9236_().f_46443_) {
            // A round lives at most 35 ticks; one spawned without an encounter is removed at once.
            if (f_19797_ > 35 || encounterId == null) {
                m_146870_();
                return;
            }
            if (mobTargetId != null) {
                Entity target = ((ServerLevel) m_9236_()).m_8791_(mobTargetId);
                // The mob must still exist, be alive and not be another soldier, or the round is
                // dropped mid-flight.
                if (!(target instanceof Mob) || !target.m_6084_() || target instanceof SoldatEntity) {
                    m_146870_();
                    return;
                }
            } else {
                ServerPlayer target = AssaultDirector.findTarget((ServerLevel) m_9236_(), targetId);
                // The player must still be attackable for the stored death count and be in the
                // same dimension as the round.
                if (!SoldatHunt.attackable(target, targetDeaths) || target.m_9236_() != m_9236_()) {
                    m_146870_();
                    return;
                }
            }
            Vec3 from = m_20182_();
            Vec3 to = from.m_82549_(m_20184_());
            // Stop the round before it travels into an unloaded chunk
            for (int x = Math.min(BlockPos.m_274446_(from).m_123341_() >> 4, BlockPos.m_274446_(to).m_123341_() >> 4); x <= Math.max(BlockPos.m_274446_(from).m_123341_() >> 4, BlockPos.m_274446_(to).m_123341_() >> 4); x++) {
                for (int z = Math.min(BlockPos.m_274446_(from).m_123343_() >> 4, BlockPos.m_274446_(to).m_123343_() >> 4); z <= Math.max(BlockPos.m_274446_(from).m_123343_() >> 4, BlockPos.m_274446_(to).m_123343_() >> 4); z++) {
                    if (!m_9236_().m_7232_(x, z)) {
                        m_146870_();
                        return;
                    }
                }
            }
            HitResult result = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // A block hit shortens the segment, so entities behind the wall are not considered.
            Vec3 end = result.m_6662_() == HitResult.Type.BLOCK ? result.m_82450_() : to;
            double nearest = from.m_82557_(end);
            // Pick the closest entity along the path, if it is nearer than the block hit
            for (Entity candidate : m_9236_().m_6249_(this, m_20191_().m_82369_(end.m_82546_(from)).m_82400_(0.1), entity -> true)) {
                if (!m_5603_(candidate)) continue;
                AABB bounds = candidate.m_20191_().m_82400_(0.05);
                // If the step starts inside an entity's padded box, the contact point is the start
                // itself; the <= test lets an entity tied with the block hit win.
                Vec3 contact = bounds.m_82390_(from) ? from : bounds.m_82371_(from, end).orElse(null);
                if (contact != null && from.m_82557_(contact) <= nearest) {
                    nearest = from.m_82557_(contact);
                    result = new EntityHitResult(candidate, contact);
                }
            }
            // The Forge impact event returning true cancels the hit, in which case the round keeps
            // flying this tick.
            if (result.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, result)) {
                m_6532_(result);
                m_146870_();
                return;
            }
        }
        // Movement is applied by hand on both sides after all checks, then the rotation is updated
        // to face the velocity.
        m_146884_(m_20182_().m_82549_(m_20184_()));
        m_37283_();
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Soldiers and AliceEntity instances are never hit, whatever the base rules allow.
        return !(entity instanceof SoldatEntity) && !(entity instanceof AliceEntity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Moving to the contact point first means an HE blast at detonate() centres on the victim,
        // not on where the tick began.
        m_146884_(hit.m_82450_());
        super.m_5790_(hit);
        if (m_9236_().f_46443_) return;
        if (!PraetorDeployment.permitsDamage(this, hit.m_82443_())) return;
        if (hit.m_82443_() instanceof ServerPlayer player && !SoldatHunt.attackable(player)) return;
        if (ammo() == SoldatAmmo.HE) {
            detonate();
            return;
        }
        // Only hollow-point hits on players read the doomed capability; the snapshot must be taken
        // before hurt so the wound comparison sees the change.
        DoomedData doomed = hit.m_82443_() instanceof ServerPlayer victim && ammo() == SoldatAmmo.HOLLOW_POINT
                ? victim.getCapability(DoomedCapability.DOOMED).orElse(null) : null;
        var before = doomed == null ? null : SoldatWounds.snapshot(doomed);
        hit.m_82443_().m_6469_(SoldatDamage.projectile(this), ammo()
                .damage(SoldatConfig.ROUND_DAMAGE.get().floatValue()));
        // The capability is re-synced to the client only when fragmentation reports it changed
        // something.
        if (before != null && SoldatWounds.fragmentHollowPoint(doomed, before)) {
            DoomedDataUtil.sync((ServerPlayer) hit.m_82443_());
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        // Backs the round 0.03 out along the face normal, e.g. a hit on a block's top face lifts
        // it by 0.03, so an HE blast starts outside the block.
        m_146884_(hit.m_82450_().m_82520_(hit.m_82434_().m_122429_() * 0.03,
                hit.m_82434_().m_122430_() * 0.03, hit.m_82434_().m_122431_() * 0.03));
        if (!m_9236_().f_46443_ && ammo() == SoldatAmmo.HE) detonate();
    }

    private void detonate() {
        // The damage source credits the owner only if it is a living entity; the blast makes no
        // fire and uses interaction NONE, which leaves blocks intact.
        m_9236_().m_254877_(this, m_269291_().m_269036_(this, m_19749_() instanceof LivingEntity living ? living : null),
                null, m_20185_(), m_20186_(), m_20189_(), SoldatConfig.HE_ROUND_POWER.get().floatValue(), false,
                Level.ExplosionInteraction.NONE);
    }

    @SubscribeEvent
    public static void blastTargets(ExplosionEvent.Detonate event) {
        // Only explosions whose direct source is an HE soldier round are filtered; all other
        // explosions pass untouched.
        if (!(event.getExplosion().m_253049_() instanceof SoldatRound round)
                || round.ammo() != SoldatAmmo.HE) return;
        event.getAffectedEntities().removeIf(entity ->
                !PraetorDeployment.permitsDamage(round, entity)
                        || entity instanceof SoldatEntity
                        || entity instanceof ServerPlayer player && !SoldatHunt.attackable(player)
                        || Explosion.m_46064_(round.m_20182_(), entity) <= 0);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Ammo is saved as its ordinal, so reordering the SoldatAmmo constants changes what old
        // saves load as.
        tag.m_128405_("SoldatAmmo", ammo().ordinal());
        if (targetId != null) tag.m_128362_("SoldatTarget", targetId);
        if (encounterId != null) tag.m_128362_("SoldatEncounter", encounterId);
        if (mobTargetId != null) tag.m_128362_("MobTarget", mobTargetId);
        tag.m_128405_("TargetDeaths", targetDeaths);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setAmmo(SoldatAmmo.fromId(tag.m_128451_("SoldatAmmo")));
        targetId = tag.m_128403_("SoldatTarget") ? tag.m_128342_("SoldatTarget") : null;
        encounterId = tag.m_128403_("SoldatEncounter") ? tag.m_128342_("SoldatEncounter") : null;
        mobTargetId = tag.m_128403_("MobTarget") ? tag.m_128342_("MobTarget") : null;
        // A missing death count restores the same -1 default the field starts with.
        targetDeaths = tag.m_128441_("TargetDeaths") ? tag.m_128451_("TargetDeaths") : -1;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
