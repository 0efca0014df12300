package net.dorvavan.doomedsoldats;

/** Rifle round types and their damage relative to the configured rifle power. */
public enum SoldatAmmo {
    /**
     * AP's factor is unused; damage() gives it a fixed 10.
     */
    AP(0f),
    HOLLOW_POINT(3f),
    TRACER(8f / 3f),
    HE(0f);

    /** Repeating chamber sequence; every sixth round is HE. */
    private static final SoldatAmmo[] LOAD = {AP, HOLLOW_POINT, AP, TRACER, AP, HE};
    private final float damageFactor;
    SoldatAmmo(float damageFactor) { this.damageFactor = damageFactor; }
    public float damage(float riflePower) { return this == AP ? 10f : riflePower * damageFactor; }
    /**
     * Counts from 18 rounds: 18 remaining gives AP and 13 gives HE, then the pattern repeats;
     * floorMod keeps counts above 18 in range.
     */
    public static SoldatAmmo chamber(int roundsRemaining) { return LOAD[Math.floorMod(18 - roundsRemaining, LOAD.length)]; }
    public static SoldatAmmo fromId(int id) { return id >= 0 && id < values().length ? values()[id] : AP; }
}
