// Stand-in for net.minecraft.world.effect.MobEffectCategory (Minecraft 1.20.1).
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
