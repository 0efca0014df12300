// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.20.1): the client singleton: its level and player
// (null until a game is joined), options, font, assets, sounds and pause state.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    private final ResourceManager resourceManager = new ResourceManager("assets");
    private final SoundManager soundManager = new SoundManager(f_91066_);
    private boolean paused;

    private Minecraft() {
    }

    /** The client; one with no level until a game is joined. */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** A fresh client (default options, no sounds), replacing the one before. */
    public static synchronized Minecraft reset() {
        instance = new Minecraft();
        return instance;
    }

    public ResourceManager m_91098_() { return resourceManager; }

    public SoundManager m_91106_() { return soundManager; }

    public boolean m_91104_() { return paused; }

    public void setPaused(boolean value) { paused = value; }
}
