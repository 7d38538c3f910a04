/*
 * Holds one rigid block structure in a scene: a sparse map of non-air block states and
 * block-entity tags keyed by packed local cell coordinates, plus a pose made of position,
 * orientation, scale and a pivot. Local cells reach the scene through the chain subtract pivot,
 * scale, rotate, translate, and toScene, toLocal, localToScene and matrix all use that same chain.
 * They read the preview scale and position in place of the stored ones while a preview is set.
 * settle stores the current pose as the home pose, resetPlacement returns to it and isPlaced
 * compares the two. rayHit walks the local grid to find the first block hit; meshes and baked are
 * package state that close releases.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public final class SceneBody {

    private final UUID id;
    private final String name;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final Vector3d pivot;

    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d homePosition = new Vector3d();
    private final Quaterniond homeOrientation = new Quaterniond();

    /**
     * Used only by toPlot as a plain offset; it plays no part in the pose transform.
     */
    private BlockPos origin = BlockPos.ZERO;

    private final Vector3d scale;
    /**
     * Preview overrides change what toScene, toLocal and the matrices show without touching the
     * stored scale and position; setPreview clears both together.
     */
    @Nullable private Vector3d previewScale;
    @Nullable private Vector3d previewPosition;

    /**
     * Keys come from BlockPos.asLong of local cell coordinates; put never stores air, so the size
     * of this map counts only real blocks.
     */
    final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    final Long2ObjectOpenHashMap<CompoundTag> blockEntityTags = new Long2ObjectOpenHashMap<>();
    /**
     * Insertion order of render types is kept; close() closes every buffer and marks the body
     * unbaked.
     */
    final Map<RenderType, VertexBuffer> meshes = new LinkedHashMap<>();
    boolean baked;

    public SceneBody(UUID id, String name, int sizeX, int sizeY, int sizeZ, Vector3d pivot, Vector3d position, Quaterniond orientation, Vector3d scale) {
        this.id = id;
        this.name = name;
        // Negative sizes clamp to 0, which gives rayHit an empty box on that axis.
        this.sizeX = Math.max(0, sizeX);
        this.sizeY = Math.max(0, sizeY);
        this.sizeZ = Math.max(0, sizeZ);
        this.pivot = new Vector3d(pivot);
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation).normalize();
        // A non-finite or non-positive scale such as (0, 1, 1) falls back to (1, 1, 1), so
        // toLocalAt never divides by zero.
        this.scale = valid(scale) ? new Vector3d(scale) : new Vector3d(1, 1, 1);
    }

    private static boolean valid(Vector3d scale) {
        return scale.isFinite() && scale.x > 0 && scale.y > 0 && scale.z > 0;
    }

    public void setOrigin(BlockPos origin) {
        this.origin = origin;
    }

    public Vector3d toPlot(Vector3d local) {
        return new Vector3d(local).add(origin.getX(), origin.getY(), origin.getZ());
    }

    public void put(int x, int y, int z, BlockState state) {
        // Air is dropped here, so blockCount and the empty-body branch of rayHit see only solid
        // cells.
        if (!state.isAir()) blocks.put(BlockPos.asLong(x, y, z), state);
    }

    public void putBlockEntity(int x, int y, int z, CompoundTag tag) {
        blockEntityTags.put(BlockPos.asLong(x, y, z), tag);
    }

    public SceneBody copyAs(UUID id, String name) {
        // The copy gets the pose and the same map entries (the same BlockState and CompoundTag
        // objects), but no meshes and no preview, so it starts unbaked.
        SceneBody copy = new SceneBody(id, name, sizeX, sizeY, sizeZ, pivot, position, orientation, scale);
        copy.origin = origin;
        copy.blocks.putAll(blocks);
        copy.blockEntityTags.putAll(blockEntityTags);
        copy.homePosition.set(homePosition);
        copy.homeOrientation.set(homeOrientation);
        return copy;
    }

    public Vector3d pivot() {
        return new Vector3d(pivot);
    }

    public Long2ObjectMap<BlockState> blockStates() {
        return Long2ObjectMaps.unmodifiable(blocks);
    }

    public Long2ObjectMap<CompoundTag> blockEntities() {
        return Long2ObjectMaps.unmodifiable(blockEntityTags);
    }

    public void changeFrame(Vector3d position, Quaterniond orientation) {
        // Applies the rigid move (rotate, then translate) to both the current and the home pose,
        // so isPlaced gives the same answer afterwards; premul puts the new rotation on the left
        // of the existing one.
        this.position.set(orientation.transform(new Vector3d(this.position)).add(position));
        this.orientation.premul(orientation).normalize();
        homePosition.set(orientation.transform(new Vector3d(homePosition)).add(position));
        homeOrientation.premul(orientation).normalize();
    }

    public void settleHere() {
        settle();
    }

    void close() {
        for (VertexBuffer buffer : meshes.values()) buffer.close();
        meshes.clear();
        baked = false;
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int blockCount() {
        return blocks.size();
    }

    public Vector3d scale() {
        return previewScale != null ? previewScale : scale;
    }

    public void setPreviewScale(@Nullable Vector3d scale) {
        setPreview(scale, null);
    }

    // Previews a scale; when a fixed scene point is given, the body is shifted so that point stays in place.
    public void setPreview(@Nullable Vector3d scale, @Nullable Vector3d fixed) {
        // A null or invalid scale clears both preview fields, which ends the preview.
        if (scale == null || !valid(scale)) {
            previewScale = null;
            previewPosition = null;
            return;
        }
        // The fixed point's local coordinates use the stored scale and position. previewPosition
        // is then chosen so that toScene maps those coordinates back onto the fixed point under
        // the new scale. Example with identity orientation, zero pivot and position, scale 1 and
        // fixed (2,0,0): local is (2,0,0); for a new scale of 2, previewPosition = (2,0,0) -
        // (4,0,0) = (-2,0,0), and 4 - 2 = 2 keeps the point in place.
        Vector3d local = fixed == null ? null : toLocalAt(fixed, this.scale, position);
        previewScale = new Vector3d(scale);
        previewPosition = local == null ? null
                : new Vector3d(fixed).sub(orientation.transform(new Vector3d(local).sub(pivot).mul(scale)));
    }

    private Vector3d shownPosition() {
        return previewPosition != null ? previewPosition : position;
    }

    private Vector3d toLocalAt(Vector3d scenePoint, Vector3d scale, Vector3d position) {
        // Inverse of toScene: undo the translation, rotate by the conjugate (the inverse, since
        // orientation is kept normalized), divide by scale, then add the pivot back.
        Vector3d local = new Quaterniond(orientation).conjugate()
                .transform(new Vector3d(scenePoint).sub(position));
        return local.div(scale).add(pivot);
    }

    public Vector3d toScene(double x, double y, double z) {
        return orientation.transform(new Vector3d(x, y, z).sub(pivot).mul(scale())).add(shownPosition());
    }

    public Vector3d toScene(Vector3d local) {
        return toScene(local.x, local.y, local.z);
    }

    public Vector3d toLocal(Vector3d scenePoint) {
        // Uses the shown scale and position so that it exactly inverts toScene while a preview is
        // active.
        return toLocalAt(scenePoint, scale(), shownPosition());
    }

    public Vector3d position() {
        return new Vector3d(position);
    }

    public Quaterniond orientation() {
        return new Quaterniond(orientation);
    }

    public void place(Vector3d position, Quaterniond orientation) {
        // Home is left unchanged, so moving the body here makes isPlaced true until settle or
        // resetPlacement.
        this.position.set(position);
        this.orientation.set(orientation).normalize();
    }

    public void resetPlacement() {
        place(homePosition, homeOrientation);
    }

    public Vector3d homePosition() {
        return new Vector3d(homePosition);
    }

    public Quaterniond homeOrientation() {
        return new Quaterniond(homeOrientation);
    }

    public boolean isPlaced() {
        // Compares the absolute dot product because q and -q are the same rotation; either
        // difference above 1e-10 counts as moved.
        return position.distanceSquared(homePosition) > 1e-10
                || Math.abs(Math.abs(orientation.dot(homeOrientation)) - 1.0) > 1e-10;
    }

    void settle() {
        // Called to make the current pose the new rest pose, after which isPlaced is false.
        homePosition.set(position);
        homeOrientation.set(orientation);
    }

    Matrix4d localToScene() {
        Vector3d scale = scale();
        // Applied to a point right to left: pivot removed, then scale, rotate and translate,
        // matching toScene.
        return new Matrix4d()
                .translate(shownPosition())
                .rotate(orientation)
                .scale(scale)
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    double raycast(Vector3d origin, Vector3d direction) {
        Hit hit = rayHit(origin, direction, null);
        // A miss becomes positive infinity, so any finite hit distance compares as nearer.
        return hit == null ? Double.POSITIVE_INFINITY : hit.t();
    }

    @FunctionalInterface
    public interface BlockFilter {
        boolean accepts(SceneBody body, int x, int y, int z, BlockState state);
    }

    /**
     * t is the parameter along the direction vector (0 at origin, 1 at origin plus direction);
     * face is the cell face the ray entered through.
     */
    public record Hit(double t, int x, int y, int z, Direction face) {
        /**
         * Pushes the cell centre half a block along the face normal; for example cell (1,2,3) with
         * UP gives (1.5, 3, 3.5).
         */
        public Vector3d faceCenter() {
            return new Vector3d(
                    x + 0.5 + face.getStepX() * 0.5,
                    y + 0.5 + face.getStepY() * 0.5,
                    z + 0.5 + face.getStepZ() * 0.5);
        }
    }

    // Clips the local-space segment origin..origin+direction to the body bounds, then walks the grid cell by cell.
    @Nullable
    Hit rayHit(Vector3d origin, Vector3d direction, @Nullable BlockFilter filter) {
        double[] o = {origin.x, origin.y, origin.z};
        double[] d = {direction.x, direction.y, direction.z};
        int[] size = {sizeX, sizeY, sizeZ};
        // Starting enter at 0 and exit at 1 limits the hit to the segment itself.
        double enter = 0;
        double exit = 1;
        int enterAxis = -1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1e-12) {
                // A ray parallel to this axis can only hit if its origin already lies inside this
                // slab.
                if (o[axis] < 0 || o[axis] > size[axis]) return null;
            } else {
                // t1 and t2 are where the ray crosses the planes 0 and size on this axis; the axis
                // with the latest entry decides the entry face.
                double t1 = -o[axis] / d[axis];
                double t2 = (size[axis] - o[axis]) / d[axis];
                if (Math.min(t1, t2) > enter) {
                    enter = Math.min(t1, t2);
                    enterAxis = axis;
                }
                exit = Math.min(exit, Math.max(t1, t2));
            }
        }
        if (enter > exit) return null;
        // With no blocks, the hit is the box surface itself. The cell is clamped from the entry
        // point, and the x axis stands in when the ray starts inside (enterAxis -1).
        if (blocks.isEmpty()) {
            int axis = Math.max(0, enterAxis);
            int[] at = new int[3];
            for (int i = 0; i < 3; i++) {
                at[i] = Math.clamp((int) Math.floor(o[i] + d[i] * enter), 0, Math.max(0, size[i] - 1));
            }
            return new Hit(enter, at[0], at[1], at[2], face(axis, d[axis] > 0 ? -1 : 1));
        }
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            double at = o[axis] + d[axis] * enter;
            // Clamping keeps rounding at the box surface from starting the walk one cell outside
            // the grid.
            cell[axis] = Math.clamp((int) Math.floor(at), 0, Math.max(0, size[axis] - 1));
            if (Math.abs(d[axis]) < 1e-12) {
                step[axis] = 0;
                next[axis] = Double.POSITIVE_INFINITY;
                delta[axis] = Double.POSITIVE_INFINITY;
            } else {
                step[axis] = d[axis] > 0 ? 1 : -1;
                // The first grid plane ahead in the direction of travel; next holds the t where it
                // is crossed.
                double boundary = cell[axis] + (d[axis] > 0 ? 1 : 0);
                next[axis] = (boundary - o[axis]) / d[axis];
                // delta is the t needed to cross one whole cell on this axis.
                delta[axis] = Math.abs(1 / d[axis]);
            }
        }
        double t = enter;
        int lastAxis = Math.max(0, enterAxis);
        // A grid walk visits at most sizeX+sizeY+sizeZ+1 cells, so this bound only guards against
        // rounding loops.
        int limit = size[0] + size[1] + size[2] + 3;
        for (int i = 0; i < limit && t <= exit; i++) {
            BlockState state = blocks.get(BlockPos.asLong(cell[0], cell[1], cell[2]));
            if (state != null && (filter == null || filter.accepts(this, cell[0], cell[1], cell[2], state))) {
                // The entered face is the side of the last stepped axis facing against travel;
                // moving +x enters through WEST.
                return new Hit(t, cell[0], cell[1], cell[2], face(lastAxis, d[lastAxis] > 0 ? -1 : 1));
            }
            // Steps along the axis whose next boundary is nearest; on ties the lower axis index
            // wins except when x ties z but not y.
            int axis = next[0] <= next[1] ? (next[0] <= next[2] ? 0 : 2) : (next[1] <= next[2] ? 1 : 2);
            lastAxis = axis;
            t = next[axis];
            cell[axis] += step[axis];
            // Stepping outside the grid ends the walk as a miss.
            if (cell[axis] < 0 || cell[axis] >= size[axis]) break;
            next[axis] += delta[axis];
        }
        return null;
    }

    private static Direction face(int axis, int sign) {
        return switch (axis) {
            case 0 -> sign > 0 ? Direction.EAST : Direction.WEST;
            case 1 -> sign > 0 ? Direction.UP : Direction.DOWN;
            default -> sign > 0 ? Direction.SOUTH : Direction.NORTH;
        };
    }

    void reframe(Vector3d anchorPosition, Quaterniond anchorOrientation) {
        Quaterniond inverse = new Quaterniond(anchorOrientation).conjugate();
        // JOML sub and transform modify position in place, so position becomes the conjugate
        // anchor rotation applied to (position - anchorPosition); home is not changed.
        inverse.transform(position.sub(anchorPosition));
        orientation.premul(inverse).normalize();
    }

    Matrix4f matrix() {
        Vector3d at = shownPosition();
        // Float copy of localToScene for rendering, with the same step order and the preview
        // values.
        return new Matrix4f()
                .translate((float) at.x, (float) at.y, (float) at.z)
                .rotate(new Quaternionf((float) orientation.x, (float) orientation.y,
                        (float) orientation.z, (float) orientation.w))
                .scale((float) scale().x, (float) scale().y, (float) scale().z)
                .translate((float) -pivot.x, (float) -pivot.y, (float) -pivot.z);
    }
}
