/*
 * Turns the screen's world entries or local files into the rows of the manager's side list and
 * reacts to what is done with those rows. rebuildRows picks worldRows or fileRows by tab: world
 * entries are split into favorite, loaded, unloaded and hidden sections, and multi-piece groups
 * become a group row over a tree of asset nodes. Check marks live in the static
 * ManagerScreen.CHECKED set, keyed by entry UUID or file Path. They are mirrored both ways with
 * the view's selection, and seenSelection keeps the two directions from echoing. Row clicks are
 * dispatched on the row key's type; eye clicks run inside screen.history.track.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The manager's side list: rows for world entries and local files, check marks, the eye
 * toggle and row dragging. Actions go back through the screen.
 */
final class ManagerList {
    /**
     * Owning screen; every method here reads its entries, files, search text, tab, view and dock
     * through it.
     */
    private final ManagerScreen screen;

    /**
     * The view selection last synced with the marks. Selection changes made elsewhere
     * (a click straight on a body) are followed into `CHECKED`.
     */
    private Set<UUID> seenSelection = Set.of();

    /**
     * The listener in the list field reads screen only when a callback fires, so it does not
     * matter that field initializers run before this assignment.
     */
    ManagerList(ManagerScreen screen) {
        this.screen = screen;
    }

    /**
     * Each SideList callback is forwarded to a method of this class; an eye click is wrapped in
     * screen.history.track under a history label key rather than applied directly.
     */
    final SideList list = new SideList(new SideList.Listener() {
        @Override
        public void clicked(SideList.Row row, boolean onChevron, boolean doubleClick) {
            onRowClicked(row, onChevron, doubleClick);
        }

        @Override
        public void checked(SideList.Row row) {
            onRowChecked(row);
        }

        @Override
        public int eye(SideList.Row row) {
            return rowEye(row);
        }

        @Override
        public void eyeClicked(SideList.Row row) {
            screen.history.track("gui.sable_drydock.manager.history.eye", () -> toggleRowEye(row));
        }
    });

    /**
     * Drag state for the list: press flag, press position, the row being dragged and whether a
     * drag is under way; renderDraggedRow draws only when listDragging is set and listDragRow is
     * non-null.
     */
    boolean listPressed;
    double listPressX, listPressY;
    @Nullable SideList.Row listDragRow;
    boolean listDragging;

    /**
     * One menu item per Sort constant: a label supplier from the lower-cased constant name, a tick
     * supplier that compares with screen.sort, a supplier of null, and the action.
     */
    void buildSortMenu() {
        screen.sortMenu.clear();
        for (ManagerScreen.Sort sort : ManagerScreen.Sort.values()) {
            screen.sortMenu.item(() -> Component.translatable("gui.sable_drydock.manager.sort." + sort.name().toLowerCase(Locale.ROOT)),
                    () -> screen.sort == sort,
                    () -> null,
                    () -> {
                        screen.sort = sort;
                        // lastSort is static, so the chosen order outlives this screen instance.
                        ManagerScreen.lastSort = sort;
                        // Laid out again, not just re-listed: the sort button shows the choice.
                        screen.relayout();
                    });
        }
    }

    // ---- rows -------------------------------------------------------------------------

    /** Rebuilds the rows for the current tab and applies each row's check state. */
    void rebuildRows() {
        List<SideList.Row> rows = new ArrayList<>();
        if (screen.tab == ManagerScreen.Tab.WORLD) worldRows(rows);
        else fileRows(rows);
        // Header rows keep no check; a row whose checkState is NO_CHECK is also left as it was.
        for (int i = 0; i < rows.size(); i++) {
            SideList.Row row = rows.get(i);
            if (row.header()) continue;
            int check = checkState(row.key());
            if (check != SideList.NO_CHECK) rows.set(i, row.withCheck(check));
        }
        list.setRows(rows);
    }

    /** 0 empty, 1 full, 2 partial -- for leaves and for the members of a group row; -1 for other rows. */
    int checkState(Object key) {
        if (key instanceof UUID id) return ManagerScreen.CHECKED.contains(id) ? SideList.CHECKED : SideList.UNCHECKED;
        if (key instanceof Path path) return ManagerScreen.CHECKED.contains(path) ? SideList.CHECKED : SideList.UNCHECKED;
        if (key instanceof ManagerScreen.GroupKey group) {
            int yes = 0, total = 0;
            for (ManagerListPayload.Entry e : screen.entries) {
                if (e.group() != group.group()) continue;
                total++;
                if (ManagerScreen.CHECKED.contains(e.id())) yes++;
            }
            return yes == 0 ? SideList.UNCHECKED : yes == total ? SideList.CHECKED : SideList.PARTLY;
        }
        return SideList.NO_CHECK;
    }

