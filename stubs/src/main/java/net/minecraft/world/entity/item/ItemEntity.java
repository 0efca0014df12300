// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft 1.20.1): a dropped item stack that falls
// and lies on the ground.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.VanillaTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(VanillaTypes.ITEM, level);
        m_6034_(x, y, z);
        item = stack;
        m_20334_(level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
    }

    public ItemStack m_32055_() { return item; }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        // Ground friction is always 0.6 here; vanilla uses the block below's friction.
        double friction = m_20096_() ? 0.6 * 0.98 : 0.98;
        m_20256_(m_20184_().m_82542_(friction, 0.98, friction));
        if (f_19797_ >= 6000) m_146870_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return listener -> listener.handleAddEntity(this); }

    /**
     * Saved as an id string plus top-level Count; vanilla nests the whole stack under Item.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Item", item.m_41720_().id().toString());
        tag.m_128405_("Count", item.m_41613_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        Item type = net.minecraft.world.item.Items.byId(new ResourceLocation(tag.m_128461_("Item")));
        item = type == null ? ItemStack.f_41583_ : new ItemStack(type, tag.m_128451_("Count"));
    }
}
