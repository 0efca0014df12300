// Stand-in for net.minecraft.world.item.Item (Minecraft 1.20.1): a kind of item; a tool mines its own kind of
// block at its speed and harvests blocks up to its tier.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class Item {
    private final ResourceLocation id;
    private final Block.Tool tool;
    private final float speed;
    private final int tier;

    public Item(String id) {
        this(id, Block.Tool.NONE, 1.0F, -1);
    }

    public Item(String id, Block.Tool tool, float speed, int tier) {
        this.id = new ResourceLocation(id);
        this.tool = tool;
        this.speed = speed;
        this.tier = tier;
    }

    public ResourceLocation id() { return id; }

    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return tool != Block.Tool.NONE && state.m_60734_().tool() == tool ? speed : 1.0F;
    }

    /**
     * Vanilla decides this by block tags; here the block's own tool and tier decide.
     */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        Block block = state.m_60734_();
        return tool != Block.Tool.NONE && block.tool() == tool && tier >= block.tier();
    }

    @Override
    public String toString() { return id.toString(); }
}
