// Stand-in for Minecraft's MinecraftServer: the levels by key, the player list, the tick count, the world
// folder, and a task queue for the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    /** Default world folder: the system property sabledrydock.world, else ./run/world. */
    public static Path defaultWorldDirectory() {
        return Path.of(System.getProperty("sabledrydock.world", "run/world")).toAbsolutePath();
    }

    private Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** A server over the world folder, with an overworld. */
    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
        createLevel(Level.OVERWORLD);
    }

    public Path getWorldDirectory() {
        return worldDirectory;
    }

    // ---- levels

    /** The level of that key, made (empty) if the server has none yet. */
    public synchronized ServerLevel createLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public synchronized ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public synchronized @Nullable ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public synchronized Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    // ---- players and permissions

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    // ---- ticking and the server thread

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: run queued tasks, advance the tick count and every level's game time. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tickTime();
        }
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now when called on the server thread, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    // ---- saving

    /** Saves every level (those with noSave set are skipped). */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        List<ServerLevel> all = new ArrayList<>();
        getAllLevels().forEach(all::add);
        for (ServerLevel level : all) {
            level.save(null, flush, level.noSave && !force);
        }
        return true;
    }
}
