/*
 * Keeps every client GUI preference in one JSON object, read lazily from
 * config/sable_drydock-client.json on first use and cached for the rest of the launch. Reads
 * return a default when a key is missing or holds the wrong type, and each setter writes the whole
 * object back to disk.
 */
package com.mivitix.sabledrydock.client.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mivitix.sabledrydock.SableDrydock;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Client-only preferences persisted across launches.
 *
 * <p>A single JSON file backs every GUI preference.
 */
public final class ClientPrefs {

    private static final Gson GSON = new Gson();

    /**
     * Null until the first load; after that every read and write shares this object, so the file
     * is read only once per launch.
     */
    private static JsonObject root;
    /**
     * Ensures only the first read or write failure is logged, so repeated saves against a broken
     * file stay quiet.
     */
    private static boolean warned;

    private ClientPrefs() {}

    /** Reads a persisted boolean, defaulting to {@code false} when unset or unreadable. */
    public static boolean flag(String key) {
        JsonObject prefs = load();
        try {
            // A non-primitive value such as an array makes getAsBoolean throw, which the catch
            // turns into false.
            return prefs.has(key) && prefs.get(key).getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Reads a persisted number, falling back to {@code defaultValue} when unset or unreadable. */
    public static double number(String key, double defaultValue) {
        JsonObject prefs = load();
        try {
            // A string such as "abc" makes getAsDouble throw, so the default is returned instead.
            return prefs.has(key) ? prefs.get(key).getAsDouble() : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** Persists a number. */
    public static void setNumber(String key, double value) {
        load().add(key, new JsonPrimitive(value));
        save();
    }

    /** Persists a boolean. */
    public static void setFlag(String key, boolean value) {
        load().add(key, new JsonPrimitive(value));
        save();
    }

    private static JsonObject load() {
        if (root != null) return root;
        // Set before reading so a missing or unparsable file still leaves an empty, usable object,
        // and a failed read is not retried.
        root = new JsonObject();
        Path file = store();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                JsonObject parsed = GSON.fromJson(reader, JsonObject.class);
                // Gson returns null for an empty file, which keeps the empty object.
                if (parsed != null) root = parsed;
            } catch (IOException | RuntimeException e) {
                warn("read", file, e);
            }
        }
        return root;
    }

    private static void save() {
        Path file = store();
        try {
            // Creates the config folder so the first save works on a fresh install.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(load(), writer);
            }
        } catch (IOException | RuntimeException e) {
            warn("write", file, e);
        }
    }

    private static Path store() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("sable_drydock-client.json");
    }

    private static void warn(String action, Path file, Exception e) {
        if (warned) return;
        warned = true;
        SableDrydock.LOGGER.warn("[sable_drydock] Could not {} {}", action, file, e);
    }
}
