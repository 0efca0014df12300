/*
 * Acts as a placed explosive: configure arms it against a block face with the placer's target and
 * encounter. Each server tick rechecks that target, encounter, placer, support and chunks are
 * still valid. It then counts consecutive ticks in which every nearby soldier is far enough away
 * or fully covered, beeping, starting client warning audio at 25 and detonating at 45. Detonation
 * runs an explosion whose block list is limited by SoldatBreaching permissions, adds a directed
 * tunnel and spares the passage floor. It then sends the squad to the best cell of the new
 * opening.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.dorvavan.doomedsoldats.client.BreachChargeAudio;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

/** Placed charge that counts down once the soldiers are clear, then blows an opening and discards itself. */
public final class BreachCharge extends Entity {
    /**
     * Explosion power used both for the blast built in detonate and for the explode packet sent to
     * clients.
     */
    static final float POWER = 12.0F;
    /**
     * Cells walked inward for the directed tunnel and the advance point, and the half-length of
     * the floor strip kept by supportsPassage.
     */
    static final int PENETRATION_DEPTH = 8;
    /**
     * Soldiers nearer than this are never safe, whatever cover they have; distances are compared
     * squared, so 12 becomes 144.
     */
    static final double MIN_STANDOFF = 12.0;
    /**
     * Beyond this a soldier counts as safe with no cover check; between MIN_STANDOFF and this it
     * must be fully hidden. It also sets the reach of the chunk check before detonating.
     */
    static final double CLEAR_DISTANCE = 26.0;
    static final double RETREAT_DISTANCE = 13.0;

    private static final int MAX_ARMED_TICKS = 20 * 30;
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.m_135353_(BreachCharge.class, EntityDataSerializers.f_135028_);
    /**
     * Synced count of consecutive clear ticks: zero means not counting, 25 starts the warning
     * audio and 45 detonates.
     */
    private static final EntityDataAccessor<Integer> CLEAR =
            SynchedEntityData.m_135353_(BreachCharge.class, EntityDataSerializers.f_135028_);
    /**
     * Custom entity-event bytes broadcast to start and stop the client warning audio; m_7822_
     * passes any other byte to the superclass.
     */
    private static final byte WARNING_START = 62;
    private static final byte WARNING_STOP = 63;
    private static final int CLEARANCE_TICKS = 25;
    private static final int WARNING_TICKS = 20;

    private UUID targetId;
    private UUID encounterId;
    /**
     * Soldier that placed the charge; if it is missing or dead the charge is discarded, and it is
     * the actor for permission checks and the blast's damage source.
     */
    private UUID placerId;
    private BlockPos support = BlockPos.f_121853_;
    private Vec3 entry = Vec3.f_82478_;
    private final List<BlockPos> opening = new ArrayList<>();
    /**
     * Set only by configure; loading from save leaves it false.
     */
    private boolean armed;

    public BreachCharge(EntityType<? extends BreachCharge> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(FACE, Direction.NORTH.m_122411_());
        f_19804_.m_135372_(CLEAR, 0);
    }

    /**
     * Must run before the charge ticks, or armed stays false and the first tick discards it. Puts
     * the entity at the block centre, moved 0.56 outward and 0.30 down: block (0,64,0) facing
     * north gives (0.5, 64.2, -0.06), just outside the face.
     */
    void configure(SoldatEntity soldier, BlockPos block, Direction outward,
                   List<BlockPos> blocks, Vec3 entry) {
        this.targetId = soldier.targetId;
        this.encounterId = soldier.encounterId;
        this.placerId = soldier.m_20148_();
        this.support = block.m_7949_();
        this.opening.addAll(blocks);
        f_19804_.m_135381_(FACE, outward.m_122411_());
        this.armed = true;
        this.entry = entry;
        m_146884_(Vec3.m_82512_(block)
                .m_82549_(Vec3.m_82528_(outward.m_122436_()).m_82490_(0.56))
                .m_82520_(0.0, -0.30, 0.0));
    }

    public Direction facing() {
        return Direction.m_122376_(f_19804_.m_135370_(FACE));
    }

    BlockPos breachOrigin() {
        return BlockPos.m_274446_(entry);
    }

    public boolean countingDown() {
        return f_19804_.m_135370_(CLEAR) > 0;
    }

    boolean belongsTo(SoldatEntity soldier) {
        return encounterId != null && encounterId.equals(soldier.encounterId);
    }

