package com.mivitix.sabledrydock.collision;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.Level;

/**
 * Per side broadphase over the live sub-level bounding boxes, keyed to a version counter and rebuilt
 * lazily on the next query after {@link #invalidate}.
 */
public final class SubLevelClipIndex {

    // Bumped by invalidate; a stored index whose version is stale is rebuilt on the next query.
    private static final AtomicLong SERVER_VERSION = new AtomicLong();
    private static final AtomicLong CLIENT_VERSION = new AtomicLong();
    // Padding added around each sub-level's bounds.
    public static final double WORLD_BROADPHASE_PADDING = 0.05;

    public interface Holder {

        SubLevelClipIndex drydock$clipIndex();

        void drydock$setClipIndex(SubLevelClipIndex clipIndex);
    }

    public interface Tracked {
    }

    /**
     * One reusable scratch per thread, handed out through borrowScratch.
     */
    private static final ThreadLocal<ClipGrid.Scratch> SCRATCH =
            ThreadLocal.withInitial(ClipGrid.Scratch::new);

    private final long version;
    private final SubLevel[] subLevels;
    private final ClipGrid grid;

    private SubLevelClipIndex(long version, SubLevel[] subLevels, ClipGrid grid) {
        this.version = version;
        this.subLevels = subLevels;
        this.grid = grid;
    }

    public static void invalidate(Level level) {
        // A null level invalidates both sides.
        if (level == null) {
            SERVER_VERSION.incrementAndGet();
            CLIENT_VERSION.incrementAndGet();
        } else {
            counter(level).incrementAndGet();
        }
    }

    /**
     * The current index for this container, rebuilt if its version lapsed. Null when the container is
     * not a {@link Holder}, or its sub-levels are empty or not {@link Tracked}.
     */
    public static SubLevelClipIndex of(SubLevelContainer container, Level level) {
        if (!(container instanceof Holder holder)) {
            return null;
        }
        List<? extends SubLevel> live = container.getAllSubLevels();
        // Only the first sub-level is checked. It stands for the whole list.
        if (live.isEmpty() || !(live.get(0) instanceof Tracked)) {
            return null;
        }
        AtomicLong counter = counter(level);
        SubLevelClipIndex current = holder.drydock$clipIndex();
        long version = counter.get();
        // Counters are per side, not per level, so any invalidate on a side rebuilds every
        // container's index on that side at its next query.
        if (current != null && current.version == version) {
            return current;
        }
        SubLevelClipIndex rebuilt = build(version, live, WORLD_BROADPHASE_PADDING);
        holder.drydock$setClipIndex(rebuilt);
        return rebuilt;
    }

    private static SubLevelClipIndex build(long version, List<? extends SubLevel> live, double pad) {
        int count = live.size();
        SubLevel[] subLevels = new SubLevel[count];
        // Six values per sub-level, in ClipGrid's min then max order.
        double[] boxes = new double[count * 6];
        for (int i = 0; i < count; i++) {
            SubLevel subLevel = live.get(i);
            subLevels[i] = subLevel;
            BoundingBox3dc bounds = subLevel.boundingBox();
            int o = i * 6;
            if (bounds == null) {
                // No bounds: an unbounded box, tested on every query.
                boxes[o] = boxes[o + 1] = boxes[o + 2] = Double.NEGATIVE_INFINITY;
                boxes[o + 3] = boxes[o + 4] = boxes[o + 5] = Double.POSITIVE_INFINITY;
            } else {
                // Padding widens each side: x bounds 0 to 10 become -0.05 to 10.05.
                boxes[o] = bounds.minX() - pad;
                boxes[o + 1] = bounds.minY() - pad;
                boxes[o + 2] = bounds.minZ() - pad;
                boxes[o + 3] = bounds.maxX() + pad;
                boxes[o + 4] = bounds.maxY() + pad;
                boxes[o + 5] = bounds.maxZ() + pad;
            }
        }
        return new SubLevelClipIndex(version, subLevels, ClipGrid.build(boxes, count));
    }

    /** Boxes passing both slab rejects, sorted unique ascending, into {@code scratch.hits()}. */
    public int query(double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
                     ClipGrid.Scratch scratch) {
        return grid.query(fromX, fromY, fromZ, toX, toY, toZ, scratch);
    }

    /**
     * hits comes from this index's query. Its values index the sub-level array captured at build,
     * so they stay consistent even if the container's list has changed since.
     */
    public SubLevel subLevel(int[] hits, int k) {
        return subLevels[hits[k]];
    }

    /**
     * A thread local buffer pair for one query; a reentrant call gets a throwaway scratch instead of
     * stealing the busy one.
     */
    public static ClipGrid.Scratch borrowScratch() {
        ClipGrid.Scratch scratch = SCRATCH.get();
        // A nested query on the same thread must not overwrite hits the outer caller is still
        // reading.
        if (scratch.busy) {
            return new ClipGrid.Scratch();
        }
        scratch.busy = true;
        return scratch;
    }

    /**
     * Returning a throwaway scratch only clears its flag and has no other effect.
     */
    public static void returnScratch(ClipGrid.Scratch scratch) {
        scratch.busy = false;
    }

    private static AtomicLong counter(Level level) {
        return level.isClientSide() ? CLIENT_VERSION : SERVER_VERSION;
    }
}
