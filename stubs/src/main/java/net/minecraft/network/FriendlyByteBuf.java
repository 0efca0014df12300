// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft 1.20.1): a growable byte buffer.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int readIndex;

    public FriendlyByteBuf() {
    }

    /**
     * Reads come only from this array; written bytes are never readable from the same object,
     * unlike Minecraft's buffer.
     */
    public FriendlyByteBuf(byte[] data) {
        in = data;
    }

    public byte[] bytes() { return out.toByteArray(); }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            if (in == null || readIndex >= in.length) throw new IndexOutOfBoundsException("VarInt past end of buffer");
            b = in[readIndex++];
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }
}
