// Stand-in for Minecraft's Util: clocks, the background executor and the desktop platform hook.
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.jetbrains.annotations.Nullable;

public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), task -> {
                Thread thread = new Thread(task, "Worker-Main-" + WORKERS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private Util() {}

    /** Monotonic milliseconds (not wall-clock). */
    public static long getMillis() { return getNanos() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /**
     * Opening a file manager or browser is the desktop's job; the stand-in host has none, so the
     * request is logged and kept in lastOpened for a host or test to read.
     */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public static volatile @Nullable String lastOpened;

        public void openUri(URI uri) {
            lastOpened = uri.toString();
            System.out.println("[Util] open " + uri);
        }

        public void openPath(Path path) { openUri(path.toUri()); }
    }
}
