package com.mivitix.sabledrydock.collision;

import org.jetbrains.annotations.Nullable;

/**
 * Plain slab maths for line segments against axis-aligned boxes, on raw doubles so the clip
 * broadphase allocates nothing per test.
 */
public final class RayBounds {

    private RayBounds() {
    }

    /**
     * Whether the segment's own bounds (its min and max corners) overlap the box. Touching faces
     * count as overlapping, so a ray grazing a box is still handed to the exact test.
     */
    public static boolean segmentBoundsOverlap(double rayMinX, double rayMinY, double rayMinZ,
                                               double rayMaxX, double rayMaxY, double rayMaxZ,
                                               double minX, double minY, double minZ,
                                               double maxX, double maxY, double maxZ) {
        return rayMinX <= maxX && rayMaxX >= minX
                && rayMinY <= maxY && rayMaxY >= minY
                && rayMinZ <= maxZ && rayMaxZ >= minZ;
    }

    /**
     * Whether the segment from {@code from} to {@code to} passes through the box. When
     * {@code range} is given (two slots or more), it receives the entry and exit fractions along
     * the segment, clamped to 0..1; it is left untouched on a miss.
     */
    public static boolean segmentIntersectsBox(double fromX, double fromY, double fromZ,
                                               double toX, double toY, double toZ,
                                               double minX, double minY, double minZ,
                                               double maxX, double maxY, double maxZ,
                                               double @Nullable [] range) {
        final double[] t = {0.0, 1.0};
        // Each axis narrows the [enter, exit] window; an empty window is a miss.
        if (!slab(fromX, toX - fromX, minX, maxX, t)
                || !slab(fromY, toY - fromY, minY, maxY, t)
                || !slab(fromZ, toZ - fromZ, minZ, maxZ, t)) {
            return false;
        }
        if (range != null) {
            range[0] = t[0];
            range[1] = t[1];
        }
        return true;
    }

    /** Narrows {@code t} to where the segment is between min and max on one axis. */
    private static boolean slab(double start, double delta, double min, double max, double[] t) {
        // A segment parallel to the slab is inside it everywhere or nowhere; dividing would give
        // infinities or NaN, so it is decided here.
        if (delta == 0.0) {
            return start >= min && start <= max;
        }
        double near = (min - start) / delta;
        double far = (max - start) / delta;
        if (near > far) {
            final double swap = near;
            near = far;
            far = swap;
        }
        t[0] = Math.max(t[0], near);
        t[1] = Math.min(t[1], far);
        return t[0] <= t[1];
    }
}
