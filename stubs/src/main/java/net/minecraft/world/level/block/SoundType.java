// Stand-in for net.minecraft.world.level.block.SoundType (Minecraft 1.20.1): a block's sounds.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Holds only break, place and hit sounds, without vanilla's volume, pitch, step or fall sounds.
 */
public record SoundType(SoundEvent breakSound, SoundEvent placeSound, SoundEvent hitSound) {
    public static final SoundType STONE = of("stone");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType WOOD = of("wood");
    public static final SoundType LADDER = of("ladder");
    public static final SoundType EMPTY = of("empty");

    private static SoundType of(String name) {
        return new SoundType(SoundEvent.m_262824_(new ResourceLocation("block." + name + ".break")),
                SoundEvent.m_262824_(new ResourceLocation("block." + name + ".place")),
                SoundEvent.m_262824_(new ResourceLocation("block." + name + ".hit")));
    }

    public SoundEvent m_56777_() { return placeSound; }

    public SoundEvent m_56778_() { return hitSound; }
}
