// Stand-in for Sable's saved form of a sub-level: id, name, pose, bounds, blocks (relative to the plot's
// centre block), dependencies and user data, read from and written to one CompoundTag.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Holds one sub-level's saved record as a single CompoundTag. of() builds it from a live
 * ServerSubLevel and read() wraps a stored tag. The private constructor parses the uuid, pose,
 * bounds and dependency ids once, while the name, active flag, user data, plot and blocks are read
 * from the tag on each call. of() stores the rotation point and every block position as offsets
 * from the plot's centre block. It keeps blocks as a palette of state tags plus entries of packed
 * position and palette index, skipping null and air states. blocks() rebuilds the map and drops
 * entries whose index falls outside the palette. A pose saved without scale reads as 1 on every
 * axis.
 */
public final class SubLevelData {
    private final CompoundTag tag;
    private final UUID uuid;
    private final Pose3d pose;
    private final BoundingBox3d bounds;
    private final List<UUID> dependencies;

    private SubLevelData(CompoundTag tag) {
        this.tag = tag;
        this.uuid = tag.getUUID("uuid");
        CompoundTag p = tag.getCompound("pose");
        this.pose = new Pose3d(
                new Vector3d(p.getDouble("px"), p.getDouble("py"), p.getDouble("pz")),
                new Quaterniond(p.getDouble("ox"), p.getDouble("oy"), p.getDouble("oz"), p.getDouble("ow")),
                new Vector3d(p.getDouble("rx"), p.getDouble("ry"), p.getDouble("rz")),
                p.contains("sx") ? new Vector3d(p.getDouble("sx"), p.getDouble("sy"), p.getDouble("sz")) : new Vector3d(1.0));
        CompoundTag b = tag.getCompound("bounds");
        this.bounds = new BoundingBox3d(b.getDouble("minX"), b.getDouble("minY"), b.getDouble("minZ"),
                b.getDouble("maxX"), b.getDouble("maxY"), b.getDouble("maxZ"));
        List<UUID> deps = new ArrayList<>();
        ListTag list = tag.getList("dependencies", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            deps.add(list.getCompound(i).getUUID("id"));
        }
        this.dependencies = Collections.unmodifiableList(deps);
    }

    /** Reads saved data; throws IllegalArgumentException when the tag carries no id. */
    public static SubLevelData read(CompoundTag tag) {
        if (!tag.hasUUID("uuid")) {
            throw new IllegalArgumentException("sub-level data without uuid");
        }
        return new SubLevelData(tag);
    }

    /** The saved form of a live sub-level; {@code active} marks one that was in the level when written. */
    public static SubLevelData of(ServerSubLevel subLevel, boolean active) {
        subLevel.getPlot().scan();
        BlockPos origin = subLevel.getPlot().getCenterBlock();
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        if (subLevel.getName() != null) {
            tag.putString("display_name", subLevel.getName());
        }
        tag.putBoolean("active", active);
        CompoundTag plot = new CompoundTag();
        plot.putInt("x", subLevel.getPlot().getX());
        plot.putInt("z", subLevel.getPlot().getZ());
        tag.put("plot", plot);

        Pose3dc pose = subLevel.logicalPose();
        CompoundTag p = new CompoundTag();
        p.putDouble("px", pose.position().x());
        p.putDouble("py", pose.position().y());
        p.putDouble("pz", pose.position().z());
        p.putDouble("ox", pose.orientation().x());
        p.putDouble("oy", pose.orientation().y());
        p.putDouble("oz", pose.orientation().z());
        p.putDouble("ow", pose.orientation().w());
        // The rotation point is kept relative to the plot's centre: the body may come back in another plot.
        p.putDouble("rx", pose.rotationPoint().x() - origin.getX());
        p.putDouble("ry", pose.rotationPoint().y() - origin.getY());
        p.putDouble("rz", pose.rotationPoint().z() - origin.getZ());
        p.putDouble("sx", pose.scale().x());
        p.putDouble("sy", pose.scale().y());
        p.putDouble("sz", pose.scale().z());
        tag.put("pose", p);

        subLevel.updateBoundingBox();
        BoundingBox3dc box = subLevel.boundingBox();
        CompoundTag b = new CompoundTag();
        b.putDouble("minX", box.minX());
        b.putDouble("minY", box.minY());
        b.putDouble("minZ", box.minZ());
        b.putDouble("maxX", box.maxX());
        b.putDouble("maxY", box.maxY());
        b.putDouble("maxZ", box.maxZ());
        tag.put("bounds", b);

        Set<UUID> deps = new LinkedHashSet<>();
        for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
            Collection<SubLevel> joined = actor.sable$getConnectionDependencies();
            if (joined != null) {
                for (SubLevel other : joined) {
                    if (other != null && other != subLevel) {
                        deps.add(other.getUniqueId());
                    }
                }
            }
        }
        ListTag depList = new ListTag();
        for (UUID id : deps) {
            CompoundTag d = new CompoundTag();
            d.putUUID("id", id);
            depList.add(d);
        }
        tag.put("dependencies", depList);