    /**
     * Squared distance under 144 is unsafe and 676 or more is safe. In between, the soldier is
     * safe only when the vanilla exposure fraction from the charge is exactly zero, so no sample
     * ray reaches it.
     */
    boolean safeFor(SoldatEntity soldier) {
        double distance = soldier.m_20280_(this);
        return distance >= MIN_STANDOFF * MIN_STANDOFF
                && (distance >= CLEAR_DISTANCE * CLEAR_DISTANCE
                || Explosion.m_46064_(m_20182_(), soldier) == 0.0F);
    }

    /**
     * Predicts safeFor for a soldier standing at feet before it moves there, with the same
     * distance bands. In the middle band, unloaded chunks between feet and blast give false;
     * otherwise it samples the box shifted to feet on the vanilla exposure grid.
     */
    static boolean safePosition(SoldatEntity soldier, Vec3 blast, Vec3 feet) {
        double distance = feet.m_82557_(blast);
        if (distance < MIN_STANDOFF * MIN_STANDOFF) return false;
        if (distance >= CLEAR_DISTANCE * CLEAR_DISTANCE) return true;

        AABB bounds = new AABB(feet, blast);
        if (!soldier.m_9236_().m_46832_(
                BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))) return false;

        AABB box = soldier.m_20191_().m_82383_(feet.m_82546_(soldier.m_20182_()));
        // Grid step per axis: a box 0.6 wide gives 1/(1.2+1), about 0.45, so samples fall at 0,
        // 0.45 and 0.91 of the width.
        double sx = 1.0 / (box.m_82362_() * 2.0 + 1.0);
        double sy = 1.0 / (box.m_82376_() * 2.0 + 1.0);
        double sz = 1.0 / (box.m_82385_() * 2.0 + 1.0);
        // Horizontal offsets centre the grid: with step 0.45, floor(1/sx) is 2, so ox is (1 -
        // 0.91)/2, about 0.045.
        double ox = (1.0 - Math.floor(1.0 / sx) * sx) / 2.0;
        double oz = (1.0 - Math.floor(1.0 / sz) * sz) / 2.0;

