package com.mivitix.sabledrydock.manage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Every sub-level Drydock has recorded, and where it sits in the joint tree.
 *
 * Holds no live objects, only plain ids and names, and is saved with the level.
 */
public final class SubLevelRegistry extends SavedData {

    /**
     * Key under which the level's data storage saves this registry; changing it means records
     * saved under the old key are no longer found.
     */
    private static final String ID = "sable_drydock_registry";

    /**
     * A fresh registry is made by the constructor when the save has none, and by load when one was
     * saved before.
     */
    private static final SavedData.Factory<SubLevelRegistry> FACTORY =
            new SavedData.Factory<>(SubLevelRegistry::new, SubLevelRegistry::load);

    /**
     * What Drydock knows of one sub-level, as of the last time it was recorded.
     *
     * {@code node} is the rigidly-welded body it falls under (itself, when nothing is
     * welded to it); {@link #parent()} is the joined sub-level immediately above that
     * node, {@code null} when this is the topmost body of its tree; {@code tree} is
     * the id of the tree's root body; {@code seen} is the game time of the last record.
     */
    public record Known(String name, UUID node, @Nullable UUID parent, UUID tree, long seen) {}

    /** Sub-level id to its latest known record. */
    private final Map<UUID, Known> known = new HashMap<>();

    /**
     * Drydock's registry for the level's data storage, created with it on first
     * use in this save.
     */
    public static SubLevelRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    /** The record for one sub-level, as far as Drydock has followed it. */
    public @Nullable Known get(UUID subLevel) {
        return known.get(subLevel);
    }

    /** An unmodifiable copy of the whole registry. */
    public Map<UUID, Known> all() {
        // Records made after this call do not show in the returned map.
        return Map.copyOf(known);
    }

    /**
     * Writes the sub-level's current name and welded ancestry into the registry.
     * {@code place} is the rigid node, the joined parent node it hangs off, and the
     * tree root. A save is only scheduled when something other than the game time
     * changed, so callers can call this every time they see a sub-level.
     */
    public void record(UUID subLevel, String name, SubLevelTree.Place place, long gameTime) {
        // Only the game time differs between otherwise equal records, and that alone does not mark
        // the data dirty. So the saved seen value can lag behind memory until some other field
        // changes.
        final Known before = known.get(subLevel);
        final Known now = new Known(name, place.node(), place.parent(), place.tree(), gameTime);
        known.put(subLevel, now);
        if (before == null
                || !before.name().equals(name)
                || !before.node().equals(place.node())
                || !Objects.equals(before.parent(), place.parent())
                || !before.tree().equals(place.tree())) {
            setDirty();
        }
    }

    /** Drops a sub-level from the registry. */
    void forget(UUID subLevel) {
        // Forgetting an id that was never recorded changes nothing and schedules no save.
        if (known.remove(subLevel) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        final ListTag list = new ListTag();
        known.forEach((id, entry) -> {
            final CompoundTag item = new CompoundTag();
            item.putUUID("id", id);
            item.putString("name", entry.name());
            item.putUUID("node", entry.node());
            // A top-of-tree record is written without a parent key, and load reads that absence
            // back as null.
            if (entry.parent() != null) {
                item.putUUID("parent", entry.parent());
            }
            item.putUUID("tree", entry.tree());
            item.putLong("seen", entry.seen());
            list.add(item);
        });
        tag.put("sub_levels", list);
        return tag;
    }

    private static SubLevelRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        final SubLevelRegistry registry = new SubLevelRegistry();
        // A missing or differently typed list loads as an empty registry.
        for (final Tag entry : tag.getList("sub_levels", Tag.TAG_COMPOUND)) {
            final CompoundTag item = (CompoundTag) entry;
            // Entries without all three required ids are dropped. Name and seen are not checked.
            if (!item.hasUUID("id") || !item.hasUUID("node") || !item.hasUUID("tree")) {
                continue;
            }
            registry.known.put(item.getUUID("id"), new Known(
                    item.getString("name"),
                    item.getUUID("node"),
                    item.hasUUID("parent") ? item.getUUID("parent") : null,
                    item.getUUID("tree"),
                    item.getLong("seen")));
        }
        return registry;
    }
}
