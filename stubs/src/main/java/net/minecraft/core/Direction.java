// Stand-in for net.minecraft.core.Direction (Minecraft 1.20.1): the six block faces.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_122429_() { return x; }

    public int m_122430_() { return y; }

    public int m_122431_() { return z; }

    public Vec3i m_122436_() { return new Vec3i(x, y, z); }

    public int m_122411_() { return ordinal(); }

    /**
     * Negative indices wrap here, so -1 gives EAST, while Minecraft takes the absolute remainder
     * and gives UP for -1.
     */
    public static Direction m_122376_(int index) { return values()[Math.floorMod(index, 6)]; }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** Horizontal facing as a yaw angle in degrees: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        // UP and DOWN give 0 here, while Minecraft gives 270 for them.
        return switch (this) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
    }

    public static Direction m_122366_(double dx, double dy, double dz) {
        return m_122372_((float) dx, (float) dy, (float) dz);
    }

    public static Direction m_122372_(float dx, float dy, float dz) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = dx * d.x + dy * d.y + dz * d.z;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
