// Stand-in for net.minecraft.nbt.Tag (Minecraft 1.20.1): a named-binary-tag value.
package net.minecraft.nbt;

public interface Tag {
    Tag m_6426_();
}
