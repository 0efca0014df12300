// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (Minecraft 1.20.1): data attached to a block.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
