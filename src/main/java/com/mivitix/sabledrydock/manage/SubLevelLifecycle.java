package com.mivitix.sabledrydock.manage;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Wires the registries to their real life.
 *
 * <p>Each level's {@link SubLevelContainer} is asked directly the moment the level loads, and
 * observed from then on, so the records follow sub-levels as they come and go.</p>
 */
public final class SubLevelLifecycle {

    private SubLevelLifecycle() {
    }

    public static void register() {
        // Each server level is handled as it loads; client levels are ignored in onLevelLoad.
        NeoForge.EVENT_BUS.addListener(SubLevelLifecycle::onLevelLoad);

        // Nothing indexed or pinned here outlives the server.
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent event) -> {
            // Drops caches only. Constraints are not removed one by one here.
            UnloadedSubLevels.clear();
            SubLevelFreeze.forgetAll();
        });

        // Refresh the index of saved sub-levels whenever a server level saves.
        NeoForge.EVENT_BUS.addListener((final LevelEvent.Save event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                UnloadedSubLevels.saved(level);
            }
        });
    }

    private static void onLevelLoad(final LevelEvent.Load event) {
        if (!(event.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a container there is nothing to re-pin or observe.
        if (container == null) {
            return;
        }

        // Re-pin anything already in the level that the record says is meant to be frozen.
        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            SubLevelFreeze.onLoaded(subLevel);
        }

        container.addObserver(new SubLevelObserver() {

            @Override
            public void onSubLevelAdded(final SubLevel subLevel) {
                // Only server sub-levels are pinned or reported.
                if (subLevel instanceof final ServerSubLevel serverSubLevel) {
                    SubLevelFreeze.onLoaded(serverSubLevel);
                    // Tell any player waiting for this sub-level that it has arrived.
                    SubLevelLoading.onLoaded(level, serverSubLevel.getUniqueId());
                }
            }

            @Override
            public void onSubLevelRemoved(final SubLevel subLevel, final SubLevelRemovalReason reason) {
                // Every removal drops the live constraint. Only REMOVED also clears the records,
                // so a frozen sub-level that merely unloads stays frozen and is pinned again when
                // it returns.
                SubLevelFreeze.onRemoved(subLevel.getUniqueId());
                if (reason == SubLevelRemovalReason.REMOVED) {
                    // It is gone for good, so its records go too.
                    DrydockWorldData.get(level).forget(subLevel.getUniqueId());
                    SubLevelRegistry.get(level).forget(subLevel.getUniqueId());
                    UnloadedSubLevels.deleted(subLevel.getUniqueId());
                }
            }
        });
    }
}
