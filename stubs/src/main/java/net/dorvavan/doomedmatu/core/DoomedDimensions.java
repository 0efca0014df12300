// Stand-in for the companion mod's net.dorvavan.doomedmatu.core.DoomedDimensions: the dimensions in which the
// companion suspends its body simulation.
package net.dorvavan.doomedmatu.core;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DoomedDimensions {
    private static final Set<ResourceKey<Level>> SUSPENDED = new HashSet<>();

    private DoomedDimensions() {
    }

    public static boolean bodySimSuspended(Level level) { return SUSPENDED.contains(level.m_46472_()); }

    public static void setSuspended(ResourceKey<Level> dimension, boolean suspended) {
        if (suspended) SUSPENDED.add(dimension);
        else SUSPENDED.remove(dimension);
    }
}
