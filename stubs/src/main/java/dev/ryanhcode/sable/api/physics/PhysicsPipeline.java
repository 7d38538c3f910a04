// Stand-in for Sable's physics pipeline of a level. There is no simulation: bodies stay where posed;
// the pipeline keeps the constraints, velocities, uploaded mass data and per-pair collision toggles.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
    /** Mass data as last uploaded by a body's mass tracker. */
    public record MassData(double mass, @Nullable Vector3dc centerOfMass, Matrix3dc inertiaTensor) {
    }

    private final List<PhysicsConstraintHandle> constraints = new CopyOnWriteArrayList<>();
    private final Map<UUID, MassData> massData = new ConcurrentHashMap<>();
    private final Set<List<UUID>> noCollision = ConcurrentHashMap.newKeySet();

    /** Moves a body at once (no sweep) and refreshes its bounds. */
    public void teleport(ServerSubLevel body, Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation).normalize();
        body.lastPose().set(body.logicalPose());
        body.updateBoundingBox();
    }

    public void resetVelocity(ServerSubLevel body) {
        body.getLinearVelocity().zero();
        body.getAngularVelocity().zero();
    }

    /** The body's world linear velocity (live vector). */
    public Vector3dc getLinearVelocity(ServerSubLevel body) {
        return body.getLinearVelocity();
    }

    public Vector3dc getAngularVelocity(ServerSubLevel body) {
        return body.getAngularVelocity();
    }

    public void setVelocity(ServerSubLevel body, Vector3dc linear, Vector3dc angular) {
        body.getLinearVelocity().set(linear);
        body.getAngularVelocity().set(angular);
    }

    /** Joins {@code b} to {@code a}, or to the world when {@code a} is null. */
    public PhysicsConstraintHandle addConstraint(@Nullable ServerSubLevel a, ServerSubLevel b,
                                                 PhysicsConstraintConfiguration configuration) {
        if (b == null || b.isRemoved() || (a != null && a.isRemoved())) {
            throw new IllegalArgumentException("constraint on a removed or missing body");
        }
        PhysicsConstraintHandle handle = new PhysicsConstraintHandle(this, a, b, configuration);
        constraints.add(handle);
        return handle;
    }

    public void removeConstraint(PhysicsConstraintHandle handle) {
        constraints.remove(handle);
        handle.invalidate();
    }

    /** Live constraints touching the body. */
    public List<PhysicsConstraintHandle> getConstraints(ServerSubLevel body) {
        List<PhysicsConstraintHandle> out = new ArrayList<>();
        for (PhysicsConstraintHandle handle : constraints) {
            if (handle.bodyB() == body || handle.bodyA() == body) {
                out.add(handle);
            }
        }
        return out;
    }

    public void setMassData(ServerSubLevel body, double mass, @Nullable Vector3dc centerOfMass, Matrix3dc inertia) {
        massData.put(body.getUniqueId(), new MassData(mass,
                centerOfMass == null ? null : new Vector3d(centerOfMass), new Matrix3d(inertia)));
    }

    public @Nullable MassData getMassData(ServerSubLevel body) {
        return massData.get(body.getUniqueId());
    }

    /** Turns collision between two bodies on or off (unordered pair). */
    public void setCollisionEnabled(ServerSubLevel a, ServerSubLevel b, boolean collides) {
        List<UUID> pair = pair(a.getUniqueId(), b.getUniqueId());
        if (collides) {
            noCollision.remove(pair);
        } else {
            noCollision.add(pair);
        }
    }

    public boolean isCollisionEnabled(ServerSubLevel a, ServerSubLevel b) {
        return !noCollision.contains(pair(a.getUniqueId(), b.getUniqueId()));
    }

    /** Called when a body leaves the level: its constraints and records go. */
    public void remove(ServerSubLevel body) {
        for (PhysicsConstraintHandle handle : getConstraints(body)) {
            removeConstraint(handle);
        }
        massData.remove(body.getUniqueId());
        UUID id = body.getUniqueId();
        noCollision.removeIf(pair -> pair.contains(id));
    }

    private static List<UUID> pair(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? List.of(a, b) : List.of(b, a);
    }
}
