package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.mixin.HoldingChunkMapAccessor;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Finds Sable sub-levels that are saved on disk but not currently in the level —
 * the ones whose chunks have unloaded, so they have no {@code SubLevel} object and
 * are invisible to {@link SubLevelManager}.
 *
 * <p>The scan keeps the holding chunk each was found in, since that is what lets
 * the caller load it back later to act on its data.
 *
 * <p>The scan is the slow part: it reads every saved sub-level off disk to learn
 * its name, so it is done at most once per {@link #KEEP_MILLIS}. A deletion does
 * not invalidate the cache: instead it records the UUID in {@link #DELETED} and
 * the next read filters it out, which keeps a removed sub-level out of the list
 * without waiting for the scan to age out. Anything the cache does not yet know
 * about is simply missed until it next expires.
 */
public final class UnloadedSubLevels {
    /**
     * Matches region file names such as "r.-1.2.slvlr"; the two groups are the signed region x and
     * z, here -1 and 2.
     */
    private static final Pattern REGION_FILE =
        Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.slvlr$");

    /** How long a scan stays usable; anything longer can be out of date with disk. */
    private static final long KEEP_MILLIS = 15_000L;

    /**
     * A sub-level found saved on disk.
     */
    public record Saved(
        UUID id,
        ChunkPos holdingChunk,
        BoundingBox3dc bounds,
        Vector3d position,
        List<UUID> dependencies,
        @Nullable
        String name,
        Vector3d scale // Stored scale (only for pocket sub-levels)
    ) {}

    /** The last scan of a level, and when it was made. */
    private record Scan(long madeAt, Map<UUID, Saved> found) {}

    /**
     * One scan per dimension, so each level is scanned and expires on its own.
     */
    private static final Map<ResourceKey<Level>, Scan> SCANS = new ConcurrentHashMap<>();

    /**
     * UUIDs deleted since the cached scans were made. A scan cannot notice a
     * deletion on its own — it is a snapshot of disk — so without this the list
     * would keep offering a sub-level that no longer exists until the next rescan.
     * Kept as its own set rather than edits to {@link #SCANS} because a deletion
     * knows the UUID but not which dimension it happened in, and filtering a
     * scan that no longer holds the UUID is harmless.
     */
    private static final Set<UUID> DELETED = ConcurrentHashMap.newKeySet();

    /**
     * Set if scanning has ever failed. Scanning is then abandoned until
     * {@link #clear} rather than attempted and logged on every query.
     */
    private static boolean scanFailed;

    private UnloadedSubLevels() {}

    /**
     * Saved sub-levels in the given level that are not currently loaded, keyed by their
     * UUID.
     */
    public static Map<UUID, Saved> of(ServerLevel level) {
        // Keeps the order that all() produced, so the listing order stays stable between calls on
        // the same scan.
        final Map<UUID, Saved> unloaded = new LinkedHashMap<>();
        for (final Saved saved : all(level).values()) {
            // A sub-level that is currently loaded is known to SubLevelManager and is left out, so
            // only unloaded ones remain.
            if (SubLevelManager.byId(level, saved.id()) == null) {
                unloaded.put(saved.id(), saved);
            }
        }
        return unloaded;
    }

    /** The saved sub-level with the given UUID in the given level, or null if it is
     * not found. */
    @Nullable
    public static Saved find(ServerLevel level, UUID id) {
        // Unlike of(), this does not filter out loaded sub-levels, so a loaded one can also be
        // returned.
        return all(level).get(id);
    }

    /**
     * Marks the cached scan of the level as stale, so the next query rescans disk.
     */
    public static void saved(ServerLevel level) {
        // Only the scan is dropped; DELETED is kept, so a deletion stays filtered after the rescan
        // too.
        SCANS.remove(level.dimension());
    }

    /**
     * Forgets a sub-level that has just been deleted. The retained set is what
     * keeps the list honest until the next rescan.
     */
    public static void deleted(UUID id) {
        DELETED.add(id);
    }

    /**
     * Also resets both failure flags, which is the only way a failed disk scan or memory read is
     * tried again.
     */
    public static void clear() {
        SCANS.clear();
        DELETED.clear();
        scanFailed = false;
        memoryReadFailed = false;
    }

    private static Map<UUID, Saved> all(ServerLevel level) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);

        if (container == null) {
            // Nothing is cached here, so a later call with a container still scans.
            return Map.of();
        }
        Scan scan = SCANS.get(level.dimension());

        // A scan made at t=0 ms is reused through t=15000 and replaced on the first call after
        // that.
        if (scan == null || System.currentTimeMillis() - scan.madeAt() > KEEP_MILLIS) {
            // A failed scan returns an empty map, and that empty result is cached like a real one.
            scan = new Scan(System.currentTimeMillis(), scan(container));
            SCANS.put(level.dimension(), scan);
        }

        // What is in memory right now, which may be newer than anything on disk.
        final Long2ObjectMap<SubLevelHoldingChunk> inMemory = inMemory(container);
        final Map<UUID, Saved> all = new LinkedHashMap<>();

        for (final Saved saved : scan.found().values()) {
            // Every disk entry from a chunk held in memory is skipped, even one that chunk no
            // longer holds; the loop below then lists what the chunk really holds.
            if (inMemory != null && inMemory.containsKey(saved.holdingChunk().toLong())) {
                // Superseded by the in-memory holding chunk, which is the truth.
                continue;
            }
            all.put(saved.id(), saved);
        }

        // Sub-levels held in memory may be missed by the disk scan entirely.
        if (inMemory != null) {
            for (final SubLevelHoldingChunk holding : inMemory.values()) {
                for (final HoldingSubLevel held : holding.getLoadedHoldingSubLevels()) {
                    // Runs after the disk pass, so an in-memory entry replaces a disk entry with
                    // the same UUID.
                    all.put(held.data().uuid(), saved(holding.getChunkPos(), held.data()));
                }
            }
        }

        // Drop anything deleted since the scan was made.
        all.keySet().removeAll(DELETED);
        return all;
    }

    /**
     * Set once reading the in-memory chunks fails; only clear() resets it.
     */
    private static boolean memoryReadFailed;

    /**
     * The holding chunks Sable is holding in memory, or {@code null} if that cannot
     * be read. Once reading fails it is not attempted again until {@link #clear}.
     */
    @Nullable
    private static Long2ObjectMap<SubLevelHoldingChunk> inMemory(
        final ServerSubLevelContainer container
    ) {
        if (memoryReadFailed) {
            return null;
        }

        try {
            // The cast fails if the accessor mixin was not applied.
            return ((HoldingChunkMapAccessor) container.getHoldingChunkMap()).sable_drydock$loadedHoldingChunks();
        } catch (final ClassCastException | LinkageError e) {
            // Set before logging, so the warning is written once rather than on every query.
            memoryReadFailed = true;
            SableDrydock.LOGGER.warn(
                "[sable_drydock] Cannot read Sable's holding chunks in memory; unloaded sub-levels are listed as last saved on disk",
                e
            );
            return null;
        }
    }

    /** Scans the on disk sub-levels into a UUID → info map. */
    private static Map<UUID, Saved> scan(final ServerSubLevelContainer container) {
        // Once set, every scan returns empty for every level until clear().
        if (scanFailed) {
            return Map.of();
        }

        try {
            final SubLevelStorage storage = container.getHoldingChunkMap().getStorage();
            final Path folder = storage.getFolder();
            final Map<UUID, Saved> found = new HashMap<>();

            // A missing folder is not a failure: the empty result is returned and cached.
            if (!Files.isDirectory(folder)) {
                return found;
            }

            final List<Path> regions;

            // The listing is collected and its stream closed before the slow per-region reads
            // begin.
            try (Stream<Path> files = Files.list(folder)) {
                regions = files.toList();
            }

            for (final Path file : regions) {
                final Matcher matcher = REGION_FILE.matcher(file.getFileName().toString());

                if (matcher.matches()) {
                    // A coordinate too large for an int throws NumberFormatException here; the
                    // catch below treats that as a failed scan.
                    scanRegion(
                        storage,
                        Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)),
                        found
                    );
                }
            }
            return found;
        } catch (final IOException | RuntimeException e) {
            // One unreadable file disables scanning for all levels, since the flag is static.
            scanFailed = true;
            SableDrydock.LOGGER.warn(
                "[sable_drydock] Could not read Sable's saved sub-levels; unloaded sub-levels are not listed",
                e
            );
            return Map.of();
        }
    }

    private static void scanRegion(
        final SubLevelStorage storage,
        final int regionX,
        final int regionZ,
        final Map<UUID, Saved> found
    ) {
        // Region x covers chunk x from regionX * side to regionX * side + side - 1; region -1
        // covers -side to -1.
        final int side = SubLevelRegionFile.SIDE_LENGTH;

        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                final ChunkPos chunk = new ChunkPos(regionX * side + x, regionZ * side + z);
                // Null means no holding chunk is saved at this position.
                final SubLevelHoldingChunk holding = storage.attemptLoadHoldingChunk(chunk);

                if (holding == null) {
                    continue;
                }

                for (final SavedSubLevelPointer pointer : holding.getSubLevelPointers()) {
                    final SubLevelData data = storage.attemptLoadSubLevel(chunk, pointer);

                    if (data != null) {
                        // A sub-level whose data cannot be loaded is skipped. If a UUID appears in
                        // two chunks, the one read last wins.
                        found.put(data.uuid(), saved(chunk, data));
                    }
                }
            }
        }
    }

    /**
     * The recorded scale and display name which persists even after the sub-level is unloaded.
     */
    private static Saved saved(final ChunkPos chunk, final SubLevelData data) {
        final CompoundTag tag = data.fullTag();
        // A display name stored under any other tag type is treated as absent.
        final String name = tag.contains("display_name", Tag.TAG_STRING)
            ? tag.getString("display_name")
            : null;
        // Sub-levels without pocket_scale keep a scale of 1 on every axis.
        final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);
        final CompoundTag user = tag.getCompound("user_data");

        if (user.contains("pocket_scale", Tag.TAG_COMPOUND)) {
            final CompoundTag pocket = user.getCompound("pocket_scale");

            // A missing requested value means an overall factor of 1.
            final double overall = pocket.contains("requested")
                ? pocket.getDouble("requested") : 1.0;

            final CompoundTag aspect = pocket.getCompound("target_aspect");
            scale.set(overall);

            // Only x is checked; a missing y or z reads as 0, and the check below then resets the
            // whole scale. Example: requested 2 with aspect (1, 0.5, 1) gives (2, 1, 2).
            if (aspect.contains("x")) {
                scale.mul(
                    aspect.getDouble("x"),
                    aspect.getDouble("y"),
                    aspect.getDouble("z")
                );
            }

            // Discard junk values: a non-finite or non-positive scale falls back to 1.
            if (!scale.isFinite() || scale.x <= 0.0 || scale.y <= 0.0 || scale.z <= 0.0) {
                // All three axes are reset, not just the bad one.
                scale.set(1.0);
            }
        }

        // The position and the dependency list are copied, so this record does not share them with
        // the loaded data.
        return new Saved(
            data.uuid(),
            chunk,
            data.bounds(),
            new Vector3d(data.pose().position()),
            new ArrayList<>(data.dependencies()),
            name,
            scale
        );
    }
}
