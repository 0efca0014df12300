// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.20.1, with Forge 47's additions): position,
// motion and collision against block shapes, synched data, removal, save and load, persistent data and
// capabilities.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    public final SynchedEntityData f_19804_;
    public int f_19797_;
    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean verticalCollision;
    public boolean f_19864_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float yRotO;
    public float xRotO;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean sprinting;
    private boolean invisible;
    private boolean wasTouchingWater;
    private boolean wasInLava;
    private int remainingFireTicks;
    private float maxUpStep;
    private Component customName;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(f_19796_.m_188503_(Integer.MAX_VALUE) * 4294967296L + f_19796_.m_188503_(Integer.MAX_VALUE),
                f_19796_.m_188503_(Integer.MAX_VALUE) * 4294967296L + f_19796_.m_188503_(Integer.MAX_VALUE));
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_146884_(Vec3.f_82478_);
        MinecraftForge.EVENT_BUS.post(new AttachCapabilitiesEvent<>(this, capabilities));
    }

    // ---- identity -------------------------------------------------------------------------------

    public EntityType<?> m_6095_() { return type; }

    public int m_19879_() { return id; }

    public void m_20234_(int newId) { id = newId; }

    public UUID m_20148_() { return uuid; }

    public void m_20084_(UUID newId) { uuid = newId; }

    public Level m_9236_() { return level; }

    public void setLevel(Level newLevel) { level = newLevel; }

    public DamageSources m_269291_() { return level.damageSources(); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        Object value = capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> (T) value);
    }

    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.toString());
    }

    public Component m_5446_() { return m_7755_(); }

    public void m_6593_(Component name) { customName = name; }

    public Component m_7770_() { return customName; }

    protected abstract void m_8097_();

    /** Called when a synched value changes, on the side that changed it and on clients. */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    // ---- position and rotation ------------------------------------------------------------------

    public final Vec3 m_20182_() { return position; }

    public final double m_20185_() { return position.f_82479_; }

    public final double m_20186_() { return position.f_82480_; }

    public final double m_20189_() { return position.f_82481_; }

    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }

    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    public final void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = type.m_20680_().m_20393_(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
        yRotO = yRot;
        xRotO = xRot;
    }

    public final Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()),
                Mth.m_14139_(partial, f_19856_, m_20189_()));
    }

    public final AABB m_20191_() { return bb; }

    public void m_20011_(AABB box) { bb = box; }

    public AABB m_6921_() { return bb; }

    public float m_20206_() { return type.m_20680_().height(); }

    public float m_20205_() { return type.m_20680_().width(); }

    public final float m_20192_() { return standingEyeHeight(); }

    /** The eye height, 0.85 of the height as vanilla's default. */
    protected float standingEyeHeight() { return m_20206_() * 0.85F; }

    public final double m_20188_() { return m_20186_() + m_20192_(); }

    public final Vec3 m_146892_() { return new Vec3(m_20185_(), m_20186_() + m_20192_(), m_20189_()); }

    public float m_146908_() { return yRot; }

    public void m_146922_(float yaw) {
        if (Float.isFinite(yaw)) yRot = yaw;
    }

    public float m_146909_() { return xRot; }

    public void m_146926_(float pitch) {
        // Clamps to ±90 on every set; vanilla's setXRot stores any finite value and clamps only in
        // moveTo and turn.
        if (Float.isFinite(pitch)) xRot = Math.max(-90, Math.min(90, pitch % 360.0F));
    }

    public Vec3 m_20154_() { return Vec3.m_82498_(m_146909_(), m_146908_()); }

    public double m_20238_(Vec3 v) { return position.m_82557_(v); }

    public double m_20280_(Entity other) { return position.m_82557_(other.position); }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    // ---- motion ---------------------------------------------------------------------------------

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean ground) { onGround = ground; }

    public float m_274421_() { return maxUpStep; }

    public void m_274367_(float step) { maxUpStep = step; }

    /**
     * Moves by the given offset, stopped by block collision shapes one axis at a time (Y, then the
     * larger horizontal axis first), stepping up onto blocks no higher than the step height.
     */
    public void m_6478_(MoverType mover, Vec3 offset) {
        if (f_19794_) {
            m_6034_(m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_, m_20189_() + offset.f_82481_);
            return;
        }
        Vec3 allowed = collide(bb, offset);
        if (maxUpStep > 0 && (onGround || offset.f_82480_ < 0 && allowed.f_82480_ != offset.f_82480_)
                && (allowed.f_82479_ != offset.f_82479_ || allowed.f_82481_ != offset.f_82481_)) {
            // Tries a single step-up move; vanilla also tries rising first and then moving
            // horizontally, and keeps whichever result goes farther.
            Vec3 stepped = collide(bb, new Vec3(offset.f_82479_, maxUpStep, offset.f_82481_));
            Vec3 down = collide(bb.m_82383_(stepped), new Vec3(0, -maxUpStep + Math.min(0, offset.f_82480_), 0));
            stepped = stepped.m_82549_(down);
            if (stepped.m_165925_() > allowed.m_165925_() + 1.0E-7) allowed = stepped;
        }
        m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        boolean xBlocked = Math.abs(allowed.f_82479_ - offset.f_82479_) > 1.0E-5;
        boolean zBlocked = Math.abs(allowed.f_82481_ - offset.f_82481_) > 1.0E-5;
        f_19862_ = xBlocked || zBlocked;
        verticalCollision = allowed.f_82480_ != offset.f_82480_;
        onGround = verticalCollision && offset.f_82480_ < 0;
        if (onGround) {
            if (f_19789_ > 0) {
                m_142535_(f_19789_, 1.0F, m_269291_().fall());
                f_19789_ = 0;
            }
        } else if (allowed.f_82480_ < 0) {
            f_19789_ -= (float) allowed.f_82480_;
        }
        // Clears fall distance in lava too; vanilla clears it in water but only halves it each
        // tick in lava.
        if (m_20077_() || m_20069_()) f_19789_ = 0;
        Vec3 motion = m_20184_();
        m_20334_(xBlocked ? 0 : motion.f_82479_, verticalCollision ? 0 : motion.f_82480_, zBlocked ? 0 : motion.f_82481_);
    }

    private Vec3 collide(AABB box, Vec3 offset) {
        List<AABB> shapes = new ArrayList<>();
        // Only block collision shapes count; vanilla also collides with the world border and with
        // entities that have hard collision, such as boats.
        for (VoxelShape shape : level.m_186434_(this, box.m_82369_(offset))) shapes.addAll(shape.m_83299_());
        double dy = offset.f_82480_;
        for (AABB s : shapes) dy = clip(s, box, 1, dy);
        box = box.m_82386_(0, dy, 0);
        double dx = offset.f_82479_, dz = offset.f_82481_;
        if (Math.abs(dx) < Math.abs(dz)) {
            for (AABB s : shapes) dz = clip(s, box, 2, dz);
            box = box.m_82386_(0, 0, dz);
            for (AABB s : shapes) dx = clip(s, box, 0, dx);
        } else {
            for (AABB s : shapes) dx = clip(s, box, 0, dx);
            box = box.m_82386_(dx, 0, 0);
            for (AABB s : shapes) dz = clip(s, box, 2, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    /** How far the box may move along one axis before it touches the shape. */
    private static double clip(AABB shape, AABB box, int axis, double d) {
        double[] smin = {shape.f_82288_, shape.f_82289_, shape.f_82290_}, smax = {shape.f_82291_, shape.f_82292_, shape.f_82293_};
        double[] bmin = {box.f_82288_, box.f_82289_, box.f_82290_}, bmax = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (int i = 0; i < 3; i++)
            if (i != axis && (smax[i] <= bmin[i] + 1.0E-7 || smin[i] >= bmax[i] - 1.0E-7)) return d;
        if (d > 0 && smin[axis] >= bmax[axis] - 1.0E-7) return Math.min(d, smin[axis] - bmax[axis]);
        if (d < 0 && smax[axis] <= bmin[axis] + 1.0E-7) return Math.max(d, smax[axis] - bmin[axis]);
        return d;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    public int m_6056_() { return 3; }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean value) { sprinting = value; }

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean value) { invisible = value; }

    public boolean m_5833_() { return false; }

    public boolean m_6087_() { return false; }

    public boolean m_213877_() { return removalReason != null; }

    public boolean m_6084_() { return !m_213877_(); }

    public boolean m_7307_(Entity other) { return false; }

    public float m_213856_() {
        BlockPos eyes = BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_());
        return level.m_46805_(eyes) ? level.brightness(eyes) : 0.0F;
    }

    // ---- fluids and fire ------------------------------------------------------------------------

    public boolean m_20069_() { return wasTouchingWater; }

    public boolean m_20077_() { return wasInLava; }

    /**
     * Counts fire-immune entities as burning; vanilla's isOnFire returns false for them and reads
     * the synched fire flag on clients.
     */
    public boolean m_6060_() { return remainingFireTicks > 0; }

    /**
     * No Fire Protection reduction for living entities, unlike vanilla's setSecondsOnFire.
     */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }

    public int m_20094_() { return remainingFireTicks; }

    public void m_7311_(int ticks) { remainingFireTicks = ticks; }

    public boolean m_5825_() { return false; }

    /**
     * Only records contact; vanilla also pushes the entity along fluid currents and plays splash
     * effects here.
     */
    private void updateFluidState() {
        AABB box = bb.m_82406_(0.001);
        boolean water = false, lava = false;
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            FluidState fluid = level.m_6425_(pos);
            if (fluid.m_76178_() || pos.m_123342_() + fluid.m_76186_() / 9.0 < box.f_82289_) continue;
            water |= fluid.m_205070_(FluidTags.f_13131_);
            lava |= fluid.m_205070_(FluidTags.f_13132_);
        }
        wasTouchingWater = water;
        wasInLava = lava;
        if (water) remainingFireTicks = 0;
    }

    // ---- ticking --------------------------------------------------------------------------------

    public void m_8119_() { m_6075_(); }

    /** The part of every entity's tick: age, fluids, lava and fire. */
    public void m_6075_() {
        f_19797_++;
        updateFluidState();
        if (m_20077_() && !m_5825_()) {
            m_20254_(15);
            // Fixed pitch 2.0; vanilla adds a random 0 to 0.4 to the burn sound's pitch.
            if (m_6469_(m_269291_().lava(), 4.0F)) m_5496_(net.minecraft.sounds.SoundEvents.f_11913_, 0.4F, 2.0F);
        }
        if (!level.f_46443_ && remainingFireTicks > 0) {
            if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0 && !m_20077_()) m_6469_(m_269291_().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (m_20186_() < level.m_141937_() - 64) m_6088_();
    }

    protected void m_6088_() { m_146870_(); }

    public boolean m_6469_(DamageSource source, float amount) { return false; }

    public boolean m_6673_(DamageSource source) {
        // No Invulnerable flag exists here, so only removal and fire immunity protect; vanilla
        // also honours that flag unless the source bypasses invulnerability or comes from a
        // creative player.
        return m_213877_() || m_5825_() && source.isFire();
    }

    public void m_7822_(byte event) {
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!m_20067_()) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    /**
     * Always false here; vanilla reads the Silent flag from synched data.
     */
    public boolean m_20067_() { return false; }

    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public void m_6457_(ServerPlayer player) {
    }

    public void m_6452_(ServerPlayer player) {
    }

    public abstract Packet<ClientGamePacketListener> m_5654_();

    // ---- removal --------------------------------------------------------------------------------

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void m_142687_(RemovalReason reason) { m_142467_(reason); }

    public RemovalReason m_146911_() { return removalReason; }

    public final void m_142467_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            level.onEntityRemoved(this);
        }
    }

    /** Clears the removal, for an entity moved to a new level as a fresh copy. */
    public void revive() { removalReason = null; }

    public enum RemovalReason {
        /**
         * Keeps only the save flag; vanilla's reasons also carry whether the entity is destroyed.
         */
        KILLED(false), DISCARDED(false), UNLOADED_TO_CHUNK(true), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean save;

        RemovalReason(boolean save) {
            this.save = save;
        }

        public boolean m_146966_() { return save; }
    }

    // ---- save and load --------------------------------------------------------------------------

    /** Writes the entity with its type id, as vanilla's save does. */
    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        tag.m_128359_("id", type.id().toString());
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        Vec3 motion = m_20184_();
        tag.m_128365_("Motion", doubles(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        // Writes doubles where vanilla writes floats, so number reads a vanilla-saved Rotation as
        // 0.
        tag.m_128365_("Rotation", doubles(m_146908_(), m_146909_()));
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        // Stores plain text; vanilla stores the name as JSON text, so styling is lost here.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = new CompoundTag();
        // Keys each entry by the capability's name; Forge saves each attached provider under the
        // ResourceLocation it was attached with.
        capabilities.forEach((capability, data) -> {
            if (data instanceof INBTSerializable<?> saved) caps.m_128365_(capability.getName(), saved.serializeNBT());
        });
        if (!caps.m_128431_().isEmpty()) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    @SuppressWarnings("unchecked")
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos"), motion = tag.m_128437_("Motion"), rotation = tag.m_128437_("Rotation");
        // Vanilla zeroes any saved motion component above 10 in size; here it is taken as is.
        m_20334_(number(motion, 0), number(motion, 1), number(motion, 2));
        m_7678_(number(pos, 0), number(pos, 1), number(pos, 2), (float) number(rotation, 0), (float) number(rotation, 1));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        capabilities.forEach((capability, data) -> {
            if (data instanceof INBTSerializable<?> && caps.m_128441_(capability.getName()))
                ((INBTSerializable<CompoundTag>) data).deserializeNBT(caps.m_128469_(capability.getName()));
        });
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(new net.minecraft.nbt.DoubleTag(v));
        return list;
    }

    private static double number(ListTag list, int index) {
        return index < list.size() && list.get(index) instanceof net.minecraft.nbt.DoubleTag n ? n.value() : 0.0;
    }

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", l='" + (level == null ? "~NULL~" : level.m_46472_().m_135782_())
                + "', x=" + String.format("%.2f", m_20185_()) + ", y=" + String.format("%.2f", m_20186_()) + ", z="
                + String.format("%.2f", m_20189_()) + "]";
    }
}
