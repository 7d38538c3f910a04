// Stand-in for Sable's server container: server sub-levels, their physics system and their storage.
// Besides Sable's calls it offers the ways a player's assembly makes sub-levels (from blocks at a pose,
// or from blocks standing in the world) and the load/unload/save steps the host drives.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem = new SubLevelPhysicsSystem();
    private final SubLevelHoldingChunkMap holdingChunkMap;
    /** The chunks tickets kept loaded at the last tick. */
    private final LongSet ticketChunks = new LongOpenHashSet();

    public ServerSubLevelContainer(ServerLevel level, Path storageFolder) {
        super(level);
        this.holdingChunkMap = new SubLevelHoldingChunkMap(this, storageFolder);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerSubLevel> getAllSubLevels() {
        return List.copyOf((List<ServerSubLevel>) (List<?>) subLevels);
    }

    @Override
    public @Nullable ServerSubLevel getSubLevel(UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    @Override
    protected SubLevel createSubLevel(UUID id, LevelPlot plot, Pose3d pose) {
        return new ServerSubLevel(getLevel(), id, plot, pose);
    }

    /**
     * Makes a sub-level of the given blocks. Keys are local positions (each axis within -128..127); they
     * are placed at {@code getPlot().getCenterBlock()} plus the key. {@code localPose} maps local
     * coordinates to the world: its rotation point is local, its position is where that point stands.
     */
    public ServerSubLevel createSubLevel(@Nullable UUID id, Map<BlockPos, BlockState> localBlocks, Pose3dc localPose) {
        int half = LevelPlot.SIZE / 2;
        for (BlockPos pos : localBlocks.keySet()) {
            if (pos.getX() < -half || pos.getX() >= half || pos.getZ() < -half || pos.getZ() >= half) {
                throw new IllegalArgumentException("block " + pos + " does not fit in a plot");
            }
        }
        int[] plot = findFreePlot();
        BlockPos origin = new LevelPlot(getLevel(), plot[0], plot[1]).getCenterBlock();
        Pose3d pose = new Pose3d(localPose);
        pose.rotationPoint().add(origin.getX(), origin.getY(), origin.getZ());
        return (ServerSubLevel) allocateSubLevel(id == null ? UUID.randomUUID() : id, plot[0], plot[1], pose, sub -> {
            for (Map.Entry<BlockPos, BlockState> entry : localBlocks.entrySet()) {
                if (!entry.getValue().isAir()) {
                    sub.getPlot().setBlock(origin.offset(entry.getKey()), entry.getValue());
                }
            }
        });
    }

    /** Blocks at local positions, placed so that local (0, 0, 0) stands at {@code worldOrigin}, unrotated. */
    public ServerSubLevel createSubLevel(Map<BlockPos, BlockState> localBlocks, Vector3dc worldOrigin) {
        Vector3d center = localCenter(localBlocks.keySet());
        return createSubLevel(null, localBlocks,
                new Pose3d(new Vector3d(worldOrigin).add(center), new Quaterniond(), center, new Vector3d(1.0)));
    }

    /** The middle of the blocks' unit cubes, in local coordinates. */
    private static Vector3d localCenter(Collection<BlockPos> blocks) {
        Vector3d sum = new Vector3d();
        for (BlockPos pos : blocks) {
            sum.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        return blocks.isEmpty() ? sum : sum.div(blocks.size());
    }

    /** Brings a saved sub-level back into the level (its old plot when free). */
    public ServerSubLevel loadSubLevel(SubLevelData data) {
        ServerSubLevel loaded = getSubLevel(data.uuid());
        if (loaded != null) {
            return loaded;
        }
        int[] plot = isPlotFree(data.plotX(), data.plotZ()) ? new int[] {data.plotX(), data.plotZ()} : findFreePlot();
        BlockPos origin = new LevelPlot(getLevel(), plot[0], plot[1]).getCenterBlock();
        Pose3d pose = new Pose3d(data.localPose());
        pose.rotationPoint().add(origin.getX(), origin.getY(), origin.getZ());
        return (ServerSubLevel) allocateSubLevel(data.uuid(), plot[0], plot[1], pose, sub -> {
            ServerSubLevel server = (ServerSubLevel) sub;
            server.setName(data.name());
            server.setUserDataTag(data.userData() == null ? null : data.userData().copy());
            for (Map.Entry<BlockPos, BlockState> entry : data.blocks().entrySet()) {
                server.getPlot().setBlock(origin.offset(entry.getKey()), entry.getValue());
            }
        });
    }

    /** Writes the sub-level into its holding chunk and takes it out of the level. */
    public void unloadSubLevel(ServerSubLevel subLevel) {
        if (subLevel.isRemoved()) {
            return;
        }
        holdingChunkMap.hold(SubLevelData.of(subLevel, false));
        removeSubLevel(subLevel, SubLevelRemovalReason.UNLOADED);
    }

    /** Writes every loaded sub-level and every held one to disk. */
    public void save() {
        for (ServerSubLevel subLevel : getAllSubLevels()) {
            holdingChunkMap.hold(SubLevelData.of(subLevel, true));
        }
        holdingChunkMap.saveAll();
    }

    /** Loads the sub-levels that were in the level when it was last saved. */
    public List<ServerSubLevel> loadActiveSubLevels() {
        return holdingChunkMap.loadSaved(true);
    }

    @Override
    protected void onRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        physicsSystem.getPipeline().remove((ServerSubLevel) subLevel);
        if (reason == SubLevelRemovalReason.REMOVED) {
            holdingChunkMap.forget(subLevel.getUniqueId());
        }
    }

    @Override
    public void tick() {
        // A chunk that tickets newly keep loaded loads, and with it the sub-levels it holds.
        LongSet forced = TicketController.forcedByAny(getLevel());
        for (long key : forced) {
            if (ticketChunks.add(key)) {
                holdingChunkMap.loadChunk(new ChunkPos(key));
            }
        }
        ticketChunks.retainAll(forced);
        long time = getLevel().getGameTime();
        for (ServerSubLevel subLevel : getAllSubLevels()) {
            if (!subLevel.isRemoved()) {
                subLevel.tick(time);
            }
        }
        super.tick();
    }
}
