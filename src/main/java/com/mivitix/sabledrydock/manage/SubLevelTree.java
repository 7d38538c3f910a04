package com.mivitix.sabledrydock.manage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Where each sub-level sits in a parent->child tree derived from the weld graph.
 *
 * Rigid links collapse the bodies they join into one node, named by its largest
 * body. The remaining joints connect nodes, and each connected group of nodes is
 * walked breadth-first from one root to give every node its parent and depth.
 */
public final class SubLevelTree {

    private SubLevelTree() {
    }

    /**
     * One connection between two sub-levels.
     * {@code a}/{@code b} are the two sub-levels the connection joins; {@code rigid} if
     * the pair are welded into one object, as opposed to a joint between two separate
     * bodies; {@code parent} is the end that carries the other, or {@code null} when
     * none is known.
     */
    public record Link(UUID a, UUID b, boolean rigid, @Nullable UUID parent) {
    }

    /**
     * Where one sub-level sits in the tree ({@link #build}).
     *
     * {@code node} is the rigidly-welded body it falls under; {@code parent} is the id
     * of the node immediately above that node, or {@code null} when this node is the
     * root of its tree; {@code tree} is the id of that tree's root node; {@code depth}
     * is the number of joints between the node and the root.
     */
    public record Place(UUID node, @Nullable UUID parent, UUID tree, int depth) {
    }

    /**
     * Where each of the given sub-levels sits in the welded hierarchy.
     *
     * `ids` names every sub-level of interest; `links` is the weld graph; `size` is
     * each sub-level's size, which decides which body names a rigid node and which
     * node becomes a tree's root. The result holds one entry per id and per link end,
     * including sub-levels with no links at all, which get their own node, no parent,
     * zero depth, and their own id for a tree.
     */
    public static Map<UUID, Place> build(Collection<UUID> ids,
                                         Collection<Link> links,
                                         Map<UUID, Long> size) {
        // Insertion order is the given ids, then link ends not already listed. The result follows
        // this order, and link ends outside ids still get places.
        final Set<UUID> all = new LinkedHashSet<>(ids);
        for (final Link link : links) {
            all.add(link.a());
            all.add(link.b());
        }

        // Largest first, ties broken by id.
        final Comparator<UUID> larger = Comparator
                .<UUID>comparingLong(id -> size.getOrDefault(id, 0L))
                .reversed()
                .thenComparing(Comparator.naturalOrder());

        // Union-find over every sub-level, with the rigidly-welded pairs folded into the
        // same component. Path compression in find() keeps lookups short.
        final Map<UUID, UUID> rigidRoot = new HashMap<>();
        for (final UUID id : all) {
            rigidRoot.put(id, id);
        }
        for (final Link link : links) {
            if (link.rigid()) {
                // Rigid links merge regardless of their parent field.
                union(rigidRoot, link.a(), link.b());
            }
        }

        // Each rigid component collapses to one node, named by its largest body and
        // standing for every body in it.
        final Map<UUID, List<UUID>> membersOf = new LinkedHashMap<>(); // component -> bodies
        for (final UUID id : all) {
            // The union-find root keys the group but need not be its largest body, so the node id
            // is picked below.
            membersOf.computeIfAbsent(find(rigidRoot, id), root -> new ArrayList<>()).add(id);
        }
        final Map<UUID, UUID> anchorOf = new HashMap<>();   // body -> its rigid node
        final Map<UUID, Long> nodeSize = new HashMap<>();   // node -> summed size
        for (final List<UUID> members : membersOf.values()) {
            members.sort(larger);
            // Largest member names the node, ties going to the smaller id. A body missing from
            // size counts as zero.
            final UUID anchor = members.getFirst();
            long total = 0;
            for (final UUID member : members) {
                anchorOf.put(member, anchor);
                total += size.getOrDefault(member, 0L);
            }
            // Every body belongs to some group, so every node has a summed size. The root
            // comparator's nodeSize lookup never unboxes null.
            nodeSize.put(anchor, total);
        }

        // Non-rigid joints between different nodes become edges; the carried end of a
        // joint with a known parent is remembered.
        final Map<UUID, Set<UUID>> joints = new HashMap<>();
        final Set<UUID> carried = new HashSet<>();
        for (final Link link : links) {
            if (link.rigid()) {
                continue;
            }
            // Both ends are in anchorOf because every link end was added to the full set.
            final UUID a = anchorOf.get(link.a());
            final UUID b = anchorOf.get(link.b());
            if (a.equals(b)) {
                // Both ends are inside the same rigid node.
                continue;
            }
            joints.computeIfAbsent(a, n -> new LinkedHashSet<>()).add(b);
            joints.computeIfAbsent(b, n -> new LinkedHashSet<>()).add(a);

            if (link.parent() != null) {
                // The node at the end opposite the parent is marked carried.
                carried.add(link.parent().equals(link.a()) ? b : a);
            }
        }

        // Root candidates: nodes nothing carries come first, then the largest, then by id.
        final Comparator<UUID> topFirst = Comparator
                .<UUID, Boolean>comparing(carried::contains)
                .thenComparing(Comparator.<UUID>comparingLong(nodeSize::get).reversed())
                .thenComparing(Comparator.naturalOrder());
        final List<UUID> anchors = new ArrayList<>(nodeSize.keySet());
        anchors.sort(topFirst);

        final Map<UUID, UUID> parentNode = new HashMap<>(); // node -> the node above it
        final Map<UUID, UUID> treeOf = new HashMap<>();     // node -> its tree's root
        final Map<UUID, Integer> depthOf = new HashMap<>(); // node -> joints above it, 0 at a root

        // Each joint-connected group is walked once from its chosen root. A node with no joints is
        // its own tree at depth 0.
        for (final UUID start : connectedTops(anchors, joints, topFirst)) {
            final ArrayDeque<UUID> queue = new ArrayDeque<>();
            queue.add(start);
            treeOf.put(start, start);
            depthOf.put(start, 0);

            while (!queue.isEmpty()) {
                final UUID node = queue.poll();
                final List<UUID> next = new ArrayList<>(joints.getOrDefault(node, Set.of()));
                // Sorted so a node's parent does not depend on the order its links were listed.
                next.sort(Comparator.naturalOrder());
                for (final UUID child : next) {
                    // treeOf doubles as the visited set. A node keeps the parent that reached it
                    // first, which cuts any cycle in the joint graph.
                    if (treeOf.containsKey(child)) {
                        continue;
                    }
                    treeOf.put(child, start);
                    parentNode.put(child, node);
                    depthOf.put(child, depthOf.get(node) + 1);
                    queue.add(child);
                }
            }
        }

        // Back to the bodies: each takes the place of its rigid node.
        final Map<UUID, Place> places = new LinkedHashMap<>();
        // Each body takes its rigid node's place, so all members of a node share node, parent,
        // tree and depth.
        for (final UUID id : all) {
            final UUID anchor = anchorOf.get(id);
            places.put(id, new Place(
                    anchor,
                    parentNode.get(anchor),
                    treeOf.get(anchor),
                    depthOf.get(anchor)));
        }
        return places;
    }

