// Stand-in for the companion mod's net.dorvavan.doomedmatu.body.WoundLedgerService: recomputes a limb's derived
// state from its wounds.
package net.dorvavan.doomedmatu.body;

public final class WoundLedgerService {
    private WoundLedgerService() {
    }

    public static void applyProjection(LimbData limb) {
        int load = 0;
        for (WoundRecord wound : limb.getWounds())
            if (wound.foreignBody() == ForeignBodyKind.FRAGMENT) load += wound.foreignBodyCount();
        limb.setFragmentLoad(load);
    }
}
