// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, read from and saved to its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    /** The cached or saved data of that name, else a fresh one (kept, but not dirty until changed). */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) {
            return found;
        }
        T created = factory.constructor().get();
        cache.put(name, created);
        return created;
    }

    /** The cached data of that name, else the one saved on disk, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> @Nullable T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        Path file = getDataFile(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            T loaded = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, loaded);
            return loaded;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not load saved data {} from {}", name, file, e);
            return null;
        }
    }

    /** Writes every dirty data to its file. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            try {
                data.save(getDataFile(name), registries);
            } catch (RuntimeException e) {
                LOGGER.error("Could not save data {}", name, e);
            }
        });
    }
}
