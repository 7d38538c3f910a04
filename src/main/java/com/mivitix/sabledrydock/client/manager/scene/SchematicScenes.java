/*
 * Loads a multi-part Sable schematic file and turns each part into a SceneBody. readParts does the
 * loading, ordering and conversion, and returns the bodies with their part ids in the same order.
 * read wraps those bodies into a Scene with no welds. Block positions are rebased so each part's
 * local bounds start at zero. Per-part scale comes from the schematic's global extra data and
 * defaults to 1 on every axis.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.schematic.SchematicData;
import com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprint;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Multi part Sable schematics. Each part is one body in the scene, ordered origin part first, then
 * largest first, then by part id.
 */
public final class SchematicScenes {

    private SchematicScenes() {
    }

    /** What a {@link #readParts} read produced: the bodies paired with their part ids. */
    public record Parts(List<SceneBody> bodies, List<Integer> ids) {
    }

    /** Reads a schematic's parts as a scene without welds. */
    public static Scene read(Path path) throws IOException {
        return Scene.anchored(readParts(path).bodies(), null);
    }

    /** The parts' bodies plus their part ids. */
    public static Parts readParts(Path path) throws IOException {
        SableBlueprint blueprint;
        // Runtime exceptions from parsing become an IOException, so callers treat a malformed
        // schematic like an unreadable file. IOExceptions from SceneSources.read, including the
        // size limit, pass through as they are.
        try {
            blueprint = SableBlueprint.load(SceneSources.read(path));
        } catch (RuntimeException exception) {
            throw new IOException("Not a Sable schematic", exception);
        }
        Map<Integer, Vector3d> scales = SchematicData.scales(blueprint.globalExtraData());
        List<SableBlueprint.SubLevelData> parts = new ArrayList<>(blueprint.subLevels());
        Integer origin = SchematicData.origin(blueprint.globalExtraData());
        // The first key maps the origin part to false and every other part to true, and false
        // sorts first. With no origin recorded, every part maps to true and this key has no
        // effect. Example: origin 3; part 3 of volume 8, parts 1 and 2 of volume 64 give the order
        // 3, 1, 2.
        parts.sort(Comparator
                .comparing((SableBlueprint.SubLevelData part) -> origin == null || part.id() != origin)
                .thenComparing(Comparator.comparingLong(SchematicScenes::volume).reversed())
                .thenComparingInt(SableBlueprint.SubLevelData::id));
        List<SceneBody> bodies = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (SableBlueprint.SubLevelData part : parts) {
            ids.add(part.id());
            BoundingBox3i local = part.localBounds();
            BoundingBox3d anchor = part.anchorBounds();
            Pose3d pose = part.relativePose();
            // The pivot is the negated minimum corner of the part's anchor bounds.
            Vector3d pivot = new Vector3d(-anchor.minX(), -anchor.minY(), -anchor.minZ());
            String name = part.name() != null ? part.name() : "#" + part.id();
            // A part without a source UUID gets a random one, so its body id differs on each read
            // of the file.
            UUID id = part.sourceUuid() != null ? part.sourceUuid() : UUID.randomUUID();
            // The pose and scale values are copied into new JOML objects, so the body holds its
            // own instances rather than the blueprint's.
            Vector3d scale = scales.getOrDefault(part.id(), new Vector3d(1, 1, 1));
            // Extents are inclusive: minX 0 and maxX 4 give a width of 5.
            SceneBody body = new SceneBody(id, name,
                    local.maxX() - local.minX() + 1,
                    local.maxY() - local.minY() + 1,
                    local.maxZ() - local.minZ() + 1,
                    pivot, new Vector3d(pose.position()), new Quaterniond(pose.orientation()), new Vector3d(scale));
            List<BlockState> palette = part.blockPalette();
            for (SableBlueprint.BlockData block : part.blocks()) {
                int paletteId = block.paletteId();
                // Blocks with an out-of-range or unavailable palette id are skipped, leaving that
                // cell unset.
                if (paletteId < 0 || paletteId >= palette.size() || part.unavailablePaletteIds().contains(paletteId)) {
                    continue;
                }
                BlockPos position = block.localPos();
                // Shifting by the local minimum puts the part's corner at 0,0,0. Example: localPos
                // x 10 with minX 8 gives x 2.
                int x = position.getX() - local.minX();
                int y = position.getY() - local.minY();
                int z = position.getZ() - local.minZ();
                body.put(x, y, z, palette.get(paletteId));
                // A block-entity id at or past the end of the list drops only the block entity;
                // the block itself was already placed.
                if (block.hasBlockEntityData() && block.blockEntityDataId() < part.blockEntities().size()) {
                    body.putBlockEntity(x, y, z, part.blockEntities().get(block.blockEntityDataId()));
                }
            }
            bodies.add(body);
        }
        Scene.anchored(bodies, null);
        return new Parts(bodies, ids);
    }

    /**
     * Volume orders parts largest first in the sort above.
     */
    private static long volume(SableBlueprint.SubLevelData part) {
        BoundingBox3i bounds = part.localBounds();
        // The long cast on the first factor makes the whole product long, so an extent of 2000 on
        // each axis (8,000,000,000) does not overflow int.
        return (long) (bounds.maxX() - bounds.minX() + 1) * (bounds.maxY() - bounds.minY() + 1)
                * (bounds.maxZ() - bounds.minZ() + 1);
    }
}