    /** Toggling a row or a group and toggling each of its members is the same thing. */
    void onRowChecked(SideList.Row row) {
        Object key = row.key();
        // All members already checked means uncheck all; anything less checks all of them, so a
        // partial group (2 of 3) becomes full rather than empty.
        if (key instanceof ManagerScreen.GroupKey group) {
            List<UUID> members = screen.entries.stream()
                    .filter(e -> e.group() == group.group()).map(ManagerListPayload.Entry::id).toList();
            if (ManagerScreen.CHECKED.containsAll(members)) members.forEach(ManagerScreen.CHECKED::remove);
            else ManagerScreen.CHECKED.addAll(members);
        } else if (!ManagerScreen.CHECKED.remove(key)) {
            ManagerScreen.CHECKED.add(key);
        }
        // A ticked body is a selected body; keep the two views telling the same story.
        for (SceneBody body : screen.view.scene() == null ? List.<SceneBody>of() : screen.view.scene().bodies()) {
            if (screen.find(body.id()) == null) continue;
            if (ManagerScreen.CHECKED.contains(body.id())) screen.view.selected().add(body.id());
            else screen.view.selected().remove(body.id());
        }
        // Recording the selection just written stops the next followSelection from seeing it as a
        // change made in the view and copying it back.
        seenSelection = Set.copyOf(screen.view.selected());
        afterChecking();
    }

    /** Follows selection changes made in the view into the marks. */
    void followSelection() {
        // The selection is copied so later edits to the live set cannot alter the snapshot kept in
        // seenSelection.
        Set<UUID> selected = Set.copyOf(screen.view.selected());
        if (selected.equals(seenSelection)) return;
        seenSelection = selected;
        boolean changed = false;
        for (SceneBody body : screen.view.scene() == null ? List.<SceneBody>of() : screen.view.scene().bodies()) {
            if (screen.find(body.id()) == null) continue;
            // The add or remove result is OR-ed in, so changed is true only if CHECKED actually
            // gained or lost an id; unchanged marks cause no row rebuild.
            changed |= selected.contains(body.id()) ? ManagerScreen.CHECKED.add(body.id())
                    : ManagerScreen.CHECKED.remove(body.id());
        }
        if (changed) rebuildRows();
    }

    /** The marks that belong to the current tab: the actions are tab-local. */
    List<Object> checkedHere() {
        // Marks for the other tab, and marks for ids no longer in screen.entries or files, are
        // left out, so tab actions never see them.
        List<Object> here = new ArrayList<>();
        if (screen.tab == ManagerScreen.Tab.WORLD) {
            for (ManagerListPayload.Entry e : screen.entries) if (ManagerScreen.CHECKED.contains(e.id())) here.add(e.id());
        } else {
            for (LocalFiles.Entry f : screen.files) if (ManagerScreen.CHECKED.contains(f.path())) here.add(f.path());
        }
        return here;
    }

    /**
     * Unchecks everything in the current tab if anything there is checked; otherwise checks
     * everything the search matches. Without a search, hidden entries count only while
     * their section is expanded.
     */
    void toggleAllChecked() {
        // Any mark in this tab makes this an uncheck-all; only an empty tab goes on to check.
        List<Object> here = checkedHere();
        if (!here.isEmpty()) {
            here.forEach(ManagerScreen.CHECKED::remove);
        } else {
            String needle = screen.searchText.trim().toLowerCase(Locale.ROOT);
            if (screen.tab == ManagerScreen.Tab.WORLD) {
                for (ManagerListPayload.Entry e : screen.entries) {
                    // With no search, non-hidden entries always count and hidden ones only while
                    // hiddenExpanded; entries of a collapsed unloaded section still count. With a
                    // search the hidden flag is ignored: a name substring or a prefix of the UUID
                    // text decides.
                    boolean visible = needle.isEmpty()
                            ? !e.has(ManagerListPayload.HIDDEN) || ManagerScreen.hiddenExpanded
                            : e.name().toLowerCase(Locale.ROOT).contains(needle) || e.id().toString().startsWith(needle);
                    if (visible) ManagerScreen.CHECKED.add(e.id());
                }
            } else {
                for (LocalFiles.Entry f : screen.files) {
                    // The files tab has no hidden state; the search filters by name only, and an
                    // empty search checks every file.
                    if (!needle.isEmpty() && !f.name().toLowerCase(Locale.ROOT).contains(needle)) continue;
                    ManagerScreen.CHECKED.add(f.path());
                }
            }
        }
        afterChecking();
    }

    /** Disarms pending row actions and lays the screen out again. */
    void afterChecking() {
        screen.rowActions.disarm();
        screen.relayout();
    }

