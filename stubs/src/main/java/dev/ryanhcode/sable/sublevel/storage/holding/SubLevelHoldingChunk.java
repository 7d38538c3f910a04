// Stand-in for Sable's holding chunk: the world chunk that holds the sub-levels which unloaded there.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class SubLevelHoldingChunk {
    private final ChunkPos chunkPos;
    private final List<SavedSubLevelPointer> pointers = new ArrayList<>();
    private final List<HoldingSubLevel> held = new CopyOnWriteArrayList<>();

    public SubLevelHoldingChunk(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    /** Where this chunk's sub-levels sit in the region file (as last written or read). */
    public List<SavedSubLevelPointer> getSubLevelPointers() {
        return pointers;
    }

    /** The sub-levels this chunk holds in memory (all of them, once the chunk is in memory). */
    public List<HoldingSubLevel> getLoadedHoldingSubLevels() {
        return held;
    }

    /** Holds the sub-level, replacing an older record of the same id. */
    public void hold(HoldingSubLevel subLevel) {
        release(subLevel.data().uuid());
        held.add(subLevel);
    }

    public @Nullable HoldingSubLevel release(UUID id) {
        for (HoldingSubLevel h : held) {
            if (h.data().uuid().equals(id)) {
                held.remove(h);
                return h;
            }
        }
        return null;
    }
}
