/*
 * Maps progress through an encounter to milestones and reports each new one once.
 */
package net.dorvavan.doomedsoldats;

/** Milestone levels (0 to 4) reached by encounter progress. */
public final class EncounterProgress {
    private EncounterProgress() {
    }

    public static int reached(long progress, long total, long refusalBoundary) {
        if (total <= 0 || progress < 0) return 0;
        if (progress >= Math.max(1L, refusalBoundary)) return 4;
        // Three quarters of total, built from quarters so total*3 is never formed: total 10 gives
        // 6 + 1 = 7, so milestones fall at 2, 5 and 7.
        if (progress >= total / 4L * 3L + total % 4L * 3L / 4L) return 3;
        if (progress >= total / 2L) return 2;
        if (progress >= total / 4L) return 1;
        return 0;
    }

    public static int next(int observed, long previousProgress, long progress, long total,
                           long refusalBoundary) {
        int reached = reached(progress, total, refusalBoundary);
        // Returns 0 unless a higher milestone is reached without progress going backwards.
        return observed < 0 || progress < previousProgress || reached <= observed
                ? 0 : reached;
    }
}
