// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.20.1): an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Any mix of tag types is accepted here; vanilla throws on adding a tag of another type.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.m_6426_());
        return copy;
    }
}
