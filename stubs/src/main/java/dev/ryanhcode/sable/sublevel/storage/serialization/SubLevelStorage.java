// Stand-in for Sable's on-disk storage of a level's saved sub-levels: region files in one folder.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.region.SubLevelRegionFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps saved sub-level tags in region files inside one folder, caching each opened
 * SubLevelRegionFile by region coordinates so later reads see earlier puts.
 * attemptLoadHoldingChunk turns a chunk's saved list into uuid-and-index pointers.
 * attemptLoadSubLevel tries the pointer's index first, falls back to a scan by uuid, and gives
 * null for a missing or unreadable tag. saveHoldingChunk renumbers the chunk's pointers and
 * rewrites the whole region file. savedChunks walks every file name that matches the region
 * pattern.
 */
public class SubLevelStorage {
    private static final Pattern REGION = Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.slvlr$");

    private final Path folder;
    // Region files read so far; this storage is their only writer, so the cache stays true.
    private final Map<Long, SubLevelRegionFile> regions = new ConcurrentHashMap<>();

    public SubLevelStorage(Path folder) {
        this.folder = folder;
    }

    public Path getFolder() {
        return folder;
    }

    private SubLevelRegionFile region(ChunkPos chunk) {
        int rx = SubLevelRegionFile.regionCoord(ChunkPos.getX(chunk.toLong()));
        int rz = SubLevelRegionFile.regionCoord(ChunkPos.getZ(chunk.toLong()));
        return regions.computeIfAbsent(ChunkPos.asLong(rx, rz), key -> {
            try {
                return new SubLevelRegionFile(folder.resolve(SubLevelRegionFile.fileName(rx, rz)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The saved holding chunk at the position (pointers only), or null when none is saved there. */
    public @Nullable SubLevelHoldingChunk attemptLoadHoldingChunk(ChunkPos chunk) {
        ListTag saved = region(chunk).read(chunk);
        if (saved == null || saved.isEmpty()) {
            return null;
        }
        SubLevelHoldingChunk holding = new SubLevelHoldingChunk(chunk);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag tag = saved.getCompound(i);
            if (tag.hasUUID("uuid")) {
                holding.getSubLevelPointers().add(new SavedSubLevelPointer(tag.getUUID("uuid"), i));
            }
        }
        return holding;
    }

    /** The saved data a pointer names, or null when it is gone or unreadable. */
    public @Nullable SubLevelData attemptLoadSubLevel(ChunkPos chunk, SavedSubLevelPointer pointer) {
        ListTag saved = region(chunk).read(chunk);
        if (saved == null) {
            return null;
        }
        CompoundTag tag = pointer.index() < saved.size() ? saved.getCompound(pointer.index()) : null;
        if (tag == null || !tag.hasUUID("uuid") || !tag.getUUID("uuid").equals(pointer.id())) {
            tag = null;
            for (int i = 0; i < saved.size(); i++) {
                CompoundTag candidate = saved.getCompound(i);
                if (candidate.hasUUID("uuid") && candidate.getUUID("uuid").equals(pointer.id())) {
                    tag = candidate;
                    break;
                }
            }
        }
        try {
            return tag == null ? null : SubLevelData.read(tag);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Writes what the holding chunk holds in memory as its saved entry, and refreshes its pointers. */
    public void saveHoldingChunk(SubLevelHoldingChunk holding) throws IOException {
        ListTag list = new ListTag();
        holding.getSubLevelPointers().clear();
        for (HoldingSubLevel held : holding.getLoadedHoldingSubLevels()) {
            holding.getSubLevelPointers().add(new SavedSubLevelPointer(held.data().uuid(), list.size()));
            list.add(held.data().fullTag());
        }
        SubLevelRegionFile region = region(holding.getChunkPos());
        region.put(holding.getChunkPos(), list);
        region.write();
    }

    /** Every chunk that has sub-levels saved, across all region files in the folder. */
    public List<ChunkPos> savedChunks() throws IOException {
        List<ChunkPos> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return out;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.toList();
        }
        for (Path file : files) {
            Matcher m = REGION.matcher(file.getFileName().toString());
            if (m.matches()) {
                int rx = Integer.parseInt(m.group(1));
                int rz = Integer.parseInt(m.group(2));
                out.addAll(region(new ChunkPos(rx * SubLevelRegionFile.SIDE_LENGTH, rz * SubLevelRegionFile.SIDE_LENGTH)).chunks());
            }
        }
        return out;
    }
}
