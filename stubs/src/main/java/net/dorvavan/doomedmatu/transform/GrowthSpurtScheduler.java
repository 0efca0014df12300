// Stand-in for the companion mod's net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler: the length of a run
// and the progress at which the Refusal begins (95%).
package net.dorvavan.doomedmatu.transform;

public final class GrowthSpurtScheduler {
    private static final long MAX_PROGRESS_TICKS = 120_000L;

    private GrowthSpurtScheduler() {
    }

    public static long maxProgressTicks() { return MAX_PROGRESS_TICKS; }

    public static long refusalProgressTicks() { return MAX_PROGRESS_TICKS * 95 / 100; }
}
