package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.network.AssemblePayload;
import com.mivitix.sabledrydock.pocket.scale.ScaleState;
import com.mivitix.sabledrydock.schematic.SchematicBackend;
import com.mivitix.sabledrydock.schematic.Schematics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Places the files staged in the dock as new sub-levels, each body at the pose the client gave
 * it relative to the placement frame.
 */
public final class DockPlacing {

    private DockPlacing() {
    }

    /**
     * Places every staged file through the schematic backend and poses each staged body: its
     * lowest local block corner goes to the body's origin, turned by its orientation, both taken
     * relative to the frame. {@code created} gets each new sub-level under the staged body's id,
     * {@code createdOrigins} the plot position of that lowest block.
     *
     * @return null on success, else the failure text; what was created so far stays in the maps
     *     for the caller to remove
     */
    public static @Nullable String place(final ServerLevel level, final List<SubLevelManager.Staged> staged,
            final Vector3d framePosition, final Quaterniond frameOrientation, final PhysicsPipeline pipeline,
            final Map<UUID, ServerSubLevel> created, final Map<UUID, BlockPos> createdOrigins) {
        final SchematicBackend backend = Schematics.backend();
        // The parts are placed near the frame, so their blocks load where they end up.
        final Vec3 translation = new Vec3(framePosition.x, framePosition.y, framePosition.z);
        for (final SubLevelManager.Staged file : staged) {
            final Map<Integer, SchematicBackend.Placed> placed;
            try {
                placed = backend.place(level, file.data(), translation);
            } catch (final IOException | RuntimeException e) {
                return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final Set<Integer> used = new HashSet<>();
            String failure = null;
            for (final AssemblePayload.StagedBody body : file.bodies()) {
                final SchematicBackend.Placed part = placed.get(body.blueprintId());
                if (part == null || !used.add(body.blueprintId())) {
                    failure = "no part " + body.blueprintId() + " in the file";
                    break;
                }
                created.put(body.id(), part.subLevel());
                createdOrigins.put(body.id(), part.localOrigin());
                pose(pipeline, part, frameOrientation.transform(new Vector3d(body.origin())).add(framePosition),
                        new Quaterniond(frameOrientation).mul(body.orientation()).normalize());
            }
            // Parts of the file the client left out were still created, and nobody asked for them.
            discardUnused(level, placed, used);
            if (failure != null) {
                return failure;
            }
        }
        return null;
    }

    /** Moves a placed part so its lowest block corner lands on {@code corner}, turned as given. */
    private static void pose(final PhysicsPipeline pipeline, final SchematicBackend.Placed part,
            final Vector3d corner, final Quaterniond orientation) {
        final ServerSubLevel subLevel = part.subLevel();
        final BlockPos origin = part.localOrigin();
        // The pose position is where the rotation point sits in the world, and the plot is scaled
        // about it, so the corner's offset from that point is scaled and turned, then taken away.
        final Vector3d offset = new Vector3d(origin.getX(), origin.getY(), origin.getZ())
                .sub(subLevel.logicalPose().rotationPoint())
                .mul(ScaleState.getScaleVector(subLevel));
        final Vector3d position = new Vector3d(corner).sub(orientation.transform(offset));
        pipeline.teleport(subLevel, position, orientation);
        pipeline.resetVelocity(subLevel);
    }

    private static void discardUnused(final ServerLevel level, final Map<Integer, SchematicBackend.Placed> placed,
            final Set<Integer> used) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        placed.forEach((id, part) -> {
            if (!used.contains(id) && !part.subLevel().isRemoved()) {
                container.removeSubLevel(part.subLevel(), SubLevelRemovalReason.REMOVED);
            }
        });
    }
}
