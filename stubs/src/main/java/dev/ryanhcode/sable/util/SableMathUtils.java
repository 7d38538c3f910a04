// Stand-in for Sable's maths helpers (inertia tensor algebra).
package dev.ryanhcode.sable.util;

import org.joml.Matrix3d;
import org.joml.Vector3dc;

public final class SableMathUtils {
    private SableMathUtils() {
    }

    /**
     * Parallel-axis term, added in place: tensor += mass * ((d.d) I - d d^T).
     */
    public static Matrix3d fmaInertiaTensor(Vector3dc d, double mass, Matrix3d tensor) {
        double dd = d.lengthSquared();
        tensor.m00 += mass * (dd - d.x() * d.x());
        tensor.m11 += mass * (dd - d.y() * d.y());
        tensor.m22 += mass * (dd - d.z() * d.z());
        double xy = -mass * d.x() * d.y();
        double xz = -mass * d.x() * d.z();
        double yz = -mass * d.y() * d.z();
        tensor.m01 += xy;
        tensor.m10 += xy;
        tensor.m02 += xz;
        tensor.m20 += xz;
        tensor.m12 += yz;
        tensor.m21 += yz;
        return tensor;
    }
}
