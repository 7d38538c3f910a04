package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.ManagerScreen.Kind;
import com.mivitix.sabledrydock.client.manager.ManagerScreen.Selection;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.compat.OptionalMods;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The part-level side of the manager screen: what blocks an edit, which scene
 * bodies an edit is aimed at, picking and box selection in the view, the resize
 * preview and the inspector summary.
 */
final class ManagerParts {
    private final ManagerScreen s;

    ManagerParts(ManagerScreen screen) {
        this.s = screen;
    }

    /** Drag-box selection in the scene view, in screen coordinates. */
    boolean boxing;
    double boxFromX;
    double boxFromY, boxToX, boxToY;

    /** Pairs of sub-levels with collision between them turned off, keyed by {@link #pairKey}. */
    Set<List<UUID>> noCollisionPairs = Set.of();
    /** Pairs counted as connected when walking the scene group. */
    Set<List<UUID>> joinedPairs = Set.of();

    // --- what can be acted on, and why not -----------------------------------------------

    /** Why the selection cannot be edited, or null when it can. */
    @Nullable
    Component needsEditable() {
        // A sub-level whose scene has not loaded yet blocks edits like no selection at all.
        if (s.selection != null && s.scenes.notLoaded(s.selection.id())) {
            // The loading check runs before the file check, so a selection still loading reports
            // loading rather than select-first.
            return Component.translatable("gui.sable_drydock.manager.loading_sub_level");
        }
        return s.selection == null || s.selection.kind() == ManagerScreen.Kind.FILE
                ? Component.translatable("gui.sable_drydock.manager.select_first") : null;
    }

    /** The highlighted body, then every other selected body; only listed entries with a loaded body. */
    List<UUID> chosenWorldParts() {
        List<UUID> chosen = new ArrayList<>();
        // A hovered body only counts when it is both listed and loaded in the view.
        UUID hovered = s.view.highlighted();
        if (hovered != null && s.find(hovered) != null && s.view.body(hovered) != null) {
            chosen.add(hovered);
        }
        for (UUID id : s.view.selected()) {
            if (!chosen.contains(id) && s.find(id) != null && s.view.body(id) != null) {
                chosen.add(id);
            }
        }
        return chosen;
    }

    /**
     * The sub-levels an edit would land on, primary first. A group selection adds
     * its members in the scene; an entry selection adds the chosen world parts.
     */
    List<UUID> editTargets() {
        Selection selection = s.selection;
        // A file selection, or one without an id, has no sub-level to edit.
        if (selection == null || selection.kind() == Kind.FILE || selection.id() == null) {
            return List.of();
        }
        List<UUID> targets = new ArrayList<>();
        // The selection's own id always comes first, even when its body is not loaded. The extras
        // below skip duplicates of it.
        targets.add(selection.id());
        List<UUID> extra = selection.kind() == Kind.GROUP
                ? s.scenes.groupInScene(selection.group()) : chosenWorldParts();
        for (UUID id : extra) {
            if (!targets.contains(id)) {
                targets.add(id);
            }
        }
        return targets;
    }

    /** True when the targets contain every listed member of the first target's group. */
    boolean wholeGroupChosen(List<UUID> targets) {
        ManagerListPayload.Entry first = targets.isEmpty() ? null : s.find(targets.getFirst());
        // An empty list, an unlisted first target, or an ungrouped one (group below zero) never
        // counts as a whole group.
        if (first == null || first.group() < 0) {
            return false;
        }
        return s.entries.stream().filter(entry -> entry.group() == first.group())
                .allMatch(entry -> targets.contains(entry.id()));
    }