    /**
     * Without permission, or before the list has loaded, a single header row is shown and nothing
     * else.
     */
    void worldRows(List<SideList.Row> rows) {
        if (!screen.allowed) {
            rows.add(header("message.sable_drydock.no_permission"));
            return;
        }
        if (!screen.listLoaded) {
            rows.add(header("gui.sable_drydock.manager.loading"));
            return;
        }
        String needle = screen.searchText.trim().toLowerCase(Locale.ROOT);
        Comparator<ManagerListPayload.Entry> order = entryOrder();

        // A search gives one flat, sorted list under a "found" header with the hit count: no
        // sections, no groups, and hidden entries included.
        if (!needle.isEmpty()) {
            List<ManagerListPayload.Entry> hits = new ArrayList<>();
            for (ManagerListPayload.Entry e : screen.entries) {
                if (!e.name().toLowerCase(Locale.ROOT).contains(needle)
                        && !e.id().toString().startsWith(needle)) continue;
                hits.add(e);
            }
            hits.sort(order);
            rows.add(header(Component.translatable("gui.sable_drydock.manager.section.found", hits.size())));
            for (ManagerListPayload.Entry e : hits) rows.add(entryRow(e, 0));
            return;
        }

        // Hidden entries are set aside first, so they join no favorite list, group or section
        // other than the hidden one. A favorite entry is also put into units, so it shows both
        // under favorites and in its loaded or unloaded section.
        List<ManagerListPayload.Entry> favorites = new ArrayList<>();
        List<ManagerListPayload.Entry> hidden = new ArrayList<>();
        Map<Integer, List<ManagerListPayload.Entry>> byGroup = new LinkedHashMap<>();
        List<Object> units = new ArrayList<>(); // List<Entry> for an assembly, else the single Entry
        for (ManagerListPayload.Entry e : screen.entries) {
            if (e.has(ManagerListPayload.HIDDEN)) { hidden.add(e); continue; }
            if (e.has(ManagerListPayload.FAVORITE)) favorites.add(e);
            // A group id of 0 or more means an assembly; the group's list is added to units the
            // first time the group is met, so units mixes lists and single entries in first-seen
            // order.
            if (e.group() >= 0) byGroup.computeIfAbsent(e.group(), k -> {
                List<ManagerListPayload.Entry> g = new ArrayList<>();
                units.add(g);
                return g;
            }).add(e);
            else units.add(e);
        }
        // Units are ordered by the piece that stands for them, under the current sort.
        units.sort(Comparator.comparing(this::representative, order));
        List<Object> loaded = new ArrayList<>();
        List<Object> unloaded = new ArrayList<>();
        List<Object> favoriteAssemblies = new ArrayList<>(); // assemblies whose first piece carries the group favorite flag
        for (Object unit : units) {
            List<ManagerListPayload.Entry> members = unitMembers(unit);
            // A unit counts as loaded when at least one member lacks NOT_LOADED.
            boolean anyLoaded = members.stream().anyMatch(e -> !e.has(ManagerListPayload.NOT_LOADED));
            (anyLoaded ? loaded : unloaded).add(unit);
            // Only assemblies of two or more pieces qualify, and only the first member in
            // screen.entries order is tested for GROUP_FAVORITE; a one-piece group appears under
            // favorites only through its own FAVORITE flag.
            if (members.size() > 1 && members.get(0).has(ManagerListPayload.GROUP_FAVORITE)) favoriteAssemblies.add(unit);
        }

        // Favorite assemblies come first, then single favorite entries; both are still listed
        // again in their normal section.
        if (!favorites.isEmpty() || !favoriteAssemblies.isEmpty()) {
            favorites.sort(order);
            rows.add(header(Component.translatable("gui.sable_drydock.manager.section.favorites")));
            for (Object unit : favoriteAssemblies) unitRows(rows, unit, order);
            for (ManagerListPayload.Entry e : favorites) rows.add(entryRow(e, 0));
        }
        // Counts pieces, not units: one assembly of 4 plus 2 single entries gives 6.
        int loadedCount = 0;
        for (Object unit : loaded) loadedCount += unitMembers(unit).size();
        rows.add(header(Component.translatable("gui.sable_drydock.manager.section.sub_levels", loadedCount)));
        for (Object unit : loaded) unitRows(rows, unit, order);
        if (!unloaded.isEmpty()) {
            int count = 0;
            for (Object unit : unloaded) count += unitMembers(unit).size();
            // Unlike a plain header from header(), this row passes true in the second flag and
            // carries the expanded state; onRowClicked toggles it by the section name "unloaded".
            rows.add(new SideList.Row(new ManagerScreen.SectionKey("unloaded"), 0,
                    Component.translatable("gui.sable_drydock.manager.section.unloaded", count),
                    null, 0xFF636A74, null, true, true, ManagerScreen.unloadedExpanded));
            if (ManagerScreen.unloadedExpanded)
                for (Object unit : unloaded) unitRows(rows, unit, order);
        }
        // Hidden entries are listed flat at indent 0; their groups are not rebuilt here.
        if (!hidden.isEmpty()) {
            hidden.sort(order);
            rows.add(new SideList.Row(new ManagerScreen.SectionKey("hidden"), 0,
                    Component.translatable("gui.sable_drydock.manager.section.hidden", hidden.size()),
                    null, 0xFF636A74, null, true, true, ManagerScreen.hiddenExpanded));
            if (ManagerScreen.hiddenExpanded)
                for (ManagerListPayload.Entry e : hidden) rows.add(entryRow(e, 0));
        }
    }

