/*
 * Projectile fired by soldiers. Each server tick it checks that its lifetime, target player and
 * encounter are still valid, then sweeps the path it will travel that tick for blocks and entities
 * and applies the nearest hit before moving on. The ammo type lives in synced entity data, so
 * clients can draw tracer dust, and it decides what a hit does. HE rounds explode through
 * detonate, and the Detonate handler then filters that blast's victims. Hollow-point hits on
 * players may change their doomed capability data. Ammo, target and encounter are saved in entity
 * NBT.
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
    /**
     * Synced integer holding the ammo ordinal. It starts as AP when the entity data is defined,
     * and ammo() turns it back into a SoldatAmmo through fromId.
     */
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.m_135353_(
            SoldatRound.class, EntityDataSerializers.f_135028_);
    /**
     * Both ids must be non-null on the server, or the next tick discards the round.
     */
    UUID targetId;
    UUID encounterId;

    public SoldatRound(EntityType<? extends SoldatRound> type, Level level) {
        super(type, level);
    }

    @Override protected void m_8097_() { f_19804_.m_135372_(AMMO, SoldatAmmo.AP.ordinal()); }
    public SoldatAmmo ammo() { return SoldatAmmo.fromId(f_19804_.m_135370_(AMMO)); }
    public void setAmmo(SoldatAmmo ammo) { f_19804_.m_135381_(AMMO, ammo.ordinal()); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the client, tracer rounds draw four dust points along the last motion step, at 0,
        // 1/4, 2/4 and 3/4 of the velocity behind the current position. Other ammo draws nothing
        // here.
        if (m_9236_().f_46443_ && ammo() == SoldatAmmo.TRACER) {
            Vec3 motion = m_20184_();
            for (int i = 0; i < 4; i++) {
                Vec3 p = m_20182_().m_82546_(motion.m_82490_(i / 4.0));
                m_9236_().m_7106_(new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.06F), 0.7F),
                        p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
            }
        } else if (!m_9236_().f_46443_) {
            // A round is removed once its tick count passes 35, or when either id is missing.
            if (f_19797_ > 35 || targetId == null || encounterId == null) {
                m_146870_();
                return;
            }
            ServerPlayer target = AssaultDirector.findTarget((ServerLevel) m_9236_(), targetId);
            // The target must still exist, be in this level and own the same encounter; otherwise
            // the round is removed.
            if (target == null || target.m_9236_() != m_9236_() ||
                    !AssaultDirector.ownsEncounter(target, encounterId)) {
                m_146870_();
                return;
            }

            // Prove every chunk the segment crosses is loaded before entity/block queries can walk them.
            Vec3 from = m_20182_();
            Vec3 to = from.m_82549_(m_20184_());
            // Shifting a block coordinate right by 4 gives its chunk coordinate and floors
            // negative values: x = -1 maps to chunk -1 and x = 17 to chunk 1. The loops then test
            // every chunk in the rectangle between the two ends.
            int fromX = BlockPos.m_274446_(from).m_123341_() >> 4;
            int toX = BlockPos.m_274446_(to).m_123341_() >> 4;
            int fromZ = BlockPos.m_274446_(from).m_123343_() >> 4;
            int toZ = BlockPos.m_274446_(to).m_123343_() >> 4;
            for (int x = Math.min(fromX, toX); x <= Math.max(fromX, toX); x++) {
                for (int z = Math.min(fromZ, toZ); z <= Math.max(fromZ, toZ); z++) {
                    if (!m_9236_().m_7232_(x, z)) {
                        m_146870_();
                        return;
                    }
                }
            }
            // Block collision shapes are traced first, with fluids ignored; if a block is hit, the
            // entity sweep is cut short at that point.
            HitResult result = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            Vec3 end = result.m_6662_() == HitResult.Type.BLOCK ? result.m_82450_() : to;
            EntityHitResult entity = null;
            // The squared distance to the block hit, or to the full segment end, is the bar an
            // entity must meet. An entity is hit only if it is no farther than that, and on equal
            // distance the later candidate wins.
            double nearest = from.m_82557_(end);
            for (Entity candidate : m_9236_().m_6249_(this, m_20191_()
                    .m_82369_(end.m_82546_(from)).m_82400_(0.1), e -> true)) {
                if (!m_5603_(candidate)) continue;
                AABB bounds = candidate.m_20191_().m_82400_(0.05);
                // If a candidate's slightly inflated box already contains the start point, it is
                // hit at distance zero; otherwise the segment is clipped against the box.
                Vec3 hit = bounds.m_82390_(from) ? from : bounds.m_82371_(from, end).orElse(null);
                if (hit != null && from.m_82557_(hit) <= nearest) {
                    nearest = from.m_82557_(hit);
                    entity = new EntityHitResult(candidate, hit);
                }
            }
            if (entity != null) result = entity;
            // The impact is applied only when something was hit and onProjectileImpact returns
            // false. Otherwise the round carries on and advances below.
            if (result.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, result)) {
                m_6532_(result);
                m_146870_();
                return;
            }
        }
        m_146884_(m_20182_().m_82549_(m_20184_()));
        m_37283_();
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Soldiers are never hit candidates, so rounds pass through them.
        return !(entity instanceof SoldatEntity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // The round is moved to the contact point first, so an HE blast is centred where the
        // entity was struck.
        m_146884_(hit.m_82450_());
        super.m_5790_(hit);
        if (m_9236_().f_46443_) return;

        if (ammo() == SoldatAmmo.HE) { detonate(); return; }
        // Only hollow-point hits on players take a snapshot of the capability data before the
        // damage. The snapshot is then passed to fragmentHollowPoint, and a true result syncs that
        // player.
        DoomedData data = hit.m_82443_() instanceof ServerPlayer player &&
                ammo() == SoldatAmmo.HOLLOW_POINT ?
                player.getCapability(DoomedCapability.DOOMED).orElse(null) : null;
        SoldatWounds.Before before = data == null ? null : SoldatWounds.snapshot(data);
        // Damage is the configured base round damage run through the ammo type's damage function.
        hit.m_82443_().m_6469_(SoldatDamage.projectile(this),
                ammo().damage(SoldatConfig.ROUND_DAMAGE.get().floatValue()));
        if (before != null && SoldatWounds.fragmentHollowPoint(data, before))
            DoomedDataUtil.sync((ServerPlayer) hit.m_82443_());
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        // Nudge the round slightly off the struck face.
        m_146884_(hit.m_82450_().m_82520_(hit.m_82434_().m_122429_() * 0.03,
                hit.m_82434_().m_122430_() * 0.03, hit.m_82434_().m_122431_() * 0.03));
        // Each face step is -1, 0 or 1, so a hit on a top face lifts the round 0.03 above the
        // surface before any HE detonation.
        if (!m_9236_().f_46443_ && ammo() == SoldatAmmo.HE) detonate();
    }

    private void detonate() {
        // The blast's source is this round, and the owner is credited only when it is a living
        // entity. Power comes from config, with no fire and the NONE interaction mode.
        m_9236_().m_254877_(this, m_269291_().m_269036_(this, m_19749_() instanceof LivingEntity owner ?
                owner : null), null, m_20185_(), m_20186_(), m_20189_(), SoldatConfig.HE_ROUND_POWER.get()
                .floatValue(), false, Level.ExplosionInteraction.NONE);
    }

    @SubscribeEvent
    public static void blastTargets(ExplosionEvent.Detonate event) {
        // For blasts from HE rounds only, soldiers are removed from the affected list, along with
        // any entity whose Explosion.m_46064_ value from the round's position is zero or less.
        if (!(event.getExplosion().m_253049_() instanceof SoldatRound round) ||
                round.ammo() != SoldatAmmo.HE) return;
        event.getAffectedEntities().removeIf(entity -> entity instanceof SoldatEntity ||
                Explosion.m_46064_(round.m_20182_(), entity) <= 0.0F);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SoldatAmmo", ammo().ordinal());
        if (targetId != null) tag.m_128362_("SoldatTarget", targetId);
        if (encounterId != null) tag.m_128362_("SoldatEncounter", encounterId);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setAmmo(SoldatAmmo.fromId(tag.m_128451_("SoldatAmmo")));
        // Missing keys load as null, which makes the next server tick discard the round.
        targetId = tag.m_128403_("SoldatTarget") ? tag.m_128342_("SoldatTarget") : null;
        encounterId = tag.m_128403_("SoldatEncounter") ? tag.m_128342_("SoldatEncounter") : null;
    }

    /**
     * The spawn packet is built through NetworkHooks so clients can create this custom entity.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
