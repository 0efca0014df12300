// Stand-in for net.minecraft.world.entity.Mob (Minecraft 1.20.1): a living entity run by AI each tick as vanilla
// runs it: sensing, target and goal selectors, navigation, move, look and jump controls, then travel; and a
// body rotation control.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected MoveControl f_21342_;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final BodyRotationControl bodyRotationControl;
    private final Sensing sensing;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        f_21342_ = new MoveControl(this);
        lookControl = new LookControl(this);
        jumpControl = new JumpControl(this);
        bodyRotationControl = m_7560_();
        navigation = m_6037_(level);
        sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_)
                .m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public MoveControl m_21566_() { return f_21342_; }

    public LookControl m_21563_() { return lookControl; }

    public JumpControl m_21569_() { return jumpControl; }

    public PathNavigation m_21573_() { return navigation; }

    public Sensing m_21574_() { return sensing; }

    public LivingEntity m_5448_() { return target; }

    public void m_6710_(LivingEntity newTarget) { target = newTarget; }

    /** Whether this mob may attack the entity at all (vanilla: not a creative or spectator player, not peaceful). */
    public boolean canAttack(LivingEntity entity) {
        // Vanilla also refuses player targets on peaceful difficulty. No difficulty is checked
        // here.
        return !(entity instanceof net.minecraft.world.entity.player.Player player && (player.m_7500_() || player.m_5833_()))
                && entity.m_6084_();
    }

    public float m_21439_(BlockPathTypes type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : type.m_77124_();
    }

    public boolean m_21525_() { return noAi; }

    public void m_21530_() { persistenceRequired = true; }

    public boolean m_6785_(double distance) { return true; }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    /** Vanilla's melee hit: attack damage and knockback as a mob attack. */
    public boolean m_7327_(Entity victim) {
        // Vanilla adds enchantment damage and knockback, sets targets on fire with fire aspect and
        // slows the attacker's own motion after knockback. This stub does none of that.
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = victim.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt && victim instanceof LivingEntity living) {
            float knockback = (float) (m_21051_(Attributes.f_22282_) == null ? 0 : m_21133_(Attributes.f_22282_));
            if (knockback > 0) living.m_147240_(knockback * 0.5F, Math.sin(m_146908_() * Math.PI / 180), -Math.cos(m_146908_() * Math.PI / 180));
        }
        return hurt;
    }

    @Override
    protected void serverAiStep() {
        if (noAi) return;
        sensing.m_26789_();
        boolean everyTick = (m_9236_().m_7654_() == null ? f_19797_ : m_9236_().m_7654_().m_129921_() + m_19879_()) % 2 == 0 || f_19797_ <= 1;
        if (everyTick) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
        } else {
            f_21346_.m_186081_(false);
            f_21345_.m_186081_(false);
        }
        navigation.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        lookControl.m_8128_();
        jumpControl.m_8124_();
        // Vanilla's Mob does not tick the brain here. Mobs that use one tick it in their own step,
        // passing the server level and themselves. This stub ticks every mob's brain each AI step
        // with no arguments.
        m_6274_().tick();
    }

    protected void m_8024_() {
    }

    @Override
    protected void tickHeadTurn() { bodyRotationControl.m_8121_(); }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