    /**
     * A unit is either a single Entry or a List of entries built in worldRows; the cast depends on
     * that.
     */
    static List<ManagerListPayload.Entry> unitMembers(Object unit) {
        return unit instanceof ManagerListPayload.Entry e ? List.of(e) : (List<ManagerListPayload.Entry>) unit;
    }

    /** One assembly: a single piece is a flat row, several get one group row over the whole tree. */
    void unitRows(List<SideList.Row> rows, Object unit, Comparator<ManagerListPayload.Entry> order) {
        // The unit list is copied because it is sorted next, and the same list object also sits in
        // units and favoriteAssemblies.
        List<ManagerListPayload.Entry> members = new ArrayList<>(unitMembers(unit));
        if (members.size() == 1) {
            rows.add(entryRow(members.get(0), 0));
            return;
        }
        members.sort(order);
        // The group row takes its name, group id and location from the representative piece of the
        // sorted members.
        ManagerListPayload.Entry head = representative(members);
        int groupId = head.group();
        boolean expanded = ManagerScreen.EXPANDED_GROUPS.contains(groupId);
        Component detail = Component.translatable("gui.sable_drydock.manager.group_detail",
                members.size(), ManagerScreen.formatMass(totalMass(members)), where(head));
        // Chain mark, with a star in front for a favorite group.
        MutableComponent mark = Component.literal("⛓").withColor(0xA6BDEB);
        if (head.has(ManagerListPayload.GROUP_FAVORITE)) mark = Component.literal("★").withColor(0xE8CB8E).append(mark);
        // Keyed by GroupKey, so checkState, rowMembers and onRowClicked treat it as the whole
        // group; the amount column shows the summed mass.
        rows.add(new SideList.Row(new ManagerScreen.GroupKey(groupId), 0, Component.literal(head.name()),
                detail, 0xFFE3E6EA, mark, false, true, expanded)
                .withAmount(ManagerScreen.formatMass(totalMass(members))));
        if (!expanded) return;
        // assets maps each asset node UUID to its pieces, in sorted order because members was
        // sorted above; childrenOf maps a node to its child nodes, with the parent read from the
        // node's first piece.
        Map<UUID, List<ManagerListPayload.Entry>> assets = new LinkedHashMap<>();
        Map<UUID, List<UUID>> childrenOf = new LinkedHashMap<>();
        Set<UUID> inGroup = new HashSet<>();
        for (ManagerListPayload.Entry m : members) {
            assets.computeIfAbsent(m.node(), k -> new ArrayList<>()).add(m);
            inGroup.add(m.id());
        }
        List<UUID> roots = new ArrayList<>();
        for (Map.Entry<UUID, List<ManagerListPayload.Entry>> e : assets.entrySet()) {
            UUID parent = e.getValue().get(0).parent();
            // A node is a root when it has no parent, its parent is outside this group, or it
            // names itself as parent; anything else becomes a child.
            if (parent == null || !assets.containsKey(parent) || parent.equals(e.getKey()))
                roots.add(e.getKey());
            else childrenOf.computeIfAbsent(parent, k -> new ArrayList<>()).add(e.getKey());
        }
        // Each root starts at indent 1, under the group row, with its own visited set.
        for (UUID root : roots) nodeContent(rows, root, assets, childrenOf, 1, order, new HashSet<>());
    }

