/*
 * Internal adapter that turns the client scene types (Scene, SceneBody, SceneView) into public API
 * values. These values are group views, block picks, block filters, screen projectors and camera
 * focus. Scene bodies key their blocks by local coordinates while the API speaks plot coordinates,
 * so every method converts through DrydockScene.toPlot or toLocal. This lets API users work with
 * plot positions only.
 */
package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;

@ApiStatus.Internal
public final class ApiBridge {
    private ApiBridge() {
    }

    /**
     * Wraps the scene in a new DrydockScene on each call, with the caller's own anchor and member
     * list.
     */
    public static DrydockGroupView group(Scene scene, UUID anchor, List<UUID> members) {
        return new DrydockGroupView(anchor, members, new DrydockScene(scene));
    }

    /**
     * Returns null when the scene has no anchor; otherwise the scene's own sub-levels become the
     * members.
     */
    public static @Nullable DrydockGroupView group(DrydockScene scene) {
        return scene.anchor()
                .map(anchor -> new DrydockGroupView(anchor, scene.subLevels(), scene))
                .orElse(null);
    }

    /**
     * Looks up the hit block by its packed local position; a position with no stored state is
     * reported as air.
     */
    public static DrydockPick pick(SceneView.PickHit hit) {
        SceneBody body = hit.body();
        int localX = hit.hit().x();
        int localY = hit.hit().y();
        int localZ = hit.hit().z();

        BlockState localState = body.blockStates().get(BlockPos.asLong(localX, localY, localZ));
        return new DrydockPick(
                body.id(),
                DrydockScene.toPlot(body, localX, localY, localZ),
                hit.hit().face(),
                localState == null ? Blocks.AIR.defaultBlockState() : localState);
    }

    public static int availabilityGeneration() {
        return DrydockTools.GENERATION.get();
    }

    /**
     * Null in gives null out; otherwise each test converts the local block position to plot
     * coordinates before asking the API filter.
     */
    public static SceneBody.@Nullable BlockFilter blocks(@Nullable PickFilter filter) {
        if (filter == null) return null;
        return (body, x, y, z, state) -> filter.isPickable(body.id(), DrydockScene.toPlot(body, x, y, z), state);
    }

    public static BlockPos toLocal(SceneBody body, BlockPos plotPos) {
        return DrydockScene.toLocal(body, plotPos);
    }

    /**
     * The returned projector gives empty for an unknown or hidden sub-level, or a point that
     * projects behind the camera. It turns plot into local coordinates by subtracting the body's
     * rounded plot origin: with an origin x of 100.4 (rounds to 100), plot x 105 becomes local x
     * 5.
     */
    public static DrydockProjector projector(SceneView view) {
        return (subLevel, x, y, z) -> {
            SceneBody body = view.body(subLevel);
            if (body == null || !view.isShown(body)) return Optional.empty();

            Vector3d origin = body.toPlot(new Vector3d());
            Vector3f screen = view.project(body.toScene(
                    x - Math.round(origin.x),
                    y - Math.round(origin.y),
                    z - Math.round(origin.z)));
            return SceneView.inFront(screen) ? Optional.of(new Vec2(screen.x, screen.y)) : Optional.empty();
        };
    }

    /**
     * Unknown sub-levels are ignored; the +0.5 offsets aim the camera at the block's centre
     * instead of its corner.
     */
    public static void focus(SceneView view, UUID subLevel, BlockPos plotPos) {
        SceneBody body = view.body(subLevel);
        if (body == null) return;

        BlockPos localPos = DrydockScene.toLocal(body, plotPos);
        view.camera().focus(body.toScene(localPos.getX() + 0.5D, localPos.getY() + 0.5D, localPos.getZ() + 0.5D));
    }
}
