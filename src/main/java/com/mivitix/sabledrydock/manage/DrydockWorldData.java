package com.mivitix.sabledrydock.manage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Drydock's marks on the sub-levels of one level: guarded, frozen, the pairs kept from colliding,
 * and each player's favourites, hidden entries and favourite groups.
 *
 * Holds plain ids only, and is saved with the level.
 */
public final class DrydockWorldData extends SavedData {

    /** Key under which the level's data storage saves these marks. */
    private static final String ID = "sable_drydock_data";

    private static final SavedData.Factory<DrydockWorldData> FACTORY =
            new SavedData.Factory<>(DrydockWorldData::new, DrydockWorldData::load);

    private final Set<UUID> guarded = new LinkedHashSet<>();
    private final Set<UUID> frozen = new LinkedHashSet<>();
    /** Each pair sorted, so (a, b) and (b, a) are the same record. */
    private final Set<List<UUID>> noCollision = new LinkedHashSet<>();
    private final Map<UUID, Marks> players = new HashMap<>();

    /** One player's own marks; nobody else sees them. */
    private record Marks(Set<UUID> favorites, Set<UUID> hidden, Set<UUID> favoriteGroups) {
        Marks() {
            this(new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
        }

        boolean isEmpty() {
            return favorites.isEmpty() && hidden.isEmpty() && favoriteGroups.isEmpty();
        }
    }

    /** Drydock's marks for the level's data storage, created with it on first use in this save. */
    public static DrydockWorldData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    /** Whether the sub-level is protected from delete and disassemble. */
    public boolean isGuarded(UUID subLevel) {
        return guarded.contains(subLevel);
    }

    /** Sets or clears the guard of a sub-level. */
    public void setGuarded(UUID subLevel, boolean on) {
        mark(guarded, subLevel, on);
    }

    /** Whether the sub-level is meant to be pinned to the world. */
    public boolean isFrozen(UUID subLevel) {
        return frozen.contains(subLevel);
    }

    /** Records whether the sub-level is pinned; the live constraint is SubLevelFreeze's. */
    public void setFrozen(UUID subLevel, boolean on) {
        mark(frozen, subLevel, on);
    }

    /** Records whether two sub-levels collide; the order of the two ids does not matter. */
    public void setPairCollides(UUID a, UUID b, boolean collides) {
        // A sub-level always "collides" with itself, so such a pair is never stored.
        if (a.equals(b)) {
            return;
        }
        final List<UUID> pair = pair(a, b);
        if (collides ? noCollision.remove(pair) : noCollision.add(pair)) {
            setDirty();
        }
    }

    /** Every recorded no-collision pair, each a two-element list in id order. */
    public List<List<UUID>> noCollisionPairs() {
        return List.copyOf(noCollision);
    }

    /** Every sub-level that is one end of a no-collision pair. */
    public Set<UUID> keptApart() {
        final Set<UUID> ids = new LinkedHashSet<>();
        noCollision.forEach(ids::addAll);
        return ids;
    }

    /** Drops every record of a sub-level that was removed for good. */
    public void forget(UUID subLevel) {
        boolean changed = guarded.remove(subLevel);
        changed |= frozen.remove(subLevel);
        changed |= noCollision.removeIf(pair -> pair.contains(subLevel));
        for (final Marks marks : players.values()) {
            changed |= marks.favorites().remove(subLevel);
            changed |= marks.hidden().remove(subLevel);
            changed |= marks.favoriteGroups().remove(subLevel);
        }
        players.values().removeIf(Marks::isEmpty);
        if (changed) {
            setDirty();
        }
    }

    /** The sub-levels this player marked as favourite (read-only). */
    public Set<UUID> favorites(UUID player) {
        return view(player).favorites();
    }

    /** The sub-levels this player hid from the list (read-only). */
    public Set<UUID> hidden(UUID player) {
        return view(player).hidden();
    }

    /** The stored group favourites of this player: a group is one when any member is in here. */
    public Set<UUID> favoriteGroups(UUID player) {
        return view(player).favoriteGroups();
    }

    /** Flips the player's favourite mark on one sub-level. */
    public void toggleFavorite(UUID player, UUID subLevel) {
        final Set<UUID> favorites = marks(player).favorites();
        mark(favorites, subLevel, !favorites.contains(subLevel));
    }