    /** One asset: its own pieces, then its children, each as its own indented subtree. */
    void nodeContent(List<SideList.Row> rows, UUID node, Map<UUID, List<ManagerListPayload.Entry>> assets,
                     Map<UUID, List<UUID>> childrenOf, int indent, Comparator<ManagerListPayload.Entry> order,
                     Set<UUID> visited) {
        // The visited set stops a node being listed twice when parent links form a loop.
        if (!visited.add(node)) return;
        for (ManagerListPayload.Entry m : assets.get(node)) rows.add(entryRow(m, indent));
        List<UUID> kids = new ArrayList<>(childrenOf.getOrDefault(node, List.of()));
        // Children are ordered by their first piece under the current sort.
        kids.sort(Comparator.comparing(k -> assets.get(k).get(0), order));
        for (UUID kid : kids) {
            List<ManagerListPayload.Entry> kidPieces = assets.get(kid);
            // A single-piece child with no children of its own gets one flat row, no chevron.
            if (kidPieces.size() == 1 && !childrenOf.containsKey(kid)) {
                rows.add(entryRow(kidPieces.get(0), indent));
                continue;
            }
            // The detail and amount cover the child and all its descendants, gathered with a fresh
            // visited set.
            List<ManagerListPayload.Entry> subtree = new ArrayList<>();
            collectSubtree(kid, assets, childrenOf, subtree, new HashSet<>());
            // The head is the piece whose id equals the node UUID, falling back to the node's
            // first piece.
            ManagerListPayload.Entry kidHead = kidPieces.stream()
                    .filter(k -> k.id().equals(kid)).findFirst().orElse(kidPieces.get(0));
            boolean expanded = ManagerScreen.EXPANDED_NODES.contains(kid);
            Component detail = Component.translatable("gui.sable_drydock.manager.group_detail",
                    subtree.size(), ManagerScreen.formatMass(totalMass(subtree)), where(kidHead));
            // A node row sits at the same indent as its parent's pieces and is dimmed when its
            // head piece is not loaded.
            rows.add(new SideList.Row(new ManagerScreen.NodeKey(kid), indent, Component.literal(kidHead.name()),
                    detail, kidHead.has(ManagerListPayload.NOT_LOADED) ? 0xFF9BA2AC : 0xFFE3E6EA,
                    Component.literal("↻").withColor(0xA6BDEB), false, true, expanded)
                    .withAmount(ManagerScreen.formatMass(totalMass(subtree))));
            // When expanded, the child's own pieces, head included, are listed as entry rows one
            // level deeper, then its children; the visited set is shared with the caller.
            if (expanded) nodeContent(rows, kid, assets, childrenOf, indent + 1, order, visited);
        }
    }

    /**
     * Depth-first collection of a node's pieces and those of all descendants; visited guards
     * against loops.
     */
    static void collectSubtree(UUID node, Map<UUID, List<ManagerListPayload.Entry>> assets,
                               Map<UUID, List<UUID>> childrenOf, List<ManagerListPayload.Entry> out,
                               Set<UUID> visited) {
        if (!visited.add(node)) return;
        out.addAll(assets.get(node));
        for (UUID kid : childrenOf.getOrDefault(node, List.of()))
            collectSubtree(kid, assets, childrenOf, out, visited);
    }

    static double totalMass(List<ManagerListPayload.Entry> entries) {
        double total = 0;
        // NaN masses add nothing: masses 10, NaN and 5 give 15.
        for (ManagerListPayload.Entry e : entries) total += Double.isNaN(e.mass()) ? 0 : e.mass();
        return total;
    }

    /** The ids a row stands for: several for groups and whole asset subtrees. */
    List<UUID> rowMembers(Object key) {
        // Path keys and section keys stand for no ids and fall through to an empty list.
        if (key instanceof UUID id) return List.of(id);
        // Covers every entry with the group id, hidden ones included.
        if (key instanceof ManagerScreen.GroupKey group)
            return screen.entries.stream().filter(e -> e.group() == group.group())
                    .map(ManagerListPayload.Entry::id).toList();
        // Rebuilds the same node tree as unitRows, but over all entries of the anchor's group,
        // hidden ones included; an anchor with a negative group yields an empty map.
        if (key instanceof ManagerScreen.NodeKey node) {
            ManagerListPayload.Entry anchor = screen.find(node.anchor());
            // An anchor no longer in screen.entries stands for nothing.
            if (anchor == null) return List.of();
            Map<UUID, List<ManagerListPayload.Entry>> assets = new LinkedHashMap<>();
            Map<UUID, List<UUID>> childrenOf = new LinkedHashMap<>();
            for (ManagerListPayload.Entry e : screen.entries)
                if (e.group() == anchor.group() && e.group() >= 0)
                    assets.computeIfAbsent(e.node(), k -> new ArrayList<>()).add(e);
            for (Map.Entry<UUID, List<ManagerListPayload.Entry>> e : assets.entrySet()) {
                UUID parent = e.getValue().get(0).parent();
                if (parent != null && assets.containsKey(parent) && !parent.equals(e.getKey()))
                    childrenOf.computeIfAbsent(parent, k -> new ArrayList<>()).add(e.getKey());
            }
            // If no asset is keyed by the anchor id, the row stands for the anchor alone.
            if (!assets.containsKey(node.anchor())) return List.of(node.anchor());
            List<ManagerListPayload.Entry> subtree = new ArrayList<>();
            collectSubtree(node.anchor(), assets, childrenOf, subtree, new HashSet<>());
            return subtree.stream().map(ManagerListPayload.Entry::id).toList();
        }
        return List.of();
    }

    /** 0 no-visual (ghost), 1 visible, 2 hidden -- rows and groups merge over their members. */
    int rowEye(SideList.Row row) {
        // Members without a body in the view are skipped. Example: a group of 3 with two bodies,
        // one of them hidden, gives SHOWN; all bodies hidden gives HIDDEN; no bodies gives NO_EYE.
        boolean any = false, anyVisible = false;
        for (UUID id : rowMembers(row.key())) {
            if (screen.view.body(id) == null) continue;
            any = true;
            anyVisible |= !screen.view.hidden().contains(id);
        }
        return !any ? SideList.NO_EYE : anyVisible ? SideList.SHOWN : SideList.HIDDEN;
    }