        // Any unobstructed ray from the body to the blast means the spot is exposed
        for (double x = 0.0; x <= 1.0; x += sx) {
            for (double y = 0.0; y <= 1.0; y += sy) {
                for (double z = 0.0; z <= 1.0; z += sz) {
                    Vec3 sample = new Vec3(
                            Mth.m_14139_(x, box.f_82288_, box.f_82291_) + ox,
                            Mth.m_14139_(y, box.f_82289_, box.f_82292_),
                            Mth.m_14139_(z, box.f_82290_, box.f_82293_) + oz);
                    if (soldier.m_9236_()
                            .m_45547_(new ClipContext(sample, blast,
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE, soldier))
                            .m_6662_() == HitResult.Type.MISS) return false;
                }
            }
        }
        return true;
    }

    void playPlacementSound() {
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoldatsMod.CHARGE_ARM.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
    }

    @Override
    public void m_7822_(byte event) {
        if (event == WARNING_START) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BreachChargeAudio.start(this));
        } else if (event == WARNING_STOP) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BreachChargeAudio.cancel(this));
        } else {
            super.m_7822_(event);
        }
    }

    @Override public boolean m_6087_() { return m_6084_(); }
    /**
     * Only positive damage credited to a player defuses the charge; anything else returns false.
     * The server plays a sound and discards it, and both sides report the hit as taken.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || amount <= 0.0f
                || !(source.m_7639_() instanceof Player)) return false;
        if (!m_9236_().f_46443_) {
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12523_,
                    SoundSource.HOSTILE, 0.8f, 0.65f);
            m_146870_();
        }
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server)) return;
        ServerPlayer target = targetId == null
                ? null : AssaultDirector.findTarget(server, targetId);
        // Any lost link discards the charge quietly: unarmed (as after a reload), target gone or
        // no longer owning the encounter, past 600 ticks, or support unloaded or turned to air.
        if (!armed || target == null || encounterId == null
                || !AssaultDirector.ownsEncounter(target, encounterId)
                || f_19797_ > MAX_ARMED_TICKS || !server.m_46805_(support)
                || server.m_8055_(support).m_60795_()) { m_146870_(); return; }
        for (BlockPos block : opening) if (!server.m_46805_(block)) { m_146870_(); return; }

        Entity ownerEntity = placerId == null ? null : server.m_8791_(placerId);
        if (!(ownerEntity instanceof SoldatEntity owner) || !owner.m_6084_()) {
            m_146870_();
            return;
        }

        boolean clear = server.m_6443_(SoldatEntity.class,
                m_20191_().m_82400_(CLEAR_DISTANCE + 1.0),
                soldier -> soldier.m_6084_() && !safeFor(soldier)).isEmpty();
        int previous = f_19804_.m_135370_(CLEAR);
        // The counter grows only on consecutive clear ticks from tick 30 on, and one unsafe tick
        // resets it to zero, so an area clear from tick 30 detonates about 45 ticks later.
        int count = clear && f_19797_ >= 30 ? previous + 1 : 0;
        f_19804_.m_135381_(CLEAR, count);
        if (previous >= CLEARANCE_TICKS && count == 0) {
            server.m_7605_(this, WARNING_STOP);
        }
        // Beeps every 5 counts during the first 24 clear ticks, and every 20 ticks while waiting
        // with the counter at zero.
        if (count > 0 && count < CLEARANCE_TICKS && count % 5 == 0
                || count == 0 && f_19797_ >= WARNING_TICKS && f_19797_ % WARNING_TICKS == 0) {
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoldatsMod.CHARGE_BEEP.get(), SoundSource.HOSTILE, 0.85f, 1.0f);
        }
        if (count == CLEARANCE_TICKS) server.m_7605_(this, WARNING_START);
        if (count >= CLEARANCE_TICKS + WARNING_TICKS) detonate(server);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Any removal once the warning has started, including detonation or defusing, broadcasts
        // the stop event so clients cancel the sound.
        if (!m_9236_().f_46443_ && f_19804_.m_135370_(CLEAR) >= CLEARANCE_TICKS) {
            m_9236_().m_7605_(this, WARNING_STOP);
        }
        super.m_142687_(reason);
    }

    private void detonate(ServerLevel level) {
        // Chunk coordinates spanning CLEAR_DISTANCE east-west and north-south; if any chunk in
        // that square is absent the charge is discarded without exploding.
        int minX = BlockPos.m_274561_(m_20185_() - CLEAR_DISTANCE, m_20186_(), m_20189_()).m_123341_() >> 4;
        int maxX = BlockPos.m_274561_(m_20185_() + CLEAR_DISTANCE, m_20186_(), m_20189_()).m_123341_() >> 4;
        int minZ = BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_() - CLEAR_DISTANCE).m_123343_() >> 4;
        int maxZ = BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_() + CLEAR_DISTANCE).m_123343_() >> 4;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++)
                if (!level.m_7232_(x, z)) { m_146870_(); return; }

        Entity placerEntity = placerId == null ? null : level.m_8791_(placerId);
        if (!(placerEntity instanceof SoldatEntity placer) || !placer.m_6084_()) {
            m_146870_();
            return;
        }
        ServerPlayer target = AssaultDirector.findTarget(level, targetId);
        if (target == null || !AssaultDirector.ownsEncounter(target, encounterId)) {
            m_146870_();
            return;
        }
        if (!SoldatBreaching.permitted(placer, support)) { m_146870_(); return; }

        Map<BlockPos, Boolean> permissions = new HashMap<>();
        // Cached per immutable position: a block may break only when it is off the passage floor
        // and SoldatBreaching allows it, each answer computed once per detonation.
        Predicate<BlockPos> permitted = pos -> permissions.computeIfAbsent(
                pos.m_7949_(), block -> !supportsPassage(block)
                        && SoldatBreaching.permitted(placer, block));
        Set<BlockPos> directed = new LinkedHashSet<>();
        Explosion blast = new Explosion(level, this, m_269291_()
                .m_269036_(this, placer), new ExplosionDamageCalculator() {
            @Override
            public Optional<Float> m_6617_(Explosion explosion,
                    BlockGetter world, BlockPos pos, BlockState state, FluidState fluid) {
                // Forbidden blocks get maximum resistance, so blast rays stop there instead of
                // reaching the blocks behind them.
                if (state.m_60795_() || permitted.test(pos)) {
                    return super.m_6617_(
                            explosion, world, pos, state, fluid);
                }
                return Optional.of(Float.MAX_VALUE);
            }

            @Override
            public boolean m_6714_(Explosion explosion, BlockGetter world,
                    BlockPos pos, BlockState state, float power) {
                return !state.m_60795_() && !directed.contains(pos)
                        && permitted.test(pos)
                        && super.m_6714_(explosion, world, pos, state, power);
            }
        }, m_20185_(), m_20186_(), m_20189_(), POWER,
                false, level.m_46469_().m_46207_(GameRules.f_254705_)
                ? Explosion.BlockInteraction.DESTROY_WITH_DECAY
                : Explosion.BlockInteraction.DESTROY);
        directed.addAll(penetration(level, blast, permitted));
        blast.m_46081_().addAll(directed);
        if (ForgeEventFactory.onExplosionStart(level, blast)) { m_146870_(); return; }
        blast.m_46061_();
        // Filters the final list again, so only permitted blocks off the passage floor are
        // destroyed, whatever was added during the explosion.
        blast.m_46081_().removeIf(pos ->
                supportsPassage(pos) || !SoldatBreaching.permitted(placer, pos));
        blast.m_46075_(true);
        // The explosion is built directly, so clients within 64 blocks get the explode packet
        // here, each with its own knockback from the hit-player map.
        for (ServerPlayer observer : level.m_6907_())
            if (observer.m_20280_(this) < 64.0 * 64.0)
                observer.f_8906_.m_9829_(new ClientboundExplodePacket(
                        m_20185_(), m_20186_(), m_20189_(), POWER,
                        blast.m_46081_(), blast.m_46078_().get(observer)));

        // Living soldiers of this encounter within 64 blocks, ordered by distance to the entry and
        // then by entity id, so ties resolve the same way.
        List<SoldatEntity> squad = level.m_6443_(SoldatEntity.class,
                m_20191_().m_82400_(64.0), soldier ->
                        soldier.m_6084_() && belongsTo(soldier)).stream()
                .sorted(Comparator.<SoldatEntity>comparingDouble(soldier ->
                        soldier.m_20238_(entry))
                        .thenComparingInt(Entity::m_19879_)).toList();
        // Walks inward from the breach origin while the placer could stand in each cell, keeping
        // the cell nearest the target; it starts from the entry itself.
        Vec3 advance = entry;
        for (int depth = 0; depth < PENETRATION_DEPTH; depth++) {
            BlockPos cell = breachOrigin().m_5484_(facing().m_122424_(), depth);
            if (!SoldatBreaching.standing(placer, cell)) break;
            Vec3 point = Vec3.m_82539_(cell);
            if (point.m_82557_(target.m_20182_())
                    < advance.m_82557_(target.m_20182_())) advance = point;
        }
        // Each squad member drops its current path and heads to the advance point; only the first
        // two in the order above get true.
        for (int i = 0; i < squad.size(); i++) {
            SoldatEntity soldier = squad.get(i);
            soldier.breachRetry = 60;
            soldier.m_21573_().m_26573_();
            soldier.breachEntry(advance, i < 2);
        }
        m_146870_();
    }

    /**
     * Marks the strip the squad walks on: blocks below the origin, within one block of the centre
     * line, from 8 behind to 7 ahead. Facing north, inward is south and side is east, so
     * origin+(1,-1,3) is kept and origin+(2,-1,0) is not.
     */
    private boolean supportsPassage(BlockPos pos) {
        BlockPos origin = breachOrigin();
        if (pos.m_123342_() >= origin.m_123342_()) return false;
        BlockPos offset = pos.m_121996_(origin);
        Direction inward = facing().m_122424_();
        Direction side = facing().m_122427_();
        int depth = offset.m_123341_() * inward.m_122429_() + offset.m_123343_() * inward.m_122431_();
        int width = offset.m_123341_() * side.m_122429_() + offset.m_123343_() * side.m_122431_();
        return Math.abs(width) <= 1 && depth >= -PENETRATION_DEPTH && depth < PENETRATION_DEPTH;
    }

    /**
     * Carves a 3-wide, 3-high tunnel inward. Each of the nine columns has a budget of 48 and each
     * cell costs its resistance, at least 6. A column stops at a forbidden block, hardness over
     * 20, or a cost that no longer fits: eight 6-cost cells use all 48.
     */
    private List<BlockPos> penetration(ServerLevel level, Explosion blast,
                                       Predicate<BlockPos> permitted) {
        List<BlockPos> blocks = new ArrayList<>();
        Direction inward = facing().m_122424_();
        Direction side = facing().m_122427_();
        BlockPos origin = breachOrigin();
        ExplosionDamageCalculator resistance = new ExplosionDamageCalculator();
        for (int width = -1; width <= 1; width++) {
            for (int height = 0; height < 3; height++) {
                float remaining = 48.0f;
                for (int depth = 0; depth < PENETRATION_DEPTH; depth++) {
                    BlockPos pos = origin.m_5484_(inward, depth)
                            .m_5484_(side, width).m_6630_(height);
                    if (!permitted.test(pos)) break;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60800_(level, pos) > 20.0f) break;
                    float cost = Math.max(6.0f, resistance.m_6617_(
                            blast, level, pos, state, level.m_6425_(pos))
                            .orElse(0.0f));
                    if (cost > remaining) break;
                    remaining -= cost;
                    if (!state.m_60795_()) blocks.add(pos);
                }
            }
        }
        return blocks;
    }

    /**
     * Encounter links are not saved and armed becomes false, so the next server tick discards a
     * reloaded charge; the saved flag is never read back.
     */
    @Override protected void m_7378_(CompoundTag tag) { armed = false; }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("DisarmOnLoad", true);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
