// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.20.1): a player's
// server-side connection. Packets sent are kept, and go to the client listener the host attached, or wait for one.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_ = new Connection();
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<Packet<?>> waiting = new ArrayList<>();
    private ClientGamePacketListener client;

    public void attach(ClientGamePacketListener client) { this.client = client; }

    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        if (!f_9742_.m_129536_()) return;
        sent.add(packet);
        // Handled at once here; the game sends it over the network.
        if (client != null) ((Packet<ClientGamePacketListener>) packet).m_5797_(client);
        else waiting.add(packet);
    }

    public List<Packet<?>> sent() { return sent; }

    /** The packets sent while no client was attached, handed over once. */
    public List<Packet<?>> takeWaiting() {
        List<Packet<?>> taken = List.copyOf(waiting);
        waiting.clear();
        return taken;
    }
}