        if (subLevel.getUserDataTag() != null) {
            tag.put("user_data", subLevel.getUserDataTag().copy());
        }

        // Blocks: a palette of states and one entry per block (packed local position, palette index).
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        Object2IntOpenHashMap<BlockState> index = new Object2IntOpenHashMap<>();
        index.defaultReturnValue(-1);
        for (long packed : subLevel.getPlot().blocks()) {
            BlockState state = subLevel.getLevel().getBlockState(BlockPos.of(packed));
            if (state == null || state.isAir()) {
                continue;
            }
            int i = index.getInt(state);
            if (i < 0) {
                i = palette.size();
                palette.add(state.save());
                index.put(state, i);
            }
            CompoundTag block = new CompoundTag();
            block.putLong("p", BlockPos.asLong(BlockPos.getX(packed) - origin.getX(),
                    BlockPos.getY(packed) - origin.getY(), BlockPos.getZ(packed) - origin.getZ()));
            block.putInt("s", i);
            blocks.add(block);
        }
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        return new SubLevelData(tag);
    }

    /** The whole saved tag (display_name, user_data, pose, bounds, blocks...). */
    public CompoundTag fullTag() {
        return tag;
    }

    public UUID uuid() {
        return uuid;
    }

    public @Nullable String name() {
        return tag.contains("display_name", Tag.TAG_STRING) ? tag.getString("display_name") : null;
    }

    /** True when the sub-level was in the level when this was written. */
    public boolean active() {
        return tag.getBoolean("active");
    }

    /** The world pose (its rotation point is relative to the plot's centre block). */
    public Pose3dc pose() {
        return pose;
    }

    /** The pose with its rotation point relative to the plot's centre block. */
    public Pose3dc localPose() {
        return pose;
    }

    /** World bounds when saved. */
    public BoundingBox3dc bounds() {
        return bounds;
    }

    public List<UUID> dependencies() {
        return dependencies;
    }

    public @Nullable CompoundTag userData() {
        return tag.contains("user_data", Tag.TAG_COMPOUND) ? tag.getCompound("user_data") : null;
    }

    public int plotX() {
        return tag.getCompound("plot").getInt("x");
    }

    public int plotZ() {
        return tag.getCompound("plot").getInt("z");
    }

    /** Blocks by position relative to the plot's centre block. */
    public Map<BlockPos, BlockState> blocks() {
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(BlockState.read(paletteTag.getCompound(i)));
        }
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        ListTag list = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag block = list.getCompound(i);
            int s = block.getInt("s");
            if (s >= 0 && s < palette.size() && palette.get(s) != null) {
                out.put(BlockPos.of(block.getLong("p")), palette.get(s));
            }
        }
        return out;
    }
}
