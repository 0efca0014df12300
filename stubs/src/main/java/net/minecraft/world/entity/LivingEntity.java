// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.20.1, with Forge 47's events): health and
// attributes, armour, invulnerability ticks, knockback, death, effects, line of sight, and travel with
// gravity, friction, jumping and climbing.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private Brain<?> brain = new Brain<>(Set.of());
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float yHeadRotO;
    public float f_20900_;
    public float yya;
    public float f_20902_;
    public int hurtTime;
    public int invulnerableTime;
    public int deathTime;
    protected float lastHurt;
    protected boolean jumping;
    private int noJumpDelay;
    private float speed;
    protected boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22301_(type) ? DefaultAttributes.m_22297_(type)
                : new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22265_();
        for (Map.Entry<Attribute, Double> e : supplier.values().entrySet())
            attributes.put(e.getKey(), new AttributeInstance(e.getKey(), e.getValue()));
        m_21153_(m_21233_());
        m_274367_(0.6F);
        // Vanilla's constructor first sets a random yaw. This stub leaves the yaw as it is, so
        // head and body start at that unrandomised value.
        f_20885_ = m_146908_();
        f_20883_ = m_146908_();
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F);
    }

    // ---- attributes and health ------------------------------------------------------------------

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Forge's version also adds its own swim speed, name tag distance, gravity and step height
        // attributes. Only these five are listed here.
        return new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute + " on " + this);
        return instance.m_22135_();
    }

    private double attributeOrZero(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? 0 : instance.m_22135_();
    }

    public float m_21223_() { return f_19804_.m_135370_(DATA_HEALTH_ID); }

    public void m_21153_(float health) { f_19804_.m_135381_(DATA_HEALTH_ID, Mth.m_14036_(health, 0.0F, m_21233_())); }

    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public int m_21230_() { return Mth.m_14045_((int) Math.floor(attributeOrZero(Attributes.f_22284_)), 0, 30); }

    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    public boolean m_6162_() { return false; }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    public boolean m_21254_() { return false; }

    public boolean m_6117_() { return false; }

    public Brain<?> m_6274_() { return brain; }

    protected void setBrain(Brain<?> newBrain) { brain = newBrain; }

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public int m_21213_() { return lastHurtByMobTimestamp; }

    public void m_6703_(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }

    public DamageSource m_21225_() { return lastDamageSource; }

    // ---- damage ---------------------------------------------------------------------------------

    /** Vanilla's hurt: attack event, invulnerability ticks (only the excess over the last hit), knockback, death. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Vanilla's hurt also wakes sleepers, lets shields block and helmets soften falling
        // blocks, plays hurt sounds and checks a totem before death. This stub does none of these.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (source.isFire() && m_21023_(MobEffects.f_19607_)) return false;
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.m_269533_(DamageTypeTags.f_268731_)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (fresh) {
            m_9236_().m_7605_(this, (byte) 2);
            if (!source.m_269533_(DamageTypeTags.f_268413_)) f_19864_ = true;
            if (attacker != null && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                m_147240_(0.4, dx, dz);
            }
        }
        lastDamageSource = source;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /**
     * Vanilla posts Forge's hurt event before armour, wears down armour items, applies enchantment
     * protection and subtracts absorption before the damage event. Here only armour and the effect
     * reduction apply, so absorption and enchantments change nothing.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        if (!source.m_269533_(DamageTypeTags.f_268490_)) amount = damageAfterArmor(amount, m_21230_(),
                (float) attributeOrZero(Attributes.f_22285_));
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(DamageTypeTags.f_268437_))
            amount = Math.max(amount * (25 - (resistance.m_19564_() + 1) * 5) / 25.0F, 0.0F);
        LivingDamageEvent event = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        m_21153_(m_21223_() - amount);
    }

    /** Vanilla's CombatRules.getDamageAfterAbsorb. */
    public static float damageAfterArmor(float damage, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float f1 = Mth.m_14036_(armor - damage / f, armor * 0.2F, 20.0F);
        return damage * (1.0F - f1 / 25.0F);
    }

    /**
     * Vanilla first posts Forge's knockback event, which may cancel the push or change its
     * strength. This stub posts no event.
     */
    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - attributeOrZero(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19812_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2 + strength) : motion.f_82480_,
                motion.f_82481_ / 2 - push.f_82481_);
    }

    /**
     * Vanilla's death also credits the killer, drops loot and sets the dying pose. Here only the
     * flag, the source and entity event 3 are set.
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        dead = true;
        lastDamageSource = source;
        m_9236_().m_7605_(this, (byte) 3);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Vanilla subtracts the jump-boost level from the distance, posts Forge's fall event and
        // plays fall sounds. Here a fall of 5 blocks at multiplier 1 simply gives ceil(2) = 2
        // damage.
        int damage = Mth.m_14045_((int) Math.ceil((distance - 3.0F) * multiplier), 0, Integer.MAX_VALUE);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    // ---- effects --------------------------------------------------------------------------------

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public final boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        if (current == null) {
            activeEffects.put(effect.m_19544_(), new MobEffectInstance(effect));
            return true;
        }
        return current.m_19558_(effect);
    }

    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }

    /** Replaces the effects with a copy of another entity's (the host's stand-in for the effect packets). */
    public void copyEffects(LivingEntity other) {
        activeEffects.clear();
        for (MobEffectInstance e : other.activeEffects.values()) activeEffects.put(e.m_19544_(), new MobEffectInstance(e));
    }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); )
            if (!it.next().tick() && !m_9236_().f_46443_) it.remove();
    }

    // ---- sight and movement ---------------------------------------------------------------------

    /** Vanilla's check: eyes to eyes, within 128 blocks, blocked by block collision shapes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    public float m_6113_() { return speed; }

    public void m_7910_(float value) { speed = value; }

    public void m_21570_(float value) { f_20900_ = value; }

    public void m_21564_(float value) { f_20902_ = value; }

    public void m_6862_(boolean value) { jumping = value; }

    /**
     * Vanilla asks Forge's ladder check, which uses the climbable block tag and open trapdoors
     * over ladders. Here only one block type counts.
     */
    public boolean m_6147_() {
        if (m_5833_()) return false;
        return m_9236_().m_8055_(m_20183_()).m_60713_(Blocks.f_50155_);
    }

    /**
     * Vanilla multiplies 0.42 by the block's jump factor and adds jump boost. Forge also posts a
     * jump event.
     */
    protected float m_6118_() { return 0.42F; }

    public void m_6135_() {
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, m_6118_(), motion.f_82481_);
        if (m_20142_()) {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            m_20256_(m_20184_().m_82520_(-Mth.m_14031_(yaw) * 0.2F, 0, Mth.m_14089_(yaw) * 0.2F));
        }
        f_19812_ = true;
    }

    @Override
    public void m_6075_() {
        // Vanilla's base tick also applies suffocation and drowning, and it counts death ticks on
        // clients too. Here death only advances on the server.
        super.m_6075_();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (!m_9236_().f_46443_ && m_21224_() && !m_213877_()) {
            if (!dead) m_6667_(lastDamageSource != null ? lastDamageSource : m_269291_().generic());
            tickDeath();
        }
        tickEffects();
        f_20884_ = f_20883_;
        yHeadRotO = f_20885_;
        yRotO = m_146908_();
        xRotO = m_146909_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_213877_()) m_8107_();
        tickHeadTurn();
    }

    /** Turns the body toward the head, as vanilla's tickHeadTurn does for entities without a body control. */
    protected void tickHeadTurn() {
        f_20883_ = Mth.m_14094_(f_20883_, f_20885_, 75.0F);
    }

    public void m_8107_() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 motion = m_20184_();
        m_20334_(Math.abs(motion.f_82479_) < 0.003 ? 0 : motion.f_82479_, Math.abs(motion.f_82480_) < 0.003 ? 0 : motion.f_82480_,
                Math.abs(motion.f_82481_) < 0.003 ? 0 : motion.f_82481_);
        if (m_21224_()) {
            jumping = false;
            f_20900_ = 0;
            f_20902_ = 0;
        } else if (!m_9236_().f_46443_) {
            serverAiStep();
        }
        if (jumping) {
            if (m_20069_() || m_20077_()) m_20256_(m_20184_().m_82520_(0, 0.04, 0));
            else if (m_20096_() && noJumpDelay == 0) {
                m_6135_();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        // Clients move other entities to the positions the server sends instead of simulating them.
        if (!m_9236_().f_46443_) m_7023_(new Vec3(f_20900_, yya, f_20902_));
    }

    protected void serverAiStep() {
    }

    /** Vanilla's travel on land and in fluids, with climbing on ladders. */
    public void m_7023_(Vec3 input) {
        if (m_20069_() || m_20077_()) {
            moveRelative(0.02F, input);
            double before = m_20186_();
            m_6478_(MoverType.SELF, m_20184_());
            double drag = m_20069_() ? 0.8 : 0.5;
            m_20256_(m_20184_().m_82542_(drag, 0.8, drag).m_82520_(0, -0.02, 0));
            // A sideways bump lifts it only where its box, moved by the motion and 0.6 up, is free of blocks and liquid.
            Vec3 m = m_20184_();
            AABB up = m_20191_().m_82386_(m.f_82479_, m.f_82480_ + 0.6 - m_20186_() + before, m.f_82481_);
            if (f_19862_ && m.f_82480_ < 0.3 && m_9236_().m_45756_(this, up) && !m_9236_().m_46855_(up))
                m_20256_(new Vec3(m.f_82479_, 0.3, m.f_82481_));
            return;
        }
        // Vanilla takes friction from the block below, so ice or slime differ. This stub always
        // uses 0.6 on ground and ignores slow falling and levitation.
        float friction = m_20096_() ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = m_20096_() ? m_6113_() * (0.21600002F / (friction * friction * friction)) : 0.02F;
        moveRelative(moveSpeed, input);
        if (m_6147_()) {
            Vec3 m = m_20184_();
            m_20334_(Mth.m_14008_(m.f_82479_, -0.15, 0.15), Math.max(m.f_82480_, -0.15), Mth.m_14008_(m.f_82481_, -0.15, 0.15));
            f_19789_ = 0;
        }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 m = m_20184_();
        if ((f_19862_ || jumping) && m_6147_()) m = new Vec3(m.f_82479_, 0.2, m.f_82481_);
        double dy = m.f_82480_;
        dy = m_20068_() ? dy * 0.98 : (dy - 0.08) * 0.98;
        m_20334_(m.f_82479_ * friction, dy, m.f_82481_ * friction);
    }

    public boolean m_20068_() { return false; }

    protected void moveRelative(float amount, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.m_82541_() : input).m_82490_(amount);
        float sin = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F));
        float cos = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
        m_20256_(m_20184_().m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin));
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return listener -> listener.handleAddEntity(this);
    }

    // ---- save and load --------------------------------------------------------------------------

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) hurtTime);
        tag.m_128376_("DeathTime", (short) deathTime);
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance e : activeEffects.values()) {
                CompoundTag effect = new CompoundTag();
                // Forge 1.20.1 saves effect ids as numbers plus ambient and particle flags. This
                // stub writes the registry name as text and saves no attributes.
                effect.m_128359_("Id", net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_()) + "");
                effect.m_128405_("Amplifier", e.m_19564_());
                effect.m_128405_("Duration", e.m_19557_());
                effects.add(effect);
            }
            tag.m_128365_("ActiveEffects", effects);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        hurtTime = tag.m_128451_("HurtTime");
        deathTime = tag.m_128451_("DeathTime");
        activeEffects.clear();
        for (var element : tag.m_128437_("ActiveEffects")) {
            if (!(element instanceof CompoundTag effect)) continue;
            MobEffect type = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(
                    new net.minecraft.resources.ResourceLocation(effect.m_128461_("Id")));
            if (type != null) activeEffects.put(type, new MobEffectInstance(type, effect.m_128451_("Duration"), effect.m_128451_("Amplifier")));
        }
    }
}
