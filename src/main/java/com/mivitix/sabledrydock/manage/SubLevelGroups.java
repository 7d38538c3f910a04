package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Which sub-levels are <i>one</i> structure.
 *
 * <p>Sub-levels are joined by the connection dependencies block entities declare through
 * {@link BlockEntitySubLevelActor}, by Synaxis joints and by Synaxis welds.</p>
 */
public final class SubLevelGroups {

    private SubLevelGroups() {
    }

    /**
     * Every sub-level reachable from {@code start} through block connection dependencies.
     */
    public static Set<SubLevel> blockChain(final SubLevel start) {
        // The set keeps discovery order with start first. It also marks visited sub-levels, so a
        // cycle of dependencies ends.
        final Set<SubLevel> found = new LinkedHashSet<>();
        final ArrayDeque<SubLevel> queue = new ArrayDeque<>();
        found.add(start);
        queue.add(start);

        while (!queue.isEmpty()) {
            final SubLevel current = queue.poll();
            for (final BlockEntitySubLevelActor actor : current.getPlot().getBlockEntityActors()) {
                final var dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null) {
                    continue;
                }
                for (final SubLevel dependency : dependencies) {
                    // Null dependencies are skipped; add returns false for one already found, so
                    // nothing is queued twice.
                    if (dependency != null && found.add(dependency)) {
                        queue.add(dependency);
                    }
                }
            }
        }
        return found;
    }

    /** Every declared link, as the tree takes them. */
    public static List<SubLevelTree.Link> treeLinks(
            final ServerLevel level,
            final List<ServerSubLevel> all) {
        // One link per declared dependency. A pair that declares each other gives two links, and a
        // self-dependency gives none.
        final List<SubLevelTree.Link> links = new ArrayList<>();

        for (final ServerSubLevel subLevel : all) {
            for (final BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                final var dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null) {
                    continue;
                }
                for (final SubLevel dependency : dependencies) {
                    if (dependency != null && dependency != subLevel) {
                        // The sub-level whose block entity declares the dependency holds the link.
                        links.add(new SubLevelTree.Link(
                                subLevel.getUniqueId(), dependency.getUniqueId(), false, subLevel.getUniqueId()));
                    }
                }
            }
        }
        for (final SynaxisWelds.Joined joint : SynaxisWelds.joined(level, all)) {
            // Joints have no holding side and are never fixed.
            links.add(new SubLevelTree.Link(joint.a(), joint.b(), false, null));
        }
        for (final SynaxisWelds.Link weld : SynaxisWelds.links(level)) {
            // A weld is held by its a side and counts as fixed only for the FIXED joint.
            links.add(new SubLevelTree.Link(weld.a(), weld.b(), weld.joint() == SynaxisWelds.Joint.FIXED, weld.a()));
        }
        return links;
    }

    /**
     * Every structure in the level: the connected components over block connections, Synaxis joints
     * and Synaxis welds. Includes groups of one, because a lone sub-level is a group too. Only groups
     * with at least one loaded sub-level are returned.
     */
    public static List<Set<UUID>> groups(final ServerLevel level) {
        return groups(level, Set.of());
    }

    /**
     * @param withoutWelds weld ids to <b>not</b> treat as links, because this call is asking what
     *                     the structure would be <i>without</i> them.
     */
    public static List<Set<UUID>> groups(final ServerLevel level, final Set<UUID> withoutWelds) {
        final UnionFind uf = new UnionFind();
        final Set<UUID> loaded = new HashSet<>();

        final List<ServerSubLevel> all = SubLevelManager.loaded(level);
        for (final ServerSubLevel subLevel : all) {
            loaded.add(subLevel.getUniqueId());
            // Every loaded sub-level is added, so a lone one still forms a group of one.
            uf.add(subLevel.getUniqueId());
            // blockChain is transitive and includes the sub-level itself, so one pass joins the
            // whole chain.
            for (final SubLevel other : blockChain(subLevel)) {
                uf.union(subLevel.getUniqueId(), other.getUniqueId());
            }
        }
        for (final SynaxisWelds.Joined joint : SynaxisWelds.joined(level, all)) {
            // Joints and welds may name ids that are not loaded; find adds them, which is why
            // groups are filtered below.
            uf.union(joint.a(), joint.b());
        }
        for (final SynaxisWelds.Link weld : SynaxisWelds.links(level)) {
            if (!withoutWelds.contains(weld.weld())) {
                uf.union(weld.a(), weld.b());
            }
        }

        final List<Set<UUID>> groups = uf.sets();
        // Drops groups with no loaded member, such as two saved sub-levels welded only to each
        // other.
        groups.removeIf(group -> group.stream().noneMatch(loaded::contains));
        return groups;
    }

    /**
     * {@code root} and every sub-level welded on from it (from a weld's {@code a} side to its
     * {@code b} side), transitively.
     */
    public static Set<UUID> weldBranch(final ServerSubLevel root) {
        final Set<UUID> branch = new LinkedHashSet<>();
        branch.add(root.getUniqueId());

        final List<SynaxisWelds.Link> links = SynaxisWelds.links(root.getLevel());
        final ArrayDeque<UUID> queue = new ArrayDeque<>(branch);
        while (!queue.isEmpty()) {
            final UUID id = queue.poll();
            for (final SynaxisWelds.Link weld : links) {
                // Welds are followed only from a to b, so a sub-level welded onto the root from
                // outside is not part of the branch.
                if (!weld.a().equals(id)) {
                    continue;
                }
                final UUID far = weld.b();
                if (branch.add(far)) {
                    queue.add(far);
                }
            }
        }
        return branch;
    }

    /**
     * The anchor on {@code base}'s side of the first weld that holds {@code base} to a sub-level
     * outside {@code branch}, or {@code null} if there is none.
     */
    public static @Nullable Vector3d baseWeldPoint(final ServerSubLevel base, final Set<UUID> branch) {
        for (final SynaxisWelds.Link weld : SynaxisWelds.links(base.getLevel())) {
            // Direction matters: the weld must end at base (b) and start outside the branch (a).
            // The first such weld in list order wins.
            if (weld.b().equals(base.getUniqueId()) && !branch.contains(weld.a())) {
                return new Vector3d(weld.anchorB());
            }
        }
        return null;
    }

    /**
     * The structure a sub-level belongs to (itself if it is alone).
     */
    public static Set<UUID> groupOf(final ServerSubLevel subLevel) {
        // Recomputes every group in the level on each call. Falls back to a singleton when the
        // sub-level is in no returned group.
        for (final Set<UUID> group : groups(subLevel.getLevel())) {
            if (group.contains(subLevel.getUniqueId())) {
                return group;
            }
        }
        return Set.of(subLevel.getUniqueId());
    }

    /**
     * A description of the connection that holds {@code moved} to the rest of the structure, if any.
     */
    public static @Nullable String linkOut(
            final ServerLevel level,
            final Set<UUID> moved,
            final Set<UUID> withoutWelds) {
        for (final SynaxisWelds.Link weld : SynaxisWelds.links(level)) {
            if (withoutWelds.contains(weld.weld())) {
                continue;
            }
            // A link holds the moved set to the rest when exactly one of its ends is in the set.
            if (moved.contains(weld.a()) != moved.contains(weld.b())) {
                return "a Synaxis " + weld.joint().name().toLowerCase(Locale.ROOT)
                        + " weld " + shortId(weld.a()) + " - " + shortId(weld.b())
                        + " (" + weld.weld() + ")";
            }
        }

        // Joints are checked whatever withoutWelds holds; only welds can be left out.
        for (final SynaxisWelds.Joined joint : SynaxisWelds.joined(level, SubLevelManager.loaded(level))) {
            if (moved.contains(joint.a()) != moved.contains(joint.b())) {
                return "a Synaxis " + joint.kind() + " joint " + shortId(joint.a()) + " - " + shortId(joint.b());
            }
        }

        for (final ServerSubLevel subLevel : SubLevelManager.loaded(level)) {
            final UUID id = subLevel.getUniqueId();
            for (final SubLevel dependency : blockChain(subLevel)) {
                final UUID other = dependency.getUniqueId();
                if (moved.contains(id) != moved.contains(other)) {
                    return "a block connection (bearing, rope, connector or the like) declared by "
                            + shortId(id) + " to " + shortId(other);
                }
            }
        }
        return null;
    }

    private static String shortId(final UUID id) {
        // The first eight characters of the standard UUID text, i.e. its first hex group.
        return id.toString().substring(0, 8);
    }

    /**
     * The loaded sub-levels that move together with {@code subLevel}.
     */
    public static List<ServerSubLevel> loadedGroupOf(final ServerSubLevel subLevel) {
        return loadedGroupOf(subLevel, Set.of());
    }

    public static List<ServerSubLevel> loadedGroupOf(final ServerSubLevel subLevel, final Set<UUID> withoutWelds) {
        final List<ServerSubLevel> members = new ArrayList<>();
        // The sub-level always comes first. It is skipped in the loop below so it appears once,
        // and group ids with no loaded sub-level are dropped.
        members.add(subLevel);

        Set<UUID> group = Set.of(subLevel.getUniqueId());
        for (final Set<UUID> candidate : groups(subLevel.getLevel(), withoutWelds)) {
            if (candidate.contains(subLevel.getUniqueId())) {
                group = candidate;
                break;
            }
        }

        for (final UUID id : group) {
            final ServerSubLevel member = SubLevelManager.byId(subLevel.getLevel(), id);
            if (member != null && member != subLevel) {
                members.add(member);
            }
        }
        return members;
    }

    private static final class UnionFind {

        private final Map<UUID, UUID> parent = new HashMap<>();

        void add(final UUID id) {
            this.parent.putIfAbsent(id, id);
        }

        /**
         * An unknown id is added as its own root.
         */
        UUID find(final UUID id) {
            add(id);
            UUID root = id;
            while (!this.parent.get(root).equals(root)) {
                root = this.parent.get(root);
            }
            // Path compression.
            UUID cursor = id;
            while (!cursor.equals(root)) {
                final UUID next = this.parent.get(cursor);
                this.parent.put(cursor, root);
                cursor = next;
            }
            return root;
        }

        void union(final UUID a, final UUID b) {
            final UUID rootA = find(a);
            final UUID rootB = find(b);
            if (!rootA.equals(rootB)) {
                // Unions by plain reparenting, with no rank; path compression in find keeps chains
                // short.
                this.parent.put(rootB, rootA);
            }
        }

        List<Set<UUID>> sets() {
            final Map<UUID, Set<UUID>> byRoot = new HashMap<>();
            final List<Set<UUID>> sets = new ArrayList<>();
            // find rewrites parent entries while compressing, so the loop runs over a copy of the
            // keys.
            for (final UUID id : List.copyOf(this.parent.keySet())) {
                // Sets come out in the HashMap iteration order of their first member, not in any
                // fixed order.
                final Set<UUID> set = byRoot.computeIfAbsent(find(id), ignored -> {
                    final Set<UUID> created = new LinkedHashSet<>();
                    sets.add(created);
                    return created;
                });
                set.add(id);
            }
            return sets;
        }
    }
}
