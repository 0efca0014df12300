// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft 1.20.1): a status effect with its category
// and colour.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

}
