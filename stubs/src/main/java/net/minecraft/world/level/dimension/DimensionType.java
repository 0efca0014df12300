// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft 1.20.1): a dimension's fixed traits.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_, boolean hasCeiling, int minY, int height) {
    public boolean f_223549_() { return f_223549_; }
}
