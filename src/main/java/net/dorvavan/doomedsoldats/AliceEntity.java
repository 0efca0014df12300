/*
 * Drives a boss mob that switches between a rifle and an axe, with a synced action state that
 * AliceRig and clip timing read. On a ServerLevel, m_8119_ refreshes the boss bar and target,
 * fires each clip event once per action through a bitmask, and makes new choices only while a
 * looping action plays, weighing distance, sight, ammunition and cooldowns. Movement, facing, door
 * work and attack choice are handed to the shared BadIntentions instance. A leap runs in stages:
 * prepareLeap stores a pending jump and starts LEAP, the clip's kick event calls launch,
 * controlFlight steers while flight is set, and m_8119_ ends the flight with LAND.
 */
package net.dorvavan.doomedsoldats;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AliceEntity extends PathfinderMob {
    /**
     * Each constant names the rig clip it plays; ACTION syncs the ordinal, and action() maps it
     * back by position.
     */
    public enum Action {
        INTRO("intro"), IDLE("idle"), AIM("aim"), SHOOT("shoot"), RELOAD("reload"), DRAW_AXE("draw_axe"), STOW_AXE("stow_axe"),
        AXE_READY("axe_ready"), SLASH("slash"), BACKSWING("backswing"), SLAM("slam"), LEAP("leap"), LAND("land");

        public final String clip;
        Action(String clip) { this.clip = clip; }
        /**
         * m_8119_ makes new decisions only during looping actions; any other action plays its clip
         * to the end, then falls back to AXE_READY, IDLE or AIM.
         */
        public boolean looping() { return this == IDLE || this == AIM || this == AXE_READY; }
        boolean melee() { return this == SLASH || this == BACKSWING || this == SLAM; }
    }

    /**
     * ACTION holds an Action ordinal, START the level time the action began, WINDUP the stretched
     * LEAP run-up in ticks (0 when unused), AXE whether the axe is in hand, ENGAGED whether a
     * target is held.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(AliceEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(AliceEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Boolean> AXE = SynchedEntityData.m_135353_(AliceEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ENGAGED = SynchedEntityData.m_135353_(AliceEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> WINDUP = SynchedEntityData.m_135353_(AliceEntity.class, EntityDataSerializers.f_135028_);
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.doomedsoldats.alice"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * A full magazine is 18; reload refills to this and loading clamps to 0..18.
     */
    private int rounds = 18;
    /**
     * Shared by shot spacing and melee recovery; counts down once per m_8119_ call.
     */
    private int cooldown;
    private int leapCooldown;
    /**
     * Value of f_19797_ before which the axe may not be stowed.
     */
    private int meleeUntil;
    /**
     * Bitmask of clip events already fired in the current action; startAction clears it.
     */
    private int events;
    final BadIntentions intentions = new BadIntentions(this);
    /**
     * pendingJump is the planned jump waiting for the kick event; flight is the jump in progress,
     * and flightAge counts controlFlight calls since launch.
     */
    private SoldatTraversal.Jump flight, pendingJump;
    private int flightAge;

    public AliceEntity(EntityType<? extends AliceEntity> type, Level level) {
        super(type, level);
        m_21530_();
        f_21342_ = new BadIntentions.Feet(this);
    }
    protected PathNavigation m_6037_(Level level) { return new BadIntentions.Walk(this, level); }
    /**
     * f_20883_ is set straight from m_146908_ on each call.
     */
    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this) { public void m_8121_() { f_20883_ = m_146908_(); } }; }
    public int m_6056_() { return 2; }
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 300).m_22268_(Attributes.f_22284_, 24).m_22268_(Attributes.f_22285_, 12)
                .m_22268_(Attributes.f_22278_, 0.8).m_22268_(Attributes.f_22279_, 0.32).m_22268_(Attributes.f_22281_, 12).m_22268_(Attributes.f_22277_, 64);
    }
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this, SoldatEntity.class, AliceEntity.class));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, ServerPlayer.class, 5, true, false, AliceEntity::eligible));
    }
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ACTION, Action.INTRO.ordinal());
        f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(AXE, false);
        f_19804_.m_135372_(ENGAGED, false);
        f_19804_.m_135372_(WINDUP, 0);
    }
    /**
     * Clamps the synced ordinal into range, so an unexpected value maps to the first or last
     * action instead of throwing.
     */
    public Action action() { return Action.values()[Mth.m_14045_(f_19804_.m_135370_(ACTION), 0, Action.values().length - 1)]; }
    /**
     * Elapsed time since START plus the partial tick, never negative, converted at 20 ticks per
     * second.
     */
    public float actionSeconds(float partial) {
        float ticks = Math.max(0, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
        if (action() == Action.LEAP && f_19804_.m_135370_(WINDUP) > 0) {
            // Stretch the clip's run-up to the kick over the windup ticks, then play the rest at normal speed
            int windup = f_19804_.m_135370_(WINDUP), kick = AliceRig.get().clip("leap").eventTick("kick");
            // Example: windup 20, kick at clip tick 10. At real tick 10 the clip is at 10*10/20 =
            // 5; at tick 20 it reaches the kick; at tick 25 it is at 10 + 5 = 15.
            ticks = Math.min(ticks, windup) * kick / windup + Math.max(0, ticks - windup);
        }
        return ticks / 20.0f;
    }
    public boolean axeDrawn() { return f_19804_.m_135370_(AXE); }
    public boolean engaged() { return f_19804_.m_135370_(ENGAGED); }
    public int ammunition() { return rounds; }
    public ServerBossEvent bossBar() { return boss; }
    /**
     * Restarting the same action resets its clock and event bits, so its one-shot events can fire
     * again.
     */
    public void startAction(Action action) {
        f_19804_.m_135381_(ACTION, action.ordinal());
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        events = 0;
        if (action.melee()) intentions.windUp(action, m_5448_());
        // LEAP keeps the WINDUP and pendingJump set by prepareLeap; every other action clears
        // both, so a stale jump is never launched later.
        if (action != Action.LEAP) { f_19804_.m_135381_(WINDUP, 0); pendingJump = null; }
    }
    static boolean eligible(LivingEntity entity) { return entity.m_6084_() && (!(entity instanceof ServerPlayer player) || SoldatHunt.attackable(player)); }
    /**
     * Other Alices and SoldatEntity instances count as allies, so targeting, firing and strikes
     * all skip them.
     */
    public boolean m_7307_(Entity other) { return other instanceof AliceEntity || other instanceof SoldatEntity || super.m_7307_(other); }
    public boolean m_6785_(double distance) { return false; }
    public void m_6457_(ServerPlayer player) { super.m_6457_(player); boss.m_6543_(player); }
    public void m_6452_(ServerPlayer player) { super.m_6452_(player); boss.m_6539_(player); }
    public void m_6667_(DamageSource source) { super.m_6667_(source); boss.m_7706_(); f_19804_.m_135381_(ENGAGED, false); }
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // Damage reaches intentions only when the superclass accepted it, the level's f_46443_
        // flag is false and the m_7639_ entity is living.
        if (hit && !m_9236_().f_46443_ && source.m_7639_() instanceof LivingEntity attacker) intentions.hurtBy(attacker, amount);
        return hit;
    }
    public void m_6593_(Component name) { super.m_6593_(name); boss.m_6456_(m_5446_()); }

    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Bar progress is m_21223_()/m_21233_(), clamped to 0..1.
        boss.m_142711_(Mth.m_14036_(m_21223_() / m_21233_(), 0, 1));
        boss.m_8321_(m_6084_());
        if (!m_6084_() || m_21525_()) { f_19804_.m_135381_(ENGAGED, false); return; }
        // START is defined as 0, so INTRO is restarted when f_19797_ is 1 to stamp the real level
        // time; otherwise the intro clip would read as long finished.
        if (f_19797_ == 1 && action() == Action.INTRO) startAction(Action.INTRO);
        if (cooldown > 0) cooldown--;
        if (leapCooldown > 0) leapCooldown--;

        LivingEntity target = m_5448_();
        // A target that lost eligibility, sits in another level or is an ally is dropped before
        // intentions.remember may supply a remembered one.
        if (target != null && (!eligible(target) || target.m_9236_() != m_9236_() || m_7307_(target))) { m_6710_(null); target = null; }
        target = intentions.remember(target);
        if (target != m_5448_()) m_6710_(target);
        f_19804_.m_135381_(ENGAGED, target != null);
        if (flight != null) {
            // Flight ends on ground contact after more than 2 calls, after more than 30 calls in
            // any case, or when f_19862_ is set; starting LAND also clears pendingJump.
            if (m_20096_() && flightAge > 2 || flightAge > 30 || f_19862_) { flight = null; startAction(Action.LAND); }
            else f_19789_ = 0f;
        }
        if (target != null) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(m_146892_());
            // Yaw comes from intentions.facing with the action age in ticks; f_20883_ and f_20885_
            // then take the same yaw.
            m_146922_(intentions.facing(target, (int)(actionSeconds(0f) * 20f + 0.001)));
            f_20883_ = m_146908_(); f_20885_ = m_146908_();
            m_146926_((float)-Math.toDegrees(Math.atan2(to.f_82480_, to.m_165924_())));
        }

        Action action = action();
        SoldatRig.Clip clip = AliceRig.get().clip(action.clip);
        // The 0.001 keeps a float such as 4.9999 from truncating to 4.
        int age = (int)(actionSeconds(0f) * 20f + 0.001);
        if (!action.looping()) {
            if (action == Action.SHOOT && event(clip, "shot", age, 1)) fire(server, target);
            if (action == Action.RELOAD) {
                if (event(clip, "magazine_out", age, 1)) m_5496_(SoldatsMod.MAGAZINE_OUT.get(), 1f, 1f);
                // Bit 2 lets magazine_in fire independently of magazine_out (bit 1) within the
                // same clip.
                if (event(clip, "magazine_in", age, 2)) { rounds = 18; m_5496_(SoldatsMod.MAGAZINE_IN.get(), 1f, 1f); }
            }
            if (action == Action.DRAW_AXE && event(clip, "tool_take", age, 1)) { f_19804_.m_135381_(AXE, true); m_5496_(SoundEvents.f_11677_, 1f, 0.8f); }
            if (action == Action.STOW_AXE && event(clip, "tool_return", age, 1)) { f_19804_.m_135381_(AXE, false); m_5496_(SoundEvents.f_11677_, 1f, 0.8f); }
            if (action.melee() && event(clip, "hit", age, 1)) {
                // While intentions.doors is striking, the hit is resolved by the doors instead of
                // strike.
                if (intentions.doors.striking()) intentions.contact(intentions.doors.hit());
                else strike(server, target, action == Action.SLAM);
            }
            if (action == Action.LEAP && event(clip, "kick", age, 1)) launch(server, target);
            // Gun and axe-handling actions keep moving, slower while reloading; melee steps with
            // the swing; every other non-looping action halts.
            if (action == Action.SHOOT || action == Action.RELOAD || action == Action.DRAW_AXE || action == Action.STOW_AXE)
                intentions.move(target, action == Action.RELOAD ? 1.25 : 1.45, action == Action.RELOAD);
            else if (action.melee()) intentions.swingStep(age);
            else intentions.halt();
            // Clip end waits while flight is set, so a leap cannot hand off mid-air.
            if (age >= clip.ticks() && flight == null) {
                if (action.melee()) { cooldown = intentions.recovery(action); intentions.doors.finished(); }
                startAction(axeDrawn() ? Action.AXE_READY : target == null ? Action.IDLE : Action.AIM);
            }
            return;
        }

        if (target == null) {
            intentions.halt();
            Action idle = axeDrawn() ? Action.AXE_READY : Action.IDLE;
            if (action != idle) startAction(idle);
            return;
        }
        double distance = m_20270_(target);
        boolean sees = m_21574_().m_148306_(target);
        // Within 5 blocks, or when intentions ask for it, the axe is drawn and kept for at least
        // 100 ticks.
        if (!axeDrawn() && (distance < 5 || intentions.wantsAxe())) {
            meleeUntil = f_19797_ + 100;
            startAction(Action.DRAW_AXE);
            return;
        }
        if (axeDrawn()) {
            if (distance > 10 && sees && f_19797_ > meleeUntil && !intentions.wantsAxe() && flight == null) {
                startAction(Action.STOW_AXE);
                return;
            }
            if (cooldown == 0 && !intentions.doors.active()) {
                Action attack = intentions.attack(target);
                if (attack != null) { startAction(attack); return; }
            }
            // Leaps are tried only between 5 and 11 blocks with sight, when canLeap allows and no
            // door work is active.
            if (distance > 5 && distance < 11 && sees && canLeap() && !intentions.doors.active()) {
                SoldatTraversal.Jump jump = intentions.chaseJump(target);
                if (jump != null) { prepareLeap(jump); return; }
            }
            intentions.move(target, 1.5, false);
        } else {
            intentions.move(target, sees ? 1.4 : 1.5, false);
            // Movement is issued first, then an empty magazine reloads before any shot is
            // considered.
            if (rounds == 0) { startAction(Action.RELOAD); return; }
            Vec3 to = target.m_20182_().m_82546_(m_20182_());
            // Example: a target along +z gives 0 degrees, one along +x gives -90.
            float desired = (float)Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
            // Shots need a yaw error under 12 degrees within 40 blocks; cooldown 6 keeps counting
            // down during the SHOOT clip.
            if (sees && distance < 40 && cooldown == 0 && Math.abs(Mth.m_14177_(desired - m_146908_())) < 12f) {
                startAction(Action.SHOOT);
                cooldown = 6;
            }
        }
    }

    /**
     * Returns true once per action when age reaches the event tick; a clip without the event (tick
     * below 0) never fires it.
     */
    private boolean event(SoldatRig.Clip clip, String name, int age, int bit) {
        int at = clip.eventTick(name);
        if (at < 0 || age < at || (events & bit) != 0) return false;
        events |= bit;
        return true;
    }
    /**
     * Eligibility, ammunition and sight are rechecked at the shot event, since the target may have
     * changed since SHOOT began.
     */
    private void fire(ServerLevel level, LivingEntity target) {
        if (target == null || !eligible(target) || rounds <= 0 || !m_21574_().m_148306_(target)) return;
        Vec3 muzzle = AliceRig.socket(this, "muzzle");
        // No shot if a block collider lies between the eye and the muzzle.
        if (level.m_45547_(new ClipContext(m_146892_(), muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) return;
        Vec3 to = target.m_20191_().m_82399_().m_82546_(muzzle);
        // The horizontal direction to the target must be within about 20 degrees of the facing
        // (dot product at least 0.94).
        if (to.m_82542_(1, 0, 1).m_82541_().m_82526_(Vec3.m_82498_(0f, m_146908_())) < 0.94) return;
        for (LivingEntity ally : level.m_6443_(LivingEntity.class, new AABB(muzzle, target.m_146892_()).m_82400_(0.3), e -> e != this && m_7307_(e)))
            if (ally.m_20191_().m_82400_(0.15).m_82371_(muzzle, target.m_20191_().m_82399_()).isPresent()) return;
        SoldatRound round = new SoldatRound(SoldatsMod.ROUND.get(), level);
        round.m_5602_(this);
        round.encounterId = m_20148_();
        if (target instanceof ServerPlayer player) {
            round.targetId = player.m_20148_();
            round.targetDeaths = SoldatHunt.deaths(player);
        } else round.mobTargetId = target.m_20148_();
        // With a full 18, the shots fired at 18, 15, 12, 9, 6 and 3 rounds left are AP, the other
        // twelve tracer.
        round.setAmmo(rounds % 3 == 0 ? SoldatAmmo.AP : SoldatAmmo.TRACER);
        round.m_146884_(muzzle);
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(muzzle);
        round.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 3.4f, 0.65f);
        // Ammunition, sound and particles follow only if the level accepted the projectile.
        if (level.m_7967_(round)) {
            rounds--;
            m_5496_(SoldatsMod.RIFLE_REPORT.get(), 1.6f, 0.92f);
            level.m_8767_(ParticleTypes.f_123744_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 3, .025, .025, .025, .01);
        }
    }

    private void strike(ServerLevel level, LivingEntity target, boolean heavy) {
        m_5496_(SoundEvents.f_12317_, 1f, 0.7f);
        boolean connected = false;
        for (LivingEntity victim : level.m_45976_(LivingEntity.class, m_20191_().m_82377_(heavy ? 3.6 : 3.4, 1, heavy ? 3.6 : 3.4))) {
            if (victim == this || m_7307_(victim) || !eligible(victim) || !m_142582_(victim)) continue;
            Vec3 toward = victim.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            // Horizontal reach 3.4 (3.6 heavy); a dot product of at least 0.25 keeps victims
            // within about 75 degrees either side of the facing.
            if (toward.m_82556_() > Math.pow(heavy ? 3.6 : 3.4, 2.0)
                    || toward.m_82541_().m_82526_(Vec3.m_82498_(0f, m_146908_())) < 0.25) continue;
            // A victim whose m_6469_ returns false gets no knockback and doesn't count as contact.
            if (!victim.m_6469_(m_269291_().m_269333_(this), heavy ? 16f : 12f)) continue;
            connected = true;
            victim.m_147240_(heavy ? 1.3 : 0.4, -toward.f_82479_, -toward.f_82481_);
            if (heavy) victim.m_20256_(victim.m_20184_().m_82520_(0, 0.35, 0));
        }
        if (heavy && connected) {
            Vec3 blast = m_20182_().m_82549_(Vec3.m_82498_(0f, m_146908_()).m_82490_(2)).m_82520_(0, 0.6, 0);
            level.m_8767_(ParticleTypes.f_123812_, blast.f_82479_, blast.f_82480_, blast.f_82481_, 1, 0, 0, 0, 0);
            level.m_6263_(null, blast.f_82479_, blast.f_82480_, blast.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 2f, 1.2f);
        }
        intentions.contact(connected);
    }
    /**
     * Runs at the kick event; needs ground contact, and without a prepared jump it tries to plan
     * one toward the target.
     */
    private void launch(ServerLevel level, LivingEntity target) {
        if (!m_20096_()) return;
        if (pendingJump == null && target != null) pendingJump = intentions.chaseJump(target);
        if (pendingJump == null) return;
        // The arc is rebuilt from the current position to the planned end with the planned lift,
        // since the mob may have moved during the windup.
        SoldatTraversal.Jump jump = SoldatTraversal.arc(this, m_20182_(), pendingJump.to(), Set.of(), pendingJump.lift());
        pendingJump = null;
        if (jump == null || SoldatBreaching.dangerous(level, jump.to())) return;
        flight = jump;
        flightAge = 0;
        intentions.halt();
        // With a rise phase the launch is straight up; otherwise the horizontal distance is spread
        // evenly over the jump's ticks.
        Vec3 horizontal = jump.riseTicks() > 0 ? Vec3.f_82478_ : jump.to().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82490_(1.0 / jump.ticks());
        m_20334_(horizontal.f_82479_, jump.lift(), horizontal.f_82481_);
        f_19812_ = true;
        level.m_8767_(ParticleTypes.f_123777_, m_20185_(), m_20186_() + 0.2, m_20189_(), 12, 0.3, 0.1, 0.3, 0.06);
        m_5496_(SoundEvents.f_11913_, 1f, 0.75f);
    }
    boolean airborne() { return flight != null; }
    boolean canLeap() { return flight == null && leapCooldown == 0 && m_20096_(); }
    boolean readyToStrike() { return cooldown == 0; }
    /**
     * The 70-tick leap cooldown starts at preparation, not launch; a rise phase gets a 20-tick
     * stretched windup.
     */
    void prepareLeap(SoldatTraversal.Jump jump) {
        pendingJump = jump;
        leapCooldown = 70;
        intentions.halt();
        f_19804_.m_135381_(WINDUP, jump.riseTicks() > 0 ? 20 : 0);
        startAction(Action.LEAP);
    }
    boolean controlFlight() {
        if (flight == null) return false;
        Vec3 remaining = flight.to().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // Example: 6 blocks left, 10 ticks planned, age 4 gives 1 block per tick before the
        // MAX_SPEED cap; Math.max keeps overdue flights from dividing by zero or a negative.
        Vec3 horizontal = flightAge < flight.riseTicks() ? Vec3.f_82478_ : remaining.m_82490_(1.0 / Math.max(1, flight.ticks() - flightAge));
        if (horizontal.m_82553_() > SoldatTraversal.MAX_SPEED) horizontal = horizontal.m_82541_().m_82490_(SoldatTraversal.MAX_SPEED);
        m_20334_(horizontal.f_82479_, m_20184_().f_82480_, horizontal.f_82481_);
        flightAge++;
        return true;
    }
    /**
     * The current action is not saved; loading chooses one afresh.
     */
    public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("AliceRounds", rounds); tag.m_128379_("AliceAxe", axeDrawn()); intentions.doors.save(tag); }
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing AliceRounds key marks a fresh mob: full magazine and INTRO; otherwise rounds
        // are clamped and the action resumes as AXE_READY or IDLE.
        rounds = tag.m_128441_("AliceRounds") ? Mth.m_14045_(tag.m_128451_("AliceRounds"), 0, 18) : 18;
        f_19804_.m_135381_(AXE, tag.m_128471_("AliceAxe"));
        startAction(!tag.m_128441_("AliceRounds") ? Action.INTRO : axeDrawn() ? Action.AXE_READY : Action.IDLE);
        boss.m_6456_(m_5446_());
        intentions.doors.load(tag);
    }
}
