// Stand-in for net.minecraft.world.level.material.Fluids (Minecraft 1.20.1): empty, water and lava.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Items;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", Set.of());
    /**
     * Covers flowing water too, where vanilla has a separate fluid for flowing water.
     */
    public static final FlowingFluid f_76193_ = new FlowingFluid("water", Set.of(FluidTags.f_13131_), () -> Items.f_42447_);
    public static final FlowingFluid f_76195_ = new FlowingFluid("lava", Set.of(FluidTags.f_13132_), () -> Items.f_42448_);

    private Fluids() {
    }
}
