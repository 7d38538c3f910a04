// Stand-in for Sable's map of holding chunks of a level: the chunks kept in memory since the last save
// (with everything they hold), and the storage they are written to.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class SubLevelHoldingChunkMap {
    private final ServerSubLevelContainer container;
    private final SubLevelStorage storage;
    private final Long2ObjectMap<SubLevelHoldingChunk> loadedHoldingChunks =
            Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
    // Which holding chunk carries each sub-level's latest record (this session).
    private final Map<UUID, Long> recordChunk = new ConcurrentHashMap<>();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container, Path folder) {
        this.container = container;
        this.storage = new SubLevelStorage(folder);
    }

    public SubLevelStorage getStorage() {
        return storage;
    }

    /** The chunk that holds a body standing at the pose position. */
    public static ChunkPos holdingChunkOf(SubLevelData data) {
        return new ChunkPos((int) Math.floor(data.pose().position().x()) >> 4,
                (int) Math.floor(data.pose().position().z()) >> 4);
    }

    /** The holding chunk in memory, read from disk (with all it holds) or made empty. */
    public SubLevelHoldingChunk getOrLoad(ChunkPos chunk) {
        synchronized (loadedHoldingChunks) {
            SubLevelHoldingChunk holding = loadedHoldingChunks.get(chunk.toLong());
            if (holding != null) {
                return holding;
            }
            holding = new SubLevelHoldingChunk(chunk);
            SubLevelHoldingChunk saved = storage.attemptLoadHoldingChunk(chunk);
            if (saved != null) {
                for (SavedSubLevelPointer pointer : saved.getSubLevelPointers()) {
                    SubLevelData data = storage.attemptLoadSubLevel(chunk, pointer);
                    if (data != null) {
                        holding.getLoadedHoldingSubLevels().add(new HoldingSubLevel(data));
                        recordChunk.putIfAbsent(data.uuid(), chunk.toLong());
                    }
                }
                holding.getSubLevelPointers().addAll(saved.getSubLevelPointers());
            }
            loadedHoldingChunks.put(chunk.toLong(), holding);
            return holding;
        }
    }

    /** Keeps the data in the holding chunk under its position, dropping any older record elsewhere. */
    public void hold(SubLevelData data) {
        ChunkPos chunk = holdingChunkOf(data);
        Long old = recordChunk.get(data.uuid());
        if (old != null && old != chunk.toLong()) {
            getOrLoad(new ChunkPos(old)).release(data.uuid());
        }
        getOrLoad(chunk).hold(new HoldingSubLevel(data));
        recordChunk.put(data.uuid(), chunk.toLong());
    }

    /** Drops every record of a sub-level that is gone for good. */
    public void forget(UUID id) {
        Long old = recordChunk.remove(id);
        if (old != null) {
            getOrLoad(new ChunkPos(old)).release(id);
        }
    }

    /** Loads every sub-level held by the chunk back into the level (the chunk came into use). */
    public List<ServerSubLevel> loadChunk(ChunkPos chunk) {
        List<ServerSubLevel> loaded = new ArrayList<>();
        SubLevelHoldingChunk holding = getOrLoad(chunk);
        for (HoldingSubLevel held : List.copyOf(holding.getLoadedHoldingSubLevels())) {
            loaded.add(load(holding, held));
        }
        return loaded;
    }

    /** Loads one saved sub-level by id, wherever it is held; null when none is saved under it. */
    public @Nullable ServerSubLevel loadSubLevel(UUID id) {
        ServerSubLevel live = container.getSubLevel(id);
        if (live != null) {
            return live;
        }
        for (ChunkPos chunk : savedAndHeldChunks()) {
            SubLevelHoldingChunk holding = getOrLoad(chunk);
            for (HoldingSubLevel held : holding.getLoadedHoldingSubLevels()) {
                if (held.data().uuid().equals(id)) {
                    return load(holding, held);
                }
            }
        }
        return null;
    }

    /** Loads every saved sub-level (only those marked active when {@code activeOnly}). */
    public List<ServerSubLevel> loadSaved(boolean activeOnly) {
        List<ServerSubLevel> loaded = new ArrayList<>();
        for (ChunkPos chunk : savedAndHeldChunks()) {
            SubLevelHoldingChunk holding = getOrLoad(chunk);
            for (HoldingSubLevel held : List.copyOf(holding.getLoadedHoldingSubLevels())) {
                if (!activeOnly || held.data().active()) {
                    loaded.add(load(holding, held));
                }
            }
        }
        return loaded;
    }

    private ServerSubLevel load(SubLevelHoldingChunk holding, HoldingSubLevel held) {
        // The record stays on disk until the next save replaces it, but leaves the chunk in memory.
        holding.release(held.data().uuid());
        recordChunk.put(held.data().uuid(), holding.getChunkPos().toLong());
        return container.loadSubLevel(held.data());
    }

    private List<ChunkPos> savedAndHeldChunks() {
        List<ChunkPos> chunks = new ArrayList<>();
        try {
            chunks.addAll(storage.savedChunks());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (loadedHoldingChunks) {
            for (SubLevelHoldingChunk holding : loadedHoldingChunks.values()) {
                if (!chunks.contains(holding.getChunkPos())) {
                    chunks.add(holding.getChunkPos());
                }
            }
        }
        return chunks;
    }

    /** Writes every holding chunk in memory to disk, then lets go of them. */
    public void saveAll() {
        List<SubLevelHoldingChunk> chunks;
        synchronized (loadedHoldingChunks) {
            chunks = new ArrayList<>(loadedHoldingChunks.values());
        }
        try {
            for (SubLevelHoldingChunk holding : chunks) {
                storage.saveHoldingChunk(holding);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (loadedHoldingChunks) {
            loadedHoldingChunks.values().removeAll(chunks);
        }
    }
}
