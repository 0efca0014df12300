// Stand-in for net.minecraft.stats.Stats (Minecraft 1.20.1): the custom statistics the host counts.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    public static final ResourceLocation f_12935_ = new ResourceLocation("deaths");

    private Stats() {
    }
}
