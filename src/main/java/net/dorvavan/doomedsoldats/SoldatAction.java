/*
 * Lists the Soldier's actions, each pairing an animation clip name with whether that clip plays
 * once. Predicates group the actions into knife attacks, grenade steps, engineering work, general
 * work and planted poses. from turns a numeric id back into an action by its declaration position.
 */
package net.dorvavan.doomedsoldats;

/** Soldier actions; each names its animation clip and whether that clip plays once. */
public enum SoldatAction {
    IDLE("idle", false),
    AIM("aim", false),
    SHOOT("shoot", true),
    RELOAD("reload", true),
    DRAW_KNIFE("draw_knife", true),
    KNIFE_READY("knife_ready", false),
    STAB("stab", true),
    STOW_KNIFE("stow_knife", true),
    JUMP("jump", true),
    AIR("air", false),
    LAND("land", true),
    EMERGE("emerge", true),
    WALK("walk", false),
    RUN("run", false),
    SLASH_LEFT("slash_left", true),
    SLASH_RIGHT("slash_right", true),
    KICK("kick", true),
    TOOL_DRAW("tool_draw", true),
    MINE("mine", true),
    TOOL_STOW("tool_stow", true),
    CHARGE_DRAW("charge_draw", true),
    CHARGE_PLACE("charge_place", true),
    CHARGE_STOW("charge_stow", true),
    RIFLE_UNSLING("rifle_unsling", true),
    /**
     * Backstep and both sidesteps loop rather than play once.
     */
    BACKSTEP("backstep", false),
    SIDESTEP_LEFT("sidestep_left", false),
    SIDESTEP_RIGHT("sidestep_right", false),
    GRENADE_DRAW("grenade_draw", true),
    GRENADE_THROW("grenade_throw", true),
    GRENADE_TOSS("grenade_toss", true),
    GRENADE_STOW("grenade_stow", true),
    RELOAD_ABORT("reload_abort", true),
    LEAP_CHARGE("leap_charge", true),
    BUCKET_DRAW("bucket_draw", true),
    BUCKET_SCOOP("bucket_scoop", true),
    BUCKET_STOW("bucket_stow", true),
    BUILD("build", true),
    LADDER_PLACE("ladder_place", true),
    CLIMB("climb", false),
    LADDER_EXTEND("ladder_extend", true),
    BLOCK_STOW("block_stow", true),
    LADDER_STOW("ladder_stow", true);
    
    public final String clip;
    public final boolean oneShot;
    SoldatAction(String clip, boolean oneShot) { this.clip = clip; this.oneShot = oneShot; }

    public boolean knifeAttack() { return this == STAB || this == SLASH_LEFT || this == SLASH_RIGHT; }
    public boolean grenade() { return this == GRENADE_DRAW || this == GRENADE_THROW || this == GRENADE_TOSS || this == GRENADE_STOW; }
    public boolean engineering() { return this == BUCKET_DRAW || this == BUCKET_SCOOP || this == BUCKET_STOW
        || this == BLOCK_STOW || this == LADDER_STOW || this == BUILD || this == LADDER_PLACE
        || this == LADDER_EXTEND || this == CLIMB; }
    /**
     * Covers every engineering and grenade action plus the tool, charge and rifle-unsling steps;
     * knife attacks, KICK and LEAP_CHARGE are not work.
     */
    public boolean working() {
        return engineering() || grenade() || this == TOOL_DRAW || this == MINE || this == TOOL_STOW
            || this == CHARGE_DRAW || this == CHARGE_PLACE || this == CHARGE_STOW || this == RIFLE_UNSLING;
    }
    /**
     * Includes every engineering action except CLIMB; TOOL_STOW and CHARGE_STOW count as working
     * but not as planted.
     */
    public boolean planted() {
        return (engineering() && this != CLIMB) || this == LEAP_CHARGE || grenade() || knifeAttack()
            || this == KICK || this == MINE || this == TOOL_DRAW || this == CHARGE_DRAW || this == CHARGE_PLACE;
    }

    /**
     * Ids are ordinals, so inserting or reordering constants changes what stored or sent ids mean;
     * out-of-range ids such as -1 or 42 (there are 42 constants, ids 0..41) fall back to IDLE.
     */
    public static SoldatAction from(int id) {
        return id >= 0 && id < values().length ? values()[id] : IDLE;
    }
}
