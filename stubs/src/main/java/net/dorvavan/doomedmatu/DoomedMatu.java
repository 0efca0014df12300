// Stand-in for the companion mod doomedmatu's main class, which the host loads beside doomedsoldats.
package net.dorvavan.doomedmatu;

import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(DoomedMatu.ID)
public final class DoomedMatu {
    public static final String ID = "doomedmatu";

    public DoomedMatu() {
        MinecraftForge.EVENT_BUS.register(DoomedCapability.class);
    }
}