    /**
     * True when any two of these sub-levels still collide with each other. Pairs
     * not known as no-collision are treated as colliding.
     */
    boolean anyCollides(List<UUID> targets) {
        // This checks every unordered pair once, so n targets give n(n-1)/2 checks. An empty or
        // single-entry list never collides.
        for (int i = 0; i < targets.size(); i++) {
            for (int j = i + 1; j < targets.size(); j++) {
                if (!noCollisionPairs.contains(pairKey(targets.get(i), targets.get(j)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The loaded partners {@code id} has a no-collision pair with. */
    List<UUID> apartFrom(UUID id) {
        List<UUID> apart = new ArrayList<>();
        for (List<UUID> pair : noCollisionPairs) {
            // A pair may name the id on either side.
            UUID partner = pair.get(0).equals(id) ? pair.get(1)
                    : pair.get(1).equals(id) ? pair.get(0) : null;
            if (partner != null && s.view.body(partner) != null) {
                apart.add(partner);
            }
        }
        return apart;
    }

    /** Pair identity ignoring order. */
    static List<UUID> pairKey(UUID a, UUID b) {
        return AssemblyTool.pairKey(a, b);
    }

    /**
     * The highlighted sub-level when the assembly tool can act on it: a listed or
     * staged one with a loaded body; otherwise null.
     */
    @Nullable
    UUID assemblyActive() {
        UUID picked = s.view.highlighted();
        return picked != null && (s.find(picked) != null || s.dock.stagedOf(picked) != null)
                && s.view.body(picked) != null ? picked : null;
    }

    /** True when both sub-levels are the same one or belong to the same group. */
    boolean sameGroup(UUID a, UUID b) {
        if (a.equals(b)) {
            return true;
        }
        ManagerListPayload.Entry ea = s.find(a);
        ManagerListPayload.Entry eb = s.find(b);
        // Two ungrouped entries both carry a negative group, so the sign check keeps them from
        // matching each other.
        return ea != null && eb != null && ea.group() >= 0 && ea.group() == eb.group();
    }

    /**
     * The bodies tinted as one unit with {@code id}: the bodies of a staged file, or
     * the group members in the scene. While pairs are loosened, only the members
     * reachable through the remaining welds and joined pairs count.
     */
    Set<UUID> sceneGroupOf(UUID id) {
        return sceneGroupOf(id, null);
    }

    /**
     * As {@link #sceneGroupOf(UUID)}, optionally noting why each extra sub-level is
     * pulled in while loosened pairs are pending.
     */
    Set<UUID> sceneGroupOf(UUID id, @Nullable List<String> trace) {
        Set<UUID> result = new LinkedHashSet<>();
        result.add(id);
        ManagerScreen.Staged staged = s.dock.stagedOf(id);
        if (staged != null) {
            // A staged file's bodies form one unit.
            for (SceneBody body : staged.bodies()) {
                result.add(body.id());
            }
            return result;
        }
        Scene scene = s.view.scene();
        if (scene != null) {
            for (SceneBody body : scene.bodies()) {
                if (sameGroup(body.id(), id)) {
                    result.add(body.id());
                }
            }
        }
        // With loosened pairs, walk the group from the picked part through the links
        // that remain instead of taking the whole group.
        Set<List<UUID>> loosen = s.assembly.loosened();
        // With fewer than two bodies there is nothing to walk. Without loosened pairs, the whole
        // group is taken as found above.
        if (scene != null && !loosen.isEmpty() && result.size() >= 2) {
            Set<List<UUID>> connected = new HashSet<>();
            for (Scene.Weld weld : scene.welds()) {
                List<UUID> pair = pairKey(weld.a(), weld.b());
                if (!loosen.contains(pair)) {
                    connected.add(pair);
                }
            }
            // Joined pairs count as links even when a loosened pair names the same two bodies.
            // Only welds are filtered by the loosened set.
            connected.addAll(joinedPairs);
            // Parts loosened from the picked one are never reached.
            Set<UUID> separated = new HashSet<>();
            for (List<UUID> pair : loosen) {
                if (pair.contains(id)) {
                    separated.add(pair.get(0).equals(id) ? pair.get(1) : pair.get(0));
                }
            }
            // The walk only ever adds members already in the result, so a weld or joined pair
            // leading outside the group never pulls a body in. The picked body is reachable by
            // definition, and anything left unreached drops out of the tint.
            Set<UUID> reached = new LinkedHashSet<>();
            reached.add(id);
            ArrayDeque<UUID> queue = new ArrayDeque<>(reached);
            while (!queue.isEmpty()) {
                UUID next = queue.poll();
                for (UUID other : result) {
                    // A body loosened directly from the picked one stays out even if another path
                    // of links reaches it.
                    if (!reached.contains(other) && !separated.contains(other)
                            && connected.contains(pairKey(next, other))) {
                        reached.add(other);
                        queue.add(other);
                        if (trace != null) {
                            // Name the kind of link that reached it.
                            boolean welded = scene.welds().stream().anyMatch(
                                    weld -> weld.touches(next) && weld.touches(other));
                            trace.add(partName(other) + (welded
                                    ? " (welded to " : " (block connection to ") + partName(next) + ")");
                        }
                    }
                }
            }
            return reached;
        }
        return result;
    }

    /** The bodies the tint adds, each named with the link that reached it. */
    String sceneGroupTrace(UUID id) {
        List<String> trace = new ArrayList<>();
        sceneGroupOf(id, trace);
        return trace.isEmpty() ? "nothing else" : String.join(", ", trace);
    }

    /**
     * Why severing block welds is refused, or null when at least one weld touches
     * {@code a} (when {@code b} is null) or touches both {@code a} and {@code b}.
     */
    @Nullable
    Component unweldBlocker(UUID a, @Nullable UUID b) {
        // A missing Synaxis mod is reported before any weld lookup.
        if (!OptionalMods.SYNAXIS.loaded()) {
            return OptionalMods.SYNAXIS.requiredMessage();
        }
        Scene scene = s.view.scene();
        boolean any = false;
        if (scene != null) {
            for (Scene.Weld weld : scene.welds()) {
                // With b set, a weld must touch both a and b; touching only one is not enough.
                any |= b == null ? weld.touches(a) : weld.touches(a) && weld.touches(b);
            }
        }
        return any ? null : Component.translatable("gui.sable_drydock.manager.weld.none");
    }

    /** The name a scene body answers to in the UI. */
    String partName(UUID id) {
        ManagerListPayload.Entry entry = s.find(id);
        if (entry != null) {
            return entry.name();
        }
        ManagerScreen.Staged staged = s.dock.stagedOf(id);
        if (staged != null) {
            // A staged part is named after its body in the file, else the file itself.
            SceneBody body = s.view.body(id);
            String part = body != null ? body.name() : staged.file().name();
            return Component.translatable("gui.sable_drydock.manager.dock.staged_name", part).getString();
        }
        SceneBody body = s.view.body(id);
        // The fallback is the first eight characters of the UUID text, which is its first hex
        // group.
        return body != null ? body.name() : id.toString().substring(0, 8);
    }

    // --- the picking dropdown and the body highlight -------------------------------------

    /** After parts are picked: a group selection drops back to its current entry. */
    void afterPicking() {
        Selection selection = s.selection;
        if (selection != null && selection.kind() == Kind.GROUP) {
            s.selection = new Selection(Kind.ENTRY, selection.level(), selection.id(), selection.group(), null);
            s.view.setHighlighted(selection.id());
            s.syncEditTarget();
        }
    }

    /** Why the element edits cannot run on the current scene, if they cannot. */
    @Nullable
    Component needsPartSelection() {
        Scene scene = s.view.scene();
        if (scene == null || scene.bodies().size() < 2) {
            return Component.translatable("gui.sable_drydock.manager.element.needs_parts");
        }
        return chosenParts().isEmpty()
                ? Component.translatable("gui.sable_drydock.manager.element.select_first") : null;
    }

    /** Why {@code Show hidden} has nothing to show, if that is the case. */
    @Nullable
    Component needsHidden() {
        return s.view.hidden().isEmpty() ? Component.translatable("gui.sable_drydock.manager.element.none_hidden") : null;
    }

    /** The bodies the visibility actions act on: the selection, else the highlight. */
    Set<UUID> chosenParts() {
        Set<UUID> chosen = new HashSet<>(s.view.selected());
        if (chosen.isEmpty() && s.view.highlighted() != null && s.view.body(s.view.highlighted()) != null) {
            chosen.add(s.view.highlighted());
        }
        return chosen;
    }

    void showOnlySelected() {
        Set<UUID> keep = chosenParts();
        Scene scene = s.view.scene();
        if (scene == null) {
            return;
        }
        // Clearing first lets bodies hidden earlier reappear when they are chosen. When nothing is
        // chosen, every body ends up hidden.
        s.view.hidden().clear();
        for (SceneBody body : scene.bodies()) {
            if (!keep.contains(body.id())) {
                s.view.hidden().add(body.id());
            }
        }
    }

    void hideSelected() {
        Set<UUID> gone = chosenParts();
        s.view.hidden().addAll(gone);
        // Hidden bodies leave the selection so later actions do not reach them.
        s.view.selected().removeAll(gone);
    }

    void onViewClicked(double mouseX, double mouseY) {
        // A plain click picks the body under the pointer; shift or ctrl toggles it in
        // the selection instead. Empty space clears the selection.
        UUID picked = s.view.pick(mouseX, mouseY);
        boolean additive = Screen.hasShiftDown() || Screen.hasControlDown();
        if (picked == null) {
            if (!additive) {
                s.view.selected().clear();
            }
            return;
        }
        if (additive) {
            UUID active = s.view.highlighted();
            if (active != null && s.view.body(active) != null) {
                // This lets a shift or ctrl click turn a single pick into a two-part set.
                s.view.selected().add(active); // the single pick joins the set first
            }
            // Clicking the highlighted body itself never toggles it off. Any other body flips in
            // or out of the set.
            if (!picked.equals(active) && !s.view.selected().remove(picked)) {
                s.view.selected().add(picked);
            }
            afterPicking(); // a set of parts is edited as parts, not as its group
            return;
        }
        s.view.selected().clear();
        Scene scene = s.view.scene();
        // Only multi-part scenes lock the pick into the selection.
        if (scene != null && scene.bodies().size() > 1) {
            s.view.selected().add(picked);
        }

        // A picked listed entry becomes the selection as well.
        ManagerListPayload.Entry pickedEntry = s.selection != null
                && s.selection.kind() != Kind.FILE ? s.find(picked) : null;
        if (pickedEntry == null) {
            // Otherwise only highlight it, in a multi-part scene or when it is staged.
            s.view.setHighlighted(scene != null && (scene.bodies().size() > 1
                    || s.dock.stagedOf(picked) != null) ? picked : null);
            return;
        }

        s.selection = new Selection(Kind.ENTRY, pickedEntry.level(), pickedEntry.id(), pickedEntry.group(), null);
        s.rowActions.disarm();
        s.view.setHighlighted(picked);
        s.syncEditTarget();
        boolean changed = false;
        // Entries with flag 8 are neither expanded nor opened. The add returns true only for a
        // newly expanded group, so rows rebuild only on a real change.
        if (pickedEntry.group() >= 0 && !pickedEntry.has(ManagerListPayload.HIDDEN)
                && ManagerScreen.EXPANDED_GROUPS.add(pickedEntry.group())) {
            changed = true;
        }
        // Open the nodes above the entry so its row exists for reveal() below.
        if (pickedEntry.group() >= 0 && !pickedEntry.has(ManagerListPayload.HIDDEN)) {
            changed |= s.rows.openNodesAbove(pickedEntry);
        }
        if (changed) {
            s.rows.rebuildRows();
        }
        // This must run after the rebuild so the entry's row exists.
        s.rows.list.reveal(picked);
    }

    void activatePart(UUID id) {
        // Only bodies loaded in the view can be activated.
        if (s.view.body(id) == null) return;
        // Activating replaces the whole selection with this one body.
        s.view.selected().clear();
        s.view.selected().add(id);

        ManagerListPayload.Entry entry = s.selection != null
                && s.selection.kind() != Kind.FILE ? s.find(id) : null;
        if (entry != null) {
            s.selection = new Selection(Kind.ENTRY, entry.level(), entry.id(), entry.group(), null);
            s.rowActions.disarm();
            s.syncEditTarget();
            s.rows.list.reveal(id);
        }

        s.view.setHighlighted(id);
    }

    void selectInBox() {
        List<UUID> picked = s.view.bodiesIn(boxFromX, boxFromY, boxToX, boxToY);
        if (picked.isEmpty()) {
            return;
        }
        // The current highlight joins the selection; when nothing valid is highlighted
        // afterwards, the first boxed body with a listed entry becomes the edit target.
        UUID active = s.view.highlighted();
        if (active != null && s.view.body(active) != null) {
            s.view.selected().add(active);
        }
        s.view.selected().addAll(picked);
        // This can turn a group selection into its entry and move the highlight, so the check
        // below runs after it.
        afterPicking();
        if (s.view.highlighted() == null || s.view.body(s.view.highlighted()) == null) {
            for (UUID id : picked) {
                ManagerListPayload.Entry e = s.selection != null && s.selection.kind() != Kind.FILE
                        ? s.find(id) : null;
                if (e != null) {
                    s.selection = new Selection(Kind.ENTRY, e.level(), e.id(), e.group(), null);
                    s.view.setHighlighted(id);
                    s.syncEditTarget();
                    return;
                }
            }
        }
    }

    void renderBox(GuiGraphics graphics) {
        if (!boxing) {
            return;
        }
        // Drag corners may come in any order; min and max normalise them, truncating to whole
        // pixels.
        int l = (int) Math.min(boxFromX, boxToX), t = (int) Math.min(boxFromY, boxToY);
        int r = (int) Math.max(boxFromX, boxToX), b = (int) Math.max(boxFromY, boxToY);
        // Clip the marquee to the view.
        graphics.enableScissor(s.view.x(), s.view.y(), s.view.x() + s.view.width(), s.view.y() + s.view.height());
        graphics.fill(l, t, r, b, Theme.fade(-5849621, 0.12F));
        // The outline is kept at least one pixel wide and high, so a click without a drag still
        // draws.
        graphics.renderOutline(l, t, Math.max(1, r - l), Math.max(1, b - t), -5849621);
        graphics.disableScissor();
    }

    // --- resize preview axes ---------------------------------------------------------------

    /**
     * Preview sizes for a resize draft; null axes make a body draw as it really is.
     * A whole loaded group resizes about the primary's position; otherwise the
     * weld branch of the topmost picked member resizes about its base weld point,
     * or about its own position when it has none.
     */
    void previewSizes(@Nullable Scene scene, List<UUID> targets) {
        if (scene == null) {
            return;
        }
        // Every body is reset before any early return, so a cancelled draft leaves no stale
        // preview.
        for (SceneBody body : scene.bodies()) {
            // Clear both the size and the fixed point of the previous preview.
            body.setPreview(null, null);
        }
        Vector3d target = s.edit.previewAxes();
        // A single target previews only when a ratio is set. Two or more targets preview on the
        // axes alone.
        if (target == null || (s.edit.previewRatio() == null && targets.size() < 2)) {
            return;
        }
        // Bodies already previewed are skipped by later targets, so the first target that covers a
        // body decides its size and fixed point.
        Set<UUID> done = new HashSet<>();
        for (UUID primary : targets) {
            SceneBody body = s.view.body(primary);
            ManagerListPayload.Entry entry = s.find(primary);
            if (body == null || entry == null || done.contains(primary)) {
                continue;
            }
            List<UUID> group = entry.group() >= 0 ? s.scenes.groupInScene(entry.group()) : List.of(primary);
            List<UUID> bodies;
            Vector3d fixed = null;
            if (group.size() <= 1) {
                bodies = List.of(primary);
            } else if (targets.containsAll(group) && wholeGroupLoaded(entry.group(), group)) {
                // The whole group is picked and loaded: every member scales about the primary.
                bodies = new ArrayList<>(group);
                // This moves the primary to the front of the list without duplicating it.
                bodies.remove(primary);
                bodies.addFirst(primary);
                fixed = body.position();
            } else {
                // Part of a group: preview the branch of the topmost picked member.
                UUID root = primary;
                // Each candidate whose branch holds the current root replaces it, climbing the
                // welds upward. Because branches are transitive, the topmost picked member wins
                // whatever order the targets come in.
                for (UUID candidate : targets) {
                    if (!candidate.equals(primary) && group.contains(candidate)
                            && !done.contains(candidate) && branchOf(candidate).contains(root)) {
                        root = candidate;
                    }
                }
                // From here on the anchor body is the root, not the primary. The scale factor
                // below is measured against the root.
                body = Objects.requireNonNull(s.view.body(root));
                bodies = new ArrayList<>(branchOf(root));
                // Bodies already sized by an earlier target keep that preview.
                bodies.removeAll(done);
                fixed = baseWeldPoint(root, bodies);
                if (fixed == null) {
                    fixed = body.position(); // no base weld: anchor on the part itself
                }
            }
            // The factor is taken against the body the branch or group is anchored on, and every
            // member keeps its size relative to it. For example, a target of (2, 2, 2) on an
            // anchor of scale 1 gives a factor of 2, so a member at scale 0.5 previews at 1.
            Vector3d factor = new Vector3d(target).div(body.scale());
            for (UUID id : bodies) {
                SceneBody member = s.view.body(id);
                if (member != null) {
                    member.setPreview(new Vector3d(member.scale()).mul(factor), fixed);
                }
            }
            done.addAll(bodies);
        }
    }

    boolean wholeGroupLoaded(int group, List<UUID> targets) {
        return s.entries.stream().filter(e -> e.group() == group)
                .allMatch(e -> targets.contains(e.id()));
    }

    /** The root and every body welded below it, following welds from side a to side b. */
    Set<UUID> branchOf(UUID root) {
        Set<UUID> seen = new LinkedHashSet<>();
        seen.add(root);
        Scene scene = s.view.scene();
        if (scene == null) {
            return seen;
        }
        ArrayDeque<UUID> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty()) {
            UUID current = queue.poll();
            for (Scene.Weld weld : scene.welds()) {
                // Welds are followed only from a to b. The set add returns false for bodies
                // already seen, which ends the walk on cycles.
                if (weld.a().equals(current) && seen.add(weld.b())) {
                    queue.add(weld.b());
                }
            }
        }
        return seen;
    }

    /**
     * The anchor, in scene coordinates, of the weld that holds {@code root} to a body
     * outside the branch; null when there is none.
     */
    @Nullable
    Vector3d baseWeldPoint(UUID root, Collection<UUID> branch) {
        Scene scene = s.view.scene();
        SceneBody body = s.view.body(root);
        if (scene == null || body == null) {
            return null;
        }
        // Only a weld whose b side is the root and whose a side lies outside the branch counts.
        // The first such weld wins, and its b anchor is mapped through the root's body into scene
        // coordinates.
        for (Scene.Weld weld : scene.welds()) {
            if (weld.b().equals(root) && !branch.contains(weld.a())) {
                return body.toScene(weld.anchorB());
            }
        }
        return null;
    }

    // --- the expanded card of the inspector ----------------------------------------------

    /** The lines of the inspector card for the current selection. */
    List<Component> summary() {
        List<Component> lines = new ArrayList<>();
        Selection selection = s.selection;
        if (selection == null) {
            return lines;
        }
        Scene scene = s.view.scene();
        if (selection.kind() == Kind.FILE) {
            LocalFiles.Entry file = Objects.requireNonNull(selection.file());
            lines.add(Component.literal(file.name()).withColor(14935786));
            lines.add(Component.literal(ManagerScreen.formatBytes(file.size()) + " · ").append(ManagerScreen.formatAge(file.modified())));
            if (scene != null) {
                lines.add(scene.bodies().size() == 1
                        ? Component.translatable("gui.sable_drydock.manager.info.blocks_one", scene.blockCount())
                        : Component.translatable("gui.sable_drydock.manager.info.blocks",
                        scene.blockCount(), scene.bodies().size()));
            }
            return lines;
        }
        ManagerListPayload.Entry entry = s.find(selection.id());
        if (entry == null) {
            return lines;
        }
        if (selection.kind() == Kind.GROUP) {
            List<ManagerListPayload.Entry> members = s.entries.stream()
                    .filter(e -> e.group() == entry.group()).toList();
            double mass = 0;
            for (ManagerListPayload.Entry m : members) {
                // Members with an unknown (NaN) mass add nothing to the group total.
                mass += Double.isNaN(m.mass()) ? 0 : m.mass();
            }
            lines.add(Component.translatable("gui.sable_drydock.manager.group_title", entry.name(), members.size()).withColor(14935786));
            lines.add(Component.translatable("gui.sable_drydock.manager.info.mass", ManagerScreen.formatMass(mass)));
            return lines;
        }
        lines.add(Component.literal(entry.name()).withColor(14935786));
        lines.add(Component.translatable("gui.sable_drydock.manager.info.size", entry.sizeX() + "×" + entry.sizeY() + "×" + entry.sizeZ()));
        lines.add(Component.translatable("gui.sable_drydock.manager.info.mass", ManagerScreen.formatMass(entry.mass())));
        lines.add(Component.translatable("gui.sable_drydock.manager.info.scale", SubLevelScale.format(entry.scale())));
        // The dimension and position of the sub-level.
        lines.add(Component.literal(entry.level().getPath() + "  ")
                .append(String.format(Locale.ROOT, "%.0f, %.0f, %.0f", entry.x(), entry.y(), entry.z())));
        // Only some flags are shown here.
        if (entry.has(ManagerListPayload.FROZEN)) {
            lines.add(Component.translatable("gui.sable_drydock.manager.flag.frozen").withColor(11458546));
        }
        if (entry.has(ManagerListPayload.GUARDED)) {
            lines.add(Component.translatable("gui.sable_drydock.manager.flag.guarded").withColor(9360582));
        }
        if (entry.has(ManagerListPayload.NO_COLLISION)) {
            lines.add(Component.translatable("gui.sable_drydock.manager.flag.no_collision").withColor(13347052));
        }
        if (entry.has(ManagerListPayload.MASS_SET)) {
            lines.add(Component.translatable("gui.sable_drydock.manager.flag.mass_set").withColor(15256462));
        }
        return lines;
    }
}
