// Stand-in for Synaxis's WeldStage0Alignment: the pose that brings body B face to face with body A,
// the two picked points touching and the two normals opposed.
package com.verr1.synaxis.compat.sableblueprint.weld;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldStage0Alignment {
    /** Body B's target world position (of its centre of mass) and orientation. */
    public record TargetPose(Vector3d position, Quaterniond orientation) {
    }

    private WeldStage0Alignment() {
    }

    public static TargetPose computeTargetPose(Vector3dc anchorAWorld, Vector3dc normalAModel, Quaterniondc bodyAOrientation,
                                               Vector3dc anchorBModel, Vector3dc normalBModel, Vector3dc bodyBPositionWorld,
                                               Quaterniondc bodyBOrientation, Vector3dc bodyBCenterOfMassModel) {
        Vector3d wantedNormalB = bodyAOrientation.transform(new Vector3d(normalAModel)).normalize().negate();
        Vector3d currentNormalB = bodyBOrientation.transform(new Vector3d(normalBModel)).normalize();
        // The smallest turn that opposes the normals, applied on top of B's current orientation.
        Quaterniond turn = new Quaterniond().rotationTo(currentNormalB, wantedNormalB);
        Quaterniond orientation = turn.mul(bodyBOrientation, new Quaterniond()).normalize();
        Vector3d armB = orientation.transform(new Vector3d(anchorBModel).sub(bodyBCenterOfMassModel));
        Vector3d position = new Vector3d(anchorAWorld).sub(armB);
        // Without any turn or move needed, B stays exactly where it is.
        if (position.distanceSquared(bodyBPositionWorld) < 1.0E-18 && turn.angle() < 1.0E-9) {
            position.set(bodyBPositionWorld);
        }
        return new TargetPose(position, orientation);
    }
}
