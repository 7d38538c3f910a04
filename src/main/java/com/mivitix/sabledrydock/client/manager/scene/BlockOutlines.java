package com.mivitix.sabledrydock.client.manager.scene;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws block markers on scene bodies: a wireframe for each block, optionally with its faces filled.
 * Faces pointing away from the camera are not filled.
 *
 * <p>The outlines are pushed outward by {@link #INFLATE}, so a filled face lies just in front of its
 * block face instead of in the same plane, and never fights it for depth.</p>
 */
public final class BlockOutlines {

    /**
     * The 12 edges of a cube, as pairs of corner indexes.
     */
    private static final int[][] EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7}, // along X
            {0, 2}, {1, 3}, {4, 6}, {5, 7}, // along Y
            {0, 4}, {1, 5}, {2, 6}, {3, 7}  // along Z
    };

    /**
     * The 6 faces of a cube, each listed as its four corner indexes in order around the face, so it traces as a quad.
     */
    private static final int[][] FACES = {
            {0, 2, 6, 4}, {1, 3, 7, 5}, // the 2 faces on x
            {0, 1, 5, 4}, {2, 3, 7, 6}, // the 2 faces on y
            {0, 1, 3, 2}, {4, 5, 7, 6}}; // the 2 faces on z

    /**
     * The outward normal {@code {x,y,z}} of each face, in the same order as {@link #FACES}. These are in body space
     * and are turned by the body's orientation to get the direction the face is looking.
     **/
    private static final double[][] NORMALS = {
            {-1, 0, 0}, {1, 0, 0},
            {0, -1, 0}, {0, 1, 0},
            {0, 0, -1}, {0, 0, 1}};

    /**
     * How far the outline is grown past the block's surface.
     */
    private static final double INFLATE = 0.02;

    private final Shapes shapes = Shapes.begin();
    private final SceneView view;
    private final Vector3d eye;

    private BlockOutlines(SceneView view) {
        this.view = view;
        // The eye is read once here, so every block added to this batch is culled against the same
        // camera position.
        this.eye = view.camera().eye();
    }

    public static BlockOutlines begin(SceneView view) {
        return new BlockOutlines(view);
    }

    /**
     * Outlines a block at full opacity.
     */
    public BlockOutlines add(UUID bodyId, int x, int y, int z, int argb, float lineWidth) {
        return add(bodyId, x, y, z, argb, lineWidth, 1.0f);
    }

    /**
     * Outlines a block.
     *
     * <p>{@code opacity} scales the alpha of the edges, and the alpha of the fill is scaled along with it.</p>
     */
    public BlockOutlines add(UUID bodyId, int x, int y, int z, int argb, float lineWidth, float opacity) {
        final float alpha = Math.clamp(opacity, 0f, 1f);
        final int lineAlpha = Math.round(255f * alpha);
        final int lineColor = lineAlpha << 24 | argb & 0xFFFFFF;
        // Edge alpha comes from opacity alone, and the fill keeps argb's own alpha scaled by it:
        // alpha 0x80 at opacity 0.5 gives lineAlpha round(127.5) = 128 and fill alpha round(128 *
        // 128 / 255) = 64.
        final int fillColor = Math.round((argb >>> 24) * lineAlpha / 255f) << 24 | argb & 0xFFFFFF;

        final var body = view.body(bodyId);
        // Nothing is drawn when invisible, or for a missing or hidden body.
        if (lineColor >>> 24 == 0 || body == null || !view.isShown(body)) {
            return this;
        }
        // A coordinate outside the body has no block to mark.
        if (x < 0 || y < 0 || z < 0 || x >= body.sizeX() || y >= body.sizeY() || z >= body.sizeZ()) {
            return this;
        }

        // Corner (i & 1, i >> 1 & 1, i >> 2 & 1) of the block, pushed past its surface, taken into scene space by the body.
        final Vector3d[] corners = new Vector3d[8];
        final Vector3f[] projected = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = body.toScene(
                    (i & 1) == 0 ? x - INFLATE : x + 1 + INFLATE,
                    (i & 2) == 0 ? y - INFLATE : y + 1 + INFLATE,
                    (i & 4) == 0 ? z - INFLATE : z + 1 + INFLATE);
            projected[i] = view.project(corners[i]);
        }

        // The faces first, so the edges are drawn on top. Faces behind the camera or facing away are skipped.
        if (fillColor >>> 24 != 0) {
            final Quaterniond orientation = body.orientation();
            final Vector3d scale = body.scale();
            for (int f = 0; f < FACES.length; f++) {
                final int[] face = FACES[f];
                if (!visible(projected, face)) continue;
                // Dividing by the scale rather than multiplying keeps the normal perpendicular to
                // its face when the body is scaled unevenly.
                final Vector3d normal = orientation.transform(new Vector3d(
                        NORMALS[f][0] / scale.x, NORMALS[f][1] / scale.y, NORMALS[f][2] / scale.z));
                // Corners 0 and 2 of a face are diagonal to each other, so their midpoint is the
                // face center.
                final Vector3d center = new Vector3d(corners[face[0]]).add(corners[face[2]]).mul(0.5);
                // A face seen exactly edge-on, where the dot product is 0, is skipped too.
                if (normal.dot(new Vector3d(eye).sub(center)) <= 0) continue;
                shapes.quad(
                        projected[face[0]].x, projected[face[0]].y,
                        projected[face[1]].x, projected[face[1]].y,
                        projected[face[2]].x, projected[face[2]].y,
                        projected[face[3]].x, projected[face[3]].y, fillColor);
            }
        }

        // Edges are drawn only when both ends are in front of the camera.
        for (var edge : EDGES) {
            var a = projected[edge[0]];
            var b = projected[edge[1]];
            if (SceneView.inFront(a) && SceneView.inFront(b)) {
                shapes.line(a.x, a.y, b.x, b.y, lineWidth, lineColor);
            }
        }
        return this;
    }

    /**
     * Shapes are ended inside the view's scissor, and the scissor is switched off afterwards so
     * later rendering is not clipped.
     */
    public void end() {
        view.scissor();
        shapes.end();
        RenderSystem.disableScissor();
    }

    /**
     * Whether every corner of the face lies in front of the camera; the projection is only valid there.
     */
    private static boolean visible(Vector3f[] projected, int[] face) {
        for (int corner : face) {
            if (!SceneView.inFront(projected[corner])) return false;
        }
        return true;
    }
}
