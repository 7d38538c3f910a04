package com.mivitix.sabledrydock.pocket.scale;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.scale.Aspects;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The ScaleConfig safety limits for the physics of scaled sub-levels, applied once per server
 * tick after physics has run: first the per-tick step guard, then the speed and spin caps.
 * Sub-levels shown at scale 1 are never limited.
 */
final class ScalePhysicsGuard {
    private static final Vector3dc ZERO = new Vector3d();

    /**
     * The linear and angular velocity each scaled sub-level was left with after the last step,
     * which the step guard measures the gain from. Weak keys let removed sub-levels go.
     */
    private static final Map<ServerSubLevel, Vector3d[]> LAST = new WeakHashMap<>();

    private ScalePhysicsGuard() {
    }

    /** Limits one sub-level's velocity; {@code resizing} while its displayed scale moves. */
    static void step(final ServerSubLevel subLevel, final boolean resizing) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        if (container == null || Aspects.same(ScaleState.getScaleVector(subLevel), Aspects.UNIT)) {
            LAST.remove(subLevel);
            return;
        }
        final PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        final Vector3d linear = new Vector3d(pipeline.getLinearVelocity(subLevel));
        final Vector3d angular = new Vector3d(pipeline.getAngularVelocity(subLevel));
        // Collider rebuilds while resizing are where spikes show up, so the stricter guard
        // applies then; with it off, stepGuard covers resizing too.
        final ScaleConfig.Limit guard = resizing && ScaleConfig.RESIZE_STEP_GUARD.enabled()
                ? ScaleConfig.RESIZE_STEP_GUARD
                : ScaleConfig.STEP_GUARD;
        final Vector3d[] last = LAST.get(subLevel);
        boolean limited = false;
        if (last != null && guard.enabled()) {
            limited |= limit(linear, last[0], guard.value());
            limited |= limit(angular, last[1], guard.angular());
        }
        if (ScaleConfig.SPEED_CAP.enabled()) {
            limited |= limit(linear, ZERO, ScaleConfig.SPEED_CAP.value());
        }
        if (ScaleConfig.SPIN_CAP.enabled()) {
            limited |= limit(angular, ZERO, ScaleConfig.SPIN_CAP.value());
        }
        if (limited) {
            pipeline.setVelocity(subLevel, linear, angular);
        }
        LAST.put(subLevel, new Vector3d[] {linear, angular});
    }

    /**
     * Shortens the change from {@code from} to {@code velocity} to at most {@code max}, keeping
     * its direction. Returns whether it had to.
     */
    private static boolean limit(final Vector3d velocity, final Vector3dc from, final double max) {
        final Vector3d change = new Vector3d(velocity).sub(from);
        final double length = change.length();
        if (!(length > max)) {
            return false;
        }
        velocity.set(from).add(change.mul(max / length));
        return true;
    }
}
