/*
 * Orbit camera made of a pivot point, a distance and yaw/pitch angles. The view matrix moves the
 * scene by -pivot, rotates by yaw and then pitch, and steps back by distance, and eye() is the
 * matching point pivot + distance along the camera's back axis. setBounds records the scene
 * extent, and the next fitIfPending after construction or reset frames it once. focus, zoom, pan,
 * orbit, look and fly then adjust pivot, distance or angles. In free-turn mode pitch may pass ±89°
 * and wraps around instead.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SceneCamera {

    /**
     * Vertical field of view, shared with the fit calculation.
     */
    static final float FOV = (float) Math.toRadians(45.0);

    private static final float MIN_PITCH = (float) Math.toRadians(-89.0);
    private static final float MAX_PITCH = (float) Math.toRadians(89.0);
    private static final float START_YAW = (float) Math.toRadians(-135.0);
    private static final float START_PITCH = (float) Math.toRadians(28.0);

    private final Vector3d pivot = new Vector3d();
    private final Vector3d sceneCenter = new Vector3d();
    private double sceneSize = 1.0;
    private double distance = 1.0;
    private boolean fitPending = true;

    private float yaw = START_YAW;
    private float pitch = START_PITCH;
    private boolean freeTurn;

    void setBounds(Vector3d center, double size) {
        sceneCenter.set(center);
        // Size is floored at 1 so the fit, focus and zoom limits stay positive.
        sceneSize = Math.max(1.0, size);
    }

    public void reset() {
        yaw = START_YAW;
        pitch = START_PITCH;
        fitPending = true;
    }

    void fitIfPending(float aspect) {
        if (!fitPending) return;
        fitPending = false;
        // On narrow viewports the horizontal field of view limits the fit.
        float fitFov = aspect >= 1
                ? FOV
                : (float) (2 * Math.atan(Math.tan(FOV / 2) * aspect));
        pivot.set(sceneCenter);
        // Fits 0.55×size into half the field of view; for size 10 and 45° this gives 5.5 /
        // tan(22.5°) ≈ 13.3.
        distance = sceneSize * 0.55 / Math.tan(fitFov / 2);
    }

    public void focus(Vector3d point) {
        // Close distance is 0.25×size kept within 4..16; size 8 gives 4 and size 100 gives 16.
        double close = Math.max(4.0, Math.min(sceneSize * 0.25, 16.0));
        // Focusing never moves the camera farther out unless a fit was still pending, which it
        // cancels.
        distance = fitPending ? close : Math.min(distance, close);
        fitPending = false;
        pivot.set(point);
    }

    public void orbit(double dx, double dy) {
        // Drag deltas turn at 0.01 radians per unit.
        turn(dx * 0.01, dy * 0.01);
    }

    public void look(double yawDelta, double pitchDelta) {
        Vector3d eye = eye();
        turn(yawDelta, pitchDelta);
        // The eye is captured before turning and the pivot is moved back along the new view axis,
        // so the camera turns in place rather than orbiting.
        pivot.set(eye).fma(-distance, axis(0, 0, 1));
    }

    private void turn(double yawDelta, double pitchDelta) {
        if (!freeTurn) {
            yaw += (float) yawDelta;
            pitch = Math.clamp(pitch + (float) pitchDelta, MIN_PITCH, MAX_PITCH);
            return;
        }
        // Upside down, yaw input is mirrored so dragging still feels the same way.
        yaw += (float) yawDelta * (Math.cos(pitch) < 0 ? -1 : 1);
        // Pitch wraps into [-π, π] instead of being clamped.
        pitch = (float) Math.IEEEremainder(pitch + pitchDelta, Math.PI * 2);
    }

    public void setFreeTurn(boolean freeTurn) {
        // Leaving free turn pulls pitch back into the clamped range.
        if (this.freeTurn && !freeTurn) pitch = Math.clamp(pitch, MIN_PITCH, MAX_PITCH);
        this.freeTurn = freeTurn;
    }

    public void pan(double dx, double dy) {
        // Moves the pivot along the camera's right and up axes; dx is negated so the scene follows
        // the drag.
        pivot.fma(-dx, axis(1, 0, 0)).fma(dy, axis(0, 1, 0));
    }

    public void zoom(double amount) {
        double min = Math.max(0.1, sceneSize * 0.03);
        double max = sceneSize * 15.0 + 32.0;
        // Each unit of amount divides distance by 1.15. The range scales with scene size: size 10
        // allows 0.3 to 182.
        distance = Math.clamp(distance / Math.pow(1.15, amount), min, max);
    }

    public void fly(double forward, double right, double up) {
        // Forward is the camera's -Z axis, and up is the scene's Y axis regardless of pitch.
        pivot.fma(-forward, axis(0, 0, 1)).fma(right, axis(1, 0, 0)).add(0, up, 0);
    }

    public double distance() {
        return distance;
    }

    public Vector3d eye() {
        return new Vector3d(pivot).fma(distance, axis(0, 0, 1));
    }

    void viewMatrix(Matrix4f out) {
        // Applied to a point right to left: -pivot first, then yaw, then pitch, then back by
        // distance.
        out.identity()
                .translate(0, 0, (float) -distance)
                .rotateX(pitch)
                .rotateY(yaw)
                .translate((float) -pivot.x, (float) -pivot.y, (float) -pivot.z);
    }

    // Camera-space axis expressed in scene space.
    private Vector3d axis(double x, double y, double z) {
        // Conjugating the camera rotation turns camera-space vectors into scene space.
        Quaterniond toScene = new Quaterniond().rotateX(pitch).rotateY(yaw).conjugate();
        return toScene.transform(new Vector3d(x, y, z));
    }
}
