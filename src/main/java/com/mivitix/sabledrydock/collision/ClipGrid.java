/*
 * Finds which of a fixed set of axis-aligned boxes a line segment may hit, without testing every
 * box. build copies the boxes and counts the 16-block horizontal cells each one covers. It maps
 * each cell to a dense slot through a linear-probing hash and stores each slot's box indices as
 * one run in entries, bounded by slotStart, using a count pass and then a fill pass. query walks
 * the cells under the segment's XZ extent and gathers their indices plus the wide boxes. It then
 * sorts, deduplicates and runs the exact tests. Only the caller's Scratch changes after build.
 */
package com.mivitix.sabledrydock.collision;

import java.util.Arrays;

/**
 * Static 2D broadphase over flat arrays of one level's clip boxes, horizontal footprint cells of
 * sixteen blocks, open addressed hash from cell to a contiguous span of entry indices. Boxes spanning
 * more than 64 cells (or not finite) skip the grid and are tested every query. Query results are
 * sorted and unique.
 */
public final class ClipGrid {

    /**
     * Cells are 2^4 = 16 blocks wide. cell floors and then shifts, so -1 maps to cell -1 and 15 to
     * cell 0.
     */
    private static final int CELL_SHIFT = 4;
    private static final int MAX_CELLS_PER_BOX = 64;
    /**
     * A query covering more than this many cells scans all boxes instead of the grid.
     */
    private static final int MAX_CELLS_PER_QUERY = 16;
    private static final int EMPTY = -1;

    private final int count;
    /**
     * Six doubles per box, in the order build documents.
     */
    private final double[] bounds;
    /**
     * Indices of boxes kept out of the grid; they join every grid query.
     */
    private final int[] wide;
    /**
     * cellKeys and cellSlots form the hash table. A slot number is given out in the order cells
     * are first seen, and EMPTY marks an unused position.
     */
    private final long[] cellKeys;
    private final int[] cellSlots;
    /**
     * The capacity is a power of two, so & cellMask gives the same result as a modulo.
     */
    private final int cellMask;
    /**
     * Slot s's boxes are entries[slotStart[s]] up to, but not including, entries[slotStart[s +
     * 1]].
     */
    private final int[] slotStart;
    private final int[] entries;

    private ClipGrid(int count, double[] bounds, int[] wide, long[] cellKeys, int[] cellSlots, int[] slotStart,
                     int[] entries) {
        this.count = count;
        this.bounds = bounds;
        this.wide = wide;
        this.cellKeys = cellKeys;
        this.cellSlots = cellSlots;
        this.cellMask = cellKeys.length - 1;
        this.slotStart = slotStart;
        this.entries = entries;
    }

    /** Reusable query buffers, single thread (the borrow in SubLevelClipIndex guarantees that). */
    public static final class Scratch {
        /**
         * Both arrays grow on demand and keep their larger size for later queries; busy is the
         * flag that borrowing checks.
         */
        int[] gathered = new int[64];
        int[] hits = new int[64];
        boolean busy;

        /** The hit indices of the most recent {@link ClipGrid#query}: valid until the next query. */
        public int[] hits() {
            return hits;
        }

        void ensure(int capacity) {
            // A query writes each box at most once, so capacity count is enough for hits.
            if (hits.length < capacity) {
                hits = new int[capacity];
            }
        }
    }

