// Stand-in for the Sable Schematic API's placer (bundled copy): re-creates each blueprint part as a new
// Sable sub-level (blocks, block entity data, pose shifted by a translation), then hands every
// registered event its own global_extra_data section.
package com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint;

import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.BlueprintPlaceSession;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEvent;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEventRegistry;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableBlueprintPlacer {
    private SableBlueprintPlacer() {
    }

    /** Places every part with at least one available block; the session says what was made. */
    public static BlueprintPlaceSession place(ServerLevel level, SableBlueprint blueprint, Vec3 translation) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw new IllegalStateException("No sub-level container in " + level);
        Map<Integer, ServerSubLevel> placed = new LinkedHashMap<>();
        Map<Integer, BlockPos> origins = new LinkedHashMap<>();
        for (SableBlueprint.SubLevelData part : blueprint.subLevels()) {
            Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
            for (SableBlueprint.BlockData block : part.blocks()) {
                int id = block.paletteId();
                if (id < 0 || id >= part.blockPalette().size() || part.unavailablePaletteIds().contains(id)) continue;
                BlockState state = part.blockPalette().get(id);
                if (!state.isAir()) blocks.put(block.localPos(), state);
            }
            if (blocks.isEmpty()) continue;
            Pose3d pose = new Pose3d(part.relativePose());
            pose.position().add(translation.x, translation.y, translation.z);
            ServerSubLevel subLevel = container.createSubLevel(null, blocks, pose);
            if (part.name() != null) subLevel.setName(part.name());
            BlockPos origin = subLevel.getPlot().getCenterBlock();
            for (SableBlueprint.BlockData block : part.blocks()) {
                if (!block.hasBlockEntityData() || block.blockEntityDataId() >= part.blockEntities().size()) continue;
                BlockEntity blockEntity = level.getBlockEntity(origin.offset(block.localPos()));
                if (blockEntity != null) {
                    CompoundTag data = part.blockEntities().get(block.blockEntityDataId());
                    blockEntity.loadWithComponents(data, level.registryAccess());
                    blockEntity.setChanged();
                }
            }
            subLevel.getPlot().scan();
            subLevel.updateBoundingBox();
            placed.put(part.id(), subLevel);
            origins.put(part.id(), origin);
        }

        BlueprintPlaceSession session = new BlueprintPlaceSession(level, placed, origins, translation);
        for (SableBlueprintEvent event : SableBlueprintEventRegistry.events()) {
            event.onPlaceAfterBlocks(session, blueprint.globalExtraData().getCompound(event.id().toString()));
        }
        return session;
    }
}