    void toggleRowEye(SideList.Row row) {
        // Only members that have a body in the view are affected.
        List<UUID> visuals = rowMembers(row.key()).stream().filter(id -> screen.view.body(id) != null).toList();
        boolean anyVisible = visuals.stream().anyMatch(id -> !screen.view.hidden().contains(id));
        // Any visible body means hide them all; hidden bodies are also deselected, and when
        // followSelection next runs it sees the changed selection and clears their marks.
        if (anyVisible) { screen.view.hidden().addAll(visuals); screen.view.selected().removeAll(visuals); }
        else visuals.forEach(screen.view.hidden()::remove);
    }

    /** The piece a unit stands for: prefer a loaded one, then a favorite, then the largest. */
    ManagerListPayload.Entry representative(Object unit) {
        // Loaded beats not loaded; with equal load state a favorite beats a non-favorite;
        // otherwise a strictly larger volume wins and ties keep the earlier piece. Example: a big
        // unloaded favorite loses to a small loaded piece.
        if (unit instanceof ManagerListPayload.Entry e) return e;
        List<ManagerListPayload.Entry> members = (List<ManagerListPayload.Entry>) unit;
        ManagerListPayload.Entry best = members.get(0);
        for (ManagerListPayload.Entry m : members) {
            boolean mLoaded = !m.has(ManagerListPayload.NOT_LOADED), bLoaded = !best.has(ManagerListPayload.NOT_LOADED);
            if (mLoaded != bLoaded) { if (mLoaded) best = m; continue; }
            boolean mFav = m.has(ManagerListPayload.FAVORITE), bFav = best.has(ManagerListPayload.FAVORITE);
            if (mFav != bFav ? mFav : volume(m) > volume(best)) best = m;
        }
        return best;
    }

    static long volume(ManagerListPayload.Entry e) {
        // The first factor is widened to long, so the whole product is computed in long:
        // 2000×2000×2000 is 8,000,000,000, above the int range.
        return (long) e.sizeX() * e.sizeY() * e.sizeZ();
    }

    Comparator<ManagerListPayload.Entry> entryOrder() {
        // Name sorts case-insensitively ascending; distance ascending, with other dimensions at
        // Double.MAX_VALUE sorting last; mass and size sort largest first, with NaN mass counted
        // as 0.
        return switch (screen.sort) {
            case NAME -> Comparator.comparing(e -> e.name().toLowerCase(Locale.ROOT));
            case DISTANCE -> Comparator.comparingDouble(this::distance);
            case MASS -> Comparator.<ManagerListPayload.Entry>comparingDouble(
                    e -> Double.isNaN(e.mass()) ? 0 : e.mass()).reversed();
            case SIZE -> Comparator.<ManagerListPayload.Entry>comparingLong(ManagerList::volume).reversed();
        };
    }

    double distance(ManagerListPayload.Entry e) {
        // Double.MAX_VALUE marks "not measurable": no client, no player, no level, or the entry
        // lives in another dimension; where() tests for exactly this value.
        if (screen.mc() == null || screen.mc().player == null || screen.mc().level == null
                || !screen.mc().level.dimension().location().equals(e.level())) return Double.MAX_VALUE;
        return screen.mc().player.position().distanceTo(new Vec3(e.x(), e.y(), e.z()));
    }

    /** Distance to the player in the same dimension, otherwise the dimension's path. */
    Component where(ManagerListPayload.Entry e) {
        // Same dimension gives rounded metres, for example 12.6 becomes "13 m"; otherwise the
        // dimension id's path is shown.
        double d = distance(e);
        return d == Double.MAX_VALUE
                ? Component.literal(e.level().getPath())
                : Component.literal(String.format(Locale.ROOT, "%.0f m", d));
    }

