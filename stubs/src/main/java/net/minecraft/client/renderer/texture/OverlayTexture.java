// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (Minecraft 1.20.1): packed coordinates into
// the overlay texture that tints a hurt (red) or flashing (white) entity.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int f_118083_ = pack(0, 10);

    private OverlayTexture() {
    }

    /** Column for a white flash progress 0..1. */
    public static int u(float whiteProgress) { return (int) (whiteProgress * 15.0F); }

    /** Row 3 tints red (hurt), row 10 leaves the colour alone. */
    public static int v(boolean hurt) { return hurt ? 3 : 10; }

    public static int pack(int u, int v) { return u | v << 16; }

    public static int pack(float whiteProgress, boolean hurt) { return pack(u(whiteProgress), v(hurt)); }
}
