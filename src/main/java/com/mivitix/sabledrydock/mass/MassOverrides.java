package com.mivitix.sabledrydock.mass;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Drydock's mass/center-of-mass overrides for sub-levels.
 *
 * <p>The override is stored in the sub-level's user data NBT.
 */
public final class MassOverrides {
    /** The user data key the override is stored under. */
    public static final String USER_DATA_KEY = "drydock_mass";

    /** The older user data key. Read and cleared, never written. */
    private static final String LEGACY_USER_DATA_KEY = "malachite_mass";

    /**
     * Weak keys let an entry go once its sub-level is no longer referenced. entry() also locks
     * this map so that lookup and refresh happen as one step.
     */
    private static final Map<ServerSubLevel, Entry> ENTRIES =
        Collections.synchronizedMap(new WeakHashMap<>());

    private MassOverrides() {}

    /** The effective override of a sub-level — {@link MassOverride#NONE} if none is set. */
    public static MassOverride get(final ServerSubLevel subLevel) {
        return entry(subLevel).override;
    }

    /**
     * Sets a sub-level's override. An empty override clears whatever is stored.
     *
     * <p>Drydock writes to one key and clears the legacy key too, so that an
     * old save does not leave both overrides stored.
     */
    public static void set(final ServerSubLevel subLevel, final MassOverride override) {
        final Entry entry = entry(subLevel);
        // The cache is updated before the NBT, so get() returns the new override right away.
        entry.override = override;

        final CompoundTag userData = subLevel.getUserDataTag();

        // An empty override removes both keys, and writes the tag back only if one of them was
        // present.
        if (override.isEmpty()) {
            if (
                userData != null
                    && (userData.contains(USER_DATA_KEY) || userData.contains(LEGACY_USER_DATA_KEY))
            ) {
                userData.remove(USER_DATA_KEY);
                userData.remove(LEGACY_USER_DATA_KEY);
                subLevel.setUserDataTag(userData);
            }
            // Recording the instance stops entry() from parsing the same tag again and discarding
            // the cached override.
            entry.readFrom = userData;
            return;
        }
        // With no user data yet, a new tag is made to hold the override.
        final CompoundTag holder = userData != null ? userData : new CompoundTag();
        holder.remove(LEGACY_USER_DATA_KEY);
        holder.put(USER_DATA_KEY, override.save());
        subLevel.setUserDataTag(holder);
        // If getUserDataTag later returns another instance, the next entry() call parses the
        // override from that tag again.
        entry.readFrom = holder;
    }

    /**
     * The natural mass last recorded by {@link #recordNatural}.
     * {@code NaN} before the first recording.
     */
    public static double naturalMass(final ServerSubLevel subLevel) {
        return entry(subLevel).naturalMass;
    }

    /**
     * The natural center of mass last recorded by {@link #recordNatural}, or null
     * before the first recording.
     */
    @Nullable
    public static Vector3dc naturalCenterOfMass(final ServerSubLevel subLevel) {
        // This is the cached vector, which later recordings change in place.
        return entry(subLevel).naturalCenterOfMass;
    }

    /**
     * Records the natural mass and center of mass. The center of mass is copied,
     * so the caller may reuse its vector.
     */
    public static void recordNatural(
        final ServerSubLevel subLevel,
        final double naturalMass,
        final Vector3dc naturalCenterOfMass
    ) {
        final Entry entry = entry(subLevel);
        // The mass is stored without validation.
        entry.naturalMass = naturalMass;
        // The vector is reused, so readers who kept the returned reference see later values.
        if (entry.naturalCenterOfMass == null) {
            entry.naturalCenterOfMass = new Vector3d(naturalCenterOfMass);
        } else {
            entry.naturalCenterOfMass.set(naturalCenterOfMass);
        }
    }

    private static Entry entry(final ServerSubLevel subLevel) {
        synchronized (ENTRIES) {
            final Entry entry = ENTRIES.computeIfAbsent(subLevel, ignored -> new Entry());
            final CompoundTag userData = subLevel.getUserDataTag();

            // Compared by identity: a replaced tag is parsed again even if it is equal, and a
            // change made in place to the same tag is not noticed.
            if (userData != entry.readFrom) {
                // Unseen user data: read the override from it, falling back to the
                // legacy key.
                entry.readFrom = userData;
                // Only the override is reset; the recorded natural values are kept.
                entry.override = MassOverride.NONE;

                if (userData != null) {
                    // The new key wins when it holds a compound. Otherwise the legacy key is
                    // tried, and if neither key holds one the override stays NONE.
                    final String key = userData.contains(USER_DATA_KEY, Tag.TAG_COMPOUND)
                        ? USER_DATA_KEY
                        : LEGACY_USER_DATA_KEY;

                    if (userData.contains(key, Tag.TAG_COMPOUND)) {
                        entry.override = MassOverride.load(userData.getCompound(key));
                    }
                }
            }
            return entry;
        }
    }

    /** Per-sub-level cache held in {@link #ENTRIES}. */
    private static final class Entry {
        MassOverride override = MassOverride.NONE;
        /** The NBT instance {@link #override} was read from. */
        @Nullable
        CompoundTag readFrom;
        /**
         * NaN until the first recording, and that NaN carries through MassService.naturalMass.
         */
        double naturalMass = Double.NaN;
        @Nullable
        Vector3d naturalCenterOfMass;
    }
}
