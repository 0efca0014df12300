/*
 * Runs a hostile soldier that fights with a rifle and a knife. The current action, its start time,
 * gait, aim offset, held equipment and shield flare live in synced entity data, which the
 * client-side readers use to pose the body. On the server, each tick picks a player and faces it,
 * then hands control down a fixed ladder of helpers: deployment, cross-level transfer, mob fights,
 * hazards, traversal, breach evacuation, grenade evasion, engineering, airborne states, ordnance
 * and breaching. Only if none of them takes the tick does the soldier make its own rifle, knife or
 * retreat decisions. Every action is begun through startAction, and tickAction fires the clip's
 * named events once each, as elapsed ticks pass them, before it picks a follow-up action. Incoming
 * damage feeds the threat and mob-fight trackers and can arm a knife counter that
 * respondToPressure carries out on a later tick.
 */
package net.dorvavan.doomedsoldats;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Subclass of Monster whose behaviour comes almost entirely from the overridden tick rather than
 * goals, with helper objects for maneuvering, chasing, threats, hazards, traversal and engineering
 * sharing its package-visible state.
 */
public class SoldatEntity extends Monster {
    /**
     * Emergence countdown: 30 when spawned or arriving on the ground, otherwise 0, and lowered by
     * one per tick while positive. While it is above zero the main tick stops navigation and
     * returns before any combat logic.
     */
    private static final EntityDataAccessor<Integer> EMERGE = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Boolean> AIMING = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Game time at which the current action began; actionSeconds measures elapsed time from it,
     * and poseRig refetches rig data whenever it changes.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_244073_
    );
    /**
     * Together with PREVIOUS_SECONDS, written by startAction just before the switch, so readers
     * know which action came before and how far it had run.
     */
    private static final EntityDataAccessor<Integer> PREVIOUS_ACTION = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Float> PREVIOUS_SECONDS = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Boolean> KNIFE_DRAWN = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> CHARGE = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135035_
    );
    /**
     * Aim target stored relative to the entity position, so aimPoint adds it back to the current
     * position; the default points 1 up and 8 ahead along +z.
     */
    private static final EntityDataAccessor<Vector3f> AIM_POINT = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_268676_
    );
    /**
     * Accumulates 0.65 times the horizontal distance moved per tick, so it grows without bound and
     * is read as a phase; gaitPhase blends it with previousGait.
     */
    private static final EntityDataAccessor<Float> GAIT = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> GAIT_WEIGHT = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * Small code set from the movement direction each server tick and translated to a name by
     * footwork(): 1 backstep, 2 and 3 sidesteps, anything else walk.
     */
    private static final EntityDataAccessor<Integer> FOOTWORK = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Bit set of held items, flipped through SoldatKit.set and tested through isSet.
     */
    private static final EntityDataAccessor<Integer> EQUIPMENT = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Boolean> GRENADE = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Integer> GRENADE_KIND = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Game time of the last caught spell; the -1000 default makes shieldFlareAge read over a
     * thousand ticks for a fresh entity.
     */
    private static final EntityDataAccessor<Long> SHIELD_FLARE = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_244073_
    );
    private static final EntityDataAccessor<Float> SHIELD_YAW = SynchedEntityData.m_135353_(
            SoldatEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * Entity event byte sent by fireRound after a successful spawn; on receipt m_7822_ starts a
     * two-tick muzzle flash.
     */
    private static final byte SHOT_EVENT = 61;

    UUID targetId;
    UUID encounterId;
    UUID deploymentOwnerId;
    /**
     * -1 means the target's death count has not been read yet; the main tick fills it in once an
     * owner is found.
     */
    int targetDeaths = -1;
    /**
     * Defaults to the lowest long value so any real tick compares as newer.
     */
    long squadTick = Long.MIN_VALUE;
    List<SoldatEntity> nearbySquad = List.of();
    private int nextLook;
    private int stage = 1;
    /**
     * Counts down one per server tick; a SHOOT action is only started at zero, and configure
     * randomises the first value.
     */
    private int fireCooldown = 35;
    private int burst;
    private int kickCooldown;
    /**
     * While above zero, fall damage is refused by m_142535_.
     */
    private int landingProtection = 200;
    /**
     * Magazine count between 0 and 18, refilled to 18 only by the magazine_in reload event.
     */
    private int rounds = 18;
    private int shotsFired;
    private int unseenTicks;
    private int intentUntil;
    private int nextDecision;
    /**
     * Last clip tick already processed by tickAction; -1 lets an event placed at tick 0 fire on
     * the first pass.
     */
    private int lastActionTick = -1;
    private int nextUrgentReaction;
    /**
     * Holds the squared distance from the previous tick, as the comparisons against 16.0 and 3.2 *
     * 3.2 show; infinity makes the first sighting count as a rush if it is already close.
     */
    private double previousTargetDistance = Double.POSITIVE_INFINITY;
    /**
     * Starts far in the past so the first close hit always opens a new streak of one.
     */
    private int lastCloseHit = -1000;
    private int closeHitStreak;
    private int lastShotTick = -1000;
    private int braceUntil;
    private int counterUntil;
    private boolean counterPending;
    private int knifeContacts;
    private int rifleRecoveryUntil;
    /**
     * Horizontal distance the current melee action may still lunge, set by startAction and spent
     * by stepIntoMelee by the distance actually travelled.
     */
    private double attackStepRemaining;
    /**
     * ACTION_START value for which activeData was fetched; poseRig compares against it.
     */
    private long poseStamp = Long.MIN_VALUE;
    private long lastContactTick = -100;
    private int muzzleFlashTicks;
    private boolean knifeDrawn;
    private boolean wasGrounded;
    private boolean contactResolved;
    private boolean facing;
    private float facingYaw;
    private float previousGait;
    private SoldatRig.Data activeData;
    private SoldatRig.Clip activeClip;
    /**
     * Names of clip events already fired during the current action; event() uses add's return
     * value to fire each name at most once, and startAction clears the set.
     */
    private final Set<String> consumedEvents = new HashSet<>();
    private Vec3 knownTarget;
    private Vec3 retreatGoal;
    private Vec3 observedTarget;
    /**
     * Smoothed per-tick displacement of the target, kept only while it is seen and used to lead
     * shots.
     */
    Vec3 targetMotion = Vec3.f_82478_;
    /**
     * Horizontal-only smoothed displacement, still updated while the target is hidden, used for
     * chasing, reload decisions and breach search lead.
     */
    private Vec3 trackedMotion = Vec3.f_82478_;
    private Vec3 entryPoint;
    /**
     * Tick until which the breach entry point overrides normal combat movement in moveCombat.
     */
    private int entryUntil;
    private boolean entryAdvance;
    private Intent intent = Intent.RIFLE;
    SoldatBreaching.Job breachJob;
    int breachRetreatAt;
    UUID breachEvacuating;
    int breachRetry;
    String breachStatus = "";
    String ordnanceStatus = "";
    final SoldatManeuver maneuver = new SoldatManeuver();
    final SoldatChase chase = new SoldatChase();
    final SoldatMobFight mobFight = new SoldatMobFight();
    final SoldatTraversal traversal = new SoldatTraversal(this);
    final SoldatThreats threats = new SoldatThreats();
    final SoldatHazards hazards = new SoldatHazards(this);
    final SoldatEngineer engineer = new SoldatEngineer(this);
    boolean transferWaiting;
    int nextTransferAttempt;
    int arrivalProtection;
    private int shieldRecharge;
    SoldatOrdnance.Order grenadeOrder;
    Vec3 grenadeAnchor;
    UUID grenadeEvading;
    int grenadeAnchorAt;
    int nextGrenadeAt;
    int nextGrenadeEscapeAt;
    int blockedShots;
    int lastIncomingHit = -1000;

    /**
     * High-level stance the decision block chooses and moveCombat follows: shoot, back away, close
     * in with the knife, or hunt for an unseen target.
     */
    enum Intent {
        RIFLE,
        RETREAT,
        KNIFE,
        SEARCH
    }

    /**
     * Replaces the default move control with SoldatTactics.CombatMoveControl; all other combat
     * behaviour is driven from the tick override.
     */
    public SoldatEntity(EntityType<? extends SoldatEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.f_21342_ = new SoldatTactics.CombatMoveControl(this);
    }

    /**
     * Swaps in SoldatNavigation, so every m_21573_ path request in this class goes through it.
     */
    @Override
    protected PathNavigation m_6037_(Level level) {
        return new SoldatNavigation(this, level);
    }

    /**
     * The body rotation control copies the value of m_146908_ into f_20883_ on every call, so the
     * body angle follows the yaw set by facePoint with no lag of its own.
     */
    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                SoldatEntity.this.f_20883_ = SoldatEntity.this.m_146908_();
            }
        };
    }

    /**
     * Called once when spawned for an encounter: the target doubles as deployment owner, both the
     * charge and the grenade are granted, and the spawn action depends on whether it starts on the
     * ground.
     */
    public void configure(UUID target, UUID encounter, int stage, boolean ground) {
        this.targetId = target;
        this.deploymentOwnerId = target;
        this.encounterId = encounter;
        this.stage = stage;
        this.f_19804_.m_135381_(CHARGE, true);
        this.f_19804_.m_135381_(GRENADE, true);
        // floorMod keeps the kind in 0..2 even for negative ids, so an id of -4 maps to 2 rather
        // than -1.
        this.f_19804_.m_135381_(GRENADE_KIND, Math.floorMod(this.m_19879_(), 3));
        // Randomises the first shot delay from 25 upward, so a squad spawned together does not
        // fire in one volley.
        this.fireCooldown = 25 + this.f_19796_.m_188503_(25);
        this.f_19804_.m_135381_(EMERGE, ground ? 30 : 0);
        // The target lookup only runs on a server level; on any other level the target's position
        // and death count stay unset.
        ServerPlayer assigned = this.m_9236_() instanceof ServerLevel serverLevel ? AssaultDirector.findTarget(serverLevel, target) : null;
        if (assigned != null) {
            this.knownTarget = assigned.m_20182_();
            this.targetDeaths = SoldatHunt.deaths(assigned);
        }
        this.startAction(ground ? SoldatAction.EMERGE : SoldatAction.AIR);
    }

    /**
     * Base attributes for the soldier, layered over the Monster defaults.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 80.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22285_, 8.0)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.7);
    }

    /**
     * Registers only a floating goal at priority 0; everything else is decided in the tick
     * override.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /**
     * Registers every synced value with its default; the accessors above cannot be read or written
     * until this has run.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(EMERGE, 0);
        this.f_19804_.m_135372_(AIMING, false);
        this.f_19804_.m_135372_(ACTION, SoldatAction.IDLE.ordinal());
        this.f_19804_.m_135372_(ACTION_START, 0L);
        this.f_19804_.m_135372_(PREVIOUS_ACTION, SoldatAction.IDLE.ordinal());
        this.f_19804_.m_135372_(PREVIOUS_SECONDS, 0.0F);
        this.f_19804_.m_135372_(KNIFE_DRAWN, false);
        this.f_19804_.m_135372_(CHARGE, false);
        this.f_19804_.m_135372_(AIM_POINT, new Vector3f(0.0F, 1.0F, 8.0F));
        this.f_19804_.m_135372_(GAIT, 0.0F);
        this.f_19804_.m_135372_(GAIT_WEIGHT, 0.0F);
        this.f_19804_.m_135372_(FOOTWORK, 0);
        this.f_19804_.m_135372_(EQUIPMENT, 0);
        this.f_19804_.m_135372_(GRENADE, false);
        this.f_19804_.m_135372_(GRENADE_KIND, 0);
        this.f_19804_.m_135372_(SHIELD_FLARE, -1000L);
        this.f_19804_.m_135372_(SHIELD_YAW, 0.0F);
    }

    public int emergenceTicks() {
        return this.f_19804_.m_135370_(EMERGE);
    }

    /**
     * Ticks since the last flare plus the render partial, e.g. a flare set at game time 100 read
     * at 103 with partial 0.5 gives 3.5.
     */
    public float shieldFlareAge(float partial) {
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(SHIELD_FLARE) + partial;
    }

    public float shieldYaw() {
        return this.f_19804_.m_135370_(SHIELD_YAW);
    }

    /**
     * Absorbs a spell hit when the shield is charged, the entity is alive and the source is not
     * already ignored by m_6673_. It then records the hit the same way real damage does. Returning
     * true tells the caller the spell was caught.
     */
    boolean catchSpell(DamageSource source) {
        if (this.shieldRecharge > 0 || !this.m_6084_() || this.m_6673_(source)) return false;
        this.shieldRecharge = HexShield.RECHARGE;
        Vec3 origin = source.m_7270_();
        // Falls back to the attacker's position when the source has no position of its own, and to
        // the look direction when neither exists.
        if (origin == null && source.m_7639_() != null) origin = source.m_7639_().m_20182_();
        Vec3 direction = origin == null ? this.m_20154_() : origin.m_82546_(this.m_20182_());
        // Yaw toward the source uses atan2(dz, dx) minus 90, so a source due +x (dz 0, dx 1) gives
        // -90; a near-vertical direction keeps the current yaw instead.
        float yaw = direction.m_165925_() < 0.001
                ? this.m_146908_()
                : (float) Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0F;
        this.f_19804_.m_135381_(SHIELD_YAW, yaw);
        this.f_19804_.m_135381_(SHIELD_FLARE, this.m_9236_().m_46467_());
        // Reports the caught spell to the threat tracker with a fixed weight of 10 rather than a
        // damage amount.
        this.threats.hit(this, source, 10.0F);
        this.mobFight.hit(this, source);
        this.lastIncomingHit = this.f_19797_;
        this.sound(SoundEvents.f_144242_, 0.8F, 0.65F);
        return true;
    }

    public boolean aiming() {
        return this.f_19804_.m_135370_(AIMING);
    }

    /**
     * True only while the aiming flag is set and the current action is AIM or SHOOT.
     */
    public boolean rifleAimed() {
        return this.aiming() && (this.action() == SoldatAction.AIM || this.action() == SoldatAction.SHOOT);
    }

    public boolean laserActive() {
        return this.rifleAimed();
    }

    public SoldatAction action() {
        return SoldatAction.from(this.f_19804_.m_135370_(ACTION));
    }

    public SoldatAction previousAction() {
        return SoldatAction.from(this.f_19804_.m_135370_(PREVIOUS_ACTION));
    }

    public float previousActionSeconds() {
        return this.f_19804_.m_135370_(PREVIOUS_SECONDS);
    }

    /**
     * Reload clips play at 1.5 times speed, so 30 ticks into a reload read as 30 * 1.5 / 20 = 2.25
     * seconds; the result is clamped at zero.
     */
    public float actionSeconds(float partial) {
        float rate = action() == SoldatAction.RELOAD ? 1.5F : 1.0F;
        return Math.max(0.0F, (this.m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START) + partial) * rate / 20.0F);
    }

    int ammunition() {return rounds;}

    boolean shotReady() {return fireCooldown == 0;}

    /**
     * True once the current SHOOT action has passed its shot event, whether or not a round was
     * actually spawned.
     */
    boolean shotEventDone() {return action() == SoldatAction.SHOOT && consumedEvents.contains("shot");}

    int shotsFired() {return shotsFired;}

    public boolean hasGrenade() {
        return this.f_19804_.m_135370_(GRENADE);
    }

    public SoldatGrenade.Kind grenadeKind() {
        return SoldatGrenade.Kind.from(this.f_19804_.m_135370_(GRENADE_KIND));
    }

    void consumeGrenade() {
        this.f_19804_.m_135381_(GRENADE, false);
        this.equipment(SoldatKit.BOMB, false);
    }

    int escalation() {return stage;}

    public boolean knifeDrawn() {return this.f_19804_.m_135370_(KNIFE_DRAWN);}

    public boolean hasCharge() {return this.f_19804_.m_135370_(CHARGE);}

    void consumeCharge() {
        this.f_19804_.m_135381_(CHARGE, false);
        this.equipment(SoldatKit.C4_GIRLIE, false);
    }

    public int equipment() {
        return this.f_19804_.m_135370_(EQUIPMENT);
    }

    /**
     * Rewrites the whole synced equipment bit set with one item's bit changed.
     */
    void equipment(SoldatKit item, boolean held) {
        this.f_19804_.m_135381_(EQUIPMENT, item.set(this.equipment(), held));
    }

    /**
     * Picks the stow action for held gear in a fixed priority: bucket, block, ladder, bomb,
     * pickaxe, charge; with nothing flagged it falls back to unslinging the rifle.
     */
    SoldatAction equipmentReturn() {
        if (SoldatKit.BUCKET.isSet(this.equipment())) return SoldatAction.BUCKET_STOW;
        if (SoldatKit.BLOCK.isSet(this.equipment())) return SoldatAction.BLOCK_STOW;
        if (SoldatKit.LADDER.isSet(this.equipment())) return SoldatAction.LADDER_STOW;
        return SoldatKit.BOMB.isSet(this.equipment()) ? SoldatAction.GRENADE_STOW
                : SoldatKit.PICKAXE_PRINCESS.isSet(this.equipment()) ? SoldatAction.TOOL_STOW
                : SoldatKit.C4_GIRLIE.isSet(this.equipment()) ? SoldatAction.CHARGE_STOW
                : SoldatAction.RIFLE_UNSLING;
    }

    boolean meleeCommitted() {return intent == Intent.KNIFE;}

    boolean combatFacing() {return facing;}

    float combatYaw() {return facingYaw;}

    /**
     * Blends the gait value from the start of the tick with the current one by the render partial.
     */
    public float gaitPhase(float partial) {
        return Mth.m_14179_(partial, previousGait, this.f_19804_.m_135370_(GAIT));
    }

    public float gaitWeight() {
        return this.f_19804_.m_135370_(GAIT_WEIGHT);
    }

    public String footwork() {
        return switch (this.f_19804_.m_135370_(FOOTWORK)) {
            case 1 -> "backstep";
            case 2 -> "sidestep_left";
            case 3 -> "sidestep_right";
            default -> "walk";
        };
    }

    /**
     * Turns the synced relative aim offset back into a world position using the current position.
     */
    public Vec3 aimPoint() {
        Vector3f offset = this.f_19804_.m_135370_(AIM_POINT);
        return this.m_20182_().m_82520_(offset.x, offset.y, offset.z);
    }

    /**
     * Caches rig data per action start, so it is fetched again only when a new action has begun
     * since the last call.
     */
    public SoldatRig.Data poseRig() {
        long stamp = this.f_19804_.m_135370_(ACTION_START);
        if (activeData == null || poseStamp != stamp) {
            activeData = SoldatRig.get();
            poseStamp = stamp;
        }
        return activeData;
    }

    /**
     * Fades from 1 to 0 over the two flash ticks, e.g. 2 ticks left with partial 0.5 gives 0.75.
     */
    public float muzzleFlash(float partial) {
        return Math.max(0.0F, muzzleFlashTicks - partial) / 2.0F;
    }

    @Override
    public void m_7822_(byte event) {
        if (event == SHOT_EVENT) this.muzzleFlashTicks = 2;
        else super.m_7822_(event);
    }

    /**
     * Central action switch. It records the outgoing action and its elapsed time, stamps the new
     * start time, fetches the clip, and resets the per-action event and contact bookkeeping that
     * tickAction and stepIntoMelee depend on.
     */
    void startAction(SoldatAction next) {
        this.f_19804_.m_135381_(PREVIOUS_ACTION, this.action().ordinal());
        // Must run before ACTION and ACTION_START are overwritten, because actionSeconds reads
        // both.
        this.f_19804_.m_135381_(PREVIOUS_SECONDS, this.actionSeconds(0.0F));
        this.f_19804_.m_135381_(ACTION, next.ordinal());
        this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
        activeData = SoldatRig.get();
        poseStamp = this.f_19804_.m_135370_(ACTION_START);
        activeClip = activeData.clip(next.clip);
        consumedEvents.clear();
        contactResolved = false;
        lastActionTick = -1;
        // Lunge budgets: 0.60 for a kick, 0.65 for a right slash, 0.90 for any other knife attack,
        // none for the rest.
        attackStepRemaining = next == SoldatAction.KICK ? 0.60 : next == SoldatAction.SLASH_RIGHT ? 0.65
                : next.knifeAttack() ? 0.90 : 0.0;
        // Each draw of the knife restarts the contact count that unlocks the follow-up kick in
        // tickAction.
        if (next == SoldatAction.DRAW_KNIFE) knifeContacts = 0;
        // Knife attacks halt pathing and call m_6858_(false), so the lunge in stepIntoMelee is the
        // only forward motion during the swing.
        if (next.knifeAttack()) {
            this.m_21573_().m_26573_();
            this.m_6858_(false);
        }
    }

    /**
     * Starts the action only if it is not already running, so repeated calls never reset the start
     * time or the fired events.
     */
    void idleAction(SoldatAction next) {if (this.action() != next) this.startAction(next);}

    ServerPlayer encounterOwner() {
        return this.m_9236_() instanceof ServerLevel serverLevel
                ? AssaultDirector.findTarget(serverLevel, targetId)
                : null;
    }

    boolean encounterActive() {
        return targetId != null && PraetorDeployment.targetActive(this, encounterOwner());
    }

    /**
     * Players are judged by PraetorDeployment; any other Mob counts while m_6084_ holds and it
     * shares this level; everything else is inactive.
     */
    boolean combatTargetActive(LivingEntity target) {
        return target instanceof ServerPlayer player
                ? PraetorDeployment.targetActive(this, player)
                : target instanceof Mob
                && target.m_6084_() && target.m_9236_() == this.m_9236_();
    }

    void mobAim(boolean aiming) {this.f_19804_.m_135381_(AIMING, aiming);}

    /**
     * Switching to a new player clears stored threats and all per-target tracking through
     * changedCombatTarget, and mints an encounter id if none exists.
     */
    void lockTarget(ServerPlayer player) {
        targetId = player.m_20148_();
        targetDeaths = SoldatHunt.deaths(player);
        if (encounterId == null) encounterId = UUID.randomUUID();
        threats.clear();
        changedCombatTarget();
        knownTarget = player.m_20182_();
    }

    /**
     * Drops the hunt completely, stops aiming, and delays the next scan for players by 20 ticks.
     */
    void endHunt() {
        targetId = null;
        targetDeaths = -1;
        knownTarget = null;
        threats.clear();
        changedCombatTarget();
        transferWaiting = false;
        arrivalProtection = 0;
        this.m_6710_(null);
        this.f_19804_.m_135381_(AIMING, false);
        facing = false;
        nextLook = this.f_19797_ + 20;
        idleAction(knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.IDLE);
    }

    /**
     * Idle upkeep while there is no usable target. It stops pathing, eases gait weight 40% toward
     * zero each call (1.0, then 0.6, then 0.36), and keeps the emergence and arrival countdowns
     * running. With search enabled it looks for a player every 10 ticks.
     */
    private void waitForQuarry(boolean search) {
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        this.f_19804_.m_135381_(AIMING, false);
        facing = false;
        this.f_19804_.m_135381_(GAIT_WEIGHT, Mth.m_14179_(0.4F, this.f_19804_.m_135370_(GAIT_WEIGHT), 0.0F));
        if (this.emergenceTicks() > 0) this.f_19804_.m_135381_(EMERGE, this.emergenceTicks() - 1);
        // Arrival protection ends on the tick it reaches zero, or early once the entity is on the
        // ground with emergence finished.
        if (arrivalProtection > 0 && (--arrivalProtection == 0 || this.m_20096_() && this.emergenceTicks() == 0))
            arrivalProtection = 0;
        if (!search) return;
        if (this.f_19797_ >= nextLook) {
            nextLook = this.f_19797_ + 10;
            ServerPlayer seen = SoldatHunt.seePlayer(this);
            if (seen != null) {
                lockTarget(seen);
                return;
            }
        }
        // With nothing seen, body and head angles are snapped to the current yaw.
        this.f_20885_ = this.f_20883_ = this.m_146908_();
    }

    /**
     * Resets everything tied to the previous target. Capping fireCooldown at 3 lets the first shot
     * at the new target come within three ticks.
     */
    void changedCombatTarget() {
        engineer.cancel();
        observedTarget = null; targetMotion = Vec3.f_82478_; trackedMotion = Vec3.f_82478_;
        maneuver.clear(); chase.clear(); this.m_21573_().m_26573_();
        nextDecision = 0; unseenTicks = 0; fireCooldown = Math.min(fireCooldown, 3);
        SoldatBreaching.cancel(this); SoldatOrdnance.cancel(this);
    }

    /**
     * Drops engineering, breaching, ordnance, maneuvers and traversal charges. A running reload
     * becomes RELOAD_ABORT, held gear is stowed, and otherwise the soldier readies the knife or
     * the rifle.
     */
    void interruptForDanger() {
        engineer.cancel();
        SoldatBreaching.cancel(this); SoldatOrdnance.cancel(this); maneuver.clear(); this.m_21573_().m_26573_();
        traversal.cancelCharge();
        if (action() == SoldatAction.RELOAD) startAction(SoldatAction.RELOAD_ABORT);
        else if (this.equipment() != 0) startAction(equipmentReturn());
        else idleAction(knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.AIM);
    }

    /**
     * Freezes the soldier for a cross-level transfer; transferWaiting also makes m_6673_ ignore
     * all damage until arriveThroughRift clears it.
     */
    void beginTransfer() {
        transferWaiting = true; engineer.cancel(); traversal.cancelCharge(); SoldatBreaching.cancel(this); SoldatOrdnance.cancel(this);
        maneuver.clear(); this.m_21573_().m_26573_(); this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Arrival grants 120 ticks of damage immunity and clears f_19789_ before replaying the
     * emergence or airborne entry.
     */
    void arriveThroughRift(boolean ground) {
        transferWaiting = false; arrivalProtection = 120; this.f_19789_ = 0.0F;
        this.f_19804_.m_135381_(EMERGE, ground ? 30 : 0);
        startAction(ground ? SoldatAction.EMERGE : SoldatAction.AIR);
    }

    /**
     * Damage is ignored during a transfer, during arrival protection, or on the server while the
     * hunted owner is in a different level and the encounter is still active.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        if (transferWaiting || arrivalProtection > 0) return true;
        if (!this.m_9236_().f_46443_ && targetId != null) {
            ServerPlayer owner = encounterOwner();
            if (owner != null && owner.m_9236_() != this.m_9236_() && encounterActive()) return true;
        }
        return super.m_6673_(source);
    }

    /**
     * Turns toward a point and stores the synced aim offset. The desired yaw is atan2(dz, dx)
     * minus 90, so a point straight along +z gives atan2(1, 0) = 90 and a yaw of 0. The degrees
     * argument, 18 normally and 7 during knife attacks, goes to m_14148_ with the current and
     * desired yaw.
     */
    void facePoint(Vec3 point, float degrees) {
        double dx = point.f_82479_ - this.m_20185_(), dz = point.f_82481_ - this.m_20189_();
        float desired = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        facingYaw = Mth.m_14148_(this.m_146908_(), desired, degrees);
        // Body and head are set to the same yaw, and facing tells the move control a combat
        // heading is in force.
        this.m_146922_(facingYaw);
        this.f_20883_ = facingYaw;
        this.f_20885_ = facingYaw;
        facing = true;
        Vec3 relative = point.m_82546_(this.m_20182_());
        this.f_19804_.m_135381_(AIM_POINT, new Vector3f(
                (float) relative.f_82479_,
                (float) relative.f_82480_,
                (float) relative.f_82481_
        ));
    }

    /**
     * Main server tick. After bookkeeping it walks a ladder of handlers in which any one may
     * consume the tick by returning early. The order matters: transfer beats mob fights, emergence
     * beats aiming, and hazards, traversal, evacuation and evasion all come before the soldier's
     * own combat decisions.
     */
    @Override
    public void m_8119_() {
        // Captured before the super tick, so gaitPhase interpolates across exactly this tick's
        // increment.
        previousGait = this.f_19804_.m_135370_(GAIT);
        super.m_8119_();
        // The flash countdown is the only part that runs on the client; everything after the level
        // check is server only.
        if (muzzleFlashTicks > 0) muzzleFlashTicks--;
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (!this.m_6084_()) {
            SoldatChunks.release(this);
            return;
        }
        // PraetorDeployment can take the whole tick; chunks are only kept loaded once it has
        // declined.
        if (PraetorDeployment.tick(this)) return;
        SoldatChunks.keep(this);
        if (landingProtection > 0) landingProtection--;
        if (fireCooldown > 0) fireCooldown--;
        if (kickCooldown > 0) kickCooldown--;
        if (breachRetry > 0) breachRetry--;
        if (shieldRecharge > 0) shieldRecharge--;
        if (encounterId == null) encounterId = UUID.randomUUID();
        // Horizontal speed from the previous-tick position; moving 0.2 in a tick adds 0.13 to the
        // gait and pulls its weight 40% of the way toward min(0.2 * 5, 1) = 1.
        double speed = Math.sqrt((this.m_20185_() - this.f_19854_) * (this.m_20185_() - this.f_19854_) + (this.m_20189_() - this.f_19856_) * (this.m_20189_() - this.f_19856_));
        this.f_19804_.m_135381_(GAIT, this.f_19804_.m_135370_(GAIT) + (float) speed * 0.65F);
        this.f_19804_.m_135381_(GAIT_WEIGHT, Mth.m_14179_(0.4F, this.f_19804_.m_135370_(GAIT_WEIGHT), Mth.m_14036_((float) speed * 5.0F, 0.0F, 1.0F)));
        Vec3 motion = this.m_20182_().m_82546_(new Vec3(this.f_19854_, this.f_19855_, this.f_19856_));
        Vec3 forward = Vec3.m_82498_(0.0F, this.m_146908_());
        // Splits the motion into forward and sideways parts. With fore -0.1 and side 0.05, -0.1 <
        // -0.035 gives backstep. With side 0.2 and fore 0.1, 0.2 > 0.12 gives a sidestep, left
        // when side is positive.
        double fore = motion.m_82526_(forward), side = motion.m_82526_(new Vec3(forward.f_82481_, 0.0, -forward.f_82479_));
        this.f_19804_.m_135381_(FOOTWORK, fore < -Math.abs(side) * 0.7 ? 1
                : Math.abs(side) > Math.abs(fore) * 1.2 ? (side > 0 ? 2 : 3) : 0);
        // No target: a mob fight gets the tick first, otherwise the soldier idles and scans for
        // players.
        if (targetId == null) {
            if (!PraetorDeployment.active(this) && !mobFight.tick(this)) waitForQuarry(true);
            return;
        }
        ServerPlayer owner = AssaultDirector.findTarget(serverLevel, targetId);
        // Target id set but no player found: mob fights still run outside deployments, while
        // breaching and ordnance are cancelled and the soldier waits without scanning.
        if (owner == null) {
            if (!PraetorDeployment.active(this) && mobFight.tick(this)) return;
            SoldatBreaching.cancel(this);
            SoldatOrdnance.cancel(this);
            idleAction(knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.IDLE);
            waitForQuarry(false);
            return;
        }
        if (targetDeaths < 0) targetDeaths = SoldatHunt.deaths(owner);
        if (!PraetorDeployment.targetActive(this, owner)) {
            endHunt();
            return;
        }
        // Outside deployments, a target in another level or beyond 112 blocks, or a pending
        // transfer, hands the tick to SoldatPursuit.transfer.
        if (!PraetorDeployment.active(this) && (owner.m_9236_() != serverLevel
                || this.m_20280_(owner) > 112.0 * 112.0
                || transferWaiting)) {
            SoldatPursuit.transfer(this, owner);
            return;
        }
        if (arrivalProtection > 0 && (--arrivalProtection == 0 || this.m_20096_() && this.emergenceTicks() == 0))
            arrivalProtection = 0;
        if (!PraetorDeployment.active(this) && mobFight.tick(this)) return;
        // The threat tracker may pick a different player than the owner, and that player is the
        // one engaged below.
        ServerPlayer player = threats.choose(this, owner);
        if (this.emergenceTicks() > 0) {
            this.f_19804_.m_135381_(EMERGE, this.emergenceTicks() - 1);
            this.m_21573_().m_26573_();
            return;
        }
        this.m_6710_(player);
        boolean sees = this.m_21574_().m_148306_(player);
        double distance = this.m_20280_(player);
        knownTarget = player.m_20182_();
        Vec3 observed = player.m_20182_();
        // Target displacement since the last tick. A jump of 0.8 or more, or losing sight, resets
        // the smoothing; otherwise each tick moves halfway toward the new displacement, e.g. 0.2
        // and 0.4 average to 0.3.
        Vec3 change = observedTarget == null ? Vec3.f_82478_ : observed.m_82546_(observedTarget);
        targetMotion = sees && change.m_82556_() < 0.8 * 0.8 ? targetMotion.m_165921_(change, 0.5) : Vec3.f_82478_;
        trackedMotion = change.m_82556_() < 0.8 * 0.8
                ? trackedMotion.m_165921_(change.m_82542_(1.0, 0.0, 1.0), 0.5) : Vec3.f_82478_;
        observedTarget = observed;
        // An urgent reaction fires when the target reappears after more than 5 unseen ticks, or
        // first comes within 4 blocks (16 squared).
        boolean reacquired = sees && unseenTicks > 5;
        boolean rushed = sees && distance < 16.0
                && previousTargetDistance >= 16.0;
        previousTargetDistance = distance;
        if (reacquired || rushed) {
            // Urgent reactions are limited to one per 30 ticks. They force an immediate decision
            // and a fast shot, and fall back to the rifle unless the soldier is knife-committed or
            // still recovering from a kick break.
            if (this.f_19797_ >= nextUrgentReaction) {
                nextUrgentReaction = this.f_19797_ + 30;
                nextDecision = this.f_19797_;
                fireCooldown = Math.min(fireCooldown, 5);
                maneuver.clear();
                entryUntil = 0;
                if (intent != Intent.KNIFE && this.f_19797_ >= rifleRecoveryUntil) {
                    intent = Intent.RIFLE;
                    intentUntil = 0;
                    retreatGoal = null;
                }
            }
        }
        if (sees) unseenTicks = 0;
        else unseenTicks++;
        // Aims within 40 blocks (1600 squared) unless the knife is out, gear is held, or a working
        // action is running.
        this.f_19804_.m_135381_(AIMING, distance < 1600.0 && !knifeDrawn
                && equipment() == 0 && !action().working());
        // Aims 12% of the target's height above its box centre and leads by targetMotion times
        // min(8, distance / 3.4) ticks; at 17 blocks that is 5 ticks of lead, and there is no lead
        // while the knife is drawn.
        if (sees) facePoint(player.m_20191_().m_82399_().m_82520_(0, player.m_20206_() * 0.12, 0)
                .m_82549_(knifeDrawn ? Vec3.f_82478_ : targetMotion.m_82490_(Math.min(8.0, Math.sqrt(distance) / 3.4))),
                action().knifeAttack() ? 7.0F : 18.0F);
        else facePoint(knownTarget.m_82520_(0, player.m_20206_() * 0.62, 0), 18.0F);
        if (hazards.tick(player)) return;
        if (traversal.charging()) return;
        // While traversal has the soldier flying, it plays JUMP until that clip's length elapses,
        // then AIR, and skips everything else.
        if (traversal.flying()) {
            if (action() != SoldatAction.JUMP && action() != SoldatAction.AIR) startAction(SoldatAction.JUMP);
            if (action() == SoldatAction.JUMP && actionSeconds(0.0F) >= activeClip.length()) startAction(SoldatAction.AIR);
            wasGrounded = false;
            return;
        }
        // While evacuating a breach, grenade plans are dropped; a working action may still finish,
        // after which a finished one-shot action returns to knife-ready or aim.
        if (SoldatBreaching.evacuate(this)) {
            SoldatOrdnance.cancel(this);
            if (action().working()) tickAction(serverLevel, player, sees);
            if (!action().working() && action().oneShot)
                idleAction(knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.AIM);
            return;
        }
        if (SoldatOrdnance.evade(this)) {
            if (action().working()) tickAction(serverLevel, player, sees);
            return;
        }
        respondToPressure(player, sees);
        if (engineer.tick(player, sees)) return;
        // Within 14 ticks of a close hit, a small hop that is not rising fast and still has ground
        // within 0.85 below counts as grounded, so the airborne branch does not break off the
        // fight.
        boolean combatHop = this.f_19797_ - lastCloseHit <= 14 && this.f_19789_ < 1.0F
                && this.m_20184_().f_82480_ <= 0.45 && this.supportedNear(this.m_20182_(), 0.85);
        // Airborne: grenade actions and breach work stop, except a breach job in transit, which is
        // moved along. Leaving the ground picks JUMP when rising faster than 0.05, otherwise AIR.
        if (!this.m_20096_() && !combatHop) {
            if (action().grenade()) SoldatOrdnance.cancel(this);
            if (breachJob != null && breachJob.transit) SoldatBreaching.moveInTransit(this);
            else SoldatBreaching.cancel(this);
            if (wasGrounded) startAction(this.m_20184_().f_82480_ > 0.05 ? SoldatAction.JUMP : SoldatAction.AIR);
            else if (action() != SoldatAction.JUMP && action() != SoldatAction.AIR) startAction(SoldatAction.AIR);
            if (action() == SoldatAction.JUMP && actionSeconds(0.0F) >= activeClip.length()) startAction(SoldatAction.AIR);
            wasGrounded = false;
            return;
        }
        // The first grounded tick after JUMP or AIR plays LAND, and wasGrounded feeds the airborne
        // check above.
        if (!wasGrounded && (action() == SoldatAction.AIR || action() == SoldatAction.JUMP))
            startAction(SoldatAction.LAND);
        wasGrounded = true;
        // Gear still held with no breach job gets stowed unless a working action or the landing is
        // playing.
        if (breachJob == null && this.equipment() != 0 && !action().working() && action() != SoldatAction.LAND)
            startAction(equipmentReturn());
        SoldatBreaching.reactToThreat(this, player, sees);
        if (SoldatOrdnance.tick(this, player, sees)) return;
        if (SoldatBreaching.tick(this, player, sees)) return;
        // While retreating, a target within 2.25 blocks earns a kick, with a 70-tick cooldown, if
        // the soldier is idle, aiming or shooting.
        if (intent == Intent.RETREAT && sees && distance < 2.25 * 2.25 && !knifeDrawn && kickCooldown == 0
                && (action() == SoldatAction.AIM || action() == SoldatAction.IDLE || action() == SoldatAction.SHOOT)) {
            kickCooldown = 70; burst = 0;
            startAction(SoldatAction.KICK);
        }
        // A reload at close range is cancelled back to aiming, if rounds remain, as long as the
        // magazine is not out of the gun: either before magazine_out or after magazine_in.
        if (action() == SoldatAction.RELOAD && sees && distance < 2.8 * 2.8 && rounds > 0
                && (actionSeconds(0.0F) * 20.0F < activeClip.eventTick("magazine_out")
                || consumedEvents.contains("magazine_in"))) {
            idleAction(SoldatAction.AIM);
            nextDecision = this.f_19797_;
        }
        // One-shot actions run to the end of their clip before new decisions; planted ones also
        // stand still with m_6858_(false).
        if (action().oneShot) {
            if (!action().planted()) moveCombat(player, sees);
            else { this.m_21573_().m_26573_(); this.m_6858_(false); }
            tickAction(serverLevel, player, sees);
            return;
        }
        // Intent decisions run at most every 8 ticks and only while the target is seen.
        if (this.f_19797_ >= nextDecision && sees) {
            nextDecision = this.f_19797_ + 8;
            // Knife intent is abandoned beyond 6.5 blocks, or beyond 3.2 once its time runs out; a
            // drawn knife is stowed first.
            if (intent == Intent.KNIFE && (distance > 6.5 * 6.5
                    || this.f_19797_ >= intentUntil && distance > 3.2 * 3.2)) {
                intent = Intent.RIFLE;
                if (knifeDrawn) { startAction(SoldatAction.STOW_KNIFE); return; }
            }
            // Close quarters (under 3.2 blocks, or under 1.3 before the current intent expires)
            // force a choice between knifing and retreating.
            if (distance < 3.2 * 3.2 && intent != Intent.KNIFE
                    && (this.f_19797_ >= intentUntil || distance < 1.3 * 1.3)) {
                Vec3 escape = SoldatTactics.retreat(this, player);
                boolean cornered = escape == null;
                boolean eligible = shotsFired >= SoldatConfig.MELEE_SHOTS.get();
                // Knife commitment needs a melee slot from SoldatTactics, plus either no retreat
                // route or enough shots already fired and then low ammo (6 or fewer), 12+ shots,
                // or a 45% roll.
                boolean commit = SoldatTactics.meleeSlot(this, player)
                        && (cornered || eligible && (rounds <= 6 || shotsFired >= 12 || this.f_19796_.m_188501_() < 0.45F));
                if (commit) {
                    intent = Intent.KNIFE; intentUntil = this.f_19797_ + 50; burst = 0;
                    if (!knifeDrawn) { startAction(SoldatAction.DRAW_KNIFE); return; }
                } else {
                    // Otherwise the soldier retreats for 30 ticks toward the escape point and
                    // kicks first if the target is within 2.3 blocks.
                    intent = Intent.RETREAT; intentUntil = this.f_19797_ + 30; retreatGoal = escape;
                    if (distance < 2.3 * 2.3 && kickCooldown == 0 && !knifeDrawn) {
                        kickCooldown = 70; burst = 0;
                        startAction(SoldatAction.KICK);
                        return;
                    }
                }
            } else if (intent == Intent.RETREAT && this.f_19797_ >= intentUntil && distance >= 4.5 * 4.5)
                intent = Intent.RIFLE;
        }
        if (intent == Intent.KNIFE && !knifeDrawn && sees) {
            startAction(SoldatAction.DRAW_KNIFE);
            return;
        }
        // With the knife out it fights in reach, needing 6 game ticks since the last landed
        // contact between attacks, or stows the knife once knife intent lapses or the target has
        // been unseen over 45 ticks.
        if (knifeDrawn) {
            if (intent == Intent.KNIFE && unseenTicks <= 45) {
                moveCombat(player, sees);
                if (sees && knifeReach(player) && serverLevel.m_46467_() - lastContactTick >= 6)
                    startAction(nextKnifeAttack(player));
                else idleAction(SoldatAction.KNIFE_READY);
            } else startAction(SoldatAction.STOW_KNIFE);
            return;
        }
        moveCombat(player, sees);
        // Reloads when empty, or with 3 or fewer rounds between bursts, the target beyond 5 blocks
        // and reloading covered; the cover point becomes the movement goal during the reload.
        if (rounds == 0 || rounds <= 3 && burst == 0 && distance > 5.0 * 5.0 && SoldatTactics.reloadCovered(this)) {
            retreatGoal = SoldatTactics.cover(this, player);
            startAction(SoldatAction.RELOAD);
            return;
        }
        if (sees && distance < 1600) {
            idleAction(SoldatAction.AIM);
            // A shot starts beyond 1.25 blocks with the cooldown at zero, either mid-burst or
            // after 0.25 seconds in the current action.
            if (distance > 1.25 * 1.25 && fireCooldown == 0 && (burst > 0 || actionSeconds(0.0F) >= 0.25F))
                startAction(SoldatAction.SHOOT);
        } else
            idleAction(distance < 1600 ? SoldatAction.AIM : SoldatAction.IDLE);
    }

    /**
     * Alternates left and right slashes once a slash is running, and opens with a stab when the
     * horizontal gap exceeds 1.45.
     */
    SoldatAction nextKnifeAttack(LivingEntity target) {
        if (action() == SoldatAction.SLASH_LEFT) return SoldatAction.SLASH_RIGHT;
        if (action() == SoldatAction.SLASH_RIGHT) return SoldatAction.SLASH_LEFT;
        return this.horizontalGap(target) > 1.45 ? SoldatAction.STAB : SoldatAction.SLASH_LEFT;
    }

    /**
     * Edge-to-edge horizontal gap between the two boxes, zero along an axis where they overlap;
     * boxes 1.4 apart in x and overlapping in z give 1.4.
     */
    private double horizontalGap(LivingEntity target) {
        AABB self = this.m_20191_();
        AABB other = target.m_20191_();
        double x = Math.max(0.0, Math.max(self.f_82288_ - other.f_82291_, other.f_82288_ - self.f_82291_));
        double z = Math.max(0.0, Math.max(self.f_82290_ - other.f_82293_, other.f_82290_ - self.f_82293_));
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Reach requires a gap of at most 1.85 and a vertical offset under 1.3.
     */
    boolean knifeReach(LivingEntity target) {
        return this.horizontalGap(target) <= 1.85 && Math.abs(this.m_20186_() - target.m_20186_()) < 1.3;
    }

    /**
     * Checks for ground under the entity's box moved to the point: a slab inset 0.1 on each side,
     * from 0.01 above the feet down to depth below. It is false unless m_46832_ accepts the block
     * span, and true if any collision shape lies in the slab.
     */
    private boolean supportedNear(Vec3 point, double depth) {
        AABB feet = this.m_20191_().m_82383_(point.m_82546_(this.m_20182_()));
        AABB support = new AABB(
                feet.f_82288_ + 0.1, feet.f_82289_ - depth, feet.f_82290_ + 0.1,
                feet.f_82291_ - 0.1, feet.f_82289_ + 0.01, feet.f_82293_ - 0.1
        );
        if (!this.m_9236_().m_46832_(
                BlockPos.m_274561_(support.f_82288_, support.f_82289_, support.f_82290_),
                BlockPos.m_274561_(support.f_82291_, support.f_82292_, support.f_82293_)
        )) return false;
        return this.m_9236_().m_186434_(this, support).iterator().hasNext();
    }

    /**
     * Lunges toward the target during a kick or knife attack, up to one tick after the contact
     * frame and before contact is resolved. Each tick moves at most 0.225 and never past a
     * stopping gap of 0.4 for a kick or 0.7 for the knife. With a gap of 1.0 and a budget of 0.9,
     * the knife step is min(0.225, 0.9, 0.3) = 0.225.
     */
    private void stepIntoMelee(LivingEntity target, boolean sees, int tick) {
        boolean kick = action() == SoldatAction.KICK;
        int contact = activeClip.eventTick(kick ? "kick" : "hit");
        if ((!kick && (!action().knifeAttack() || !knifeDrawn)) || !sees || contact < 0
                || tick > contact + 1 || contactResolved || attackStepRemaining <= 0.0
                || !supportedNear(this.m_20182_(), 0.85)) return;
        double gap = this.horizontalGap(target);
        Vec3 direction = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        double stoppingGap = kick ? 0.4 : 0.7;
        // No lunge when already close enough, when vertically offset over 1.3, or when the target
        // is more than about 32 degrees off the facing direction (dot below 0.85).
        if (gap <= stoppingGap || Math.abs(this.m_20186_() - target.m_20186_()) > 1.3
                || Vec3.m_82498_(0.0F, this.m_146908_()).m_82526_(direction) < 0.85) return;
        double step = Math.min(Math.min(0.225, attackStepRemaining), gap - stoppingGap);
        Vec3 destination = this.m_20182_().m_82549_(direction.m_82490_(step));
        // The destination must have ground under it, pass the m_6857_ bounds check for the moved
        // box, and not be flagged dangerous by SoldatBreaching.
        if (!supportedNear(destination, 0.85)
                || !this.m_9236_().m_6857_().m_61935_(this.m_20191_().m_82383_(direction.m_82490_(step)))
                || SoldatBreaching.dangerous(this.m_9236_(), destination)) return;
        Vec3 before = this.m_20182_();
        this.m_6478_(MoverType.SELF, direction.m_82490_(step));
        // The budget is reduced by the distance actually moved, so a step cut short by collision
        // spends only what it travelled.
        attackStepRemaining -= this.m_20182_().m_82546_(before).m_165924_();
    }

    /**
     * Carries out a counter armed by m_6469_. It is dropped during kick recovery, after
     * counterUntil, or beyond 6.5 blocks, and waits while unseen. Otherwise it commits to the
     * knife for 60 ticks, stowing gear first and never interrupting a reload while the magazine is
     * out.
     */
    private void respondToPressure(ServerPlayer player, boolean sees) {
        if (!counterPending) return;
        if (action() == SoldatAction.KICK) return;
        if (this.f_19797_ < rifleRecoveryUntil) { counterPending = false; return; }
        if (this.f_19797_ > counterUntil || this.m_20280_(player) > 6.5 * 6.5) { counterPending = false; return; }
        if (!sees) return;
        intent = Intent.KNIFE;
        intentUntil = this.f_19797_ + 60;
        burst = 0;
        retreatGoal = null;
        SoldatBreaching.cancel(this);
        SoldatOrdnance.cancel(this);
        maneuver.clear();
        if (this.equipment() != 0) {
            idleAction(equipmentReturn());
            return;
        }
        if (action() == SoldatAction.RELOAD
                && actionSeconds(0.0F) * 20.0F >= activeClip.eventTick("magazine_out")
                && !consumedEvents.contains("magazine_in")) return;
        counterPending = false;
        // counterPending is cleared only after gear is stowed and any open reload has passed, so
        // the counter resumes on later ticks until it can act.
        if (!action().knifeAttack() && action() != SoldatAction.DRAW_KNIFE) {
            if (!knifeDrawn) startAction(SoldatAction.DRAW_KNIFE);
            else idleAction(SoldatAction.KNIFE_READY);
        }
    }

    /**
     * Sets movement for the current intent; an earlier branch that applies returns before the
     * later ones.
     */
    private void moveCombat(ServerPlayer player, boolean sees) {
        if (intent == Intent.KNIFE && sees) {
            // With knife intent it sprints only beyond 1.6 blocks, stops inside 1.15, and
            // otherwise repaths every 5 ticks or when the path is done.
            this.m_6858_(this.m_20280_(player) > 1.6 * 1.6);
            if (this.m_20280_(player) < 1.15 * 1.15) this.m_21573_().m_26573_();
            else if (this.f_19797_ % 5 == 0 || this.m_21573_().m_26571_()) {
                Vec3 goal = SoldatTactics.attackPosition(this, player);
                this.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.4);
            }
            return;
        }
        if (action() == SoldatAction.RELOAD) {
            // During a reload it chases a target that is beyond 12 blocks and either unseen or
            // moving over 0.12 per tick (0.0144 squared); otherwise it walks to cover or stands.
            if (this.m_20280_(player) > 12.0 * 12.0 && (!sees || trackedMotion.m_165925_() > 0.0144)) {
                chase.move(this, player, trackedMotion, 1.3);
                return;
            }
            this.m_6858_(false);
            if (retreatGoal == null) this.m_21573_().m_26573_();
            else if (this.f_19797_ % 10 == 0 || this.m_21573_().m_26571_())
                this.m_21573_().m_26519_(retreatGoal.f_82479_, retreatGoal.f_82480_, retreatGoal.f_82481_, 0.85);
            return;
        }
        // A retreat goal is replaced when the target is unseen, the goal is missing, the goal is
        // not farther from the target than the soldier already is, or it is within 1 block. With
        // no replacement, intent becomes RIFLE or SEARCH.
        if (intent == Intent.RETREAT && (!sees || retreatGoal == null
                || retreatGoal.m_82557_(player.m_20182_()) < this.m_20280_(player) + 1.0
                || this.m_20238_(retreatGoal) < 1.0)) {
            retreatGoal = sees ? SoldatTactics.retreat(this, player) : null;
            if (retreatGoal == null) {
                intent = sees ? Intent.RIFLE : Intent.SEARCH; intentUntil = 0; nextDecision = this.f_19797_;
            }
        }
        if (intent == Intent.RETREAT && retreatGoal != null) {
            // During the 30 ticks after a knife-drawn kick, the retreat sprints and repaths every
            // 4 ticks at speed 1.5.
            boolean breakContact = this.f_19797_ < rifleRecoveryUntil;
            this.m_6858_(breakContact);
            if (this.f_19797_ % (breakContact ? 4 : 10) == 0 || this.m_21573_().m_26571_())
                this.m_21573_().m_26519_(retreatGoal.f_82479_, retreatGoal.f_82480_, retreatGoal.f_82481_, breakContact ? 1.5 : 1.05);
            return;
        }
        // A breach entry holds movement until entryUntil, unless the target is moving and beyond 8
        // blocks. An advancing entry repaths every 10 ticks until within 1 block; a holding one
        // stands still.
        if (this.f_19797_ < entryUntil && entryPoint != null) {
            if (trackedMotion.m_165925_() > 0.0144 && this.m_20280_(player) > 8.0 * 8.0) entryUntil = 0;
            else {
            if (entryAdvance && this.m_20238_(entryPoint) > 1.0 && this.f_19797_ % 10 == 0)
                this.m_21573_().m_26519_(entryPoint.f_82479_, entryPoint.f_82480_, entryPoint.f_82481_, 1.2);
            else if (!entryAdvance) this.m_21573_().m_26573_();
            return;
            }
        }
        // Unseen: it searches by chasing toward the last known position and stops within 1 block
        // of it.
        if (!sees) {
            intent = Intent.SEARCH;
            if (knownTarget != null && this.m_20238_(knownTarget) > 1.0)
                chase.move(this, player, trackedMotion, 1.7);
            if (knownTarget != null && this.m_20238_(knownTarget) < 1.0) this.m_21573_().m_26573_();
            return;
        }
        if (intent == Intent.SEARCH) intent = Intent.RIFLE;
        maneuver.move(this, player);
    }

    Vec3 lastKnownPosition() {return knownTarget;}

    /**
     * Adds a lead only when the target is unseen or a breach job exists: trackedMotion times 120,
     * capped at 2.5 blocks. Motion of 0.1 per tick gives 12, which is capped to 2.5.
     */
    Vec3 breachSearchPosition() {
        if (knownTarget == null || unseenTicks == 0 && breachJob == null) return knownTarget;
        Vec3 lead = trackedMotion.m_82490_(120.0);
        if (lead.m_82556_() > 2.5 * 2.5) lead = lead.m_82541_().m_82490_(2.5);
        return knownTarget.m_82549_(lead);
    }

    void resumeBreachSearch() {this.m_21573_().m_26573_();}

    /**
     * An advancing entry lasts ceil(distance / 0.20) + 40 ticks, clamped to 60..240, so 10 blocks
     * gives 50 + 40 = 90; a holding entry lasts 60.
     */
    void breachEntry(Vec3 point, boolean advance) {
        entryPoint = point; entryAdvance = advance;
        entryUntil = this.f_19797_ + (advance
                ? Math.min(240, Math.max(60, (int) Math.ceil(this.m_20182_().m_82554_(point) / 0.20) + 40))
                : 60);
        this.resumeBreachSearch();
    }

    /**
     * True exactly once per action for an event the clip defines, on the first pass where tick
     * reaches its frame after lastActionTick was still before it. Skipped frames still fire.
     */
    boolean event(String name, int tick) {
        int at = activeClip.eventTick(name);
        return at >= 0 && tick >= at && lastActionTick < at && consumedEvents.add(name);
    }

    /**
     * Advances the current action by one server tick. It fires the rifle, tool, charge, knife,
     * magazine and impact events, runs the lunge and contact checks, and possibly shoots. It also
     * forwards the tick to ordnance, engineering and breaching, then chooses the follow-up once
     * the clip has ended.
     */
    void tickAction(ServerLevel level, LivingEntity target, boolean sees) {
        SoldatAction executing = action();
        long started = this.f_19804_.m_135370_(ACTION_START);
        if (activeClip == null) activeClip = poseRig().clip(action().clip);
        // Derived from actionSeconds, so reload clips cross their event frames 1.5 times faster
        // than real ticks.
        int tick = Math.round(actionSeconds(0.0F) * 20.0F);
        if (event("rifle_sling", tick)) {
            equipment(SoldatKit.BASED_RIFLE, true);
            sound(SoundEvents.f_11678_, 0.45F, 0.8F);
        }
        if (event("rifle_grip", tick)) equipment(SoldatKit.BASED_RIFLE, false);
        if (event("tool_take", tick)) equipment(SoldatKit.PICKAXE_PRINCESS, true);
        if (event("tool_return", tick)) equipment(SoldatKit.PICKAXE_PRINCESS, false);
        if (event("charge_take", tick)) equipment(SoldatKit.C4_GIRLIE, true);
        if (event("charge_return", tick)) equipment(SoldatKit.C4_GIRLIE, false);
        if (event("knife_draw", tick)) { knifeDrawn = true; this.f_19804_.m_135381_(KNIFE_DRAWN, true); sound(SoundEvents.f_11677_, 0.45F, 1.6F); }
        if (event("knife_stow", tick)) { knifeDrawn = false; this.f_19804_.m_135381_(KNIFE_DRAWN, false); sound(SoundEvents.f_11678_, 0.5F, 0.9F); }
        if (event("magazine_out", tick)) sound(SoldatsMod.MAGAZINE_OUT.get(), 0.65F, 1.0F);
        if (event("magazine_in", tick)) { rounds = 18; sound(SoldatsMod.MAGAZINE_IN.get(), 0.70F, 1.0F); }
        if (event("hit", tick)) sound(SoundEvents.f_12317_, 0.5F, 1.3F);
        if (event("kick", tick)) sound(SoundEvents.f_12317_, 0.5F, 0.65F);
        int contact = activeClip.eventTick(action() == SoldatAction.KICK ? "kick" : "hit");
        stepIntoMelee(target, sees, tick);
        // Contact is tested each tick from the contact frame through two frames after it, until
        // one test lands.
        if (!contactResolved
                && (action().knifeAttack() && knifeDrawn || action() == SoldatAction.KICK)
                && tick >= contact && tick <= contact + 2 && contact >= 0) resolveContact(target, sees);
        // A shot event fires only with rounds left, the rifle in use, the target seen and beyond
        // 1.25 blocks, and a spawn that succeeds. A failed fireRound leaves rounds unchanged.
        if (event("shot", tick) && rounds > 0 && !knifeDrawn && sees && this.m_20280_(target) > 1.25 * 1.25
                && fireRound(level, target)) {
            rounds--;
            shotsFired++;
            burst++;
            lastShotTick = this.f_19797_;
            // Burst length is 6 under 12 blocks, 4 under 22, else 3. After a full burst the
            // cooldown is max(6, 14 - 2 * stage) plus a random 0..4, so 12 base at stage 1 and 6
            // at stage 4.
            int burstLimit = this.m_20280_(target) < 12 * 12 ? 6
                    : this.m_20280_(target) < 22 * 22 ? 4 : 3;
            fireCooldown = burst < burstLimit ? 0 : Math.max(6, 14 - stage * 2) + this.f_19796_.m_188503_(5);
            if (burst >= burstLimit) burst = 0;
        }
        if (target instanceof ServerPlayer human) SoldatOrdnance.events(this, human, tick);
        engineer.events(tick);
        if (target instanceof ServerPlayer human) SoldatBreaching.actionEvents(this, human, tick);
        // Stops if an event handler has already switched or restarted the action, since the rest
        // would act on the wrong clip.
        if (action() != executing || this.f_19804_.m_135370_(ACTION_START) != started) return;
        if (!combatTargetActive(target)) return;
        lastActionTick = tick;
        // Nothing more happens until the clip's tick count is reached.
        if (tick < activeClip.ticks()) return;
        SoldatAction finished = action();
        // Engineering, grenade and working actions hand their endings to their own helpers.
        if (finished.engineering()) {
            engineer.finished(finished);
            return;
        }
        if (finished.grenade()) {
            SoldatOrdnance.finished(this, finished);
            return;
        }
        if (finished.working() && target instanceof ServerPlayer human) {
            SoldatBreaching.actionFinished(this, human, finished);
            return;
        }
        // After two landed knife contacts, a target whose m_21230_ value is at least 15 and that
        // is within 2.4 blocks (5.76 squared) gets a follow-up kick with a 50-tick cooldown.
        if (finished.knifeAttack() && knifeDrawn && sees && knifeContacts >= 2 && target.m_21230_() >= 15
                && kickCooldown == 0 && this.m_20280_(target) < 5.76) {
            kickCooldown = 50; knifeContacts = 0; startAction(SoldatAction.KICK); return;
        }
        if (knifeDrawn && intent == Intent.KNIFE && sees && knifeReach(target)
                && (finished.knifeAttack() || finished == SoldatAction.DRAW_KNIFE))
            startAction(nextKnifeAttack(target));
        else if (finished == SoldatAction.SHOOT && burst > 0 && rounds > 0 && sees
                && m_20280_(target) > 1.25 * 1.25) startAction(SoldatAction.SHOOT);
        else idleAction(knifeDrawn ? SoldatAction.KNIFE_READY : sees ? SoldatAction.AIM : SoldatAction.IDLE);
    }

    /**
     * Decides whether the knife tip or foot touched the target this tick. It first tests the
     * current socket segment against the target box inflated by 0.10, or 0.18 for a kick. If that
     * misses, it checks six blends between the previous frame's segment and the current one. A hit
     * only counts with a clear line from the shoulder, and damage lands at most once per action.
     */
    private void resolveContact(LivingEntity target, boolean sees) {
        if (!sees || this.m_20280_(target) > 3.5 * 3.5) return;
        boolean kick = action() == SoldatAction.KICK;
        AABB bounds = target.m_20191_().m_82400_(kick ? 0.18 : 0.10);
        SoldatPose now = new SoldatPose(this, 0.0F), before = new SoldatPose(this, -1.0F);
        String bone = kick ? "right_foot" : "knife_hand";
        Vec3 near = kick ? now.socket(bone, 0, -1.0F, -2.5F) : now.socket(bone, 0, 0, -1.0F);
        Vec3 far = kick ? now.socket(bone, 0, -1.0F, -4.0F) : now.socket(bone, 0, 0, -9.7F);
        Vec3 previous = kick ? before.socket(bone, 0, -1.0F, -4.0F) : before.socket(bone, 0, 0, -9.7F);
        Vec3 previousBase = kick ? before.socket(bone, 0, -1.0F, -2.5F) : before.socket(bone, 0, 0, -1.0F);
        // The near point inside the box counts immediately; otherwise the near-to-far segment is
        // clipped against the box.
        Vec3 hit = bounds.m_82390_(near) ? near : bounds.m_82371_(near, far).orElse(null);
        for (int sample = 0; sample <= 5 && hit == null; sample++) {
            double fraction = sample / 5.0;
            Vec3 from = previousBase.m_165921_(previous, fraction), to = near.m_165921_(far, fraction);
            hit = bounds.m_82390_(from) ? from : bounds.m_82371_(from, to).orElse(null);
        }
        if (hit == null) return;
        Vec3 shoulder = this.m_20182_().m_82520_(0, 1.2, 0);
        if (this.m_9236_().m_45547_(new ClipContext(shoulder, hit, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) return;
        contactResolved = true;
        DamageSource source = SoldatDamage.melee(this, action());
        // Kicks deal 2.5 and knife hits SoldatDamage.KNIFE_DAMAGE; the bonuses below need the
        // damage accepted and the target still active.
        boolean accepted = target.m_6469_(source, kick ? 2.5F : SoldatDamage.KNIFE_DAMAGE);
        if (accepted && combatTargetActive(target)) {
            if (!kick) knifeContacts++;
            lastContactTick = this.m_9236_().m_46467_();
            sound(kick ? SoldatsMod.KICK_IMPACT.get() : SoundEvents.f_12313_,
                    0.75F, kick ? 1.0F : 1.2F);
            if (kick) {
                // Kick knockback strength is 1.25 with the knife drawn, otherwise 0.85, using the
                // offset from target to soldier. The kick then switches to a 30-tick retreat with
                // a quick next shot.
                target.m_147240_(knifeDrawn ? 1.25 : 0.85, this.m_20185_() - target.m_20185_(), this.m_20189_() - target.m_20189_());
                target.f_19864_ = true;
                intent = Intent.RETREAT;
                intentUntil = this.f_19797_ + 30;
                retreatGoal = SoldatTactics.retreat(this, target);
                fireCooldown = 3;
                burst = 0;
                // A knife-drawn kick cancels any pending counter and starts the 30-tick
                // break-contact window that speeds the retreat.
                if (knifeDrawn) {
                    counterPending = false;
                    rifleRecoveryUntil = this.f_19797_ + 30;
                }
            }
        } else sound(SoundEvents.f_11672_, 0.3F, 1.5F);
    }

    /**
     * Spawns a rifle round only if every check passes. The body must face the target (dot at least
     * 0.82) and the muzzle must point at the aim point (dot at least 0.996). The friendly lane
     * must be clear, and both the shoulder-to-muzzle and muzzle-to-aim lines must be free of block
     * colliders. Each failure adds to blockedShots.
     */
    private boolean fireRound(ServerLevel level, LivingEntity target) {
        SoldatPose pose = new SoldatPose(this, 0.0F);
        Vec3 muzzle = pose.socket("muzzle", 0, 0, 0);
        Vec3 direction = pose.direction("muzzle");
        Vec3 aim = aimPoint().m_82546_(muzzle).m_82541_();
        Vec3 bodyForward = Vec3.m_82498_(0.0F, this.m_146908_());
        Vec3 horizontal = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (bodyForward.m_82526_(horizontal) < 0.82 || direction.m_82526_(aim) < 0.996) {
            blockedShots++;
            return false;
        }
        if (!SoldatTactics.clearFriendlyLane(this, muzzle, aimPoint())) {
            blockedShots++;
            return false;
        }
        if (level.m_45547_(new ClipContext(this.m_20182_().m_82520_(0, 1.2, 0), muzzle,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            blockedShots++;
            return false;
        }
        if (level.m_45547_(new ClipContext(muzzle, aimPoint(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            blockedShots++;
            return false;
        }
        SoldatRound round = new SoldatRound(SoldatsMod.ROUND.get(), level);
        // Ammo type comes from the count before the caller decrements it.
        round.setAmmo(SoldatAmmo.chamber(rounds));
        round.m_5602_(this);
        round.encounterId = encounterId;
        round.targetId = targetId;
        round.targetDeaths = targetDeaths;
        PraetorDeployment.inherit(this, round);
        if (!(target instanceof ServerPlayer)) round.mobTargetId = target.m_20148_();
        round.m_146884_(muzzle);
        // The round follows the muzzle bone direction, not the aim line; the 0.996 check above
        // keeps the two within a few degrees.
        round.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 3.4F, 3.8F);
        // A refused spawn returns false without touching blockedShots, which only resets after a
        // successful spawn.
        if (!level.m_7967_(round)) return false;
        blockedShots = 0;
        level.m_7605_(this, SHOT_EVENT);
        sound(SoldatsMod.RIFLE_REPORT.get(), 0.9F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
        return true;
    }

    public Vec3 muzzlePosition() {
        return new SoldatPose(this, 0.0F).socket("muzzle", 0, 0, 0);
    }

    /**
     * Server-side bookkeeping for accepted damage. Direct melee-range hits from the hunted player
     * (within 3.8 blocks, 14.44 squared) while fully emerged build a streak. The streak can arm a
     * 40-tick brace and a 70-tick counter window.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().f_46443_) threats.hit(this, source, amount);
        if (accepted && !this.m_9236_().f_46443_) mobFight.hit(this, source);
        if (accepted && !this.m_9236_().f_46443_) lastIncomingHit = this.f_19797_;
        if (accepted && this.m_6084_() && !this.m_9236_().f_46443_ && emergenceTicks() == 0
                && source.m_7640_() instanceof ServerPlayer player
                && source.m_7639_() == player && this.m_20280_(player) < 14.44
                && encounterActive()) {
            // A hit within 32 ticks of the previous close hit extends the streak, otherwise it
            // restarts at one.
            closeHitStreak = this.f_19797_ - lastCloseHit <= 32 ? closeHitStreak + 1 : 1;
            lastCloseHit = this.f_19797_;
            // A counter arms when knife-committed, reloading, or after two quick hits while the
            // soldier has not fired for 8 ticks.
            if (intent == Intent.KNIFE || action() == SoldatAction.RELOAD
                    || closeHitStreak >= 2 && this.f_19797_ - lastShotTick >= 8) {
                braceUntil = this.f_19797_ + 40;
                counterPending = true; counterUntil = this.f_19797_ + 70;
            }
        }
        return accepted;
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // While braced, knockback strength drops to 45%, e.g. 1.0 becomes 0.45.
        super.m_147240_(this.f_19797_ < braceUntil ? strength * 0.45 : strength, x, z);
    }

    void sound(SoundEvent sound, float volume, float pitch) {
        this.m_9236_().m_5594_(null, this.m_20183_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        SoldatBreaching.cancel(this);
        // Chunk tickets are released on every removal except unloading with the chunk.
        if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK) SoldatChunks.release(this);
        super.m_142687_(reason);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return landingProtection <= 0 && super.m_142535_(distance, multiplier, source);
    }

    /**
     * Restores saved state with clamps: arrival protection 0..120, stage 1..4, rounds 0..18, fire
     * cooldown at least 10. A missing grenade flag defaults to true and a missing charge flag to
     * stage 3 or higher. The soldier then restarts in IDLE, or KNIFE_READY with knife intent, for
     * 40 ticks.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        targetId = tag.m_128403_("SoldatTarget") ? tag.m_128342_("SoldatTarget") : null;
        // Older saves without an owner fall back to the target id, as configure does.
        deploymentOwnerId = tag.m_128403_("DeploymentOwner") ? tag.m_128342_("DeploymentOwner") : targetId;
        targetDeaths = tag.m_128441_("TargetDeaths") ? tag.m_128451_("TargetDeaths") : -1;
        // A missing tag reads as zero here, giving no arrival protection.
        arrivalProtection = Math.max(0, Math.min(120, tag.m_128451_("ArrivalProtection")));
        shieldRecharge = Mth.m_14045_(tag.m_128451_("HexRecharge"), 0, HexShield.RECHARGE);
        engineer.load(tag);
        hazards.load(tag);
        encounterId = tag.m_128403_("SoldatEncounter") ? tag.m_128342_("SoldatEncounter") : null;
        stage = Math.max(1, Math.min(4, tag.m_128451_("SoldatStage")));
        landingProtection = tag.m_128451_("LandingProtection");
        rounds = tag.m_128441_("Rounds") ? Mth.m_14045_(tag.m_128451_("Rounds"), 0, 18) : 18;
        if (tag.m_128441_("LastSeenX")) {
            knownTarget = new Vec3(tag.m_128459_("LastSeenX"), tag.m_128459_("LastSeenY"), tag.m_128459_("LastSeenZ"));
            unseenTicks = tag.m_128451_("UnseenTicks");
        }
        shotsFired = Math.max(0, tag.m_128451_("ShotsFired"));
        fireCooldown = Math.max(10, tag.m_128451_("FireCooldown"));
        kickCooldown = tag.m_128451_("KickCooldown");
        knifeDrawn = tag.m_128471_("KnifeDrawn");
        // The plain field and the synced flag are set together, since tickAction reads the field
        // and clients read the flag.
        this.f_19804_.m_135381_(KNIFE_DRAWN, knifeDrawn);
        this.f_19804_.m_135381_(EQUIPMENT, SoldatKit.savedBits(tag.m_128451_("Equipment")));
        this.f_19804_.m_135381_(GRENADE, tag.m_128441_("HasGrenade") ? tag.m_128471_("HasGrenade") : true);
        this.f_19804_.m_135381_(GRENADE_KIND, tag.m_128441_("GrenadeKind")
                ? tag.m_128451_("GrenadeKind")
                : Math.floorMod(this.m_19879_(), 3));
        this.f_19804_.m_135381_(EMERGE, tag.m_128451_("Emerge"));
        this.f_19804_.m_135381_(CHARGE, tag.m_128441_("HasCharge") ? tag.m_128471_("HasCharge") : stage >= 3);
        intent = knifeDrawn ? Intent.KNIFE : Intent.RIFLE;
        intentUntil = this.f_19797_ + 40;
        startAction(knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.IDLE);
    }

    /**
     * Writes the state m_7378_ reads back, plus Burst; the last-seen position and unseen ticks are
     * written only when a known target position exists.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (targetId != null) tag.m_128362_("SoldatTarget", targetId);
        else tag.m_128473_("SoldatTarget");
        if (deploymentOwnerId != null) tag.m_128362_("DeploymentOwner", deploymentOwnerId);
        tag.m_128405_("TargetDeaths", targetDeaths);
        tag.m_128405_("ArrivalProtection", arrivalProtection);
        tag.m_128405_("HexRecharge", shieldRecharge);
        engineer.save(tag);
        hazards.save(tag);
        if (encounterId != null) tag.m_128362_("SoldatEncounter", encounterId);
        tag.m_128405_("SoldatStage", stage);
        tag.m_128405_("LandingProtection", landingProtection);
        tag.m_128405_("Emerge", emergenceTicks());
        tag.m_128405_("FireCooldown", fireCooldown);
        tag.m_128405_("Burst", burst);
        tag.m_128405_("Rounds", rounds);
        tag.m_128405_("ShotsFired", shotsFired);
        tag.m_128379_("KnifeDrawn", knifeDrawn);
        tag.m_128405_("KickCooldown", kickCooldown);
        tag.m_128379_("HasCharge", this.hasCharge());
        tag.m_128405_("Equipment", this.equipment());
        tag.m_128379_("HasGrenade", this.hasGrenade());
        tag.m_128405_("GrenadeKind", this.grenadeKind().ordinal());
        if (knownTarget != null) {
            tag.m_128347_("LastSeenX", knownTarget.f_82479_);
            tag.m_128347_("LastSeenY", knownTarget.f_82480_);
            tag.m_128347_("LastSeenZ", knownTarget.f_82481_);
            tag.m_128405_("UnseenTicks", unseenTicks);
        }
    }
}
