// Stand-in for net.minecraft.nbt.NumericTag (Minecraft 1.20.1): a number tag, as list elements hold them.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract double value();
}
