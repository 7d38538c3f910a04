// Stand-in for Sable's fixed (weld) constraint: the second body's local point is held at a point of the
// first body (or of the world when there is no first body) with the given relative orientation.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FixedConstraintConfiguration(Vector3dc pointA, Vector3dc pointB, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration {
    public FixedConstraintConfiguration {
        pointA = new Vector3d(pointA);
        pointB = new Vector3d(pointB);
        orientation = new Quaterniond(orientation);
    }
}
