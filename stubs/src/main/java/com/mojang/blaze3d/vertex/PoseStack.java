// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft 1.20.1): a stack of poses, each a position
// matrix and its normal matrix (org.joml), moved by translate, scale and rotate as vanilla moves them.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    public void m_252880_(float x, float y, float z) { poses.getLast().pose.translate(x, y, z); }

    /** Scales the pose; the normal matrix takes the inverse scale, normalised, as vanilla keeps it. */
    public void m_85841_(float x, float y, float z) {
        Pose pose = poses.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) pose.normal.scale(-1.0F);
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float k = (float) (1.0 / Math.cbrt(ix * iy * iz));
        pose.normal.scale(k * ix, k * iy, k * iz);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose pose = poses.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void m_85836_() {
        Pose pose = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(pose.pose), new Matrix3f(pose.normal)));
    }

    /**
     * Popping the only pose throws here. Vanilla removes it, and the next use of the empty stack
     * fails instead.
     */
    public void m_85849_() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow: pop without push");
        poses.removeLast();
    }

    public Pose m_85850_() { return poses.getLast(); }

    /** Whether only the first pose is left (every push was popped). */
    public boolean clear() { return poses.size() == 1; }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return pose; }

        public Matrix3f m_252943_() { return normal; }
    }
}
