// Stand-in for Sable's plot: the far-away square of block columns of a level where a sub-level's real
// blocks live. Keeps the tight block bounds, the block list (for mass) and the block entities.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    /** Width of a plot in blocks (16 chunks). */
    public static final int SIZE = 256;
    /** Block x/z where plot (0, 0) starts: far from anything players build. */
    public static final int ORIGIN = 20_000_000;
    /** Height of a plot's centre block. */
    public static final int CENTER_Y = 64;
    /** How far around an empty plot's centre a scan looks for blocks. */
    private static final int EMPTY_SCAN_RADIUS = 16;

    private final Level level;
    private final int plotX;
    private final int plotZ;
    private final BoundingBox3i bounds = new BoundingBox3i();
    private long[] blocks = new long[0];
    private final List<BlockPos> blockEntities = new ArrayList<>();
    private boolean boundsChanged = true;
    private @Nullable SubLevel subLevel;

    public LevelPlot(Level level, int plotX, int plotZ) {
        this.level = level;
        this.plotX = plotX;
        this.plotZ = plotZ;
    }

    public static int minBlockX(int plotX) {
        return ORIGIN + plotX * SIZE;
    }

    /** The plot grid x of a block x, or -1 when the block lies outside every plot. */
    public static int plotCoord(int blockCoord) {
        int rel = blockCoord - ORIGIN;
        return rel < 0 ? -1 : rel / SIZE;
    }

    public void attach(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public int getX() {
        return plotX;
    }

    public int getZ() {
        return plotZ;
    }

    public boolean contains(int x, int z) {
        int minX = minBlockX(plotX);
        int minZ = minBlockX(plotZ);
        return x >= minX && x < minX + SIZE && z >= minZ && z < minZ + SIZE;
    }

    public boolean contains(BlockPos pos) {
        return contains(pos.getX(), pos.getZ());
    }

    /** Plot-space bounds of the blocks (inclusive); empty when the plot holds no block. */
    public BoundingBox3ic getBoundingBox() {
        return bounds;
    }

    /** The block at the middle of the plot: where a new sub-level's local origin goes. */
    public BlockPos getCenterBlock() {
        return new BlockPos(minBlockX(plotX) + SIZE / 2, CENTER_Y, minBlockX(plotZ) + SIZE / 2);
    }

    /** Places a block in the plot through the level and grows the bounds. */
    public void setBlock(BlockPos pos, BlockState state) {
        if (!contains(pos)) {
            throw new IllegalArgumentException(pos + " lies outside plot " + plotX + ", " + plotZ);
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (!state.isAir()) {
            expandBounds(pos);
        }
    }

    /** Grows the bounds to a block placed directly through the level. */
    public void expandBounds(BlockPos pos) {
        bounds.expandTo(pos.getX(), pos.getY(), pos.getZ());
        boundsChanged = true;
    }

    /** Non-air block positions (packed) found by the last {@link #scan}. */
    public long[] blocks() {
        return blocks;
    }

    /**
     * Re-reads the plot from the level: the block list, the block entities and the tight bounds. The
     * scan covers the bounds plus one block, so blocks built onto the body are picked up.
     */
    public void scan() {
        BoundingBox3i area = new BoundingBox3i(bounds);
        if (area.isEmpty()) {
            BlockPos c = getCenterBlock();
            int r = EMPTY_SCAN_RADIUS;
            area.set(c.getX() - r, c.getY() - r, c.getZ() - r, c.getX() + r, c.getY() + r, c.getZ() + r);
        } else {
            area.set(area.minX() - 1, area.minY() - 1, area.minZ() - 1, area.maxX() + 1, area.maxY() + 1, area.maxZ() + 1);
        }
        int minX = minBlockX(plotX);
        int minZ = minBlockX(plotZ);
        BoundingBox3i found = new BoundingBox3i();
        LongArrayList list = new LongArrayList();
        List<BlockPos> entities = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Math.max(area.minX(), minX); x <= Math.min(area.maxX(), minX + SIZE - 1); x++) {
            for (int y = area.minY(); y <= area.maxY(); y++) {
                for (int z = Math.max(area.minZ(), minZ); z <= Math.min(area.maxZ(), minZ + SIZE - 1); z++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state == null || state.isAir()) {
                        continue;
                    }
                    found.expandTo(x, y, z);
                    list.add(BlockPos.asLong(x, y, z));
                    if (state.hasBlockEntity()) {
                        entities.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        if (!found.equals(bounds)) {
            bounds.set(found);
            boundsChanged = true;
        }
        blocks = list.toLongArray();
        synchronized (blockEntities) {
            blockEntities.clear();
            blockEntities.addAll(entities);
        }
    }

    /** Block entities in the plot that declare sub-level connections. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        synchronized (blockEntities) {
            for (BlockPos pos : blockEntities) {
                BlockEntity entity = level.getBlockEntity(pos);
                if (entity instanceof BlockEntitySubLevelActor actor) {
                    actors.add(actor);
                }
            }
        }
        return actors;
    }

    /** Sets every block of the plot's bounds to air (the plot is given up). */
    public void clear() {
        if (bounds.isEmpty()) {
            return;
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state != null && !state.isAir()) {
                        level.setBlock(new BlockPos(x, y, z), air, Block.UPDATE_ALL);
                    }
                }
            }
        }
        bounds.setEmpty();
        blocks = new long[0];
        synchronized (blockEntities) {
            blockEntities.clear();
        }
        boundsChanged = true;
    }

    public boolean boundsChanged() {
        return boundsChanged;
    }

    public void clearBoundsChanged() {
        boundsChanged = false;
    }
}
