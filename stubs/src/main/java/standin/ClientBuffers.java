// The stand-in host's vertex buffers for one drawing: hands out one buffer per render type and records every
// vertex written to it (checked complete for the type's vertex format, as vanilla's buffer builder checks),
// grouped in quads of four.
package standin;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class ClientBuffers implements MultiBufferSource {
    private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();

    /** One vertex as written: position (camera-relative blocks), colour 0..255, texture uv, overlay, light, normal. */
    public record Vertex(float x, float y, float z, int red, int green, int blue, int alpha, float u, float v, int overlay,
                         int light, float nx, float ny, float nz) {
    }

    /** Four vertices drawn as one face. */
    public record Quad(RenderType type, List<Vertex> vertices) {
        public Vertex vertex(int index) { return vertices.get(index); }
    }

    /**
     * Each render type keeps one recorder for the whole drawing, and nothing is ended or flushed,
     * unlike vanilla's buffer source, which ends the previous type's batch when another type is
     * asked for.
     */
    @Override
    public VertexConsumer m_6299_(RenderType type) { return buffers.computeIfAbsent(type, Recorder::new); }

    /** The render types drawn with, in the order first asked for. */
    public Set<RenderType> renderTypes() { return java.util.Collections.unmodifiableSet(buffers.keySet()); }

    public List<Vertex> vertices(RenderType type) {
        Recorder recorder = buffers.get(type);
        return recorder == null ? List.of() : List.copyOf(recorder.vertices);
    }

    public List<Quad> quads(RenderType type) {
        Recorder recorder = buffers.get(type);
        return recorder == null ? List.of() : recorder.quads();
    }

    /** The quads of every render type with the name (e.g. "eyes", "entity_translucent_emissive"). */
    public List<Quad> quads(String renderTypeName) {
        List<Quad> out = new ArrayList<>();
        for (Recorder recorder : buffers.values()) if (recorder.type.name().equals(renderTypeName)) out.addAll(recorder.quads());
        return out;
    }

    public List<Quad> quads() {
        List<Quad> out = new ArrayList<>();
        for (Recorder recorder : buffers.values()) out.addAll(recorder.quads());
        return out;
    }

    public int vertexCount() {
        int count = 0;
        for (Recorder recorder : buffers.values()) count += recorder.vertices.size();
        return count;
    }

    public boolean isEmpty() { return vertexCount() == 0; }

    private static final class Recorder implements VertexConsumer {
        private final RenderType type;
        private final List<Vertex> vertices = new ArrayList<>();
        private final Set<RenderType.Element> written = EnumSet.noneOf(RenderType.Element.class);
        private float x, y, z, u, v, nx, ny, nz;
        private int red, green, blue, alpha, overlay, light;

        Recorder(RenderType type) {
            this.type = type;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            written.add(RenderType.Element.POSITION);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            written.add(RenderType.Element.COLOR);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            written.add(RenderType.Element.UV0);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            overlay = u & 0xFFFF | v << 16;
            written.add(RenderType.Element.UV1);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            light = u & 0xFFFF | v << 16;
            written.add(RenderType.Element.UV2);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            written.add(RenderType.Element.NORMAL);
            return this;
        }

        @Override
        public void m_5752_() {
            if (!written.containsAll(type.format())) {
                Set<RenderType.Element> missing = EnumSet.copyOf(type.format());
                missing.removeAll(written);
                throw new IllegalStateException("Missing elements in vertex for " + type + ": " + missing);
            }
            vertices.add(new Vertex(x, y, z, red, green, blue, alpha, u, v, overlay, light, nx, ny, nz));
            written.clear();
        }

        List<Quad> quads() {
            List<Quad> out = new ArrayList<>();
            for (int i = 0; i + 4 <= vertices.size(); i += 4) out.add(new Quad(type, List.copyOf(vertices.subList(i, i + 4))));
            return out;
        }
    }
}
