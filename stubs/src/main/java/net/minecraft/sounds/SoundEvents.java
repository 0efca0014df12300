// Stand-in for net.minecraft.sounds.SoundEvents (Minecraft 1.20.1): the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Each event is created without being registered in the sound-event registry, unlike Minecraft's
 * class.
 */
public final class SoundEvents {
    public static final SoundEvent f_11672_ = of("item.armor.equip_chain");
    public static final SoundEvent f_11677_ = of("item.armor.equip_iron");
    public static final SoundEvent f_11678_ = of("item.armor.equip_leather");
    public static final SoundEvent f_11744_ = of("block.chain.hit");
    public static final SoundEvent f_11781_ = of("item.bucket.fill");
    public static final SoundEvent f_11783_ = of("item.bucket.fill_lava");
    public static final SoundEvent f_11913_ = of("entity.generic.explode");
    public static final SoundEvent f_12011_ = of("block.iron_trapdoor.close");
    public static final SoundEvent f_12313_ = of("entity.player.attack.crit");
    public static final SoundEvent f_12317_ = of("entity.player.attack.sweep");
    public static final SoundEvent f_12384_ = of("entity.slime.attack");
    public static final SoundEvent f_12473_ = of("entity.snowball.throw");
    public static final SoundEvent f_12523_ = of("block.tripwire.click_off");
    public static final SoundEvent f_144242_ = of("block.amethyst_block.break");
    public static final SoundEvent STONE_BREAK = of("block.stone.break");
    public static final SoundEvent STONE_PLACE = of("block.stone.place");
    public static final SoundEvent STONE_HIT = of("block.stone.hit");

    private SoundEvents() {
    }

    private static SoundEvent of(String path) { return SoundEvent.m_262824_(new ResourceLocation(path)); }
}
