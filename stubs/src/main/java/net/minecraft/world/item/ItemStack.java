// Stand-in for net.minecraft.world.item.ItemStack (Minecraft 1.20.1): a count of one item.
package net.minecraft.world.item;

import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);
    private final Item item;
    /**
     * The count cannot change after construction here; vanilla stacks grow and shrink.
     */
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() { return item; }

    public int m_41613_() { return count; }

    public boolean m_41619_() { return item == Items.f_41852_ || count <= 0; }

    public float m_41691_(BlockState state) { return item.m_8102_(this, state); }

    public boolean m_41735_(BlockState state) { return item.isCorrectToolForDrops(state); }

    @Override
    public String toString() { return count + " " + item; }
}
