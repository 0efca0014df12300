/*
 * Harmful mob effect type whose only setting is its colour.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class SoldatStatus extends MobEffect {
    public SoldatStatus(int color) { super(MobEffectCategory.HARMFUL, color); }
}
