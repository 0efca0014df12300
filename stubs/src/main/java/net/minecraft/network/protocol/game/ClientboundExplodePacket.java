// Stand-in for net.minecraft.network.protocol.game.ClientboundExplodePacket (Minecraft 1.20.1): tells a client
// an explosion happened, which blocks it removed and the knockback it gave that player.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ClientboundExplodePacket(double x, double y, double z, float power, List<BlockPos> toBlow,
                                       Vec3 knockback) implements Packet<ClientGamePacketListener> {
    public ClientboundExplodePacket {
        toBlow = List.copyOf(toBlow);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleExplosion(this); }
}
