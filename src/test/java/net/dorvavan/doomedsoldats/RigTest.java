package net.dorvavan.doomedsoldats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The clip timing every soldier action runs on: event ticks, clip lengths and keyframe blending of the packaged rig. */
class RigTest {
    @Test
    void eventsFallOnTheirTicksAndTracksBlendBetweenKeys() {
        SoldatRig.Data rig = SoldatRig.get();
        // 0.15 s is 3.0000001 ticks in floats: the events of knife contact and kick must not slip a tick.
        assertEquals(3, rig.clip("slash_left").eventTick("hit"));
        assertEquals(3, rig.clip("stab").eventTick("hit"));
        assertEquals(5, rig.clip("kick").eventTick("kick"));
        assertEquals(1, rig.clip("shoot").eventTick("shot"));
        // -1 marks an event the clip does not have.
        assertEquals(-1, rig.clip("shoot").eventTick("kick"));
        assertEquals(5, rig.clip("shoot").ticks());
        assertEquals(60, rig.clip("reload").ticks());
        SoldatRig.Track arm = rig.clip("slash_left").tracks().get("right_arm").get("rotation");
        // 0.2 falls between two keys, so the value is blended from both.
        assertEquals(-27.5F, arm.value(0.2F, 1), 1e-4);
        // Times before the first key or after the last hold at the end key's value.
        assertEquals(45.0F, arm.value(-1.0F, 1));
        assertEquals(-10.0F, arm.value(9.0F, 1));
        assertEquals(0.5F, rig.clip("aim").time(2.5F), 1e-6);
        assertEquals(0.25F, rig.clip("shoot").time(3.0F));
    }
}
