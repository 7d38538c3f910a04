// Stand-in for Sable's base of constraint settings handed to the physics pipeline.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintConfiguration {
}
