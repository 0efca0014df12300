// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.20.1): the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid fluid;
    private final boolean source;
    private final int amount;

    FluidState(Fluid fluid, boolean source, int amount) {
        this.fluid = fluid;
        this.source = source;
        this.amount = amount;
    }

    public boolean m_76178_() { return fluid == Fluids.EMPTY; }

    public boolean m_76170_() { return source && !m_76178_(); }

    public int m_76186_() { return m_76178_() ? 0 : amount; }

    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.is(tag); }

    /** The fluid's surface as a shape: its height is amount / 9 of the block. */
    public VoxelShape shape() {
        // Vanilla gives a full block under the same fluid.
        return m_76178_() ? Shapes.m_83040_() : Shapes.m_83048_(0, 0, 0, 1, m_76186_() / 9.0, 1);
    }

    @Override
    public String toString() { return fluid + (source ? "[source]" : "[" + amount + "]"); }
}
