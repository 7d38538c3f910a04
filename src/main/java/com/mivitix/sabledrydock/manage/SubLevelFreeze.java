package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.SableDrydock;

import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Freezing a sub-level means pinning it with a fixed physics constraint against the world, placed
 * at the sub-level's <i>logical</i> pose.
 *
 * <p>Frozen state survives a save and a reload through {@link DrydockWorldData}; the live
 * constraint does not, so {@link #onLoaded} re-pins every sub-level that should be frozen when it
 * comes back into the level.
 *
 * <p>Handles are cached per sub-level and reused while they are still valid.
 */
public final class SubLevelFreeze {

    /**
     * Live constraint handles by sub-level id. They are not saved; after a reload, frozen
     * sub-levels get new handles through onLoaded.
     */
    private static final Map<UUID, PhysicsConstraintHandle> HANDLES = new ConcurrentHashMap<>();

    private SubLevelFreeze() {
    }

    public static boolean isFrozen(final ServerSubLevel subLevel) {
        return DrydockWorldData.get(subLevel.getLevel()).isFrozen(subLevel.getUniqueId());
    }

    /**
     * Freezes or thaws. Returns whether the call froze.
     */
    public static boolean setFrozen(final ServerSubLevel subLevel, final boolean freeze) {
        final DrydockWorldData data = DrydockWorldData.get(subLevel.getLevel());

        if (freeze) {
            // If pinning fails, the frozen record is left as it was, so a failed freeze is never
            // saved as frozen.
            if (attach(subLevel) == null) {
                return false;
            }
            data.setFrozen(subLevel.getUniqueId(), true);
            return true;
        }

        // Thawing drops the constraint before clearing the record, and always returns false.
        detach(subLevel.getUniqueId());
        data.setFrozen(subLevel.getUniqueId(), false);
        return false;
    }

    /**
     * Re-pin a sub-level that came back into a loaded level, if it is meant to be frozen.
     */
    static void onLoaded(final ServerSubLevel subLevel) {
        if (isFrozen(subLevel)) {
            attach(subLevel);
        }
    }

    /**
     * Only empties the cache; it removes no constraint.
     */
    static void forgetAll() {
        HANDLES.clear();
    }

    /**
     * Release the lock of a sub-level that has left the level.
     */
    static void onRemoved(final UUID subLevel) {
        detach(subLevel);
    }

    // --- internals ---

    private static @Nullable PhysicsConstraintHandle attach(final ServerSubLevel subLevel) {
        // A still-valid handle is reused, so calling attach again (setFrozen after onLoaded, or
        // the reverse) never adds a second constraint.
        final PhysicsConstraintHandle existing = HANDLES.get(subLevel.getUniqueId());
        if (existing != null && existing.isValid()) {
            return existing;
        }

        final ServerLevel level = subLevel.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        try {
            final Pose3dc pose = subLevel.logicalPose();
            // The constraint is built from the logical pose, so it holds the sub-level where it
            // logically is.
            final PhysicsConstraintHandle handle = container.physicsSystem().getPipeline().addConstraint(
                    null,
                    subLevel,
                    new FixedConstraintConfiguration(pose.position(), pose.rotationPoint(), pose.orientation()));
            // Only non-null handles are cached; a null result makes setFrozen report that nothing
            // froze.
            if (handle != null) {
                HANDLES.put(subLevel.getUniqueId(), handle);
            }
            return handle;
        } catch (final RuntimeException ex) {
            // The failure is logged and returned as null, so a freeze that cannot be placed never
            // throws out to the caller.
            SableDrydock.LOGGER.error("[sable_drydock] Could not freeze sub-level {}", subLevel.getUniqueId(), ex);
            return null;
        }
    }

    private static void detach(final UUID subLevel) {
        // The handle leaves the cache even when it is no longer valid; only a valid one is asked
        // to remove itself.
        final PhysicsConstraintHandle handle = HANDLES.remove(subLevel);
        if (handle != null && handle.isValid()) {
            handle.remove();
        }
    }
}
