// Stand-in for net.minecraft.nbt.FloatTag (Minecraft 1.20.1).
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public double value() { return value; }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public boolean equals(Object o) { return o instanceof FloatTag t && Float.compare(t.value, value) == 0; }

    @Override
    public int hashCode() { return Float.hashCode(value); }
}
