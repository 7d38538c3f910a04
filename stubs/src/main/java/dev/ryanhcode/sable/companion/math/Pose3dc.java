// Stand-in for Sable's read-only pose: plot coordinates -> world (position, orientation, rotation point, scale).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** World position of the rotation point. */
    Vector3dc position();

    Quaterniondc orientation();

    /** The plot point the body rotates and scales about. */
    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Plot point -> world point, in place: position + orientation * (scale * (p - rotationPoint)). */
    default Vector3d transformPosition(Vector3d point) {
        point.sub(rotationPoint()).mul(scale());
        return orientation().transform(point).add(position());
    }

    /** World point -> plot point, in place. */
    default Vector3d transformPositionInverse(Vector3d point) {
        point.sub(position());
        orientation().transformInverse(point);
        return point.div(scale()).add(rotationPoint());
    }
}
