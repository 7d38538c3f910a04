package com.mivitix.sabledrydock.client.manager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivitix.sabledrydock.SableDrydock;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * The client-side store for local schematic files: lists and writes the .nbt files in the schematics folder and keeps
 * the favourites (persisted to sable_drydock-files.json). Client only.
 */
final class LocalFiles {

    /** A place schematic files live on disk. */
    enum Source {
        SCHEMATICS("Sable-Schematics");

        final String folder;

        Source(String folder) {
            this.folder = folder;
        }

        /** The folder inside the game directory. It may not exist yet; {@link LocalFiles#write} creates it. */
        Path directory() {
            return Minecraft.getInstance().gameDirectory.toPath().resolve(folder);
        }
    }

    /** One file: which place it is, its path, its name (without the .nbt), its size and when it was written. */
    record Entry(Source source, Path path, String name, long size, long modified) {
        /** The favourites key: the file name under a 'photomancy/' prefix. */
        String key() {
            // Keyed by file name alone, so renaming a file drops its favourite.
            return "photomancy/" + path.getFileName();
        }

    }

    private static final Gson GSON = new Gson();
    /** Favorited entries across all sources, by {@link Entry#key()}. Persisted to {@code sable_drydock-files.json}. */
    private static Set<String> favorites;

    private LocalFiles() {
    }

    /** Everything on disk in one place, newest-written first. A missing folder is an empty list, not a failure. */
    static List<Entry> list(Source source) {
        Path directory = source.directory();
        List<Entry> entries = new ArrayList<>();
        if (!Files.isDirectory(directory)) return entries;
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.toList()) {
                String fileName = file.getFileName().toString();
                if (!Files.isRegularFile(file) || !fileName.endsWith(".nbt")) continue;
                // A file whose size or time cannot be read is skipped; the rest are still listed.
                try {
                    // Drops the four-character ".nbt" suffix, so "hull.nbt" lists as "hull".
                    entries.add(new Entry(source, file, fileName.substring(0, fileName.length() - 4),
                            Files.size(file), Files.getLastModifiedTime(file).toMillis()));
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not list {}", directory, e);
        }
        entries.sort(Comparator.comparingLong(Entry::modified).reversed());
        return entries;
    }

    /** Writes schematic bytes to the schematics folder under a cleaned-up name, never overwriting an existing file. */
    static Path write(String name, byte[] data) throws IOException {
        Path directory = Source.SCHEMATICS.directory();
        Files.createDirectories(directory);

        // Path separators, characters Windows forbids and control characters become '_', so
        // "hull/v2:final" is saved as "hull_v2_final.nbt" and cannot leave the folder.
        String base = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        // A name that is empty or only dots, such as "..", would resolve to a parent or hidden
        // path, so it falls back to "schematic".
        if (base.isEmpty() || base.chars().allMatch(c -> c == '.')) base = "schematic";
        if (base.length() > 64) base = base.substring(0, 64);

        Path file = directory.resolve(base + ".nbt");
        // Picks the first free name: with "ship.nbt" taken this tries "ship (2).nbt", then "ship
        // (3).nbt", and so on.
        for (int n = 2; Files.exists(file); n++) {
            file = directory.resolve(base + " (" + n + ").nbt");
        }
        Files.write(file, data);
        return file;
    }

    /** Whether the entry is favourited. */
    static boolean isFavorite(Entry entry) {
        return favorites().contains(entry.key());
    }

    /** Favourites or unfavourites the entry and persists the change straight away. */
    static void toggleFavorite(Entry entry) {
        Set<String> set = favorites();
        // remove() returns false when the key is absent, so a single call toggles.
        if (!set.remove(entry.key())) set.add(entry.key());
        save();
    }

    /** sable_drydock-files.json, next to the configs. Only favourites are persisted: the list comes from the folders. */
    private static Path store() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("sable_drydock-files.json");
    }

    private static Set<String> favorites() {
        // Loaded once, on first use; a missing file gives an empty set.
        if (favorites == null) {
            // Insertion order is kept, so the saved array keeps the order favourites were added.
            favorites = new LinkedHashSet<>();
            Path file = store();
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    // Malformed JSON or a non-string entry throws a RuntimeException, which is
                    // logged like an I/O failure and keeps whatever was read before it.
                    JsonObject root = GSON.fromJson(reader, JsonObject.class);
                    if (root != null && root.has("favorites")) {
                        for (JsonElement element : root.getAsJsonArray("favorites")) {
                            favorites.add(element.getAsString());
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    SableDrydock.LOGGER.warn("[sable_drydock] Could not read {}", file, e);
                }
            }
        }
        return favorites;
    }

    private static void save() {
        JsonObject root = new JsonObject();
        JsonArray list = new JsonArray();
        favorites().forEach(list::add);
        root.add("favorites", list);
        Path file = store();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not write {}", file, e);
        }
    }
}
