package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A received snapshot of a group of sub-levels, with the blocks it carries.
 */
public final class DrydockScene {
    private final Scene scene;

    /**
     * Package-private: scenes come from DrydockSnapshots, which wraps the internal scene.
     */
    DrydockScene(Scene scene) {
        this.scene = scene;
    }

    Scene internal() {
        return scene;
    }

    /**
     * Whether there is anything to show.
     */
    public boolean isEmpty() {
        return scene.isEmpty();
    }

    /**
     * The group's anchor: the first body's id. Empty exactly when {@link #isEmpty()}.
     */
    public Optional<UUID> anchor() {
        // The anchor is always the first body, which keeps it in step with the first entry of
        // subLevels.
        return scene.isEmpty() ? Optional.empty() : Optional.of(scene.bodies().getFirst().id());
    }

    /**
     * Every body's sub-level id; the first entry is the anchor.
     */
    public List<UUID> subLevels() {
        // A fresh list on each call, in body order, and read-only to callers.
        List<UUID> ids = new ArrayList<>(scene.bodies().size());
        for (SceneBody body : scene.bodies()) ids.add(body.id());
        return Collections.unmodifiableList(ids);
    }

    /**
     * Whether the snapshot left blocks out - see {@link #blockCount()}.
     */
    public boolean blocksOmitted() {
        // A scene carrying a note is taken to mean some blocks were left out.
        return scene.note() != null;
    }

    /**
     * How many blocks the scene holds.
     */
    public int blockCount() {
        return scene.blockCount();
    }

    /**
     * A sub-level's name; empty when the id is not in this group.
     */
    public Optional<String> name(UUID subLevel) {
        SceneBody body = body(subLevel);
        return body == null ? Optional.empty() : Optional.of(body.name());
    }

    /**
     * The plot position of a sub-level's local origin; empty when the id is not in this group.
     */
    public Optional<BlockPos> plotMin(UUID subLevel) {
        SceneBody body = body(subLevel);
        return body == null ? Optional.empty() : Optional.of(toPlot(body, 0, 0, 0));
    }

    /**
     * The block sitting at {@code pos} on that sub-level, or empty where no block is held or the sub-level is not in this group.
     *
     * @param pos a plot-coordinate cell
     */
    public Optional<BlockState> blockState(UUID subLevel, BlockPos pos) {
        SceneBody body = body(subLevel);
        if (body == null) return Optional.empty();
        BlockPos local = toLocal(body, pos);
        // Captured blocks are keyed by the body-local position packed with asLong, so the plot
        // position must be converted first.
        return Optional.ofNullable(body.blockStates().get(local.asLong()));
    }

    @Nullable
    SceneBody body(UUID subLevel) {
        // A linear search over the bodies; each lookup costs one pass.
        for (SceneBody body : scene.bodies())
            if (body.id().equals(subLevel)) return body;
        return null;
    }

    /**
     * Plot to body-local coordinates, the ones the captured blocks are stored by.
     */
    static BlockPos toLocal(SceneBody body, BlockPos plotPos) {
        // The body's plot origin is rounded to the nearest cell. With an origin x of 10.6 the
        // offset is 11, so plot x 15 becomes local x 4.
        Vector3d origin = body.toPlot(new Vector3d());
        return new BlockPos(
            plotPos.getX() - (int) Math.round(origin.x),
            plotPos.getY() - (int) Math.round(origin.y),
            plotPos.getZ() - (int) Math.round(origin.z));
    }

    /**
     * Body-local to plot.
     */
    static BlockPos toPlot(SceneBody body, int x, int y, int z) {
        // The inverse of toLocal, with the same rounding, so a round trip returns the starting
        // cell.
        Vector3d origin = body.toPlot(new Vector3d());
        return new BlockPos(
            x + (int) Math.round(origin.x),
            y + (int) Math.round(origin.y),
            z + (int) Math.round(origin.z));
    }
}
