// Stand-in for FML's ModConfig: one registered config of a mod, loaded from a TOML-ish file or
// from its spec's defaults.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Loads the values from {@code directory/fileName}; a missing file is written with the
     * defaults first. A null directory loads the defaults only.
     */
    public void load(@Nullable Path directory) throws IOException {
        if (directory == null) {
            spec.loadDefaults();
            return;
        }
        Path file = directory.resolve(fileName);
        if (!Files.exists(file)) {
            Files.createDirectories(directory);
            Files.writeString(file, spec.toToml());
        }
        spec.load(Files.readString(file));
    }
}
