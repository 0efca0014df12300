// Stand-in for net.minecraftforge.common.util.INBTSerializable (Forge 47): data that writes itself to a tag
// and reads itself back, as capability data saved under an entity's "ForgeCaps" does.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
