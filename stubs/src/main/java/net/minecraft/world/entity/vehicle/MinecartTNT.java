// Stand-in for net.minecraft.world.entity.vehicle.MinecartTNT (Minecraft 1.20.1): a TNT minecart; once primed
// its 80-tick fuse runs down and it explodes with power 4.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends Entity {
    private int fuse = -1;

    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    public int m_38694_() { return fuse; }

    public boolean m_38695_() { return fuse > -1; }

    public void m_38693_() { if (!m_38695_()) fuse = 80; }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.95));
        if (fuse > 0) fuse--;
        else if (fuse == 0) {
            m_146870_();
            // Power is always 4 here; vanilla adds a random bonus up to 1.5 times the horizontal
            // speed, with speed capped at 5.
            if (!m_9236_().f_46443_)
                m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return listener -> listener.handleAddEntity(this); }

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128405_("TNTFuse", fuse); }

    @Override
    protected void m_7378_(CompoundTag tag) { fuse = tag.m_128441_("TNTFuse") ? tag.m_128451_("TNTFuse") : -1; }
}
