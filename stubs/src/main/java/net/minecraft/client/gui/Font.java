// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.20.1): the default font, every character advancing 6
// pixels (a 5-pixel glyph and 1 of spacing) on lines 9 pixels high; draws glyphs from the ASCII sheet.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class Font {
    public static final ResourceLocation ASCII = new ResourceLocation("minecraft", "textures/font/ascii.png");
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int m_92852_(FormattedText text) { return width(text.getString()); }

    /**
     * Every character is 6 wide here. Vanilla takes each glyph's own advance.
     */
    public int width(String text) { return ADVANCE * text.codePointCount(0, text.length()); }

    /**
     * Draws each non-space character as one quad from its 8x8 cell of the 16x16 ASCII sheet (others as '?'),
     * an alpha of 0 meaning opaque as vanilla reads it; answers the x after the text.
     */
    public float drawInBatch(String text, float x, float y, int color, Matrix4f matrix, MultiBufferSource buffers, int light) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        VertexConsumer out = buffers.m_6299_(RenderType.text(ASCII));
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (c != ' ') {
                int cell = c < 256 ? c : '?';
                float u0 = (cell % 16) / 16.0F, v0 = (cell / 16) / 16.0F, u1 = u0 + 5.0F / 128.0F, v1 = v0 + 8.0F / 128.0F;
                out.m_252986_(matrix, x, y, 0.0F).m_6122_(r, g, b, a).m_7421_(u0, v0).m_85969_(light).m_5752_();
                out.m_252986_(matrix, x, y + 8.0F, 0.0F).m_6122_(r, g, b, a).m_7421_(u0, v1).m_85969_(light).m_5752_();
                out.m_252986_(matrix, x + 5.0F, y + 8.0F, 0.0F).m_6122_(r, g, b, a).m_7421_(u1, v1).m_85969_(light).m_5752_();
                out.m_252986_(matrix, x + 5.0F, y, 0.0F).m_6122_(r, g, b, a).m_7421_(u1, v0).m_85969_(light).m_5752_();
            }
            x += ADVANCE;
        }
        return x;
    }
}
