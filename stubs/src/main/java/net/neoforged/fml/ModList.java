// Stand-in for FML's ModList: which mods are loaded. The host adds containers; optional mods named
// in the system property drydock.mods (comma-separated) also count as loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
        loaded.add("sable");
        loaded.add("sable_drydock");
        String extra = System.getProperty("drydock.mods", "");
        for (String id : extra.split(",")) {
            if (!id.isBlank()) loaded.add(id.strip());
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Host: registers a constructed mod. */
    public synchronized void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    /** Host: marks a mod as present or absent. */
    public synchronized void setLoaded(String modId, boolean present) {
        if (present) loaded.add(modId);
        else loaded.remove(modId);
    }
}
