// Stand-in for net.minecraft.nbt.DoubleTag (Minecraft 1.20.1): a number tag, as the position, motion and rotation
// lists of an entity's save hold them.
package net.minecraft.nbt;

public final class DoubleTag implements Tag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    public double value() { return value; }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public boolean equals(Object o) { return o instanceof DoubleTag t && Double.compare(t.value, value) == 0; }

    @Override
    public int hashCode() { return Double.hashCode(value); }
}
