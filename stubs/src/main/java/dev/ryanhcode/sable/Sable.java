// Stand-in for Sable's main class: the HELPER for finding sub-levels, the wiring of the per-level
// containers to the game's events (tick, save, unload) and the folder where sub-levels are saved.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Sable {
    public static final Logger LOGGER = LoggerFactory.getLogger("Sable");
    public static final SubLevelHelper HELPER = new SubLevelHelper();

    private static boolean initialized;

    private Sable() {
    }

    /** Where a level's sub-levels are saved: {@code <dimension folder>/sable/sub_levels}. */
    public static Path storageFolder(ServerLevel level) {
        return ServerLevel.dimensionFolder(level.getServer().getWorldDirectory(), level.dimension())
                .resolve("sable").resolve("sub_levels");
    }

    /** Hooks the containers to the game bus once: tick after each server tick, save with the level. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ServerTickEvent.Post.class, event -> {
            for (SubLevelContainer container : SubLevelContainer.all()) {
                if (container instanceof ServerSubLevelContainer) {
                    container.tick();
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LevelEvent.Save.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) {
                save(SubLevelContainer.getContainer(level));
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, LevelEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ServerLevel level
                    && SubLevelContainer.unregister(level) instanceof ServerSubLevelContainer container) {
                save(container);
            }
        });
    }

    private static void save(ServerSubLevelContainer container) {
        try {
            container.save();
        } catch (RuntimeException e) {
            LOGGER.error("Could not save the sub-levels of {}", container.getLevel(), e);
        }
    }
}
