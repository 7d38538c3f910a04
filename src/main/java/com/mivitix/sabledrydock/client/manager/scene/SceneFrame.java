/*
 * A rigid change of frame, a rotation followed by a translation, built from the same body's home
 * pose in two scenes or from any two poses. apply carries points and orientations from the old
 * frame into the new one.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public record SceneFrame(Vector3d position, Quaterniond orientation) {

    public static final SceneFrame SAME = new SceneFrame(new Vector3d(), new Quaterniond());

    public boolean same() {
        // Near-zero translation and |w| close to 1 (no rotation, for either quaternion sign) count
        // as identity.
        return position.lengthSquared() < 1e-20 && Math.abs(Math.abs(orientation.w) - 1) < 1e-12;
    }

    public Vector3d apply(Vector3d point) {
        return orientation.transform(new Vector3d(point)).add(position);
    }

    public Quaterniond apply(Quaterniond orientation) {
        // The frame rotation is composed on the left of the given orientation.
        return new Quaterniond(this.orientation).mul(orientation).normalize();
    }

    // Uses the first body present in both scenes to derive the frame change.
    @Nullable
    public static SceneFrame between(Scene from, Scene to) {
        // Searches bodies in the target scene's order, so the first match there wins; null means
        // the scenes share no body id.
        for (SceneBody body : to.bodies()) {
            for (SceneBody old : from.bodies()) {
                if (old.id().equals(body.id())) {
                    return of(old.homePosition(), old.homeOrientation(), body.homePosition(), body.homeOrientation());
                }
            }
        }
        return null;
    }

    public static SceneFrame of(Vector3d fromPosition, Quaterniond fromOrientation,
            Vector3d toPosition, Quaterniond toOrientation) {
        // turn = to × from⁻¹, and the translation makes apply(fromPosition) = turn·from + to −
        // turn·from = to.
        Quaterniond turn = new Quaterniond(toOrientation).mul(new Quaterniond(fromOrientation).conjugate()).normalize();
        return new SceneFrame(new Vector3d(toPosition).sub(turn.transform(new Vector3d(fromPosition))), turn);
    }
}