    /**
     * The nodes to start walking from: one per connected component of the joint
     * graph, the component's first node by {@code order}.
     */
    private static List<UUID> connectedTops(List<UUID> ordered,
                                            Map<UUID, Set<UUID>> joints,
                                            Comparator<UUID> order) {
        final Set<UUID> seen = new HashSet<>();
        final List<UUID> tops = new ArrayList<>();
        // Each group is entered once, and its top is taken by the same order used to pick roots.
        for (final UUID anchor : ordered) {
            if (seen.contains(anchor)) {
                continue;
            }
            final List<UUID> component = new ArrayList<>();
            final ArrayDeque<UUID> queue = new ArrayDeque<>();
            queue.add(anchor);
            seen.add(anchor);
            while (!queue.isEmpty()) {
                final UUID node = queue.poll();
                component.add(node);
                for (final UUID next : joints.getOrDefault(node, Set.of())) {
                    if (seen.add(next)) {
                        queue.add(next);
                    }
                }
            }
            component.sort(order);
            tops.add(component.getFirst());
        }
        return tops;
    }

    private static UUID find(Map<UUID, UUID> parent, UUID id) {
        UUID root = id;
        // Walks up until reaching an entry that points at itself.
        while (!parent.get(root).equals(root)) {
            root = parent.get(root);
        }
        // Re-point the whole path at the root so the next query is a single hop.
        while (!id.equals(root)) {
            final UUID next = parent.get(id);
            parent.put(id, root);
            id = next;
        }
        return root;
    }

    private static void union(Map<UUID, UUID> parent, UUID a, UUID b) {
        final UUID ra = find(parent, a);
        final UUID rb = find(parent, b);
        if (!ra.equals(rb)) {
            // There is no rank; the second root is simply hung under the first, and path
            // compression keeps later finds short.
            parent.put(rb, ra);
        }
    }
}
