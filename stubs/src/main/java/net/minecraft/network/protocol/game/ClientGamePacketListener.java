// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft 1.20.1): the client's
// handler of play packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleExplosion(ClientboundExplodePacket packet);

    void handleCustomPayload(net.minecraftforge.network.simple.SimpleChannel channel, byte[] data);

    void handleAddEntity(net.minecraft.world.entity.Entity entity);
}
