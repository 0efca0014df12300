// Stand-in for net.minecraft.world.level.LevelReader (Minecraft 1.20.1): a readable world.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
