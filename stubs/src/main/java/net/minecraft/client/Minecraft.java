// Stand-in for Minecraft's client: the current screen, player, level, window, font and input, plus the client task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements Executor {

    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font;
    public @Nullable Screen screen;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable HitResult hitResult;

    private final Window window;
    private final Map<ResourceLocation, FontSet> fontSets = new HashMap<>();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private @Nullable ClientPacketListener connection;
    private Thread clientThread = Thread.currentThread();
    private boolean runningTask;

    /** Made once by the host; becomes the instance getInstance answers. */
    public Minecraft(File gameDirectory, Window window) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.font = new Font(id -> {
            synchronized (fontSets) {
                return fontSets.computeIfAbsent(id, FontSet::new);
            }
        }, false);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    /** Replaces the screen: the old one is told it was removed, the new one is added and laid out at the GUI size. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            KeyMapping.releaseAll();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    /** Host side: joined (a listener) or left (null) a server. */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    // ------------------------------------------------------------------ client thread

    /** Runs the task now on the client thread (unless a queued task is running), otherwise queues it for runTasks. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && !runningTask) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** Host side: the calling thread becomes the client thread. */
    public void bindThread() {
        clientThread = Thread.currentThread();
    }

    /** Host side: runs the queued tasks on the calling (client) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runningTask = true;
            try {
                task.run();
            } finally {
                runningTask = false;
            }
        }
    }

    /** Host side: one client tick (queued tasks, then the screen's tick). */
    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
    }
}