    SideList.Row entryRow(ManagerListPayload.Entry e, int indent) {
        boolean notLoaded = e.has(ManagerListPayload.NOT_LOADED);
        // Detail reads size, mass or the not-loaded text, the scale only when it is not unit
        // scale, then the location.
        MutableComponent detail = Component.literal(e.sizeX() + "×" + e.sizeY() + "×" + e.sizeZ())
                .append(" · ").append(notLoaded ? Component.translatable("gui.sable_drydock.manager.not_loaded")
                        : ManagerScreen.formatMass(e.mass()));
        if (!SubLevelScale.isUnit(e.scale())) detail.append(" · ").append(SubLevelScale.format(e.scale()));
        detail.append(" · ").append(where(e));
        // Status symbols are appended in a fixed order; a chip with no siblings becomes null so
        // the row shows none.
        MutableComponent chip = Component.empty();
        if (e.has(ManagerListPayload.FAVORITE)) chip.append(Component.literal("★").withColor(0xE8CB8E));
        if (e.has(ManagerListPayload.FROZEN)) chip.append(Component.literal("❄").withColor(0xAED7F2));
        if (e.has(ManagerListPayload.GUARDED)) chip.append(Component.literal("◆").withColor(0x8ED4C6));
        if (e.has(ManagerListPayload.NO_COLLISION)) chip.append(Component.literal("⊘").withColor(0xCBA8EC));
        if (notLoaded) chip.append(Component.literal("◌").withColor(0x636A74));
        // Keyed by the entry UUID, not a header and without a chevron; dimmed when not loaded or
        // hidden.
        return new SideList.Row(e.id(), indent, Component.literal(e.name()), detail,
                notLoaded || e.has(ManagerListPayload.HIDDEN) ? 0xFF9BA2AC : 0xFFE3E6EA,
                chip.getSiblings().isEmpty() ? null : chip, false, false, false)
                .withAmount(notLoaded ? Component.translatable("gui.sable_drydock.manager.not_loaded")
                        : ManagerScreen.formatMass(e.mass()));
    }

    /**
     * Favorite files go only to the favorites section, unlike world favorites; the schematics
     * header counts every file matching the search.
     */
    void fileRows(List<SideList.Row> rows) {
        String needle = screen.searchText.trim().toLowerCase(Locale.ROOT);
        List<LocalFiles.Entry> favorites = new ArrayList<>();
        List<LocalFiles.Entry> all = new ArrayList<>();
        for (LocalFiles.Entry f : screen.files) {
            if (!needle.isEmpty() && !f.name().toLowerCase(Locale.ROOT).contains(needle)) continue;
            (LocalFiles.isFavorite(f) ? favorites : all).add(f);
        }
        if (!favorites.isEmpty()) {
            rows.add(header(Component.translatable("gui.sable_drydock.manager.section.favorites")));
            for (LocalFiles.Entry f : favorites) rows.add(fileRow(f));
        }
        rows.add(header(Component.translatable("gui.sable_drydock.manager.section.schematics",
                favorites.size() + all.size())));
        // The empty-folder hint appears only when there are no files at all, not when a search
        // matches none.
        if (screen.files.isEmpty())
            rows.add(new SideList.Row(new ManagerScreen.SectionKey("empty"), 0,
                    Component.translatable("gui.sable_drydock.manager.no_files", LocalFiles.Source.SCHEMATICS.folder),
                    null, 0xFF636A74, null, true, false, false));
        for (LocalFiles.Entry f : all) rows.add(fileRow(f));
    }

    static SideList.Row fileRow(LocalFiles.Entry f) {
        // Detail is the formatted size and age; the amount column repeats the size.
        Component detail = Component.literal(ManagerScreen.formatBytes(f.size()) + " · ").append(ManagerScreen.formatAge(f.modified()));
        Component chip = LocalFiles.isFavorite(f) ? Component.literal("★").withColor(0xE8CB8E) : null;
        return new SideList.Row(f.path(), 0, Component.literal(f.name()), detail, 0xFFE3E6EA, chip,
                false, false, false)
                .withAmount(Component.literal(ManagerScreen.formatBytes(f.size())));
    }

    static SideList.Row header(String key) {
        return header(Component.translatable(key));
    }

    /**
     * The section key is the title's text, so two headers with the same text share a key.
     */
    static SideList.Row header(Component title) {
        return new SideList.Row(new ManagerScreen.SectionKey(title.getString()), 0, title, null, 0xFF636A74, null, true, false, false);
    }

    // ---- row clicks -------------------------------------------------------------------

