/*
 * Runs a hostile soldier that hunts one assigned player inside one encounter. Each update it
 * chooses between rifle fire, retreat, knife melee, kicks, reloading and searching. It hands
 * breaching, ordnance, hazards, traversal and engineering work to helper objects, which can claim
 * an update before the combat logic runs. Combat bookkeeping lives in plain server fields, while
 * the current action, its start time, the aim point, the gait, the held equipment and the shield
 * flare go into synced data, which the public getters read back with partial-tick blending.
 * configure seeds the entity and m_8119_ is the driver: it validates the encounter, picks and
 * faces a threat, then decides an action, and tickAction fires each named clip event once and
 * chains to the next action when the clip ends. Every action change must go through startAction,
 * which resets the clip, the consumed events and the contact flag that tickAction depends on.
 */
package net.dorvavan.doomedsoldats;

import java.util.HashSet;
import java.util.Map;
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

public class SoldatEntity extends Monster {
    /**
     * Keys for synced values. Each gets a default in m_8097_, and the public getters read these
     * keys rather than private fields.
     */
    private static final EntityDataAccessor<Integer> EMERGE = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> AIMING = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds the level time (m_46467_) at which the current action began. actionSeconds measures
     * from it, and poseRig uses it as a stamp to notice that a new action started.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> PREVIOUS_ACTION = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Records how far the replaced action had run, in clip seconds, at the moment startAction
     * switched away from it, next to PREVIOUS_ACTION.
     */
    private static final EntityDataAccessor<Float> PREVIOUS_SECONDS = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> KNIFE_DRAWN = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CHARGE = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Stored relative to the entity position: facePoint writes the point minus the position and
     * aimPoint adds the position back, so the offset stays meaningful while the soldier moves.
     */
    private static final EntityDataAccessor<Vector3f> AIM_POINT = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Float> GAIT = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> GAIT_WEIGHT = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Holds a code from 0 to 3 computed in m_8119_ from motion against facing; footwork() maps it
     * to a name.
     */
    private static final EntityDataAccessor<Integer> FOOTWORK = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135028_);
    /**
     * A bit set edited only through SoldatKit.set and read with isSet. Zero means nothing is held,
     * and several branches test equipment() != 0 to decide whether a stow action is needed first.
     */
    private static final EntityDataAccessor<Integer> EQUIPMENT = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> GRENADE = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> GRENADE_KIND = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> SHIELD_FLARE = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> SHIELD_YAW = SynchedEntityData.m_135353_(SoldatEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Sent through m_7605_ in fireRound and matched in m_7822_, where it starts the two-update
     * muzzle flash.
     */
    private static final byte SHOT_EVENT = 61;
    UUID targetId;
    UUID encounterId;
    /**
     * Escalation level. Loading clamps it to 1..4. Higher stages shorten the pause between bursts,
     * and from stage 3 up a loaded soldier with no HasCharge tag gets a charge.
     */
    private int stage = 1;
    /**
     * Counted down once per server update. A new SHOOT only starts at zero. A value of 0 set after
     * a shot means the burst continues.
     */
    private int fireCooldown = 35;
    /**
     * Rounds fired in the current burst. It returns to 0 when the burst limit is reached and
     * whenever a kick, knife commitment or counter starts.
     */
    private int burst;
    private int kickCooldown;
    /**
     * life counts updates while the owner still holds the encounter, and removal follows past
     * 6000. absent counts consecutive updates with no owner found, and removal follows past 1200.
     */
    private int life;
    private int absent;
    /**
     * While above zero, m_142535_ returns false for every fall. It is counted down each server
     * update after the owner checks.
     */
    private int landingProtection = 200;
    /**
     * Magazine contents, at most 18. The magazine_in clip event refills it to 18, and loading
     * clamps a saved value into 0..18.
     */
    private int rounds = 18;
    /**
     * Lifetime count of rounds fired; nothing in this class resets it. Knife commitment compares
     * it with SoldatConfig.MELEE_SHOTS and with 12.
     */
    private int shotsFired;
    /**
     * Consecutive updates without sight of the chosen player. A value above 5 on regaining sight
     * counts as reacquisition.
     */
    private int unseenTicks;
    private int intentUntil;
    /**
     * The f_19797_ value at or after which the next close-range decision runs. Urgent reactions
     * set it to now to force an immediate decision.
     */
    private int nextDecision;
    /**
     * The last clip tick that tickAction fully processed. startAction sets it to -1 so that an
     * event placed at tick 0 still passes the lastActionTick < at test in event().
     */
    private int lastActionTick = -1;
    /**
     * Throttles urgent reactions (reacquire or rush) to at most one every 30 updates.
     */
    private int nextUrgentReaction;
    /**
     * Squared distance at the previous update. Starting at infinity means a first sighting already
     * inside 4 blocks (16 squared) counts as being rushed.
     */
    private double previousTargetDistance = Double.POSITIVE_INFINITY;
    /**
     * Starting 1000 in the past guarantees the first close hit opens a fresh streak instead of
     * extending one.
     */
    private int lastCloseHit = -1000;
    private int closeHitStreak;
    private int lastShotTick = -1000;
    /**
     * While f_19797_ is below this, m_147240_ scales incoming knockback to 45 percent.
     */
    private int braceUntil;
    /**
     * counterPending is raised by close hits in m_6469_ and consumed by respondToPressure. It
     * lapses once f_19797_ passes counterUntil.
     */
    private int counterUntil;
    private boolean counterPending;
    /**
     * Knife hits accepted since the last DRAW_KNIFE or combo kick. Two or more can trigger a
     * follow-up kick when a knife attack ends.
     */
    private int knifeContacts;
    /**
     * Set 30 updates ahead when a kick lands with the knife drawn. Until then retreats run faster,
     * urgent reactions leave the intent alone, and pending counters are dropped.
     */
    private int rifleRecoveryUntil;
    /**
     * Horizontal distance the current kick or knife attack may still lunge. startAction sets it,
     * and stepIntoMelee reduces it by the ground actually covered.
     */
    private double attackStepRemaining;
    /**
     * Starts at Long.MIN_VALUE so that the first poseRig call always fetches rig data.
     */
    private long poseStamp = Long.MIN_VALUE;
    /**
     * Level time of the last accepted melee contact. New knife attacks wait until 6 have passed
     * since it.
     */
    private long lastContactTick = -100L;
    private int muzzleFlashTicks;
    /**
     * Server-side copy of KNIFE_DRAWN. Only the knife_draw and knife_stow clip events and loading
     * change it, so the knife counts as drawn only once the draw animation reaches that event.
     */
    private boolean knifeDrawn;
    /**
     * Grounded state from the previous update. It lets m_8119_ start JUMP or AIR on leaving the
     * ground and LAND on touching down.
     */
    private boolean wasGrounded;
    /**
     * Set when a melee contact test reaches the damage call, so one attack deals damage at most
     * once even though the contact window spans three ticks.
     */
    private boolean contactResolved;
    /**
     * facing and facingYaw hold the result of the last facePoint call and are exposed through
     * combatFacing and combatYaw.
     */
    private boolean facing;
    private float facingYaw;
    /**
     * GAIT as it stood at the start of this update, kept so gaitPhase can blend between two
     * updates.
     */
    private float previousGait;
    private SoldatRig.Data activeData;
    private SoldatRig.Clip activeClip;
    /**
     * Names of clip events already fired for the current action. startAction clears it, and
     * event() relies on Set.add returning false for a repeat.
     */
    private final Set<String> consumedEvents = new HashSet<>();
    /**
     * Last known position of the chosen player. It comes from the awareness contact when that
     * contact is in this level, otherwise from the player directly, and it is saved and loaded as
     * LastSeen.
     */
    private Vec3 knownTarget;
    private Vec3 retreatGoal;
    /**
     * The player's position at the previous update, used to measure per-update displacement.
     */
    private Vec3 observedTarget;
    /**
     * Smoothed per-update displacement of the target while visible. It is scaled to lead the aim
     * and reset to zero whenever sight is lost or the target jumps.
     */
    Vec3 targetMotion = Vec3.f_82478_;
    /**
     * Horizontal-only smoothed displacement that is kept while the target is unseen;
     * breachSearchPosition extrapolates from it.
     */
    private Vec3 trackedMotion = Vec3.f_82478_;
    private Map<UUID, SoldatAwareness.Contact> knownDoomedPlayers = Map.of();
    /**
     * A breach entry window set by breachEntry. Until entryUntil, moveCombat either holds position
     * or advances to entryPoint, depending on entryAdvance.
     */
    private Vec3 entryPoint;
    private int entryUntil;
    private boolean entryAdvance;
    /**
     * Current combat intent. RIFLE is the fallback whenever a retreat goal or a knife plan runs
     * out.
     */
    private Intent intent = Intent.RIFLE;
    SoldatBreaching.Job breachJob;
    int breachRetreatAt;
    UUID breachEvacuating;
    int breachRetry;
    String breachStatus = "";
    String ordnanceStatus = "";
    /**
     * Helper objects built once per entity. The ones given this keep a reference back to the
     * soldier.
     */
    final SoldatManeuver maneuver = new SoldatManeuver();
    final SoldatTraversal traversal = new SoldatTraversal(this);
    final SoldatThreats threats = new SoldatThreats();
    final SoldatHazards hazards = new SoldatHazards(this);
    final SoldatEngineer engineer = new SoldatEngineer(this);
    /**
     * While set, m_6673_ makes the soldier invulnerable and m_8119_ passes every update to
     * SoldatPursuit.transfer.
     */
    boolean transferWaiting;
    int nextTransferAttempt;
    /**
     * Counted down per update after arrival and ended early once grounded with emergence finished.
     * While above zero, m_6673_ returns true.
     */
    int arrivalProtection;
    /**
     * Updates left before catchSpell can absorb another hit. Loading clamps it to
     * 0..HexShield.RECHARGE.
     */
    private int shieldRecharge;
    SoldatOrdnance.Order grenadeOrder;
    Vec3 grenadeAnchor;
    UUID grenadeEvading;
    int grenadeAnchorAt;
    int nextGrenadeAt;
    int nextGrenadeEscapeAt;
    /**
     * Consecutive shots refused by fireRound's gates. A shot that spawns resets it to 0.
     */
    int blockedShots;
    /**
     * The f_19797_ value of the last accepted hit or absorbed spell.
     */
    int lastIncomingHit = -1000;

    /**
     * RETREAT moves toward retreatGoal, KNIFE closes in for melee, and SEARCH heads to knownTarget
     * while the player is unseen.
     */
    enum Intent {
        RIFLE,
        RETREAT,
        KNIFE,
        SEARCH
    }

    /**
     * Replaces the move control in f_21342_ with SoldatTactics.CombatMoveControl bound to this
     * soldier. Navigation and body rotation are swapped by the overrides below.
     */
    public SoldatEntity(EntityType<? extends SoldatEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        m_21530_();
        this.f_21342_ = new SoldatTactics.CombatMoveControl(this);
    }

    protected PathNavigation m_6037_(Level level) {
        return new SoldatNavigation(this, level);
    }

    /**
     * The body rotation control copies the current yaw (m_146908_) into f_20883_ on every call, so
     * the body never trails the facing set by facePoint.
     */
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                SoldatEntity.this.f_20883_ = SoldatEntity.this.m_146908_();
            }
        };
    }

    /**
     * Seeds a freshly spawned soldier. Without a target and an encounter id, m_8119_ removes the
     * entity on its first live server update. A ground spawn gets 30 emergence updates, during
     * which it only counts down. Grenade kind comes from the entity id modulo 3, and floorMod
     * keeps it in 0..2 even for negative ids. The first shot is delayed by 25 plus a random amount
     * drawn from f_19796_.
     */
    public void configure(UUID target, UUID encounter, int stage, boolean ground) {
        this.targetId = target;
        this.encounterId = encounter;
        this.stage = stage;
        this.f_19804_.m_135381_(CHARGE, true);
        this.f_19804_.m_135381_(GRENADE, true);
        this.f_19804_.m_135381_(GRENADE_KIND, Math.floorMod(m_19879_(), 3));
        this.fireCooldown = 25 + f_19796_.m_188503_(25);
        this.f_19804_.m_135381_(EMERGE, ground ? 30 : 0);
        if (m_9236_() instanceof ServerLevel level) {
            ServerPlayer assigned = AssaultDirector.findTarget(level, target);
            if (assigned != null) {
                this.knownTarget = assigned.m_20182_();
            }
        }
        startAction(ground ? SoldatAction.EMERGE : SoldatAction.AIR);
    }

    /**
     * Starts from Monster.m_33035_() and overrides seven attributes with fixed values.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0d)
                .m_22268_(Attributes.f_22279_, 0.27d)
                .m_22268_(Attributes.f_22277_, 80.0d)
                .m_22268_(Attributes.f_22284_, 20.0d)
                .m_22268_(Attributes.f_22285_, 8.0d)
                .m_22268_(Attributes.f_22281_, 4.0d)
                .m_22268_(Attributes.f_22278_, 0.7d);
    }

    /**
     * Registers only FloatGoal. All other behaviour is driven directly from m_8119_, not from
     * goals.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /**
     * Gives every synced key its default. SHIELD_FLARE starts at -1000 so a new soldier reports a
     * flare age of more than 1000 and shows no fresh flare.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(EMERGE, 0);
        this.f_19804_.m_135372_(AIMING, false);
        this.f_19804_.m_135372_(ACTION, SoldatAction.IDLE.ordinal());
        this.f_19804_.m_135372_(ACTION_START, 0L);
        this.f_19804_.m_135372_(PREVIOUS_ACTION, SoldatAction.IDLE.ordinal());
        this.f_19804_.m_135372_(PREVIOUS_SECONDS, 0.0f);
        this.f_19804_.m_135372_(KNIFE_DRAWN, false);
        this.f_19804_.m_135372_(CHARGE, false);
        this.f_19804_.m_135372_(AIM_POINT, new Vector3f(0.0f, 1.0f, 8.0f));
        this.f_19804_.m_135372_(GAIT, 0.0f);
        this.f_19804_.m_135372_(GAIT_WEIGHT, 0.0f);
        this.f_19804_.m_135372_(FOOTWORK, 0);
        this.f_19804_.m_135372_(EQUIPMENT, 0);
        this.f_19804_.m_135372_(GRENADE, false);
        this.f_19804_.m_135372_(GRENADE_KIND, 0);
        this.f_19804_.m_135372_(SHIELD_FLARE, -1000L);
        this.f_19804_.m_135372_(SHIELD_YAW, 0.0f);
    }

    public int emergenceTicks() {
        return this.f_19804_.m_135370_(EMERGE);
    }

    /**
     * Age of the last shield flare: level time minus the flare stamp, plus the partial tick.
     */
    public float shieldFlareAge(float partial) {
        return (float) (m_9236_().m_46467_() - this.f_19804_.m_135370_(SHIELD_FLARE)) + partial;
    }

    public float shieldYaw() {
        return this.f_19804_.m_135370_(SHIELD_YAW);
    }

    /**
     * Absorbs a hit when the shield is recharged, the soldier is alive and m_6673_ does not
     * already reject the source. It returns true only in that case and restarts the recharge. The
     * flare yaw points at the source position, or at its causing entity when the source has no
     * position, or along m_20154_ when neither exists. The angle uses the same convention as
     * facePoint: a source straight along +z gives atan2(1,0) = 90 degrees, minus 90, so 0. A
     * near-zero direction keeps the current yaw. The absorbed hit is still fed to threats with a
     * weight of 10.
     */
    boolean catchSpell(DamageSource source) {
        if (this.shieldRecharge <= 0 && m_6084_() && !m_6673_(source)) {
            this.shieldRecharge = HexShield.RECHARGE;
            Vec3 origin = source.m_7270_();
            if (origin == null && source.m_7639_() != null) {
                origin = source.m_7639_().m_20182_();
            }
            Vec3 direction = origin == null ? m_20154_() : origin.m_82546_(m_20182_());
            float yaw = direction.m_165925_() < 0.001d ? m_146908_() : ((float) Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_))) - 90.0f;
            this.f_19804_.m_135381_(SHIELD_YAW, yaw);
            this.f_19804_.m_135381_(SHIELD_FLARE, m_9236_().m_46467_());
            this.threats.hit(this, source, 10.0f);
            this.lastIncomingHit = this.f_19797_;
            sound(SoundEvents.f_144242_, 0.8f, 0.65f);
            return true;
        }
        return false;
    }

    public boolean aiming() {
        return this.f_19804_.m_135370_(AIMING);
    }

    /**
     * The AIMING flag alone is not enough; the action must also be AIM or SHOOT.
     */
    public boolean rifleAimed() {
        return aiming() && (action() == SoldatAction.AIM || action() == SoldatAction.SHOOT);
    }

    public boolean laserActive() {
        return rifleAimed();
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
     * Elapsed clip time in seconds. It takes ticks since ACTION_START plus the partial, scales by
     * 1.5 during RELOAD and divides by 20. For example, a reload begun 40 ticks ago gives 40 * 1.5
     * / 20 = 3.0 clip seconds. The clamp returns 0 if the start stamp is ahead of the level time.
     */
    public float actionSeconds(float partial) {
        float rate = action() == SoldatAction.RELOAD ? 1.5f : 1.0f;
        return Math.max(0.0f, ((float) (m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START)) + partial) * rate / 20.0f);
    }

    int ammunition() {
        return this.rounds;
    }

    int shotsFired() {
        return this.shotsFired;
    }

    public boolean hasGrenade() {
        return this.f_19804_.m_135370_(GRENADE);
    }

    public SoldatGrenade.Kind grenadeKind() {
        return SoldatGrenade.Kind.from(this.f_19804_.m_135370_(GRENADE_KIND));
    }

    /**
     * Clears both the synced grenade flag and the BOMB equipment bit, so the grenade is gone from
     * the inventory and from the hands.
     */
    void consumeGrenade() {
        this.f_19804_.m_135381_(GRENADE, false);
        equipment(SoldatKit.BOMB, false);
    }

    int escalation() {
        return this.stage;
    }

    public boolean knifeDrawn() {
        return this.f_19804_.m_135370_(KNIFE_DRAWN);
    }

    public boolean hasCharge() {
        return this.f_19804_.m_135370_(CHARGE);
    }

    void consumeCharge() {
        this.f_19804_.m_135381_(CHARGE, false);
        equipment(SoldatKit.C4_GIRLIE, false);
    }

    public int equipment() {
        return this.f_19804_.m_135370_(EQUIPMENT);
    }

    /**
     * Read-modify-write of the equipment bit set: the other bits are kept and only the given
     * item's bit changes.
     */
    void equipment(SoldatKit item, boolean held) {
        this.f_19804_.m_135381_(EQUIPMENT, item.set(equipment(), held));
    }

    /**
     * Picks the stow action for the first held item, checked in the order bucket, block, ladder,
     * bomb, pickaxe, charge. When none of these bits is set, for example with only the rifle bit,
     * it returns RIFLE_UNSLING.
     */
    SoldatAction equipmentReturn() {
        if (SoldatKit.BUCKET.isSet(equipment())) {
            return SoldatAction.BUCKET_STOW;
        }
        if (SoldatKit.BLOCK.isSet(equipment())) {
            return SoldatAction.BLOCK_STOW;
        }
        if (SoldatKit.LADDER.isSet(equipment())) {
            return SoldatAction.LADDER_STOW;
        }
        return SoldatKit.BOMB.isSet(equipment()) ? SoldatAction.GRENADE_STOW
                : SoldatKit.PICKAXE_PRINCESS.isSet(equipment()) ? SoldatAction.TOOL_STOW
                : SoldatKit.C4_GIRLIE.isSet(equipment()) ? SoldatAction.CHARGE_STOW
                : SoldatAction.RIFLE_UNSLING;
    }

    boolean meleeCommitted() {
        return this.intent == Intent.KNIFE;
    }

    boolean combatFacing() {
        return this.facing;
    }

    float combatYaw() {
        return this.facingYaw;
    }

    /**
     * Blends the gait phase captured at the start of the update with the current synced GAIT by
     * the partial tick, through Mth.m_14179_.
     */
    public float gaitPhase(float partial) {
        return Mth.m_14179_(partial, this.previousGait, this.f_19804_.m_135370_(GAIT));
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
     * Converts the stored relative aim offset back into a world point at the current position.
     */
    public Vec3 aimPoint() {
        Vector3f offset = this.f_19804_.m_135370_(AIM_POINT);
        return m_20182_().m_82520_(offset.x, offset.y, offset.z);
    }

    /**
     * Returns cached rig data and refetches it whenever the synced ACTION_START differs from the
     * stored stamp. A new action therefore triggers a refresh even where startAction did not run.
     */
    public SoldatRig.Data poseRig() {
        long stamp = this.f_19804_.m_135370_(ACTION_START);
        if (this.activeData == null || this.poseStamp != stamp) {
            this.activeData = SoldatRig.get();
            this.poseStamp = stamp;
        }
        return this.activeData;
    }

    /**
     * The flash lasts two updates. The result is (ticks - partial) / 2, so it starts at 1.0 right
     * after the event and falls to 0.
     */
    public float muzzleFlash(float partial) {
        return Math.max(0.0f, ((float) this.muzzleFlashTicks) - partial) / 2.0f;
    }

    /**
     * SHOT_EVENT starts the flash countdown; every other event byte goes to the superclass.
     */
    @Override
    public void m_7822_(byte event) {
        if (event == SHOT_EVENT) {
            this.muzzleFlashTicks = 2;
        } else {
            super.m_7822_(event);
        }
    }

    /**
     * The previous action and its elapsed time are recorded before ACTION and ACTION_START are
     * overwritten, because actionSeconds reads those two keys. The method then loads the new clip
     * and clears fired events and contact state. It sets the lunge budget to 0.6 for KICK, 0.65
     * for SLASH_RIGHT, 0.9 for other knife attacks and 0 otherwise. Knife attacks stop navigation
     * and call m_6858_(false) so the swing is not carried along by pathing.
     */
    void startAction(SoldatAction next) {
        this.f_19804_.m_135381_(PREVIOUS_ACTION, action().ordinal());
        this.f_19804_.m_135381_(PREVIOUS_SECONDS, actionSeconds(0.0f));
        this.f_19804_.m_135381_(ACTION, next.ordinal());
        this.f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
        this.activeData = SoldatRig.get();
        this.poseStamp = this.f_19804_.m_135370_(ACTION_START);
        this.activeClip = this.activeData.clip(next.clip);
        this.consumedEvents.clear();
        this.contactResolved = false;
        this.lastActionTick = -1;
        this.attackStepRemaining = next == SoldatAction.KICK ? 0.6d : next == SoldatAction.SLASH_RIGHT ? 0.65d : next.knifeAttack() ? 0.9d : 0.0d;
        if (next == SoldatAction.DRAW_KNIFE) {
            this.knifeContacts = 0;
        }
        if (next.knifeAttack()) {
            m_21573_().m_26573_();
            m_6858_(false);
        }
    }

    /**
     * Starts the action only when it differs from the current one. Repeating the same action would
     * reset its clock and fired events, so AIM's 0.25-second settle time in m_8119_ would never
     * elapse.
     */
    void idleAction(SoldatAction next) {
        if (action() != next) {
            startAction(next);
        }
    }

    /**
     * Returns null on a non-server level or when AssaultDirector cannot find the target player.
     */
    ServerPlayer encounterOwner() {
        return m_9236_() instanceof ServerLevel level ? AssaultDirector.findTarget(level, this.targetId) : null;
    }

    boolean encounterActive() {
        ServerPlayer owner = encounterOwner();
        return owner != null && AssaultDirector.ownsEncounter(owner, this.encounterId);
    }

    /**
     * Clears everything derived from the old target, so that its motion does not leak into aim
     * leads for the new one. It forces an immediate decision and caps fireCooldown at 3 so the
     * soldier engages quickly.
     */
    void changedCombatTarget() {
        this.engineer.cancel();
        this.observedTarget = null;
        this.targetMotion = Vec3.f_82478_;
        this.trackedMotion = Vec3.f_82478_;
        this.maneuver.clear();
        m_21573_().m_26573_();
        this.nextDecision = 0;
        this.unseenTicks = 0;
        this.fireCooldown = Math.min(this.fireCooldown, 3);
        SoldatBreaching.cancel(this);
        SoldatOrdnance.cancel(this);
    }

    /**
     * Drops every job and movement. Then it either aborts a running reload, stows held equipment,
     * or returns to the ready stance for the current weapon.
     */
    void interruptForDanger() {
        this.engineer.cancel();
        SoldatBreaching.cancel(this);
        SoldatOrdnance.cancel(this);
        this.maneuver.clear();
        m_21573_().m_26573_();
        this.traversal.cancelCharge();
        if (action() == SoldatAction.RELOAD) {
            startAction(SoldatAction.RELOAD_ABORT);
        } else if (equipment() != 0) {
            startAction(equipmentReturn());
        } else {
            idleAction(this.knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.AIM);
        }
    }

    /**
     * Freezes the soldier for a hand-off. From now until arriveThroughRift, m_8119_ calls
     * SoldatPursuit.transfer every update and m_6673_ rejects all damage.
     */
    void beginTransfer() {
        this.transferWaiting = true;
        this.engineer.cancel();
        this.traversal.cancelCharge();
        SoldatBreaching.cancel(this);
        SoldatOrdnance.cancel(this);
        this.maneuver.clear();
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Ends the hand-off with 120 updates of arrival protection and resets f_19789_ to zero. A
     * ground arrival replays the 30-update emergence.
     */
    void arriveThroughRift(boolean ground) {
        this.transferWaiting = false;
        this.arrivalProtection = 120;
        this.f_19789_ = 0.0f;
        this.f_19804_.m_135381_(EMERGE, ground ? 30 : 0);
        startAction(ground ? SoldatAction.EMERGE : SoldatAction.AIR);
    }

    /**
     * Rejects damage while a transfer is pending or arrival protection runs. On the server it also
     * rejects damage while the owner is in a different level and the encounter is still active.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        if (this.transferWaiting || this.arrivalProtection > 0) {
            return true;
        }
        if (!m_9236_().f_46443_ && this.targetId != null) {
            ServerPlayer owner = encounterOwner();
            if (owner != null && owner.m_9236_() != m_9236_() && encounterActive()) {
                return true;
            }
        }
        return super.m_6673_(source);
    }

    /**
     * Turns the yaw toward the point by at most the given degrees per call, through Mth.m_14148_.
     * The angle is atan2(dz, dx) minus 90; a point straight along +x gives 0 - 90 = -90. The same
     * yaw is written to the body and head fields so the whole model agrees. The vertical component
     * only reaches AIM_POINT, as an offset from the current position.
     */
    void facePoint(Vec3 point, float degrees) {
        double dx = point.f_82479_ - m_20185_();
        double dz = point.f_82481_ - m_20189_();
        float desired = ((float) Math.toDegrees(Math.atan2(dz, dx))) - 90.0f;
        this.facingYaw = Mth.m_14148_(m_146908_(), desired, degrees);
        m_146922_(this.facingYaw);
        this.f_20883_ = this.facingYaw;
        this.f_20885_ = this.facingYaw;
        this.facing = true;
        Vec3 relative = point.m_82546_(m_20182_());
        this.f_19804_.m_135381_(AIM_POINT, new Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
    }

    /**
     * Main update. It keeps a strict priority order: validity and transfer checks, threat choice,
     * emergence, facing, hazards, traversal, breach evacuation, grenade evasion, counters,
     * engineering, airborne handling, ordnance, breaching, and finally the rifle and knife
     * decisions. Each stage that claims the update returns early.
     */
    @Override
    public void m_8119_() {
        // Captured before the superclass update so gaitPhase has the previous value to blend from.
        this.previousGait = this.f_19804_.m_135370_(GAIT);
        super.m_8119_();
        if (this.muzzleFlashTicks > 0) {
            this.muzzleFlashTicks--;
        }
        // Only the muzzle flash countdown runs on both sides; everything below runs only on a live
        // server entity.
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) {
            return;
        }
        if (this.shieldRecharge > 0) {
            this.shieldRecharge--;
        }
        // A soldier missing either id is removed at once.
        if (this.targetId == null || this.encounterId == null) {
            m_146870_();
            return;
        }
        this.knownDoomedPlayers = SoldatAwareness.contacts(level.m_7654_());
        ServerPlayer owner = AssaultDirector.findTarget(level, this.targetId);
        // With no owner in reach, the soldier stops, lowers its weapon and idles. After 1200
        // consecutive updates like this it is removed.
        if (owner == null) {
            SoldatBreaching.cancel(this);
            m_21573_().m_26573_();
            m_6710_(null);
            this.f_19804_.m_135381_(AIMING, false);
            this.facing = false;
            idleAction(this.knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.IDLE);
            this.absent++;
            if (this.absent > 1200) {
                m_146870_();
                return;
            }
            return;
        }
        this.absent = 0;
        // The ++ on life only runs once ownership is confirmed, because of short-circuit
        // evaluation. Losing the encounter or exceeding 6000 updates removes the soldier.
        if (!AssaultDirector.ownsEncounter(owner, this.encounterId) || ++this.life > 6000) {
            SoldatBreaching.cancel(this);
            m_146870_();
            return;
        }
        // 12544 is 112 squared. A different level, a gap of more than 112 blocks, or a pending
        // transfer hands this update to SoldatPursuit.transfer.
        if (owner.m_9236_() != level || m_20280_(owner) > 12544.0d || this.transferWaiting) {
            SoldatPursuit.transfer(this, owner);
            return;
        }
        // The counter is only decremented while positive. Protection ends when it reaches zero or
        // as soon as the soldier stands on the ground with emergence finished.
        if (this.arrivalProtection > 0 && (--this.arrivalProtection == 0 || (m_20096_() && emergenceTicks() == 0))) {
            this.arrivalProtection = 0;
        }
        // The chosen player can differ from the owner. All combat below targets player, while
        // owner decides the encounter's validity.
        ServerPlayer player = this.threats.choose(this, owner);
        if (this.landingProtection > 0) {
            this.landingProtection--;
        }
        if (this.fireCooldown > 0) {
            this.fireCooldown--;
        }
        if (this.kickCooldown > 0) {
            this.kickCooldown--;
        }
        if (this.breachRetry > 0) {
            this.breachRetry--;
        }
        // Horizontal distance moved since the previous position fields. GAIT advances 0.65 per
        // block. GAIT_WEIGHT moves 40 percent of the way toward five times the speed, clamped to
        // 1. At a speed of 0.1 the target is 0.5, so a weight of 0 becomes 0.2.
        double speed = Math.sqrt(((m_20185_() - this.f_19854_) * (m_20185_() - this.f_19854_)) + ((m_20189_() - this.f_19856_) * (m_20189_() - this.f_19856_)));
        this.f_19804_.m_135381_(GAIT, this.f_19804_.m_135370_(GAIT) + (((float) speed) * 0.65f));
        this.f_19804_.m_135381_(GAIT_WEIGHT, Mth.m_14179_(0.4f, this.f_19804_.m_135370_(GAIT_WEIGHT), Mth.m_14036_(((float) speed) * 5.0f, 0.0f, 1.0f)));
        // Splits this update's motion into a forward part and a sideways part. The sideways axis
        // is the forward vector rotated in the horizontal plane.
        Vec3 motion = m_20182_().m_82546_(new Vec3(this.f_19854_, this.f_19855_, this.f_19856_));
        Vec3 forward = Vec3.m_82498_(0.0f, m_146908_());
        double fore = motion.m_82526_(forward);
        double side = motion.m_82526_(new Vec3(forward.f_82481_, 0.0d, -forward.f_82479_));
        // Backstep when moving backward more than 0.7 times the sideways amount; for fore -0.1 and
        // side 0.05, -0.1 < -0.035 gives code 1. Sidestep when sideways exceeds 1.2 times forward,
        // with positive side giving 2 and negative giving 3. Anything else is a walk.
        this.f_19804_.m_135381_(FOOTWORK, fore < (-Math.abs(side)) * 0.7d ? 1 : Math.abs(side) > Math.abs(fore) * 1.2d ? side > 0.0d ? 2 : 3 : 0);
        // During emergence the soldier only counts down and stays put; no facing or decisions
        // happen.
        if (emergenceTicks() > 0) {
            this.f_19804_.m_135381_(EMERGE, emergenceTicks() - 1);
            m_21573_().m_26573_();
            return;
        }
        m_6710_(player);
        boolean sees = m_21574_().m_148306_(player);
        double distance = m_20280_(player);
        SoldatAwareness.Contact contact = this.knownDoomedPlayers.get(player.m_20148_());
        // Prefers the shared awareness position when it is in this level, so a player hidden from
        // this soldier can still be tracked.
        this.knownTarget = contact != null && contact.dimension().equals(level.m_46472_()) ? contact.position() : player.m_20182_();
        Vec3 observed = player.m_20182_();
        Vec3 visibleDelta = this.observedTarget == null ? Vec3.f_82478_ : observed.m_82546_(this.observedTarget);
        // The displacement is blended halfway into the running estimate. A jump of 0.8 blocks or
        // more is treated as a discontinuity and zeroes the estimate. targetMotion also resets
        // while unseen, but trackedMotion keeps updating horizontally.
        this.targetMotion = sees && visibleDelta.m_82556_() < 0.8d * 0.8d ? this.targetMotion.m_165921_(visibleDelta, 0.5d) : Vec3.f_82478_;
        this.trackedMotion = visibleDelta.m_82556_() < 0.8d * 0.8d ? this.trackedMotion.m_165921_(visibleDelta.m_82542_(1.0d, 0.0d, 1.0d), 0.5d) : Vec3.f_82478_;
        this.observedTarget = observed;
        // Regaining sight after more than 5 unseen updates, or the target crossing inside 4 blocks
        // (16 squared), triggers an urgent reset. It forces an immediate decision, shortens the
        // fire delay to at most 5 and drops maneuvers and breach entry. Unless the soldier is
        // knife-committed or still recovering from a kick, it also returns to rifle intent.
        boolean reacquired = sees && this.unseenTicks > 5;
        boolean rushed = sees && distance < 16.0d && this.previousTargetDistance >= 16.0d;
        this.previousTargetDistance = distance;
        if ((reacquired || rushed) && this.f_19797_ >= this.nextUrgentReaction) {
            this.nextUrgentReaction = this.f_19797_ + 30;
            this.nextDecision = this.f_19797_;
            this.fireCooldown = Math.min(this.fireCooldown, 5);
            this.maneuver.clear();
            this.entryUntil = 0;
            if (this.intent != Intent.KNIFE && this.f_19797_ >= this.rifleRecoveryUntil) {
                this.intent = Intent.RIFLE;
                this.intentUntil = 0;
                this.retreatGoal = null;
            }
        }
        if (sees) {
            this.unseenTicks = 0;
        } else {
            this.unseenTicks++;
        }
        // The rifle is raised inside 40 blocks (1600 squared) only when the knife is away, nothing
        // is held and no working action runs.
        this.f_19804_.m_135381_(AIMING, distance < 1600.0d && !this.knifeDrawn && equipment() == 0 && !action().working());
        if (sees) {
            // Aims at the player's box center raised by 12 percent of its height. The rifle leads
            // by targetMotion times min(8, blocks / 3.4) updates; at 17 blocks that is 5 updates
            // of motion. The knife gets no lead. Turning is capped at 7 degrees during knife
            // attacks so a swing does not whip round, and at 18 degrees otherwise.
            facePoint(player.m_20191_().m_82399_().m_82520_(0.0d, player.m_20206_() * 0.12d, 0.0d).m_82549_(this.knifeDrawn ? Vec3.f_82478_ : this.targetMotion.m_82490_(Math.min(8.0d, Math.sqrt(distance) / 3.4d))), action().knifeAttack() ? 7.0f : 18.0f);
        } else {
            // Unseen, it faces the last known position at 62 percent of the player's height.
            facePoint(this.knownTarget.m_82520_(0.0d, player.m_20206_() * 0.62d, 0.0d), 18.0f);
        }
        if (this.hazards.tick(player)) {
            return;
        }
        // While traversal is charging, nothing else runs this update.
        if (this.traversal.charging()) {
            return;
        }
        // While traversal reports flying, the soldier plays JUMP once through its clip length,
        // then AIR.
        if (this.traversal.flying()) {
            if (action() != SoldatAction.JUMP && action() != SoldatAction.AIR) {
                startAction(SoldatAction.JUMP);
            }
            if (action() == SoldatAction.JUMP && actionSeconds(0.0f) >= this.activeClip.length()) {
                startAction(SoldatAction.AIR);
            }
            this.wasGrounded = false;
            return;
        }
        // During breach evacuation the soldier finishes a working action if one runs. Otherwise it
        // leaves one-shot actions for the ready stance and skips all combat.
        if (SoldatBreaching.evacuate(this)) {
            SoldatOrdnance.cancel(this);
            if (action().working()) {
                tickAction(level, player, sees);
            }
            if (!action().working() && action().oneShot) {
                idleAction(this.knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.AIM);
            }
            return;
        }
        // While evading a grenade, a working action still advances but nothing else does.
        if (SoldatOrdnance.evade(this)) {
            if (action().working()) {
                tickAction(level, player, sees);
                return;
            }
            return;
        }
        respondToPressure(player, sees);
        if (this.engineer.tick(player, sees)) {
            return;
        }
        // Just after a close hit, a low upward speed, less than 1 in f_19789_ and support within
        // 0.85 blocks below count as grounded. A small hop then does not cancel jobs or switch to
        // airborne clips.
        boolean combatHop = this.f_19797_ - this.lastCloseHit <= 14 && this.f_19789_ < 1.0f && m_20184_().f_82480_ <= 0.45d && supportedNear(m_20182_(), 0.85d);
        // In the air, grenade actions are cancelled, and breach jobs are cancelled unless they are
        // in transit. Leaving the ground picks JUMP if still rising faster than 0.05, otherwise
        // AIR.
        if (!m_20096_() && !combatHop) {
            if (action().grenade()) {
                SoldatOrdnance.cancel(this);
            }
            if (this.breachJob == null || !this.breachJob.transit) {
                SoldatBreaching.cancel(this);
            } else {
                SoldatBreaching.moveInTransit(this);
            }
            if (this.wasGrounded) {
                startAction(m_20184_().f_82480_ > 0.05d ? SoldatAction.JUMP : SoldatAction.AIR);
            } else if (action() != SoldatAction.JUMP && action() != SoldatAction.AIR) {
                startAction(SoldatAction.AIR);
            }
            if (action() == SoldatAction.JUMP && actionSeconds(0.0f) >= this.activeClip.length()) {
                startAction(SoldatAction.AIR);
            }
            this.wasGrounded = false;
            return;
        }
        // The first grounded update after JUMP or AIR plays LAND.
        if (!this.wasGrounded && (action() == SoldatAction.AIR || action() == SoldatAction.JUMP)) {
            startAction(SoldatAction.LAND);
        }
        this.wasGrounded = true;
        // Held equipment is stowed once idle on the ground with no breach job. LAND is exempt so
        // the landing clip is not cut.
        if (this.breachJob == null && equipment() != 0 && !action().working() && action() != SoldatAction.LAND) {
            startAction(equipmentReturn());
        }
        SoldatBreaching.reactToThreat(this, player, sees);
        if (SoldatOrdnance.tick(this, player, sees)) {
            return;
        }
        if (SoldatBreaching.tick(this, player, sees)) {
            return;
        }
        // A retreating soldier that a visible target catches inside 2.25 blocks (5.0625 squared)
        // kicks, with a 70-update cooldown, when the knife is away and the soldier is only idle,
        // aiming or shooting.
        if (this.intent == Intent.RETREAT && sees && distance < 5.0625d && !this.knifeDrawn && this.kickCooldown == 0 && (action() == SoldatAction.AIM || action() == SoldatAction.IDLE || action() == SoldatAction.SHOOT)) {
            this.kickCooldown = 70;
            this.burst = 0;
            startAction(SoldatAction.KICK);
        }
        // Close to a visible target (under 2.8 blocks), a reload is abandoned only before the
        // magazine comes out or after it is back in, and never with the weapon empty. Mid-swap it must finish.
        if (action() == SoldatAction.RELOAD && sees && distance < 2.8d * 2.8d && this.rounds > 0 && ((actionSeconds(0.0f) * 20.0f) < ((float) this.activeClip.eventTick("magazine_out")) || this.consumedEvents.contains("magazine_in"))) {
            idleAction(SoldatAction.AIM);
            this.nextDecision = this.f_19797_;
        }
        // One-shot actions run to completion here and skip new decisions. Planted ones also stop
        // all movement.
        if (action().oneShot) {
            if (!action().planted()) {
                moveCombat(player, sees);
            } else {
                m_21573_().m_26573_();
                m_6858_(false);
            }
            tickAction(level, player, sees);
            return;
        }
        // Close-range decisions are re-evaluated at most every 8 updates, and only while the
        // player is seen.
        if (this.f_19797_ >= this.nextDecision && sees) {
            this.nextDecision = this.f_19797_ + 8;
            // The knife plan is dropped beyond 6.5 blocks, or beyond 3.2 once its time is up. The
            // knife is stowed before anything else happens.
            if (this.intent == Intent.KNIFE && (distance > 42.25d || (this.f_19797_ >= this.intentUntil && distance > 3.2d * 3.2d))) {
                this.intent = Intent.RIFLE;
                if (this.knifeDrawn) {
                    startAction(SoldatAction.STOW_KNIFE);
                    return;
                }
            }
            // Inside 3.2 blocks, a non-knife soldier decides between melee and retreat once its
            // intent expires, or at once inside 1.3 blocks. With no retreat route, it commits if
            // SoldatTactics.meleeSlot allows. Otherwise commitment also needs enough shots fired
            // plus one of: 6 or fewer rounds, 12 or more shots, or a 45 percent roll. Not
            // committing means retreating, with a kick first inside 2.3 blocks.
            if (distance < 3.2d * 3.2d && this.intent != Intent.KNIFE && (this.f_19797_ >= this.intentUntil || distance < 1.3d * 1.3d)) {
                Vec3 escape = SoldatTactics.retreat(this, player);
                boolean cornered = escape == null;
                boolean eligible = this.shotsFired >= SoldatConfig.MELEE_SHOTS.get();
                boolean commit = SoldatTactics.meleeSlot(this, player) && (cornered || (eligible && (this.rounds <= 6 || this.shotsFired >= 12 || this.f_19796_.m_188501_() < 0.45f)));
                if (commit) {
                    this.intent = Intent.KNIFE;
                    this.intentUntil = this.f_19797_ + 50;
                    this.burst = 0;
                    if (!this.knifeDrawn) {
                        startAction(SoldatAction.DRAW_KNIFE);
                        return;
                    }
                } else {
                    this.intent = Intent.RETREAT;
                    this.intentUntil = this.f_19797_ + 30;
                    this.retreatGoal = escape;
                    if (distance < 2.3d * 2.3d && this.kickCooldown == 0 && !this.knifeDrawn) {
                        this.kickCooldown = 70;
                        this.burst = 0;
                        startAction(SoldatAction.KICK);
                        return;
                    }
                }
            } else if (this.intent == Intent.RETREAT && this.f_19797_ >= this.intentUntil && distance >= 20.25d) {
                this.intent = Intent.RIFLE;
            }
        }
        // Knife intent always draws the knife before anything else.
        if (this.intent == Intent.KNIFE && !this.knifeDrawn && sees) {
            startAction(SoldatAction.DRAW_KNIFE);
            return;
        }
        // With the knife drawn, the soldier attacks only under knife intent and while unseen for
        // at most 45 updates. It swings when in reach and at least 6 ticks after the last contact,
        // otherwise it waits at the ready. Any other case stows the knife.
        if (this.knifeDrawn) {
            if (this.intent == Intent.KNIFE && this.unseenTicks <= 45) {
                moveCombat(player, sees);
                if (!sees || !knifeReach(player) || level.m_46467_() - this.lastContactTick < 6) {
                    idleAction(SoldatAction.KNIFE_READY);
                    return;
                } else {
                    startAction(nextKnifeAttack(player));
                    return;
                }
            }
            startAction(SoldatAction.STOW_KNIFE);
            return;
        }
        moveCombat(player, sees);
        // Reloads when empty, or with 3 or fewer rounds between bursts beyond 5 blocks when
        // SoldatTactics.reloadCovered agrees. The retreat goal is pointed at cover for the reload
        // walk.
        if (this.rounds == 0 || (this.rounds <= 3 && this.burst == 0 && distance > 25.0d && SoldatTactics.reloadCovered(this))) {
            this.retreatGoal = SoldatTactics.cover(this, player);
            startAction(SoldatAction.RELOAD);
        } else {
            if (sees && distance < 1600.0d) {
                idleAction(SoldatAction.AIM);
                // Fires only beyond 1.25 blocks (1.5625 squared) with no cooldown left. It also
                // needs either a burst already running or AIM held for 0.25 seconds, which is why
                // idleAction keeps AIM's clock from restarting.
                if (distance > 1.5625d && this.fireCooldown == 0 && (this.burst > 0 || actionSeconds(0.0f) >= 0.25f)) {
                    startAction(SoldatAction.SHOOT);
                    return;
                }
                return;
            }
            idleAction(distance < 1600.0d ? SoldatAction.AIM : SoldatAction.IDLE);
        }
    }

    /**
     * Alternates left and right slashes once a slash is running. From any other state it stabs
     * when the horizontal gap exceeds 1.45 blocks and opens with SLASH_LEFT otherwise.
     */
    private SoldatAction nextKnifeAttack(ServerPlayer player) {
        if (action() == SoldatAction.SLASH_LEFT) {
            return SoldatAction.SLASH_RIGHT;
        }
        if (action() == SoldatAction.SLASH_RIGHT) {
            return SoldatAction.SLASH_LEFT;
        }
        return horizontalGap(player) > 1.45d ? SoldatAction.STAB : SoldatAction.SLASH_LEFT;
    }

    /**
     * Edge-to-edge horizontal distance between the two bounding boxes, zero on any axis where they
     * overlap. For example, x ranges 0..0.6 and 2..2.6 with overlapping z give a gap of 1.4.
     */
    private double horizontalGap(ServerPlayer player) {
        AABB self = m_20191_();
        AABB other = player.m_20191_();
        double x = Math.max(0.0d, Math.max(self.f_82288_ - other.f_82291_, other.f_82288_ - self.f_82291_));
        double z = Math.max(0.0d, Math.max(self.f_82290_ - other.f_82293_, other.f_82290_ - self.f_82293_));
        return Math.sqrt((x * x) + (z * z));
    }

    /**
     * In knife reach when the box gap is at most 1.85 and the vertical offset between the two is
     * under 1.3.
     */
    private boolean knifeReach(ServerPlayer player) {
        return horizontalGap(player) <= 1.85d && Math.abs(m_20186_() - player.m_20186_()) < 1.3d;
    }

    /**
     * Moves the soldier's box to the point and tests a thin slab from depth blocks below its
     * bottom to just above it, inset 0.1 on each horizontal side. It returns false when m_46832_
     * rejects the slab's corners. Otherwise it returns true only if m_186434_ yields at least one
     * collision shape inside the slab.
     */
    private boolean supportedNear(Vec3 point, double depth) {
        AABB feet = m_20191_().m_82383_(point.m_82546_(m_20182_()));
        AABB support = new AABB(feet.f_82288_ + 0.1d, feet.f_82289_ - depth, feet.f_82290_ + 0.1d, feet.f_82291_ - 0.1d, feet.f_82289_ + 0.01d, feet.f_82293_ - 0.1d);
        if (!m_9236_().m_46832_(BlockPos.m_274561_(support.f_82288_, support.f_82289_, support.f_82290_), BlockPos.m_274561_(support.f_82291_, support.f_82292_, support.f_82293_))) {
            return false;
        }
        return m_9236_().m_186434_(this, support).iterator().hasNext();
    }

    /**
     * Lunges toward the target during a kick or an armed knife attack, up to one tick after the
     * contact tick and before contact is resolved. Each step is at most 0.225, at most the
     * remaining budget and at most the distance to the stopping gap (0.4 for kicks, 0.7 for
     * knives). For a gap of 1.2 with the knife and a budget of 0.9, that is min(0.225, 0.9, 0.5) =
     * 0.225. No step is taken when already close, when heights differ by more than 1.3, or when
     * facing is off by more than the 0.85 dot limit.
     */
    private void stepIntoMelee(ServerPlayer player, boolean sees, int tick) {
        boolean kick = action() == SoldatAction.KICK;
        int contact = this.activeClip.eventTick(kick ? "kick" : "hit");
        if (kick || (action().knifeAttack() && this.knifeDrawn)) {
            if (sees && contact >= 0 && tick <= contact + 1 && !this.contactResolved && this.attackStepRemaining > 0.0d && supportedNear(m_20182_(), 0.85d)) {
                double gap = horizontalGap(player);
                Vec3 direction = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0d, 0.0d, 1.0d).m_82541_();
                double stoppingGap = kick ? 0.4d : 0.7d;
                if (gap <= stoppingGap || Math.abs(m_20186_() - player.m_20186_()) > 1.3d || Vec3.m_82498_(0.0f, m_146908_()).m_82526_(direction) < 0.85d) {
                    return;
                }
                double step = Math.min(Math.min(0.225d, this.attackStepRemaining), gap - stoppingGap);
                Vec3 destination = m_20182_().m_82549_(direction.m_82490_(step));
                // The destination must have support, pass the m_6857_ border test and not be
                // flagged by SoldatBreaching.dangerous, so the lunge cannot carry the soldier off
                // a ledge or into a hazard.
                if (supportedNear(destination, 0.85d) && m_9236_().m_6857_().m_61935_(m_20191_().m_82383_(direction.m_82490_(step))) && !SoldatBreaching.dangerous(m_9236_(), destination)) {
                    Vec3 before = m_20182_();
                    m_6478_(MoverType.SELF, direction.m_82490_(step));
                    // Charges the budget with the distance actually covered, which can be less
                    // than requested after collisions.
                    this.attackStepRemaining -= m_20182_().m_82546_(before).m_165924_();
                }
            }
        }
    }

    /**
     * Turns a pending counter into a knife commitment. A counter is abandoned when the soldier is
     * still recovering from a kick, past the counter window, or beyond 6.5 blocks. A running kick
     * or a lack of sight defers it without clearing it.
     */
    private void respondToPressure(ServerPlayer player, boolean sees) {
        if (!this.counterPending) {
            return;
        }
        if (action() == SoldatAction.KICK) {
            return;
        }
        if (this.f_19797_ < this.rifleRecoveryUntil) {
            this.counterPending = false;
            return;
        }
        if (this.f_19797_ > this.counterUntil || m_20280_(player) > 42.25d) {
            this.counterPending = false;
            return;
        }
        if (!sees) {
            return;
        }
        this.intent = Intent.KNIFE;
        this.intentUntil = this.f_19797_ + 60;
        this.burst = 0;
        this.retreatGoal = null;
        SoldatBreaching.cancel(this);
        SoldatOrdnance.cancel(this);
        this.maneuver.clear();
        // Held equipment is stowed first. The pending flag stays set so the counter resumes on a
        // later update.
        if (equipment() != 0) {
            idleAction(equipmentReturn());
            return;
        }
        // Between magazine_out and magazine_in, the reload must finish. The counter stays pending
        // and is retried afterwards.
        if (action() == SoldatAction.RELOAD && (actionSeconds(0.0f) * 20.0f) >= ((float) this.activeClip.eventTick("magazine_out")) && !this.consumedEvents.contains("magazine_in")) {
            return;
        }
        this.counterPending = false;
        if (action().knifeAttack() || action() == SoldatAction.DRAW_KNIFE) {
            return;
        }
        if (!this.knifeDrawn) {
            startAction(SoldatAction.DRAW_KNIFE);
        } else {
            idleAction(SoldatAction.KNIFE_READY);
        }
    }

    /**
     * Movement for the current intent, checked in order: knife approach, reload walk, retreat,
     * breach entry window, search, and finally the maneuver helper for rifle combat.
     */
    private void moveCombat(ServerPlayer player, boolean sees) {
        if (this.intent == Intent.KNIFE && sees) {
            // Sprints beyond 1.6 blocks, stops inside 1.15, and otherwise repaths to
            // SoldatTactics.attackPosition every 5 updates or whenever m_26571_ is true.
            m_6858_(m_20280_(player) > 1.6d * 1.6d);
            if (m_20280_(player) < 1.15d * 1.15d) {
                m_21573_().m_26573_();
                return;
            } else {
                if (this.f_19797_ % 5 == 0 || m_21573_().m_26571_()) {
                    Vec3 goal = SoldatTactics.attackPosition(this, player);
                    m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.4d);
                    return;
                }
                return;
            }
        }
        // While reloading, the soldier walks without sprinting toward retreatGoal, which was set
        // to cover when the reload began, or stands still if there is none.
        if (action() == SoldatAction.RELOAD) {
            m_6858_(false);
            if (this.retreatGoal == null) {
                m_21573_().m_26573_();
                return;
            } else {
                if (this.f_19797_ % 10 == 0 || m_21573_().m_26571_()) {
                    m_21573_().m_26519_(this.retreatGoal.f_82479_, this.retreatGoal.f_82480_, this.retreatGoal.f_82481_, 0.85d);
                    return;
                }
                return;
            }
        }
        // The retreat goal is recomputed when the target is unseen, the goal is missing, the goal
        // is not at least about one block farther from the player than the soldier is, or the goal
        // has been reached. When no goal can be found, the intent becomes RIFLE if the target is
        // seen and SEARCH if not, and a decision is forced.
        if (this.intent == Intent.RETREAT && (!sees || this.retreatGoal == null || this.retreatGoal.m_82557_(player.m_20182_()) < m_20280_(player) + 1.0d || m_20238_(this.retreatGoal) < 1.0d)) {
            this.retreatGoal = sees ? SoldatTactics.retreat(this, player) : null;
            if (this.retreatGoal == null) {
                this.intent = sees ? Intent.RIFLE : Intent.SEARCH;
                this.intentUntil = 0;
                this.nextDecision = this.f_19797_;
            }
        }
        // While recovering from a kick, it sprints to the goal at 1.5 and repaths every 4 updates;
        // otherwise it uses 1.05 and repaths every 10.
        if (this.intent == Intent.RETREAT && this.retreatGoal != null) {
            boolean breakContact = this.f_19797_ < this.rifleRecoveryUntil;
            m_6858_(breakContact);
            if (this.f_19797_ % (breakContact ? 4 : 10) == 0 || m_21573_().m_26571_()) {
                m_21573_().m_26519_(this.retreatGoal.f_82479_, this.retreatGoal.f_82480_, this.retreatGoal.f_82481_, breakContact ? 1.5d : 1.05d);
                return;
            }
            return;
        }
        // During a breach entry window, a holding entry stops navigation. An advancing entry
        // repaths toward the point every 10 updates until it is within one block.
        if (this.f_19797_ < this.entryUntil && this.entryPoint != null) {
            if (!this.entryAdvance || m_20238_(this.entryPoint) <= 1.0d || this.f_19797_ % 10 != 0) {
                if (!this.entryAdvance) {
                    m_21573_().m_26573_();
                    return;
                }
                return;
            }
            m_21573_().m_26519_(this.entryPoint.f_82479_, this.entryPoint.f_82480_, this.entryPoint.f_82481_, 1.2d);
            return;
        }
        // Unseen targets switch to SEARCH, with a repath toward knownTarget every 15 updates and a
        // stop within one block of it.
        if (!sees) {
            this.intent = Intent.SEARCH;
            if (this.knownTarget != null && m_20238_(this.knownTarget) > 1.0d && (this.f_19797_ % 15 == 0 || m_21573_().m_26571_())) {
                m_21573_().m_26519_(this.knownTarget.f_82479_, this.knownTarget.f_82480_, this.knownTarget.f_82481_, 1.1d);
            }
            if (this.knownTarget != null && m_20238_(this.knownTarget) < 1.0d) {
                m_21573_().m_26573_();
                return;
            }
            return;
        }
        if (this.intent == Intent.SEARCH) {
            this.intent = Intent.RIFLE;
        }
        this.maneuver.move(this, player);
    }

    public Map<UUID, SoldatAwareness.Contact> knownDoomedPlayers() {
        return this.knownDoomedPlayers;
    }

    Vec3 lastKnownPosition() {
        return this.knownTarget;
    }

    /**
     * When the target is seen and no breach job exists, this is the known position itself.
     * Otherwise the position is pushed ahead by 120 updates of tracked motion, capped at 2.5
     * blocks. At 0.05 blocks per update the lead would be 6 blocks (36 squared, above 6.25), so it
     * is shortened to 2.5 along the same direction.
     */
    Vec3 breachSearchPosition() {
        if (this.knownTarget == null || (this.unseenTicks == 0 && this.breachJob == null)) {
            return this.knownTarget;
        }
        Vec3 lead = this.trackedMotion.m_82490_(120.0d);
        if (lead.m_82556_() > 6.25d) {
            lead = lead.m_82541_().m_82490_(2.5d);
        }
        return this.knownTarget.m_82549_(lead);
    }

    void resumeBreachSearch() {
        m_21573_().m_26573_();
    }

    /**
     * An advancing entry allows the time to cover the distance at 0.2 per update plus 40, kept
     * within 60..240. For 10 blocks that is 50 + 40 = 90. A holding entry always gets 60.
     */
    void breachEntry(Vec3 point, boolean advance) {
        this.entryPoint = point;
        this.entryAdvance = advance;
        this.entryUntil = this.f_19797_ + (advance ? Math.min(240, Math.max(60, ((int) Math.ceil(m_20182_().m_82554_(point) / 0.2d)) + 40)) : 60);
        resumeBreachSearch();
    }

    /**
     * True exactly once per action for an event the clip defines: when the tick first reaches its
     * event tick and the previous processed tick was before it. A missing event has a negative
     * tick and never fires.
     */
    boolean event(String name, int tick) {
        int at = this.activeClip.eventTick(name);
        return at >= 0 && tick >= at && this.lastActionTick < at && this.consumedEvents.add(name);
    }

    /**
     * Advances the current clip by one update. It fires equipment, knife, reload, melee and shot
     * events, then lets the ordnance, engineering and breaching helpers react to their own events.
     * At the clip's end it chains to the next action.
     */
    void tickAction(ServerLevel level, ServerPlayer player, boolean sees) {
        SoldatAction executing = action();
        // The action and its start stamp are captured so that a change made by any handler below
        // is noticed before the clip-end logic runs.
        long started = this.f_19804_.m_135370_(ACTION_START);
        if (this.activeClip == null) {
            this.activeClip = poseRig().clip(action().clip);
        }
        // The tick comes from actionSeconds, so reload events arrive 1.5 times sooner in real
        // updates.
        int tick = Math.round(actionSeconds(0.0f) * 20.0f);
        if (event("rifle_sling", tick)) {
            equipment(SoldatKit.BASED_RIFLE, true);
            sound(SoundEvents.f_11678_, 0.45f, 0.8f);
        }
        if (event("rifle_grip", tick)) {
            equipment(SoldatKit.BASED_RIFLE, false);
        }
        if (event("tool_take", tick)) {
            equipment(SoldatKit.PICKAXE_PRINCESS, true);
        }
        if (event("tool_return", tick)) {
            equipment(SoldatKit.PICKAXE_PRINCESS, false);
        }
        if (event("charge_take", tick)) {
            equipment(SoldatKit.C4_GIRLIE, true);
        }
        if (event("charge_return", tick)) {
            equipment(SoldatKit.C4_GIRLIE, false);
        }
        if (event("knife_draw", tick)) {
            this.knifeDrawn = true;
            this.f_19804_.m_135381_(KNIFE_DRAWN, true);
            sound(SoundEvents.f_11677_, 0.45f, 1.6f);
        }
        if (event("knife_stow", tick)) {
            this.knifeDrawn = false;
            this.f_19804_.m_135381_(KNIFE_DRAWN, false);
            sound(SoundEvents.f_11678_, 0.5f, 0.9f);
        }
        if (event("magazine_out", tick)) {
            sound(SoldatsMod.MAGAZINE_OUT.get(), 0.65f, 1.0f);
        }
        if (event("magazine_in", tick)) {
            this.rounds = 18;
            sound(SoldatsMod.MAGAZINE_IN.get(), 0.7f, 1.0f);
        }
        if (event("hit", tick)) {
            sound(SoundEvents.f_12317_, 0.5f, 1.3f);
        }
        if (event("kick", tick)) {
            sound(SoundEvents.f_12317_, 0.5f, 0.65f);
        }
        // Contact is tested on the contact tick and up to two ticks after it, so a frame where the
        // blade misses can still land on a following one.
        int contact = this.activeClip.eventTick(action() == SoldatAction.KICK ? "kick" : "hit");
        stepIntoMelee(player, sees, tick);
        if (!this.contactResolved && ((action().knifeAttack() && this.knifeDrawn) || action() == SoldatAction.KICK) && tick >= contact && tick <= contact + 2 && contact >= 0) {
            resolveContact(player, sees);
        }
        // A shot event only fires a round with ammunition left, the knife away, the target seen
        // beyond 1.25 blocks and fireRound succeeding. A refused round keeps its ammunition.
        if (event("shot", tick) && this.rounds > 0 && !this.knifeDrawn && sees && m_20280_(player) > 1.5625d && fireRound(level, player)) {
            this.rounds--;
            this.shotsFired++;
            this.burst++;
            this.lastShotTick = this.f_19797_;
            // The burst length depends on squared distance: 6 under 12 blocks, 4 under 22, and 3
            // beyond. After a full burst the pause is max(6, 14 - 2 * stage) plus a random amount,
            // so 12 or more at stage 1 and 6 or more at stage 4.
            int burstLimit = m_20280_(player) < 144.0d ? 6 : m_20280_(player) < 484.0d ? 4 : 3;
            this.fireCooldown = this.burst < burstLimit ? 0 : Math.max(6, 14 - (this.stage * 2)) + this.f_19796_.m_188503_(5);
            if (this.burst >= burstLimit) {
                this.burst = 0;
            }
        }
        SoldatOrdnance.events(this, player, tick);
        this.engineer.events(tick);
        SoldatBreaching.actionEvents(this, player, tick);
        // Stops if a handler already replaced the action or restarted it, so the old clip's end
        // logic never runs against the new clip. It also stops if the encounter is no longer
        // active.
        if (action() != executing || this.f_19804_.m_135370_(ACTION_START) != started || !encounterActive()) {
            return;
        }
        this.lastActionTick = tick;
        // Engineering, grenade and working actions give their end to their helpers. Combat actions
        // chain here.
        if (tick >= this.activeClip.ticks()) {
            SoldatAction finished = action();
            if (finished.engineering()) {
                this.engineer.finished(finished);
                return;
            }
            if (finished.grenade()) {
                SoldatOrdnance.finished(this, finished);
                return;
            }
            if (finished.working()) {
                SoldatBreaching.actionFinished(this, player, finished);
                return;
            }
            // After at least two knife hits, a finished knife attack becomes a kick with a
            // 50-update cooldown when the target's m_21230_() is at least 15 and the target is
            // within 2.4 blocks.
            if (finished.knifeAttack() && this.knifeDrawn && sees && this.knifeContacts >= 2 && player.m_21230_() >= 15 && this.kickCooldown == 0 && m_20280_(player) < 5.76d) {
                this.kickCooldown = 50;
                this.knifeContacts = 0;
                startAction(SoldatAction.KICK);
            } else if (this.knifeDrawn && this.intent == Intent.KNIFE && sees && knifeReach(player) && (finished.knifeAttack() || finished == SoldatAction.DRAW_KNIFE)) {
                startAction(nextKnifeAttack(player));
            } else if (finished == SoldatAction.SHOOT && this.burst > 0 && this.rounds > 0 && sees && m_20280_(player) > 1.5625d) {
                startAction(SoldatAction.SHOOT);
            } else {
                idleAction(this.knifeDrawn ? SoldatAction.KNIFE_READY : sees ? SoldatAction.AIM : SoldatAction.IDLE);
            }
        }
    }

    /**
     * Tests the kick foot or knife blade against the player's slightly inflated box, and only when
     * the target is seen within 3.5 blocks. The segment along the current pose is tried first. If
     * it misses, six samples at fractions 0, 0.2 up to 1 blend the previous frame's segment into
     * the current one, which catches fast swings that pass through the box between frames.
     */
    private void resolveContact(ServerPlayer player, boolean sees) {
        if (!sees || m_20280_(player) > 12.25d) {
            return;
        }
        boolean kick = action() == SoldatAction.KICK;
        AABB bounds = player.m_20191_().m_82400_(kick ? 0.18d : 0.1d);
        SoldatPose now = new SoldatPose(this, 0.0f);
        SoldatPose before = new SoldatPose(this, -1.0f);
        String bone = kick ? "right_foot" : "knife_hand";
        Vec3 near = kick ? now.socket(bone, 0.0f, -1.0f, -2.5f) : now.socket(bone, 0.0f, 0.0f, -1.0f);
        Vec3 far = kick ? now.socket(bone, 0.0f, -1.0f, -4.0f) : now.socket(bone, 0.0f, 0.0f, -9.7f);
        Vec3 previous = kick ? before.socket(bone, 0.0f, -1.0f, -4.0f) : before.socket(bone, 0.0f, 0.0f, -9.7f);
        Vec3 previousBase = kick ? before.socket(bone, 0.0f, -1.0f, -2.5f) : before.socket(bone, 0.0f, 0.0f, -1.0f);
        Vec3 hit = bounds.m_82390_(near) ? near : bounds.m_82371_(near, far).orElse(null);
        int sample = 0;
        while (sample <= 5 && hit == null) {
            double fraction = sample / 5.0d;
            Vec3 from = previousBase.m_165921_(previous, fraction);
            Vec3 to = near.m_165921_(far, fraction);
            hit = bounds.m_82390_(from) ? from : bounds.m_82371_(from, to).orElse(null);
            sample++;
        }
        if (hit == null) {
            return;
        }
        Vec3 shoulder = m_20182_().m_82520_(0.0d, 1.2d, 0.0d);
        // The line from shoulder height to the hit point must be free of block colliders, so melee
        // cannot reach through walls.
        if (m_9236_().m_45547_(new ClipContext(shoulder, hit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            return;
        }
        // Marked resolved before applying damage, so a hit the player refuses still ends this
        // attack's contact window.
        this.contactResolved = true;
        DamageSource source = SoldatDamage.melee(this, action());
        boolean accepted = player.m_6469_(source, kick ? 2.5f : SoldatDamage.KNIFE_DAMAGE);
        // A kick that lands pushes the player back, harder with the knife drawn. It then turns the
        // soldier to a 30-update retreat with a short fire delay. With the knife drawn, it also
        // starts the 30-update recovery period.
        if (accepted && encounterActive()) {
            if (!kick) {
                this.knifeContacts++;
            }
            this.lastContactTick = m_9236_().m_46467_();
            sound(kick ? SoldatsMod.KICK_IMPACT.get() : SoundEvents.f_12313_, 0.75f, kick ? 1.0f : 1.2f);
            if (kick) {
                player.m_147240_(this.knifeDrawn ? 1.25d : 0.85d, m_20185_() - player.m_20185_(), m_20189_() - player.m_20189_());
                player.f_19864_ = true;
                this.intent = Intent.RETREAT;
                this.intentUntil = this.f_19797_ + 30;
                this.retreatGoal = SoldatTactics.retreat(this, player);
                this.fireCooldown = 3;
                this.burst = 0;
                if (this.knifeDrawn) {
                    this.counterPending = false;
                    this.rifleRecoveryUntil = this.f_19797_ + 30;
                }
            }
        } else {
            sound(SoundEvents.f_11672_, 0.3f, 1.5f);
        }
    }

    /**
     * Spawns a round only after three gates pass. First, the body must face the target (dot of at
     * least 0.82), the muzzle must point within a tight 0.996 dot of the aim point, and
     * SoldatTactics.clearFriendlyLane must agree. Second, the path from shoulder to muzzle must be
     * clear. Third, the path from muzzle to aim point must be clear. A gate failure counts as a
     * blocked shot. A spawn that m_7967_ refuses returns false without counting.
     */
    private boolean fireRound(ServerLevel level, ServerPlayer player) {
        SoldatPose pose = new SoldatPose(this, 0.0f);
        Vec3 muzzle = pose.socket("muzzle", 0.0f, 0.0f, 0.0f);
        Vec3 direction = pose.direction("muzzle");
        Vec3 aim = aimPoint().m_82546_(muzzle).m_82541_();
        Vec3 bodyForward = Vec3.m_82498_(0.0f, m_146908_());
        Vec3 horizontal = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0d, 0.0d, 1.0d).m_82541_();
        if (bodyForward.m_82526_(horizontal) < 0.82d || direction.m_82526_(aim) < 0.996d || !SoldatTactics.clearFriendlyLane(this, muzzle, aimPoint())) {
            this.blockedShots++;
            return false;
        }
        // The shoulder-to-muzzle check stops firing when the barrel pokes through a wall the body
        // is behind.
        if (level.m_45547_(new ClipContext(m_20182_().m_82520_(0.0d, 1.2d, 0.0d), muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            this.blockedShots++;
            return false;
        }
        if (level.m_45547_(new ClipContext(muzzle, aimPoint(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            this.blockedShots++;
            return false;
        }
        SoldatRound round = new SoldatRound(SoldatsMod.ROUND.get(), level);
        // The ammunition type is chosen from the rounds still loaded, before the caller decrements
        // them.
        round.setAmmo(SoldatAmmo.chamber(this.rounds));
        round.m_5602_(this);
        round.encounterId = this.encounterId;
        round.targetId = this.targetId;
        round.m_146884_(muzzle);
        round.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 3.4f, 3.8f);
        if (!level.m_7967_(round)) {
            return false;
        }
        this.blockedShots = 0;
        level.m_7605_(this, SHOT_EVENT);
        sound(SoldatsMod.RIFLE_REPORT.get(), 0.9f, 0.96f + (this.f_19796_.m_188501_() * 0.08f));
        return true;
    }

    public Vec3 muzzlePosition() {
        return new SoldatPose(this, 0.0f).socket("muzzle", 0.0f, 0.0f, 0.0f);
    }

    /**
     * Accepted server-side damage feeds the threat list and stamps lastIncomingHit. A hit dealt
     * directly by a player within 3.8 blocks, after emergence and while the encounter is active,
     * counts toward a close-hit streak. The streak grows when hits come within 32 updates of each
     * other. When the soldier is knife-committed, reloading, or has a streak of two or more with
     * no shot fired in the last 8 updates, it braces for 40 updates and arms a counter for 70.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !m_9236_().f_46443_) {
            this.threats.hit(this, source, amount);
        }
        if (accepted && !m_9236_().f_46443_) {
            this.lastIncomingHit = this.f_19797_;
        }
        if (accepted && m_6084_() && !m_9236_().f_46443_ && emergenceTicks() == 0 && (source.m_7640_() instanceof ServerPlayer player) && source.m_7639_() == player && m_20280_(player) < 14.44d && encounterActive()) {
            this.closeHitStreak = this.f_19797_ - this.lastCloseHit <= 32 ? this.closeHitStreak + 1 : 1;
            this.lastCloseHit = this.f_19797_;
            if (this.intent == Intent.KNIFE || action() == SoldatAction.RELOAD || (this.closeHitStreak >= 2 && this.f_19797_ - this.lastShotTick >= 8)) {
                this.braceUntil = this.f_19797_ + 40;
                this.counterPending = true;
                this.counterUntil = this.f_19797_ + 70;
            }
        }
        return accepted;
    }

    /**
     * During a brace, knockback strength is cut to 45 percent.
     */
    @Override
    public void m_147240_(double strength, double x, double z) {
        super.m_147240_(this.f_19797_ < this.braceUntil ? strength * 0.45d : strength, x, z);
    }

    void sound(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_5594_(null, m_20183_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Cancels any breach job before the superclass removal so breach state held elsewhere does not
     * outlive the soldier.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        SoldatBreaching.cancel(this);
        super.m_142687_(reason);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return this.landingProtection <= 0 && super.m_142535_(distance, multiplier, source);
    }

    /**
     * Restores saved state with clamps: arrival protection 0..120, stage 1..4, rounds 0..18, at
     * least 10 of fire cooldown. A freshly loaded soldier therefore never fires at once. Missing
     * keys fall back to configure's defaults: a grenade, an id-based grenade kind, and a charge
     * only from stage 3. The intent follows the knife state, and the matching ready action
     * restarts so clip state starts clean.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.targetId = tag.m_128403_("SoldatTarget") ? tag.m_128342_("SoldatTarget") : null;
        this.arrivalProtection = Math.max(0, Math.min(120, tag.m_128451_("ArrivalProtection")));
        this.shieldRecharge = Mth.m_14045_(tag.m_128451_("HexRecharge"), 0, HexShield.RECHARGE);
        this.engineer.load(tag);
        this.hazards.load(tag);
        this.encounterId = tag.m_128403_("SoldatEncounter") ? tag.m_128342_("SoldatEncounter") : null;
        this.stage = Math.max(1, Math.min(4, tag.m_128451_("SoldatStage")));
        this.life = tag.m_128451_("SoldatLife");
        this.landingProtection = tag.m_128451_("LandingProtection");
        this.rounds = tag.m_128441_("Rounds") ? Mth.m_14045_(tag.m_128451_("Rounds"), 0, 18) : 18;
        if (tag.m_128441_("LastSeenX")) {
            this.knownTarget = new Vec3(tag.m_128459_("LastSeenX"), tag.m_128459_("LastSeenY"), tag.m_128459_("LastSeenZ"));
            this.unseenTicks = tag.m_128451_("UnseenTicks");
        }
        this.shotsFired = Math.max(0, tag.m_128451_("ShotsFired"));
        this.fireCooldown = Math.max(10, tag.m_128451_("FireCooldown"));
        this.kickCooldown = tag.m_128451_("KickCooldown");
        this.knifeDrawn = tag.m_128471_("KnifeDrawn");
        this.f_19804_.m_135381_(KNIFE_DRAWN, this.knifeDrawn);
        this.f_19804_.m_135381_(EQUIPMENT, SoldatKit.savedBits(tag.m_128451_("Equipment")));
        this.f_19804_.m_135381_(GRENADE, tag.m_128441_("HasGrenade") ? tag.m_128471_("HasGrenade") : true);
        this.f_19804_.m_135381_(GRENADE_KIND, tag.m_128441_("GrenadeKind") ? tag.m_128451_("GrenadeKind") : Math.floorMod(m_19879_(), 3));
        this.f_19804_.m_135381_(EMERGE, tag.m_128451_("Emerge"));
        this.f_19804_.m_135381_(CHARGE, tag.m_128441_("HasCharge") ? tag.m_128471_("HasCharge") : this.stage >= 3);
        this.intent = this.knifeDrawn ? Intent.KNIFE : Intent.RIFLE;
        this.intentUntil = this.f_19797_ + 40;
        startAction(this.knifeDrawn ? SoldatAction.KNIFE_READY : SoldatAction.IDLE);
    }

    /**
     * LastSeen coordinates and UnseenTicks are written only when a known position exists, which
     * matches the presence check in m_7378_.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.targetId != null) {
            tag.m_128362_("SoldatTarget", this.targetId);
        }
        tag.m_128405_("ArrivalProtection", this.arrivalProtection);
        tag.m_128405_("HexRecharge", this.shieldRecharge);
        this.engineer.save(tag);
        this.hazards.save(tag);
        if (this.encounterId != null) {
            tag.m_128362_("SoldatEncounter", this.encounterId);
        }
        tag.m_128405_("SoldatStage", this.stage);
        tag.m_128405_("SoldatLife", this.life);
        tag.m_128405_("LandingProtection", this.landingProtection);
        tag.m_128405_("Emerge", emergenceTicks());
        tag.m_128405_("FireCooldown", this.fireCooldown);
        tag.m_128405_("Burst", this.burst);
        tag.m_128405_("Rounds", this.rounds);
        tag.m_128405_("ShotsFired", this.shotsFired);
        tag.m_128379_("KnifeDrawn", this.knifeDrawn);
        tag.m_128405_("KickCooldown", this.kickCooldown);
        tag.m_128379_("HasCharge", hasCharge());
        tag.m_128405_("Equipment", equipment());
        tag.m_128379_("HasGrenade", hasGrenade());
        tag.m_128405_("GrenadeKind", grenadeKind().ordinal());
        if (this.knownTarget != null) {
            tag.m_128347_("LastSeenX", this.knownTarget.f_82479_);
            tag.m_128347_("LastSeenY", this.knownTarget.f_82480_);
            tag.m_128347_("LastSeenZ", this.knownTarget.f_82481_);
            tag.m_128405_("UnseenTicks", this.unseenTicks);
        }
    }
}
