package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The bodies shown in a scene preview, their welds, and an optional note.
 */
public record Scene(
        List<SceneBody> bodies,
        List<Weld> welds,
        @Nullable Component note
) {
    /**
     * A scene without welds, framed on its first body.
     */
    public static Scene anchored(List<SceneBody> bodies, @Nullable Component note) {
        return anchored(bodies, List.of(), note);
    }

    /**
     * Reframes all bodies on the first body's position and orientation, then settles them.
     */
    public static Scene anchored(List<SceneBody> bodies, List<Weld> welds, @Nullable Component note) {
        // All bodies, the anchor included, are reframed on the anchor's pose before any is
        // settled.
        if (!bodies.isEmpty()) {
            SceneBody anchor = bodies.getFirst();
            Vector3d anchorPos = anchor.position();
            Quaterniond anchorRot = anchor.orientation();
            for (SceneBody body : bodies) {
                body.reframe(anchorPos, anchorRot);
            }
        }
        // Settling only starts after every body has been reframed.
        for (SceneBody body : bodies) {
            body.settle();
        }
        // The lists are copied, so later changes to the caller's lists do not reach the scene.
        // List.copyOf throws on null elements.
        return new Scene(List.copyOf(bodies), List.copyOf(welds), note);
    }

    public boolean isEmpty() {
        return bodies.isEmpty();
    }

    public int blockCount() {
        int count = 0;
        for (SceneBody body : bodies) count += body.blockCount();
        return count;
    }

    public @Nullable Component note() {
        return note;
    }

    /**
     * A weld between two bodies: body-local anchors on both ends, the joint, and the joint's reference axis
     * in the space of body {@code a}.
     */
    public record Weld(UUID a, UUID b, Vector3d anchorA, Vector3d anchorB, SynaxisWelds.Joint joint, Vector3d axisA) {
        /**
         * A weld whose two ends are the same body matches that body once.
         */
        public boolean touches(UUID id) {
            return a.equals(id) || b.equals(id);
        }
    }
}
