// Stand-in for net.minecraft.client.model.geom.ModelPart (Minecraft 1.20.1): a baked part of a model: its cubes,
// named children, pivot, rotation, scale and visibility; render() draws each cube as six quads.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = children;
    }

    public void setInitialPose(PartPose pose) { initialPose = pose; }

    /** Restores the initial pose (and scale 1). */
    public void m_233569_() { loadPose(initialPose); }

    /**
     * Unlike vanilla, whose loadPose sets only the pivot and rotation and keeps the part's scale,
     * this stub's loadPose also puts the scale back to 1 on all three axes, so any pose loaded
     * here drops a scale set before it.
     */
    public void loadPose(PartPose pose) {
        f_104200_ = pose.x();
        f_104201_ = pose.y();
        f_104202_ = pose.z();
        f_104203_ = pose.xRot();
        f_104204_ = pose.yRot();
        f_104205_ = pose.zRot();
        f_233553_ = 1.0F;
        f_233554_ = 1.0F;
        f_233555_ = 1.0F;
    }

    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    /** This part and every part below it. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** Moves to the pivot (pixels / 16), rotates by zRot, yRot, xRot, and scales when not 1. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F)
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    public void m_104301_(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Draws the visible part and its children; a hidden part hides its children too. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue,
                       float alpha) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        for (Cube cube : cubes) cube.compile(pose.m_85850_(), buffer, light, overlay, red, green, blue, alpha);
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, red, green, blue, alpha);
        pose.m_85849_();
    }

    /** A box of six textured faces, laid out on the texture as vanilla's box UV. */
    public static final class Cube {
        private final Polygon[] polygons;
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float growX,
                    float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + width;
            maxY = y + height;
            maxZ = z + depth;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            x -= growX;
            y -= growY;
            z -= growZ;
            if (mirror) {
                float swap = x1;
                x1 = x;
                x = swap;
            }
            Vertex v7 = new Vertex(x, y, z, 0.0F, 0.0F);
            Vertex v0 = new Vertex(x1, y, z, 0.0F, 8.0F);
            Vertex v1 = new Vertex(x1, y1, z, 8.0F, 8.0F);
            Vertex v2 = new Vertex(x, y1, z, 8.0F, 0.0F);
            Vertex v3 = new Vertex(x, y, z1, 0.0F, 0.0F);
            Vertex v4 = new Vertex(x1, y, z1, 0.0F, 8.0F);
            Vertex v5 = new Vertex(x1, y1, z1, 8.0F, 8.0F);
            Vertex v6 = new Vertex(x, y1, z1, 8.0F, 0.0F);
            float u0 = texU, u1 = texU + depth, u2 = texU + depth + width, u3 = texU + depth + width + width;
            float u4 = texU + depth + width + depth, u5 = texU + depth + width + depth + width;
            float t0 = texV, t1 = texV + depth, t2 = texV + depth + height;
            polygons = new Polygon[]{
                    new Polygon(new Vertex[]{v4, v3, v7, v0}, u1, t0, u2, t1, texWidth, texHeight, mirror, 0, -1, 0),
                    new Polygon(new Vertex[]{v1, v2, v6, v5}, u2, t1, u3, t0, texWidth, texHeight, mirror, 0, 1, 0),
                    new Polygon(new Vertex[]{v7, v3, v6, v2}, u0, t1, u1, t2, texWidth, texHeight, mirror, -1, 0, 0),
                    new Polygon(new Vertex[]{v0, v7, v2, v1}, u1, t1, u2, t2, texWidth, texHeight, mirror, 0, 0, -1),
                    new Polygon(new Vertex[]{v4, v0, v1, v5}, u2, t1, u4, t2, texWidth, texHeight, mirror, 1, 0, 0),
                    new Polygon(new Vertex[]{v3, v4, v5, v6}, u4, t1, u5, t2, texWidth, texHeight, mirror, 0, 0, 1)};
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, float red, float green,
                            float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normals = pose.m_252943_();
            for (Polygon polygon : polygons) {
                Vector3f n = normals.transform(new Vector3f(polygon.normal));
                for (Vertex vertex : polygon.vertices) {
                    Vector4f p = matrix.transform(new Vector4f(vertex.x / 16.0F, vertex.y / 16.0F, vertex.z / 16.0F, 1.0F));
                    buffer.m_5954_(p.x(), p.y(), p.z(), red, green, blue, alpha, vertex.u, vertex.v, overlay, light,
                            n.x(), n.y(), n.z());
                }
            }
        }
    }

    /** One face of a cube: four corners and the face normal. */
    public static final class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        Polygon(Vertex[] corners, float u0, float v0, float u1, float v1, float texWidth, float texHeight, boolean mirror,
                float nx, float ny, float nz) {
            vertices = corners;
            corners[0] = corners[0].remap(u1 / texWidth, v0 / texHeight);
            corners[1] = corners[1].remap(u0 / texWidth, v0 / texHeight);
            corners[2] = corners[2].remap(u0 / texWidth, v1 / texHeight);
            corners[3] = corners[3].remap(u1 / texWidth, v1 / texHeight);
            if (mirror) {
                for (int i = 0, j = corners.length - 1; i < j; i++, j--) {
                    Vertex swap = corners[i];
                    corners[i] = corners[j];
                    corners[j] = swap;
                }
            }
            normal = new Vector3f(mirror ? -nx : nx, ny, nz);
        }
    }

    /** A corner in model pixels with its texture coordinates (0..1). */
    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float newU, float newV) { return new Vertex(x, y, z, newU, newV); }
    }
}