    /** Flips the player's hidden mark on one sub-level. */
    public void toggleHidden(UUID player, UUID subLevel) {
        final Set<UUID> hidden = marks(player).hidden();
        mark(hidden, subLevel, !hidden.contains(subLevel));
    }

    /** Sets the player's hidden mark on one sub-level. */
    public void setHidden(UUID player, UUID subLevel, boolean on) {
        mark(marks(player).hidden(), subLevel, on);
    }

    /**
     * Marks or unmarks a group as the player's favourite. Marking stores the tree root alone;
     * unmarking drops every member, since any stored member makes the group a favourite.
     */
    public void setFavoriteGroup(UUID player, UUID treeRoot, Set<UUID> members, boolean on) {
        final Set<UUID> groups = marks(player).favoriteGroups();
        if (on) {
            mark(groups, treeRoot, true);
            return;
        }
        boolean changed = groups.remove(treeRoot);
        changed |= groups.removeAll(members);
        if (changed) {
            setDirty();
        }
    }

    private static List<UUID> pair(UUID a, UUID b) {
        return a.compareTo(b) < 0 ? List.of(a, b) : List.of(b, a);
    }

    private Marks view(UUID player) {
        final Marks marks = players.get(player);
        if (marks == null) {
            return new Marks(Set.of(), Set.of(), Set.of());
        }
        return new Marks(Collections.unmodifiableSet(marks.favorites()),
                Collections.unmodifiableSet(marks.hidden()),
                Collections.unmodifiableSet(marks.favoriteGroups()));
    }

    private Marks marks(UUID player) {
        return players.computeIfAbsent(player, p -> new Marks());
    }

    private void mark(Set<UUID> set, UUID id, boolean on) {
        // Only a real change schedules a save.
        if (on ? set.add(id) : set.remove(id)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("guarded", writeIds(guarded));
        tag.put("frozen", writeIds(frozen));
        final ListTag pairs = new ListTag();
        for (final List<UUID> pair : noCollision) {
            final CompoundTag item = new CompoundTag();
            item.putUUID("a", pair.get(0));
            item.putUUID("b", pair.get(1));
            pairs.add(item);
        }
        tag.put("no_collision", pairs);
        final ListTag list = new ListTag();
        players.forEach((player, marks) -> {
            final CompoundTag item = new CompoundTag();
            item.putUUID("player", player);
            item.put("favorites", writeIds(marks.favorites()));
            item.put("hidden", writeIds(marks.hidden()));
            item.put("favorite_groups", writeIds(marks.favoriteGroups()));
            list.add(item);
        });
        tag.put("players", list);
        return tag;
    }

    private static DrydockWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        final DrydockWorldData data = new DrydockWorldData();
        data.guarded.addAll(readIds(tag, "guarded"));
        data.frozen.addAll(readIds(tag, "frozen"));
        for (final Tag entry : tag.getList("no_collision", Tag.TAG_COMPOUND)) {
            final CompoundTag item = (CompoundTag) entry;
            // Sorted again on the way in, so a hand-edited file still dedupes.
            if (item.hasUUID("a") && item.hasUUID("b") && !item.getUUID("a").equals(item.getUUID("b"))) {
                data.noCollision.add(pair(item.getUUID("a"), item.getUUID("b")));
            }
        }
        for (final Tag entry : tag.getList("players", Tag.TAG_COMPOUND)) {
            final CompoundTag item = (CompoundTag) entry;
            if (!item.hasUUID("player")) {
                continue;
            }
            final Marks marks = data.marks(item.getUUID("player"));
            marks.favorites().addAll(readIds(item, "favorites"));
            marks.hidden().addAll(readIds(item, "hidden"));
            marks.favoriteGroups().addAll(readIds(item, "favorite_groups"));
        }
        return data;
    }

    private static ListTag writeIds(Set<UUID> ids) {
        final ListTag list = new ListTag();
        for (final UUID id : ids) {
            final CompoundTag item = new CompoundTag();
            item.putUUID("id", id);
            list.add(item);
        }
        return list;
    }

    private static List<UUID> readIds(CompoundTag tag, String key) {
        final List<UUID> ids = new ArrayList<>();
        for (final Tag entry : tag.getList(key, Tag.TAG_COMPOUND)) {
            if (((CompoundTag) entry).hasUUID("id")) {
                ids.add(((CompoundTag) entry).getUUID("id"));
            }
        }
        return ids;
    }
}
