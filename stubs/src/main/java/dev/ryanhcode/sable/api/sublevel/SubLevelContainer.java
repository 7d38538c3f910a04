// Stand-in for Sable's per-level container of sub-levels: holds the loaded ones, hands out plots,
// adds and removes sub-levels and tells its observers. One container per level, found with getContainer.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new IdentityHashMap<>();

    private final Level level;
    protected final List<SubLevel> subLevels = new CopyOnWriteArrayList<>();
    private final Map<UUID, SubLevel> byId = new ConcurrentHashMap<>();
    private final Map<Long, SubLevel> byPlot = new ConcurrentHashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();
    private @Nullable Consumer<SubLevel> pendingSetup;

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of a server level, made on first use. */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        synchronized (CONTAINERS) {
            SubLevelContainer existing = CONTAINERS.get(level);
            if (existing instanceof ServerSubLevelContainer server) {
                return server;
            }
        }
        Sable.init();
        ServerSubLevelContainer created = new ServerSubLevelContainer(level, Sable.storageFolder(level));
        synchronized (CONTAINERS) {
            SubLevelContainer raced = CONTAINERS.putIfAbsent(level, created);
            if (raced instanceof ServerSubLevelContainer server) {
                return server;
            }
        }
        try {
            created.loadActiveSubLevels();
        } catch (RuntimeException e) {
            Sable.LOGGER.error("Could not load the saved sub-levels of {}", level, e);
        }
        return created;
    }

    /**
     * The container of any level. A client level without a container of its own sees the server
     * container of the same dimension (the stand-in runs both sides in one process).
     */
    public static @Nullable SubLevelContainer getContainer(@Nullable Level level) {
        if (level == null) {
            return null;
        }
        if (level instanceof ServerLevel server) {
            return getContainer(server);
        }
        synchronized (CONTAINERS) {
            SubLevelContainer own = CONTAINERS.get(level);
            if (own != null) {
                return own;
            }
            String dimension = dimensionName(level);
            for (SubLevelContainer container : CONTAINERS.values()) {
                if (container instanceof ServerSubLevelContainer && dimensionName(container.level).equals(dimension)) {
                    return container;
                }
            }
        }
        return null;
    }

    /** Forgets a level's container (the level unloaded). */
    public static @Nullable SubLevelContainer unregister(Level level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.remove(level);
        }
    }

    /** Every container known, server ones included. */
    public static List<SubLevelContainer> all() {
        synchronized (CONTAINERS) {
            return new ArrayList<>(CONTAINERS.values());
        }
    }

    static String dimensionName(Level level) {
        return level.dimension() == null ? "" : String.valueOf(level.dimension().location());
    }

    public Level getLevel() {
        return level;
    }

    /** The loaded sub-levels (a snapshot). */
    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }

    public @Nullable SubLevel getSubLevel(UUID id) {
        return byId.get(id);
    }

    public @Nullable SubLevel getSubLevel(int plotX, int plotZ) {
        return byPlot.get(ChunkPos.asLong(plotX, plotZ));
    }

    /** The sub-level whose plot holds the block position, if any. */
    public @Nullable SubLevel getContaining(BlockPos pos) {
        int x = LevelPlot.plotCoord(pos.getX());
        int z = LevelPlot.plotCoord(pos.getZ());
        return x < 0 || z < 0 ? null : getSubLevel(x, z);
    }

    /** A free plot: the first unused cell, walking the grid row by row. */
    public int[] findFreePlot() {
        for (int i = 0; ; i++) {
            int x = i % 64;
            int z = i / 64;
            if (!byPlot.containsKey(ChunkPos.asLong(x, z))) {
                return new int[] {x, z};
            }
        }
    }

    public boolean isPlotFree(int plotX, int plotZ) {
        return plotX >= 0 && plotZ >= 0 && !byPlot.containsKey(ChunkPos.asLong(plotX, plotZ));
    }

    /** Makes a sub-level in the given plot, adds it and tells the observers. */
    public SubLevel allocateSubLevel(UUID id, int plotX, int plotZ, Pose3d pose) {
        if (!isPlotFree(plotX, plotZ)) {
            throw new IllegalStateException("plot " + plotX + ", " + plotZ + " is taken");
        }
        if (byId.containsKey(id)) {
            throw new IllegalStateException("sub-level " + id + " is already loaded");
        }
        SubLevel subLevel = createSubLevel(id, new LevelPlot(level, plotX, plotZ), pose);
        Consumer<SubLevel> setup = pendingSetup;
        pendingSetup = null;
        if (setup != null) {
            setup.accept(subLevel);
        }
        subLevel.getPlot().scan();
        subLevel.updateBoundingBox();
        subLevels.add(subLevel);
        byId.put(id, subLevel);
        byPlot.put(ChunkPos.asLong(plotX, plotZ), subLevel);
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelAdded(subLevel);
        }
        return subLevel;
    }

    /** As {@link #allocateSubLevel(UUID, int, int, Pose3d)}, running {@code setup} (blocks, data) before the observers hear of it. */
    protected SubLevel allocateSubLevel(UUID id, int plotX, int plotZ, Pose3d pose, Consumer<SubLevel> setup) {
        pendingSetup = setup;
        try {
            return allocateSubLevel(id, plotX, plotZ, pose);
        } finally {
            pendingSetup = null;
        }
    }

    protected abstract SubLevel createSubLevel(UUID id, LevelPlot plot, Pose3d pose);

    /** Takes the sub-level of a plot out of the level; its plot's blocks are cleared. */
    public void removeSubLevel(int plotX, int plotZ, SubLevelRemovalReason reason) {
        SubLevel subLevel = byPlot.remove(ChunkPos.asLong(plotX, plotZ));
        if (subLevel == null) {
            return;
        }
        subLevels.remove(subLevel);
        byId.remove(subLevel.getUniqueId());
        subLevel.markRemoved();
        onRemoved(subLevel, reason);
        subLevel.getPlot().clear();
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
    }

    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        Objects.requireNonNull(subLevel, "subLevel");
        if (byPlot.get(ChunkPos.asLong(subLevel.getPlot().getX(), subLevel.getPlot().getZ())) == subLevel) {
            removeSubLevel(subLevel.getPlot().getX(), subLevel.getPlot().getZ(), reason);
        }
    }

    /** Hook for subclasses, run after the sub-level left the lists and before the observers hear of it. */
    protected void onRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    public void tick() {
        for (SubLevelObserver observer : observers) {
            observer.tick(this);
        }
    }
}
