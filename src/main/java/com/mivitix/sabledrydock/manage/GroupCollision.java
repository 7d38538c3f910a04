package com.mivitix.sabledrydock.manage;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Makes the no-collision pairs recorded in {@link DrydockWorldData} take effect in Sable's
 * physics. Only loaded sub-levels have a physics body, so a pair is applied when both of its ends
 * are loaded, and again whenever one of them comes back.
 */
public final class GroupCollision {

    /** Per level, the pairs currently switched off in the physics pipeline. */
    private static final Map<ResourceKey<Level>, Set<List<UUID>>> APPLIED = new ConcurrentHashMap<>();

    private GroupCollision() {
    }

    /** Hooks level loading, so each server level is reconciled and then watched. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(GroupCollision::onLevelLoad);
        // The pipelines die with the server, and what was applied to them with it.
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent event) -> APPLIED.clear());
    }

    /**
     * Brings the physics up to date with the recorded pairs: pairs no longer recorded collide
     * again, recorded pairs with both ends loaded stop colliding.
     */
    public static void reconcile(final ServerLevel level) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        final PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        final Set<List<UUID>> applied = APPLIED.computeIfAbsent(level.dimension(), key -> ConcurrentHashMap.newKeySet());
        final Set<List<UUID>> wanted = new HashSet<>(DrydockWorldData.get(level).noCollisionPairs());
        for (final List<UUID> pair : List.copyOf(applied)) {
            if (!wanted.contains(pair)) {
                apply(level, pipeline, pair, true, null);
                applied.remove(pair);
            }
        }
        // Applying again is harmless, and a body that was reloaded needs it anyway.
        for (final List<UUID> pair : wanted) {
            if (apply(level, pipeline, pair, false, null)) {
                applied.add(pair);
            }
        }
    }

    /**
     * Sets the pair's collision when both ends are loaded; tells whether it could. {@code arriving}
     * is a sub-level being added, which the container may not list yet.
     */
    private static boolean apply(final ServerLevel level, final PhysicsPipeline pipeline, final List<UUID> pair,
            final boolean collides, final @Nullable ServerSubLevel arriving) {
        final ServerSubLevel a = resolve(level, pair.get(0), arriving);
        final ServerSubLevel b = resolve(level, pair.get(1), arriving);
        if (a == null || b == null) {
            return false;
        }
        pipeline.setCollisionEnabled(a, b, collides);
        return true;
    }

    private static @Nullable ServerSubLevel resolve(final ServerLevel level, final UUID id,
            final @Nullable ServerSubLevel arriving) {
        return arriving != null && arriving.getUniqueId().equals(id) ? arriving : SubLevelManager.byId(level, id);
    }

    private static void onLevelLoad(final LevelEvent.Load event) {
        if (!(event.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        APPLIED.remove(level.dimension());
        reconcile(level);
        container.addObserver(new SubLevelObserver() {

            @Override
            public void onSubLevelAdded(final SubLevel subLevel) {
                if (!(subLevel instanceof final ServerSubLevel arriving)) {
                    return;
                }
                // Only the pairs touching the newcomer can have changed.
                final PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
                final Set<List<UUID>> applied = APPLIED.computeIfAbsent(level.dimension(),
                        key -> ConcurrentHashMap.newKeySet());
                for (final List<UUID> pair : DrydockWorldData.get(level).noCollisionPairs()) {
                    if (pair.contains(arriving.getUniqueId()) && apply(level, pipeline, pair, false, arriving)) {
                        applied.add(pair);
                    }
                }
            }

            @Override
            public void onSubLevelRemoved(final SubLevel subLevel, final SubLevelRemovalReason reason) {
                // Its physics body is gone, so its pairs must be applied afresh when it returns.
                final Set<List<UUID>> applied = APPLIED.get(level.dimension());
                if (applied != null) {
                    applied.removeIf(pair -> pair.contains(subLevel.getUniqueId()));
                }
            }
        });
    }
}