    /**
     * Builds over box k at {@code boxes[6k..6k+5]} in (minX, minY, minZ, maxX, maxY, maxZ) order. Boxes
     * that are not finite or are inverted on a horizontal axis are treated as wide. The caller's array
     * is snapshotted.
     */
    public static ClipGrid build(double[] boxes, int count) {
        // The copy is truncated to count * 6, so later writes to the caller's array do not reach
        // the grid.
        double[] bounds = Arrays.copyOf(boxes, count * 6);
        int wideCount = 0;
        int placements = 0;
        boolean[] isWide = new boolean[count];
        for (int i = 0; i < count; i++) {
            long cells = cellCount(bounds, i);
            // -1 signals a box that is not finite or is inverted. Example: x 0..200 spans cells
            // 0..12 (13) and z 0..80 spans 0..5 (6), giving 78 cells, which is over 64, so the box
            // is wide.
            if (cells < 0 || cells > MAX_CELLS_PER_BOX) {
                isWide[i] = true;
                wideCount++;
            } else {
                placements += (int) cells;
            }
        }
        int[] wide = new int[wideCount];
        // highestOneBit(n) << 1 is the power of two just above n, so the table holds at least 2 *
        // placements slots. Distinct cells never exceed placements, so at most half the slots are
        // used and probing always reaches an empty one. Example: 10 placements give 19, then 16,
        // then 32.
        int capacity = Integer.highestOneBit(Math.max(4, placements * 2 - 1)) << 1;
        long[] cellKeys = new long[capacity];
        int[] cellSlots = new int[capacity];
        Arrays.fill(cellSlots, EMPTY);
        int mask = capacity - 1;
        int slots = 0;
        int[] slotCounts = new int[Math.max(1, placements)];

        int w = 0;
        // First pass: records wide indices, assigns each new cell the next slot, and counts the
        // boxes per slot.
        for (int i = 0; i < count; i++) {
            if (isWide[i]) {
                wide[w++] = i;
                continue;
            }
            int cx0 = cell(bounds[i * 6]);
            int cz0 = cell(bounds[i * 6 + 2]);
            int cx1 = cell(bounds[i * 6 + 3]);
            int cz1 = cell(bounds[i * 6 + 5]);
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) {
                    long key = key(cx, cz);
                    int at = mix(key) & mask;
                    while (cellSlots[at] != EMPTY && cellKeys[at] != key) {
                        at = (at + 1) & mask;
                    }
                    if (cellSlots[at] == EMPTY) {
                        cellKeys[at] = key;
                        cellSlots[at] = slots++;
                    }
                    slotCounts[cellSlots[at]]++;
                }
            }
        }

        // Prefix sums turn counts into run starts. Example: counts [2, 1, 3] give [0, 2, 3, 6].
        int[] slotStart = new int[slots + 1];
        for (int s = 0; s < slots; s++) {
            slotStart[s + 1] = slotStart[s] + slotCounts[s];
        }
        // fill holds each slot's next write position, starting at the start of its run.
        int[] fill = Arrays.copyOf(slotStart, slots);
        int[] entries = new int[placements];
        // The second pass repeats the same cell walk, so every placement counted above gets
        // written. Boxes are visited in ascending i, so each run is sorted ascending.
        for (int i = 0; i < count; i++) {
            if (isWide[i]) {
                continue;
            }
            int cx0 = cell(bounds[i * 6]);
            int cz0 = cell(bounds[i * 6 + 2]);
            int cx1 = cell(bounds[i * 6 + 3]);
            int cz1 = cell(bounds[i * 6 + 5]);
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) {
                    long key = key(cx, cz);
                    int at = mix(key) & mask;
                    // Every key was inserted in the first pass, so this probe always ends on it.
                    while (cellKeys[at] != key || cellSlots[at] == EMPTY) {
                        at = (at + 1) & mask;
                    }
                    entries[fill[cellSlots[at]]++] = i;
                }
            }
        }
        return new ClipGrid(count, bounds, wide, cellKeys, cellSlots, slotStart, entries);
    }

    public int size() {
        return count;
    }

    /**
     * Writes the indices whose box passes both slab rejects, sorted unique ascending, into
     * {@code scratch.hits()}, and returns how many. Past the 16 cell query budget (or with non finite
     * ray coordinates) every box is tested.
     */
    public int query(double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
                     Scratch scratch) {
        scratch.ensure(count);
        int[] hits = scratch.hits;
        double rayMinX = Math.min(fromX, toX);
        double rayMinY = Math.min(fromY, toY);
        double rayMinZ = Math.min(fromZ, toZ);
        double rayMaxX = Math.max(fromX, toX);
        double rayMaxY = Math.max(fromY, toY);
        double rayMaxZ = Math.max(fromZ, toZ);
        // Only X and Z decide the cells; Y matters only in the exact tests.
        boolean finite = Double.isFinite(rayMinX) && Double.isFinite(rayMaxX)
                && Double.isFinite(rayMinZ) && Double.isFinite(rayMaxZ);
        long qx0 = finite ? cell(rayMinX) : 0;
        long qz0 = finite ? cell(rayMinZ) : 0;
        long qx1 = finite ? cell(rayMaxX) : 0;
        long qz1 = finite ? cell(rayMaxZ) : 0;
        // Example: x 0 to 40 and z 0 to 20 cover cells 0..2 by 0..1, which is 6 and stays on the
        // grid path. The longs keep a huge span from overflowing.
        long queryCells = (qx1 - qx0 + 1) * (qz1 - qz0 + 1);
        int found = 0;

        if (!finite || queryCells > MAX_CELLS_PER_QUERY) {
            // Ascending i makes this fallback's result already sorted and unique.
            for (int i = 0; i < count; i++) {
                if (test(i, fromX, fromY, fromZ, toX, toY, toZ, rayMinX, rayMinY, rayMinZ,
                        rayMaxX, rayMaxY, rayMaxZ)) {
                    hits[found++] = i;
                }
            }
            return found;
        }

        int gatheredCount = 0;
        int sources = 0;
        int[] gathered = scratch.gathered;
        for (int cx = (int) qx0; cx <= qx1; cx++) {
            for (int cz = (int) qz0; cz <= qz1; cz++) {
                long key = key(cx, cz);
                int at = mix(key) & cellMask;
                int slot = EMPTY;
                // Probing stops at the first EMPTY position; a cell holding no boxes has no slot
                // and is skipped.
                while (cellSlots[at] != EMPTY) {
                    if (cellKeys[at] == key) {
                        slot = cellSlots[at];
                        break;
                    }
                    at = (at + 1) & cellMask;
                }
                if (slot == EMPTY) {
                    continue;
                }
                sources++;
                int end = slotStart[slot + 1];
                for (int e = slotStart[slot]; e < end; e++) {
                    // When full, the array doubles and the scratch keeps the new array.
                    if (gatheredCount == gathered.length) {
                        gathered = scratch.gathered = Arrays.copyOf(gathered, gathered.length * 2);
                    }
                    gathered[gatheredCount++] = entries[e];
                }
            }
        }
        if (wide.length > 0) {
            sources++;
        }
        for (int index : wide) {
            if (gatheredCount == gathered.length) {
                gathered = scratch.gathered = Arrays.copyOf(gathered, gathered.length * 2);
            }
            gathered[gatheredCount++] = index;
        }
        // Each run, and the wide list, is already ascending on its own, so a sort is only needed
        // when more than one source contributed.
        if (sources > 1) {
            Arrays.sort(gathered, 0, gatheredCount);
        }
        // After sorting, duplicates sit next to each other, so a box found in several cells is
        // tested once.
        int previous = -1;
        for (int g = 0; g < gatheredCount; g++) {
            int i = gathered[g];
            if (i == previous) {
                continue;
            }
            previous = i;
            if (test(i, fromX, fromY, fromZ, toX, toY, toZ, rayMinX, rayMinY, rayMinZ,
                    rayMaxX, rayMaxY, rayMaxZ)) {
                hits[found++] = i;
            }
        }
        return found;
    }

    private boolean test(int i, double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
                         double rayMinX, double rayMinY, double rayMinZ, double rayMaxX, double rayMaxY,
                         double rayMaxZ) {
        double[] b = bounds;
        int o = i * 6;
        // The cheap test of the segment's bounding box against the box runs first; the exact
        // segment test runs only if it passes.
        return RayBounds.segmentBoundsOverlap(rayMinX, rayMinY, rayMinZ, rayMaxX, rayMaxY, rayMaxZ,
                b[o], b[o + 1], b[o + 2], b[o + 3], b[o + 4], b[o + 5])
                && RayBounds.segmentIntersectsBox(fromX, fromY, fromZ, toX, toY, toZ,
                b[o], b[o + 1], b[o + 2], b[o + 3], b[o + 4], b[o + 5], null);
    }

    private static long cellCount(double[] bounds, int i) {
        double minX = bounds[i * 6];
        double minZ = bounds[i * 6 + 2];
        double maxX = bounds[i * 6 + 3];
        double maxZ = bounds[i * 6 + 5];
        if (!Double.isFinite(minX) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxZ)
                || maxX < minX || maxZ < minZ) {
            return -1;
        }
        // The long cast keeps cell spans far apart from overflowing int before the multiply.
        long spanX = (long) cell(maxX) - cell(minX) + 1;
        long spanZ = (long) cell(maxZ) - cell(minZ) + 1;
        return spanX * spanZ;
    }

    private static int cell(double coordinate) {
        return ((int) Math.floor(coordinate)) >> CELL_SHIFT;
    }

    private static long key(int cx, int cz) {
        // cx goes in the high 32 bits and cz in the low 32; the mask stops a negative cz from
        // sign-extending over cx.
        return (((long) cx) << 32) | (cz & 0xFFFFFFFFL);
    }

    private static int mix(long key) {
        // Multiplying by a large odd constant and folding the high half into the low half spreads
        // neighbouring cells across the low bits that the mask keeps.
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }
}
