// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft 1.20.1): a shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() { return boxes.isEmpty(); }

    /**
     * This list is unmodifiable here; vanilla builds a fresh mutable list on each call.
     */
    public List<AABB> m_83299_() { return boxes; }

    public VoxelShape m_83216_(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) moved.add(box.m_82386_(dx, dy, dz));
        return new VoxelShape(moved);
    }
}
