// Stand-in for com.mojang.math.Axis (Minecraft 1.20.1): a rotation axis giving org.joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** The rotation by an angle in radians about this axis. */
    Quaternionf rotation(float radians);

    default Quaternionf m_252977_(float degrees) { return rotation(degrees * ((float) Math.PI / 180F)); }
}
