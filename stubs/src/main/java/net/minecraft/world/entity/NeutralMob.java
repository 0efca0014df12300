// Stand-in for net.minecraft.world.entity.NeutralMob (Minecraft 1.20.1): marks a mob that only fights back.
package net.minecraft.world.entity;

/**
 * Empty, unlike vanilla's, which declares anger methods.
 */
public interface NeutralMob {
}
