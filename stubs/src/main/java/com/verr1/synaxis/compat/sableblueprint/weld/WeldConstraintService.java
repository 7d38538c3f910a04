// Stand-in for Synaxis's WeldConstraintService: joins two Sable sub-levels at a picked point of each.
// Body B is moved so its anchor meets body A's, then held there by a Sable constraint (fixed welds)
// or recorded as a joint. Welds are kept per level, so they can be listed and undone.
package com.verr1.synaxis.compat.sableblueprint.weld;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldConstraintService {
    public enum JointKind {
        FIXED,
        HINGE,
        BALL,
        SLIDER
    }

    /** What a weld holds: anchors in each body's model space, B's orientation relative to A, the joint axis in A. */
    public record Definition(UUID bodyA, UUID bodyB, Vector3d anchorA, Vector3d anchorB, Quaterniond relative,
                             JointKind kind, Vector3d axisA) {
    }

    public record Weld(UUID id, Definition definition, @Nullable PhysicsConstraintHandle handle) {
        public boolean touches(UUID subLevel) {
            return definition.bodyA().equals(subLevel) || definition.bodyB().equals(subLevel);
        }
    }

    private static final Map<ServerLevel, Map<UUID, Weld>> WELDS = new WeakHashMap<>();

    private WeldConstraintService() {
    }

    /**
     * Welds B to A: {@code relative} is B's orientation relative to A, {@code translationOffset} moves
     * the meeting point along the frame's axes. Returns the weld id; throws with a reason on failure.
     */
    public static UUID weld(ServerLevel level, WeldSelectionPoint pointA, WeldSelectionPoint pointB, Quaterniondc relative,
                            WeldAxisFrame frame, Vector3dc translationOffset, JointKind kind) {
        Definition definition = definition(level, pointA, pointB, relative, frame, translationOffset, kind);
        ServerSubLevel a = require(level, definition.bodyA());
        Vector3d anchorWorld = a.logicalPose().transformPosition(new Vector3d(definition.anchorA()));
        Quaterniond orientationB = new Quaterniond(a.logicalPose().orientation()).mul(definition.relative()).normalize();
        teleportBodyB(level, pointB, anchorWorld, orientationB);

        PhysicsConstraintHandle handle = null;
        if (kind == JointKind.FIXED) {
            handle = pipeline(level).addConstraint(a, require(level, definition.bodyB()),
                    new FixedConstraintConfiguration(definition.anchorA(), definition.anchorB(), definition.relative()));
        }
        UUID id = UUID.randomUUID();
        synchronized (WELDS) {
            WELDS.computeIfAbsent(level, k -> new LinkedHashMap<>()).put(id, new Weld(id, definition, handle));
        }
        return id;
    }

    public static Definition definition(ServerLevel level, WeldSelectionPoint pointA, WeldSelectionPoint pointB,
                                        Quaterniondc relative, WeldAxisFrame frame, Vector3dc translationOffset,
                                        JointKind kind) {
        if (pointA.subLevelId().equals(pointB.subLevelId())) {
            throw new IllegalArgumentException("A sub-level cannot be welded to itself");
        }
        ServerSubLevel a = require(level, pointA.subLevelId());
        ServerSubLevel b = require(level, pointB.subLevelId());
        Quaterniondc orientationA = a.logicalPose().orientation();
        Quaterniond targetB = new Quaterniond(orientationA).mul(relative).normalize();
        Vector3d anchorA = targetAnchorA(pointA.localPoint(), orientationA, targetB, frame, translationOffset);
        Vector3d axisA = orientationA.transformInverse(targetB.transform(new Vector3d(frame.axis())));
        return new Definition(a.getUniqueId(), b.getUniqueId(), anchorA, new Vector3d(pointB.localPoint()),
                new Quaterniond(relative).normalize(), kind, axisA);
    }

    /** A's anchor moved by an offset given in the frame of B (at its target orientation), in A's model space. */
    public static Vector3d targetAnchorA(Vector3dc anchorAStage0, Quaterniondc bodyAOrientation, Quaterniondc targetBodyBOrientation,
                                         WeldAxisFrame frame, Vector3dc translationOffset) {
        Vector3d world = targetBodyBOrientation.transform(frame.toModel(translationOffset));
        return bodyAOrientation.transformInverse(world).add(anchorAStage0);
    }

    /** Moves body B so that its picked point lands on {@code anchorWorld}, turned to {@code orientation}. */
    public static void teleportBodyB(ServerLevel level, WeldSelectionPoint pointB, Vector3dc anchorWorld, Quaterniondc orientation) {
        ServerSubLevel b = require(level, pointB.subLevelId());
        Vector3d pointOffsetModel = new Vector3d(pointB.localPoint()).sub(b.logicalPose().rotationPoint());
        Vector3d position = positionForAnchor(anchorWorld, pointOffsetModel, orientation);
        PhysicsPipeline pipeline = pipeline(level);
        pipeline.teleport(b, position, orientation);
        pipeline.resetVelocity(b);
    }

    /** Where a body's rotation point goes so that a model offset from it lands on the anchor. */
    public static Vector3d positionForAnchor(Vector3dc anchorWorld, Vector3dc pointOffsetModel, Quaterniondc orientation) {
        return new Vector3d(anchorWorld).sub(orientation.transform(new Vector3d(pointOffsetModel)));
    }

    public static List<Weld> welds(ServerLevel level) {
        synchronized (WELDS) {
            return List.copyOf(WELDS.getOrDefault(level, Map.of()).values());
        }
    }

    public static boolean unweld(ServerLevel level, UUID weld) {
        Weld removed;
        synchronized (WELDS) {
            Map<UUID, Weld> welds = WELDS.get(level);
            removed = welds == null ? null : welds.remove(weld);
        }
        if (removed == null) return false;
        if (removed.handle() != null && removed.handle().isValid()) removed.handle().remove();
        return true;
    }

    /** Removes every weld touching the sub-level; the number removed. */
    public static int clear(ServerLevel level, UUID subLevel) {
        List<UUID> touching = new ArrayList<>();
        for (Weld weld : welds(level)) {
            if (weld.touches(subLevel)) touching.add(weld.id());
        }
        touching.forEach(id -> unweld(level, id));
        return touching.size();
    }

    private static ServerSubLevel require(ServerLevel level, UUID id) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel subLevel = container == null ? null : container.getSubLevel(id);
        if (subLevel == null || subLevel.isRemoved()) {
            throw new IllegalStateException("Sub-level " + id + " is not loaded");
        }
        return subLevel;
    }

    private static PhysicsPipeline pipeline(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw new IllegalStateException("No sub-level container in " + level);
        return container.physicsSystem().getPipeline();
    }
}
