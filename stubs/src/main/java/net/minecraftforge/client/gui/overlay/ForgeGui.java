// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (Forge 47): the in-game HUD that draws the
// registered overlays.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;

public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() { return minecraft; }
}
