// Stand-in for Synaxis's WeldSelectionPoint: a picked point on a sub-level, in its plot (model)
// coordinates, with the picked face's outward normal.
package com.verr1.synaxis.compat.sableblueprint.weld;

import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WeldSelectionPoint(UUID subLevelId, Vector3dc localPoint, Vector3dc localNormal) {
    public WeldSelectionPoint {
        localPoint = new Vector3d(localPoint);
        localNormal = localNormal.lengthSquared() > 1.0E-12 ? new Vector3d(localNormal).normalize() : new Vector3d(0, 1, 0);
    }
}
