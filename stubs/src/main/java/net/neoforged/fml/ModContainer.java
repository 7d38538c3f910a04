// Stand-in for FML's ModContainer: one loaded mod, its id, display info, event bus and configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

public class ModContainer {
    /** The display part of a mod's metadata. */
    public record ModInfo(String getModId, String getDisplayName, String getVersion) {
    }

    private final ModInfo info;
    private final @Nullable IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName, String version, @Nullable IEventBus eventBus) {
        this.info = new ModInfo(modId, displayName, version);
        this.eventBus = eventBus;
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** Configs registered so far, for the host to load. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
