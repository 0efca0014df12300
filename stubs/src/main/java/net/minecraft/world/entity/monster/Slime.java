// Stand-in for net.minecraft.world.entity.monster.Slime (Minecraft 1.20.1): a hostile mob of a size; bigger
// slimes are stronger.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public int m_33632_() { return size; }

    /**
     * Unlike vanilla, size is not clamped to 1 to 127, and speed, experience and hitbox ignore it.
     */
    public void m_7839_(int newSize, boolean heal) {
        size = newSize;
        m_21051_(Attributes.f_22276_).m_22100_(newSize * newSize);
        m_21051_(Attributes.f_22281_).m_22100_(newSize);
        if (heal) m_21153_(m_21233_());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Size", size - 1);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_7839_(tag.m_128451_("Size") + 1, false);
    }
}