    void onRowClicked(SideList.Row row, boolean chevron, boolean doubleClick) {
        Object key = row.key();
        // Only the "hidden" and "unloaded" sections react; plain headers and the "empty" hint do
        // nothing.
        if (key instanceof ManagerScreen.SectionKey sec) {
            if (sec.name().equals("hidden")) { ManagerScreen.hiddenExpanded = !ManagerScreen.hiddenExpanded; rebuildRows(); }
            else if (sec.name().equals("unloaded")) { ManagerScreen.unloadedExpanded = !ManagerScreen.unloadedExpanded; rebuildRows(); }
            return;
        }
        if (key instanceof ManagerScreen.NodeKey node) {
            // A chevron click only toggles expansion; a double click toggles and then also
            // selects.
            if (chevron || doubleClick) {
                if (!ManagerScreen.EXPANDED_NODES.remove(node.anchor())) ManagerScreen.EXPANDED_NODES.add(node.anchor());
                rebuildRows();
                if (chevron) return;
            }
            ManagerListPayload.Entry head = screen.find(node.anchor());
            // With Ctrl held the piece is offered to dock.addChosen; if that declines, or without
            // Ctrl, the node's head is selected as an entry and remembered as chosenNode.
            if (head != null && (!Screen.hasControlDown() || !screen.dock.addChosen(row, head))) {
                screen.scenes.select(new ManagerScreen.Selection(
                        ManagerScreen.Kind.ENTRY, head.level(), head.id(), head.group(), null), false);
                screen.chosenNode = node.anchor();
            }
            return;
        }
        if (key instanceof ManagerScreen.GroupKey g) {
            if (chevron || doubleClick) {
                if (!ManagerScreen.EXPANDED_GROUPS.remove(g.group())) ManagerScreen.EXPANDED_GROUPS.add(g.group());
                rebuildRows();
                if (chevron) return;
            }
            // Hidden members are left out; a group with only hidden members ignores the click.
            List<ManagerListPayload.Entry> members = screen.entries.stream()
                    .filter(e -> e.group() == g.group() && !e.has(ManagerListPayload.HIDDEN)).toList();
            if (members.isEmpty()) return;
            ManagerListPayload.Entry head = representative(members);
            // Ctrl adds the representative to the dock when addChosen accepts it; otherwise the
            // whole group is selected through its representative.
            if (Screen.hasControlDown() && screen.dock.addChosen(row, head)) return;
            screen.scenes.select(new ManagerScreen.Selection(
                    ManagerScreen.Kind.GROUP, head.level(), head.id(), g.group(), null), false);
            return;
        }
        if (key instanceof UUID id) {
            ManagerListPayload.Entry e = screen.find(id);
            if (e != null && (!Screen.hasControlDown() || !screen.dock.addChosen(row, e)))
                screen.scenes.select(new ManagerScreen.Selection(
                        ManagerScreen.Kind.ENTRY, e.level(), e.id(), e.group(), null), false);
            return;
        }
        // Remaining keys are matched against the local files by Path.
        for (LocalFiles.Entry f : screen.files) if (f.path().equals(key)) {
            // Ctrl drops the file on the stage; a plain click marks the staged copy if there
            // is one and opens the file only when it is not staged yet.
            if (Screen.hasControlDown()) screen.dock.dropFile(f);
            else if (screen.dock.staged.stream().anyMatch(s -> s.file().path().equals(f.path()))) {
                screen.markedFile = f;
                // Cannot throw, since anyMatch just found a staged copy with the same predicate;
                // its first body is highlighted in the view.
                ManagerScreen.Staged staged = screen.dock.staged.stream()
                        .filter(s -> s.file().path().equals(f.path())).findFirst().orElseThrow();
                screen.view.setHighlighted(staged.bodies().get(0).id());
            } else screen.dock.openFile(f);
            return;
        }
    }

    /** What a drag may pick up in the current tab: entries and groups in the world tab, files otherwise. */
    boolean draggable(@Nullable SideList.Row row) {
        // Node rows, section rows and headers are never draggable.
        if (row == null) return false;
        return screen.tab == ManagerScreen.Tab.WORLD
                ? row.key() instanceof UUID || row.key() instanceof ManagerScreen.GroupKey
                : row.key() instanceof Path;
    }

    void renderDraggedRow(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!listDragging || listDragRow == null) return;
        Component text = listDragRow.title();
        // Text width is capped at 160 plus 10 padding: a 200-wide title gives a 170-wide box.
        int width = Math.min(screen.uiFont().width(text), 160) + 10;
        boolean overView = screen.view.contains(mouseX, mouseY);
        graphics.pose().pushPose();
        // The pose is pushed and moved to z 400 so the dragged row draws above the list and view,
        // then popped so later drawing is unaffected.
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        // The outline and text turn teal while the pointer is over the view.
        Theme.box(graphics, mouseX + 8, mouseY + 6, width, 14, 0xFF181B20, overView ? 0xFF8ED4C6 : 0xFF3B414B);
        Theme.clipped(graphics, screen.uiFont(), text, mouseX + 13, mouseY + 9, width - 10,
                overView ? 0xFF8ED4C6 : 0xFFE3E6EA);
        graphics.pose().popPose();
    }

    /** All ancestors forced open; true when anything had to change. */
    boolean openNodesAbove(ManagerListPayload.Entry e) {
        // Walks up from the entry's own node, expanding each one: the entry whose id equals the
        // node UUID supplies the next parent. The loop ends at a missing entry or null parent, or
        // after 64 steps if the links loop or run very deep; changed is true only if some node was
        // newly added to EXPANDED_NODES.
        boolean changed = false;
        UUID current = e.node();
        for (int guard = 0; current != null && guard < 64; guard++) {
            changed |= ManagerScreen.EXPANDED_NODES.add(current);
            ManagerListPayload.Entry parent = screen.find(current);
            current = parent == null ? null : parent.parent();
        }
        return changed;
    }
}
