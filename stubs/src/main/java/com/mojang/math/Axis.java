// Stand-in for the host's com.mojang.math.Axis, not the real class.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis f_252495_ = a -> new Quaternionf().rotationX(-a), f_252529_ = a -> new Quaternionf().rotationX(a),
         f_252392_ = a -> new Quaternionf().rotationY(-a), f_252436_ = a -> new Quaternionf().rotationY(a),
         f_252393_ = a -> new Quaternionf().rotationZ(-a), f_252403_ = a -> new Quaternionf().rotationZ(a);

    Quaternionf m_252961_(float radians);
    default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }
    static Axis m_253057_(Vector3f axis) { return a -> new Quaternionf().rotationAxis(a, axis); }
}
