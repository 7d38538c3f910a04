// Stand-in for the Sable Schematic API's exporter (bundled copy): reads chosen sub-levels' plot blocks
// and block entities into a blueprint, poses relative to a corner, then lets each registered event
// write its own global_extra_data section.
package com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint;

import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.BlueprintSaveSession;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEvent;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEventRegistry;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SubLevelSaveFrame;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableBlueprintExporter {
    private SableBlueprintExporter() {
    }

    /** Exports the loaded, non-empty sub-levels among {@code ids}, numbered from 0 in the given order. */
    public static SableBlueprint exportSelected(ServerLevel level, Vec3 minCorner, Collection<UUID> ids) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        List<SableBlueprint.SubLevelData> parts = new ArrayList<>();
        List<SubLevelSaveFrame> frames = new ArrayList<>();
        for (UUID id : new LinkedHashSet<>(ids)) {
            ServerSubLevel subLevel = container == null ? null : container.getSubLevel(id);
            if (subLevel == null || subLevel.isRemoved()) continue;
            LevelPlot plot = subLevel.getPlot();
            plot.scan();
            BoundingBox3ic bounds = plot.getBoundingBox();
            if (bounds.isEmpty()) continue;
            int blueprintId = parts.size();
            Pose3d pose = subLevel.logicalPose();
            Vector3d rotationPoint = new Vector3d(pose.rotationPoint());
            BlockPos origin = BlockPos.containing(rotationPoint.x, rotationPoint.y, rotationPoint.z);
            parts.add(exportPart(level, subLevel, blueprintId, origin, minCorner));
            frames.add(new SubLevelSaveFrame(blueprintId, subLevel, origin));
        }

        CompoundTag global = new CompoundTag();
        BlueprintSaveSession session = new BlueprintSaveSession(level, frames, minCorner);
        for (SableBlueprintEvent event : SableBlueprintEventRegistry.events()) {
            CompoundTag data = new CompoundTag();
            event.onSaveAfterBlocks(session, data);
            if (!data.isEmpty()) global.put(event.id().toString(), data);
        }
        return new SableBlueprint(parts, global);
    }

    private static SableBlueprint.SubLevelData exportPart(ServerLevel level, ServerSubLevel subLevel, int blueprintId,
                                                          BlockPos origin, Vec3 minCorner) {
        Map<BlockState, Integer> paletteIds = new HashMap<>();
        List<BlockState> palette = new ArrayList<>();
        List<SableBlueprint.BlockData> blocks = new ArrayList<>();
        List<CompoundTag> blockEntities = new ArrayList<>();
        for (long packed : subLevel.getPlot().blocks()) {
            BlockPos pos = BlockPos.of(packed);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            int paletteId = paletteIds.computeIfAbsent(state, s -> {
                palette.add(s);
                return palette.size() - 1;
            });
            int entityId = -1;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
                entityId = blockEntities.size() - 1;
            }
            blocks.add(new SableBlueprint.BlockData(pos.subtract(origin), paletteId, entityId));
        }

        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        BoundingBox3i local = new BoundingBox3i(b).translate(-origin.getX(), -origin.getY(), -origin.getZ());
        Pose3d pose = subLevel.logicalPose();
        Vector3d rp = new Vector3d(pose.rotationPoint());
        // Block extent (max faces included) measured from the rotation point.
        BoundingBox3d anchor = new BoundingBox3d(b.minX() - rp.x, b.minY() - rp.y, b.minZ() - rp.z,
                b.maxX() + 1 - rp.x, b.maxY() + 1 - rp.y, b.maxZ() + 1 - rp.z);
        Pose3d relative = new Pose3d(
                new Vector3d(pose.position()).sub(minCorner.x, minCorner.y, minCorner.z),
                pose.orientation(),
                new Vector3d(rp).sub(origin.getX(), origin.getY(), origin.getZ()),
                pose.scale());
        Set<Integer> unavailable = Set.of();
        return new SableBlueprint.SubLevelData(blueprintId, subLevel.getName(), subLevel.getUniqueId(), local, anchor,
                relative, palette, unavailable, blocks, blockEntities);
    }
}
