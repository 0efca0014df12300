// Stand-in for the companion mod's net.dorvavan.doomedmatu.body.LimbData: a limb's wounds and the fragment load
// projected from them.
package net.dorvavan.doomedmatu.body;

import java.util.ArrayList;
import java.util.List;

public final class LimbData {
    private final List<WoundRecord> wounds = new ArrayList<>();
    private boolean dismembered;
    private int fragmentLoad;

    public List<WoundRecord> getWounds() { return wounds; }

    public boolean isDismembered() { return dismembered; }

    public void setDismembered(boolean value) { dismembered = value; }

    /** The fragments lodged in this limb, as last projected from its wounds. */
    public int fragmentLoad() { return fragmentLoad; }

    void setFragmentLoad(int load) { fragmentLoad = load; }
}
