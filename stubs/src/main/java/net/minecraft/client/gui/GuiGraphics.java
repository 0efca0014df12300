// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.20.1): the screen a frame's GUI is drawn on;
// keeps, in drawing order, the rectangles filled and the texts drawn (resolved to their shown string).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<Element> elements = new ArrayList<>();

    public sealed interface Element permits Fill, Text {
    }

    /** A filled rectangle from (x1, y1) to (x2, y2) exclusive, in ARGB. */
    public record Fill(int x1, int y1, int x2, int y2, int color) implements Element {
    }

    /** A text drawn with its top-left corner at (x, y). */
    public record Text(String text, int x, int y, int color, boolean shadow) implements Element {
    }

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        elements.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    /** Draws the text's shown string; answers the x after it (one more with a shadow), as vanilla does. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String shown = text.getString();
        elements.add(new Text(shown, x, y, color, shadow));
        return x + font.width(shown) + (shadow ? 1 : 0);
    }

    public List<Element> elements() { return List.copyOf(elements); }

    public List<Fill> fills() {
        return elements.stream().filter(Fill.class::isInstance).map(Fill.class::cast).toList();
    }

    public List<Text> texts() {
        return elements.stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
    }
}
