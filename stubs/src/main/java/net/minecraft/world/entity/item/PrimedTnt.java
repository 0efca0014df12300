// Stand-in for net.minecraft.world.entity.item.PrimedTnt (Minecraft 1.20.1): lit TNT that falls and explodes
// with power 4 when its fuse runs out.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.VanillaTypes;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /**
     * No launch motion is set here; vanilla gives new TNT a small random sideways push and an
     * upward speed of 0.2.
     */
    public PrimedTnt(Level level, double x, double y, double z) {
        this(VanillaTypes.TNT, level);
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
    }

    public int m_32100_() { return fuse; }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        if (m_20096_()) m_20256_(m_20184_().m_82542_(0.7, -0.5, 0.7));
        if (--fuse <= 0) {
            m_146870_();
            if (!m_9236_().f_46443_)
                m_9236_().m_254849_(this, m_20185_(), m_20186_() + m_20206_() / 16.0, m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return listener -> listener.handleAddEntity(this); }

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128376_("Fuse", (short) fuse); }

    @Override
    protected void m_7378_(CompoundTag tag) { fuse = tag.m_128451_("Fuse"); }
}
