/*
 * Pins the pure rules to fixed numbers: which quarter milestone a progress count reaches against a
 * maximum and a refusal point, when a change in progress yields a new milestone, the order a
 * magazine chambers rounds as its count falls, and each round's damage from a base of 3.
 */
package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The pure rules the incursion and the rifle rest on. */
class RulesTest {
    @Test
    void milestonesAtQuartersAndRefusal() {
        assertEquals(0, EncounterProgress.reached(24, 100, 95));
        assertEquals(1, EncounterProgress.reached(25, 100, 95));
        assertEquals(2, EncounterProgress.reached(50, 100, 95));
        assertEquals(3, EncounterProgress.reached(75, 100, 95));
        assertEquals(4, EncounterProgress.reached(95, 100, 95));
        // With a maximum of 10, a progress of 7 is past three quarters (7.5 would be needed only
        // for 75 of 100), and the refusal point of 10 is not reached, so the result is 3.
        assertEquals(3, EncounterProgress.reached(7, 10, 10));
        // A zero maximum gives milestone 0 whatever the progress.
        assertEquals(0, EncounterProgress.reached(50, 0, 95));
    }

    @Test
    void nextMilestoneOnlyWhenRisingPastTheObservedOne() {
        assertEquals(1, EncounterProgress.next(0, 24, 25, 100, 95));
        // Rising from 25 to 26 crosses nothing new, because milestone 1 is already the observed
        // one.
        assertEquals(0, EncounterProgress.next(1, 25, 26, 100, 95));
        assertEquals(0, EncounterProgress.next(-1, 0, 60, 100, 95));
        assertEquals(0, EncounterProgress.next(0, 60, 55, 100, 95));
        assertEquals(4, EncounterProgress.next(2, 90, 96, 100, 95));
    }

    @Test
    void magazineChambersApHollowApTracerApHe() {
        List<SoldatAmmo> rounds = new ArrayList<>();
        // Counts 18 down to 7 give twelve rounds: every even count chambers AP, and the odd counts
        // cycle hollow point, tracer, HE.
        for (int left = 18; left > 6; left--) rounds.add(SoldatAmmo.chamber(left));
        assertEquals(List.of(SoldatAmmo.AP, SoldatAmmo.HOLLOW_POINT, SoldatAmmo.AP, SoldatAmmo.TRACER, SoldatAmmo.AP,
                SoldatAmmo.HE, SoldatAmmo.AP, SoldatAmmo.HOLLOW_POINT, SoldatAmmo.AP, SoldatAmmo.TRACER, SoldatAmmo.AP,
                SoldatAmmo.HE), rounds);
        assertEquals(10f, SoldatAmmo.AP.damage(3f));
        assertEquals(9f, SoldatAmmo.HOLLOW_POINT.damage(3f));
        assertEquals(8f, SoldatAmmo.TRACER.damage(3f), 1e-6);
        // An unknown id such as 99 falls back to AP.
        assertEquals(SoldatAmmo.AP, SoldatAmmo.fromId(99));
    }
}
