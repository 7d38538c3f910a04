// Stand-in for Synaxis's EngageGizmoServerSessions: the server side of the weld gizmo. Stage 0 turns and
// moves body B onto body A at the picked points; engaging then welds them where they meet.
package com.verr1.synaxis.foundation.gizmo.server;

import com.verr1.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldStage0Alignment;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public final class EngageGizmoServerSessions {
    private EngageGizmoServerSessions() {
    }

    /** Stage 0: the pose that brings B's picked face onto A's, normals opposed. */
    public static WeldStage0Alignment.TargetPose prepareWeldStage0(ServerLevel level, WeldSelectionPoint pointA, WeldSelectionPoint pointB) {
        Pose3d poseA = find(level, pointA.subLevelId()).logicalPose();
        Pose3d poseB = find(level, pointB.subLevelId()).logicalPose();
        Vector3d anchorAWorld = poseA.transformPosition(new Vector3d(pointA.localPoint()));
        return WeldStage0Alignment.computeTargetPose(anchorAWorld, pointA.localNormal(), poseA.orientation(),
                pointB.localPoint(), pointB.localNormal(), poseB.position(), poseB.orientation(), poseB.rotationPoint());
    }

    private static ServerSubLevel find(ServerLevel level, UUID id) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel subLevel = container == null ? null : container.getSubLevel(id);
        if (subLevel == null) throw new IllegalStateException("Sub-level " + id + " is not loaded");
        return subLevel;
    }
}
