package com.mivitix.sabledrydock.client.manager.scene;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The angle a cursor ray sweeps around an axis: the math of a rotate drag, without any Minecraft types.
 */
public final class RingAngle {

    /**
     * A ray whose component along the axis is below this fraction of its length is treated as edge-on to the plane.
     */
    private static final double EDGE_ON = 0.2;

    private RingAngle() {
    }

    /**
     * The angle of the ray's hit on the plane through {@code center} normal to {@code axis}, measured in the
     * {@code u}/{@code v} basis; null when the ray is edge-on or the hit is closer than {@code minRadius}.
     */
    public static @Nullable Double at(
            Vector3d origin, Vector3d direction, Vector3d center,
            Vector3d axis, Vector3d u, Vector3d v, double minRadius) {
        double denom = direction.dot(axis);
        // A ray within about 11.5° of the plane (asin 0.2) gives no angle. This also keeps the
        // division below away from a near-zero denominator.
        if (Math.abs(denom) < EDGE_ON * direction.length()) return null;

        double t = new Vector3d(center).sub(origin).dot(axis) / denom;
        Vector3d onPlane = new Vector3d(origin).fma(t, direction).sub(center);

        double x = onPlane.dot(u);
        double y = onPlane.dot(v);
        return x * x + y * y < minRadius * minRadius ? null : Math.atan2(y, x);
    }

    /**
     * Adds the step from {@code last} to {@code now} to {@code total}, taking the shortest way around the circle.
     */
    public static double unwrap(double total, double last, double now) {
        // The step is folded into [-π, π]: last 3.1 and now -3.1 give -6.2 + 2π, about +0.08, not
        // -6.2.
        return total + Math.IEEEremainder(now - last, Math.TAU);
    }
}
