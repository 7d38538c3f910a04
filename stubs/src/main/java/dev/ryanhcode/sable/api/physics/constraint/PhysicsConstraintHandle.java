// Stand-in for Sable's handle of a constraint living in the physics pipeline.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.jetbrains.annotations.Nullable;

public final class PhysicsConstraintHandle {
    private final PhysicsPipeline pipeline;
    private final @Nullable ServerSubLevel bodyA;
    private final ServerSubLevel bodyB;
    private final PhysicsConstraintConfiguration configuration;
    private volatile boolean valid = true;

    public PhysicsConstraintHandle(PhysicsPipeline pipeline, @Nullable ServerSubLevel bodyA, ServerSubLevel bodyB,
                                   PhysicsConstraintConfiguration configuration) {
        this.pipeline = pipeline;
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
    }

    /** False once removed, or once one of its bodies left the level. */
    public boolean isValid() {
        return valid;
    }

    public void remove() {
        if (valid) {
            pipeline.removeConstraint(this);
        }
    }

    /** Called by the pipeline when the constraint is dropped. */
    public void invalidate() {
        valid = false;
    }

    /** The first body, or null when the constraint holds the second body to the world. */
    public @Nullable ServerSubLevel bodyA() {
        return bodyA;
    }

    public ServerSubLevel bodyB() {
        return bodyB;
    }

    public PhysicsConstraintConfiguration configuration() {
        return configuration;
    }
}
