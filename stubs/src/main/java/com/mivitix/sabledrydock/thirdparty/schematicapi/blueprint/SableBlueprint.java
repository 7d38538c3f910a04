// Stand-in for the Sable Schematic API's blueprint (bundled copy): the saved sub-levels (block palette,
// block positions relative to each one's blocks origin, block entity NBT, pose relative to the
// blueprint's corner) and the global_extra_data sections of the registered events, with NBT load/save.
package com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableBlueprint {
    public static final int VERSION = 1;

    /** One block: its position relative to the blocks origin, its palette entry and its block entity (-1: none). */
    public record BlockData(BlockPos localPos, int paletteId, int blockEntityDataId) {
        public boolean hasBlockEntityData() {
            return blockEntityDataId >= 0;
        }
    }

    /**
     * One sub-level. Local bounds are the blocks' inclusive bounds relative to the blocks origin;
     * anchor bounds are the blocks' extent relative to the rotation point; the relative pose places the
     * rotation point relative to the blueprint's corner (its rotation point is relative to the blocks origin).
     */
    public record SubLevelData(int id, @Nullable String name, @Nullable UUID sourceUuid, BoundingBox3i localBounds,
                               BoundingBox3d anchorBounds, Pose3d relativePose, List<BlockState> blockPalette,
                               Set<Integer> unavailablePaletteIds, List<BlockData> blocks, List<CompoundTag> blockEntities) {
    }

    private final List<SubLevelData> subLevels;
    private final CompoundTag globalExtraData;

    public SableBlueprint(List<SubLevelData> subLevels, CompoundTag globalExtraData) {
        this.subLevels = List.copyOf(subLevels);
        this.globalExtraData = globalExtraData;
    }

    public List<SubLevelData> subLevels() {
        return subLevels;
    }

    /** Each event's section under its id; changes are kept by {@link #save()}. */
    public CompoundTag globalExtraData() {
        return globalExtraData;
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.putInt("version", VERSION);
        ListTag list = new ListTag();
        for (SubLevelData part : subLevels) list.add(savePart(part));
        root.put("sub_levels", list);
        root.put("global_extra_data", globalExtraData.copy());
        return root;
    }

    /** Reads {@link #save()}'s form; a malformed file throws an unchecked exception. */
    public static SableBlueprint load(CompoundTag root) {
        if (!root.contains("sub_levels", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("No sub_levels in blueprint");
        }
        if (root.getInt("version") > VERSION) {
            throw new IllegalArgumentException("Blueprint version " + root.getInt("version") + " is newer than " + VERSION);
        }
        List<SubLevelData> parts = new ArrayList<>();
        for (Tag raw : root.getList("sub_levels", Tag.TAG_COMPOUND)) parts.add(loadPart((CompoundTag) raw));
        return new SableBlueprint(parts, root.getCompound("global_extra_data").copy());
    }

    private static CompoundTag savePart(SubLevelData part) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", part.id());
        if (part.name() != null) tag.putString("name", part.name());
        if (part.sourceUuid() != null) tag.putUUID("source_uuid", part.sourceUuid());
        BoundingBox3i b = part.localBounds();
        tag.putIntArray("local_bounds", new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
        BoundingBox3d a = part.anchorBounds();
        CompoundTag anchor = new CompoundTag();
        anchor.put("min", vector(new Vector3d(a.minX(), a.minY(), a.minZ())));
        anchor.put("max", vector(new Vector3d(a.maxX(), a.maxY(), a.maxZ())));
        tag.put("anchor_bounds", anchor);
        Pose3d pose = part.relativePose();
        CompoundTag poseTag = new CompoundTag();
        poseTag.put("position", vector(pose.position()));
        Quaterniond q = pose.orientation();
        CompoundTag orientation = new CompoundTag();
        orientation.putDouble("x", q.x);
        orientation.putDouble("y", q.y);
        orientation.putDouble("z", q.z);
        orientation.putDouble("w", q.w);
        poseTag.put("orientation", orientation);
        poseTag.put("rotation_point", vector(pose.rotationPoint()));
        poseTag.put("scale", vector(pose.scale()));
        tag.put("pose", poseTag);

        ListTag palette = new ListTag();
        for (BlockState state : part.blockPalette()) palette.add(state.save());
        tag.put("palette", palette);
        int n = part.blocks().size();
        int[] positions = new int[n * 3];
        int[] states = new int[n];
        int[] entities = new int[n];
        for (int i = 0; i < n; i++) {
            BlockData block = part.blocks().get(i);
            positions[i * 3] = block.localPos().getX();
            positions[i * 3 + 1] = block.localPos().getY();
            positions[i * 3 + 2] = block.localPos().getZ();
            states[i] = block.paletteId();
            entities[i] = block.blockEntityDataId();
        }
        tag.putIntArray("positions", positions);
        tag.putIntArray("states", states);
        tag.putIntArray("block_entity_ids", entities);
        ListTag blockEntities = new ListTag();
        for (CompoundTag entity : part.blockEntities()) blockEntities.add(entity.copy());
        tag.put("block_entities", blockEntities);
        return tag;
    }

    private static SubLevelData loadPart(CompoundTag tag) {
        int[] b = tag.getIntArray("local_bounds");
        if (b.length != 6) throw new IllegalArgumentException("Bad local_bounds");
        CompoundTag anchor = tag.getCompound("anchor_bounds");
        Vector3d min = vector(anchor.getCompound("min"));
        Vector3d max = vector(anchor.getCompound("max"));
        CompoundTag poseTag = tag.getCompound("pose");
        CompoundTag o = poseTag.getCompound("orientation");
        Quaterniond orientation = o.contains("w", Tag.TAG_ANY_NUMERIC)
                ? new Quaterniond(o.getDouble("x"), o.getDouble("y"), o.getDouble("z"), o.getDouble("w")).normalize()
                : new Quaterniond();
        Vector3d scale = poseTag.contains("scale", Tag.TAG_COMPOUND) ? vector(poseTag.getCompound("scale")) : new Vector3d(1);
        Pose3d pose = new Pose3d(vector(poseTag.getCompound("position")), orientation,
                vector(poseTag.getCompound("rotation_point")), scale);

        List<BlockState> palette = new ArrayList<>();
        Set<Integer> unavailable = new HashSet<>();
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) {
            CompoundTag entry = paletteTag.getCompound(i);
            // A block this game does not know reads as air and is marked unavailable.
            if (Blocks.byName(entry.getString("Name")) == null) unavailable.add(i);
            palette.add(BlockState.read(entry));
        }
        int[] positions = tag.getIntArray("positions");
        int[] states = tag.getIntArray("states");
        int[] entities = tag.getIntArray("block_entity_ids");
        if (positions.length != states.length * 3 || entities.length != states.length) {
            throw new IllegalArgumentException("Block arrays of different lengths");
        }
        List<BlockData> blocks = new ArrayList<>(states.length);
        for (int i = 0; i < states.length; i++) {
            blocks.add(new BlockData(new BlockPos(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]), states[i], entities[i]));
        }
        List<CompoundTag> blockEntities = new ArrayList<>();
        for (Tag raw : tag.getList("block_entities", Tag.TAG_COMPOUND)) blockEntities.add((CompoundTag) raw);

        return new SubLevelData(tag.getInt("id"),
                tag.contains("name", Tag.TAG_STRING) ? tag.getString("name") : null,
                tag.hasUUID("source_uuid") ? tag.getUUID("source_uuid") : null,
                new BoundingBox3i(b[0], b[1], b[2], b[3], b[4], b[5]),
                new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z),
                pose, List.copyOf(palette), Set.copyOf(unavailable), List.copyOf(blocks), List.copyOf(blockEntities));
    }

    private static CompoundTag vector(Vector3dc v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x());
        tag.putDouble("y", v.y());
        tag.putDouble("z", v.z());
        return tag;
    }

    private static Vector3d vector(CompoundTag tag) {
        return new Vector3d(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }
}
