// Stand-in for net.minecraft.network.Connection (Minecraft 1.20.1): a player's link, open until closed.
package net.minecraft.network;

public class Connection {
    private boolean connected = true;

    public boolean m_129536_() { return connected; }

    public void disconnect() { connected = false; }
}
