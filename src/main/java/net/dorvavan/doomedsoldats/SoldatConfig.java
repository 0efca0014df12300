/*
 * Builds the Forge config spec for Soldier encounters in one static initializer. Each public field
 * is the value handle for one setting. The four-element arrays are indexed by escalation stage
 * minus one. SPEC is built only after every value is defined, so every handle is part of it.
 */
package net.dorvavan.doomedsoldats;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SoldatConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    /**
     * Index i holds stage i + 1, the same for INTERVALS.
     */
    public static final ForgeConfigSpec.IntValue[] COUNTS = new ForgeConfigSpec.IntValue[4];
    public static final ForgeConfigSpec.IntValue[] INTERVALS = new ForgeConfigSpec.IntValue[4];
    public static final ForgeConfigSpec.IntValue FINAL_WINDOW;
    public static final ForgeConfigSpec.IntValue MAX_ACTIVE;
    public static final ForgeConfigSpec.DoubleValue ROUND_DAMAGE;
    public static final ForgeConfigSpec.IntValue MELEE_SHOTS;
    public static final ForgeConfigSpec.IntValue BREACH_BLOCKS;
    public static final ForgeConfigSpec.IntValue CHARGE_BUDGET;
    public static final ForgeConfigSpec.BooleanValue MINING, DEMOLITION;
    public static final ForgeConfigSpec.BooleanValue GRENADES;
    public static final ForgeConfigSpec.IntValue GRENADE_BUDGET;
    public static final ForgeConfigSpec.DoubleValue FRAG_POWER, GAS_DAMAGE, HE_ROUND_POWER;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.comment("Initial balance values are provisional. Encounters use 25/50/75/95 percent of a Matu run.");
        ENABLED = b.define("enabled", true);
        for (int i = 0; i < 4; i++) {
            // Defaults come out as 4, 8, 12 and 16 Soldiers for stages 1 to 4, each limited to
            // 2..64.
            COUNTS[i] = b.comment("Total Soldiers in escalation " + (i + 1) + ", subject to the active cap.")
                .defineInRange("stage" + (i + 1) + "Soldiers", 4 * (i + 1), 2, 64);
            // Defaults shorten with escalation: 100, 80, 60 and 40 ticks for stages 1 to 4, each
            // limited to 20..400.
            INTERVALS[i] = b.comment("Ticks between pairs of rifts.").defineInRange("stage" + (i + 1) + "ReinforcementTicks", 100 - i * 20, 20, 400);
        }
        // The default 1500 ticks is 75 seconds at 20 ticks per second.
        FINAL_WINDOW = b.comment("Deployment window beginning at 95%, in ticks. Ends immediately on Refusal.")
            .defineInRange("finalDeploymentTicks", 1500, 40, 12000);
        MAX_ACTIVE = b.comment("Per-target cap including pending rifts; prevents overlapping deployments growing without bound.")
            .defineInRange("maxActiveSoldiers", 20, 2, 64);
        // With the default 3.0, SoldatAmmo's factors give hollow points 9 damage and tracers 8,
        // while AP stays at 10.
        ROUND_DAMAGE = b.comment("Base rifle power for hollow points (3x) and tracers (8/3x). AP is fixed at 10 damage and ignores armor.").defineInRange("roundDamage", 3.0, 0.1, 30.0);
        HE_ROUND_POWER = b.comment("Every sixth rifle round is a small HE impact burst. Entity damage only; no fire or terrain destruction.")
            .defineInRange("heRoundPower", 0.9, 0.1, 1.5);
        MELEE_SHOTS = b.comment("Emitted rounds before voluntary knife commitment. Trapped Soldiers may defend themselves earlier.").defineInRange("meleeAfterShots", 6, 0, 36);
        MINING = b.comment("Allow local pickaxe breaching, subject to mob griefing and block protection events.").define("miningEnabled", true);
        DEMOLITION = b.comment("Allow coordinated wall charges at every assault stage, subject to terrain permissions.")
            .define("demolitionEnabled", true);
        BREACH_BLOCKS = b.comment("Maximum mined blocks per encounter, including progressive tunnels; no inventory blocks, unbreakable terrain or liquids.").defineInRange("minedBlocksPerEncounter", 192, 0, 1024);
        CHARGE_BUDGET = b.comment("Maximum wall charges per encounter. Stages 1-3 use at most one; stage 4 uses this budget.")
            .defineInRange("chargesPerEncounter", 2, 0, 6);
        GRENADES = b.comment("Enable carried frag, gas and flash grenades with coordinated throws.")
            .define("grenadesEnabled", true);
        // At stage 1 the stage + 2 cap allows 3 grenades even though the default budget is 6.
        GRENADE_BUDGET = b.comment("Shared grenade limit; additionally capped at stage + 2. Each Soldier carries one grenade.")
            .defineInRange("grenadesPerEncounter", 6, 0, 16);
        FRAG_POWER = b.comment("Frag explosion strength; grenades do not destroy terrain.").defineInRange("fragPower", 1.7, 0.1, 3.0);
        GAS_DAMAGE = b.comment("Damage per second while inside connected gas cells; clouds do not pass through solid walls.")
            .defineInRange("gasDamagePerSecond", 1.0, 0.0, 6.0);
        SPEC = b.build();
    }
    private SoldatConfig() {}
}
