// Stand-in for net.minecraftforge.network.NetworkHooks (Forge 47): the spawn packet of a modded entity, which
// adds the entity on the client.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // Hands over the server entity itself, not Forge's encoded spawn data.
        return listener -> listener.handleAddEntity(entity);
    }
}
