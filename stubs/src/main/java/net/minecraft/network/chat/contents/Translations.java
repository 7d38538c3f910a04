// Stand-in for Minecraft's Language holder: the en_us strings of every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import org.jetbrains.annotations.Nullable;

public final class Translations {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private Translations() {}

    public static String getOrDefault(String key, String fallback) {
        ensureLoaded();
        return STRINGS.getOrDefault(key, fallback);
    }

    private static void ensureLoaded() {
        if (!loaded) {
            synchronized (Translations.class) {
                if (!loaded) {
                    loaded = true;
                    reload();
                }
            }
        }
    }

    /** Finds every namespace under assets/ on the class path and loads its en_us.json. */
    public static synchronized void reload() {
        // This stub gathers every namespace found under assets, whereas Minecraft's built-in
        // default language reads only its own en_us.json.
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        namespaces.add("sable_drydock");
        for (ClassLoader loader : loaders()) {
            try {
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) collectNamespaces(roots.nextElement(), namespaces);
            } catch (IOException ignored) {
                // fall back to the namespaces already known
            }
        }
        for (String ns : namespaces) load(ns);
        loaded = true;
    }

    /** Loads assets/<namespace>/lang/en_us.json from every class path entry that has it. */
    public static void load(String namespace) {
        String name = "assets/" + namespace + "/lang/en_us.json";
        Set<String> seen = new LinkedHashSet<>();
        for (ClassLoader loader : loaders()) {
            try {
                Enumeration<URL> urls = loader.getResources(name);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (!seen.add(url.toString())) continue;
                    try (InputStream in = url.openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            // Each value is stored as written; Minecraft's loader also turns %d
                            // and %f style specifiers into %s, which this stub skips.
                            if (e.getValue().isJsonPrimitive()) STRINGS.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[Translations] could not read " + name + ": " + e);
            }
        }
    }

    private static Set<ClassLoader> loaders() {
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        @Nullable ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) loaders.add(context);
        loaders.add(Translations.class.getClassLoader());
        return loaders;
    }

    private static void collectNamespaces(URL root, Set<String> out) {
        try {
            if ("file".equals(root.getProtocol())) {
                try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Path.of(root.toURI()))) {
                    for (Path dir : dirs) {
                        if (Files.isDirectory(dir)) out.add(dir.getFileName().toString());
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                String spec = root.getPath();
                String jar = spec.substring("file:".length(), spec.indexOf("!/"));
                try (JarFile file = new JarFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                    file.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith("assets/") && n.endsWith("/lang/en_us.json"))
                            .forEach(n -> out.add(n.substring("assets/".length(), n.indexOf('/', "assets/".length()))));
                }
            }
        } catch (Exception ignored) {
            // an unreadable root adds no namespace
        }
    }
}
