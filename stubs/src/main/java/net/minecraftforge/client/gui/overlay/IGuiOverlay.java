// Stand-in for net.minecraftforge.client.gui.overlay.IGuiOverlay (Forge 47): one layer of the in-game HUD, drawn
// each frame on the scaled screen.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
