// Stand-in for Synaxis's WeldAxisFrame: a right-handed frame at a weld, in body B's model space. Its
// axis is the hinge or slider axis of a joint; offsets are given along (axis, up, axis x up).
package com.verr1.synaxis.compat.sableblueprint.weld;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WeldAxisFrame(Vector3dc axis, Vector3dc up) {
    public WeldAxisFrame {
        Vector3d a = axis.lengthSquared() > 1.0E-12 ? new Vector3d(axis).normalize() : new Vector3d(1, 0, 0);
        // Up is made perpendicular to the axis; a parallel up is replaced by any perpendicular.
        Vector3d u = new Vector3d(up).sub(new Vector3d(a).mul(a.dot(up)));
        if (u.lengthSquared() < 1.0E-12) u = a.orthogonalize(Math.abs(a.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0), new Vector3d());
        axis = a;
        up = u.normalize();
    }

    /** A frame whose axis is given in body A's model space, for B held at {@code relative} to A. */
    public static WeldAxisFrame fromBase(Vector3dc axisInA, Quaterniondc relative) {
        Vector3d axisInB = relative.transformInverse(new Vector3d(axisInA));
        return new WeldAxisFrame(axisInB, new Vector3d(0, 1, 0));
    }

    /** Frame coordinates -> model vector of body B. */
    public Vector3d toModel(Vector3dc offset) {
        Vector3d side = new Vector3d(axis).cross(up);
        return new Vector3d(axis).mul(offset.x())
                .add(new Vector3d(up).mul(offset.y()))
                .add(side.mul(offset.z()));
    }
}
