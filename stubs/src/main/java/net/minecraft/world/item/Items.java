// Stand-in for net.minecraft.world.item.Items (Minecraft 1.20.1): the items the mod and the host's blocks use.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item f_41852_ = new Item("air");
    public static final Item f_42395_ = new Item("netherite_pickaxe", Block.Tool.PICKAXE, 9.0F, 4);
    public static final Item f_42446_ = new Item("bucket");
    public static final Item f_42447_ = new Item("water_bucket");
    public static final Item f_42448_ = new Item("lava_bucket");
    public static final Item f_42594_ = block(Blocks.f_50652_);
    public static final Item f_42329_ = block(Blocks.f_50493_);
    public static final Item f_42647_ = block(Blocks.f_50705_);
    public static final Item f_41999_ = block(Blocks.f_50080_);
    public static final Item f_42146_ = block(Blocks.f_50155_);
    public static final Item f_42009_ = block(Blocks.f_50087_);

    static {
        Blocks.f_50069_.setItem(f_42594_);
    }

    private Items() {
    }

    /**
     * An unknown id gives null here; vanilla's item registry gives air.
     */
    public static Item byId(net.minecraft.resources.ResourceLocation id) {
        for (var field : Items.class.getFields())
            try {
                if (field.get(null) instanceof Item item && item.id().equals(id)) return item;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        return null;
    }

    /** Loads this class, which binds each block to its item. */
    public static void bind() {
    }

    /**
     * Gives a plain Item named by the block id's path; vanilla registers a BlockItem.
     */
    private static Item block(Block block) {
        Item item = new Item(block.id().m_135815_());
        block.setItem(item);
        return item;
    }
}
