package com.mivitix.sabledrydock.pocket.scale;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The range every per-axis factor of a resize target is kept in.
 *
 * @param min the smallest factor on any axis
 * @param max the largest factor on any axis
 */
public record ScaleLimits(double min, double max) {

    /** Each per-axis factor clamped into the range; the given vector is left untouched. */
    public Vector3d clamp(final Vector3dc axes) {
        // Math.max before Math.min keeps a crossed range (min above max) from throwing, unlike
        // Math.clamp: the maximum wins.
        return new Vector3d(
                Math.min(Math.max(axes.x(), this.min), this.max),
                Math.min(Math.max(axes.y(), this.min), this.max),
                Math.min(Math.max(axes.z(), this.min), this.max));
    }
}
