/*
 * Client-side scene logic for the manager screen: it turns the server's list, snapshot and result
 * replies, and local schematic files, into what the screen's view shows and selects. Most of the
 * state it works on lives on the owning screen (selection, scene root, guests, world scene, dock).
 * Its own fields carry the snapshot token and the ids waiting for the next snapshot. select,
 * startScene and loadScene request a scene; onSnapshot or the background file read later completes
 * it, and a reply whose token no longer matches is dropped. onList, onResult and onEditorResult
 * react to server replies by repairing the selection and reloading the scene where needed.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneFrame;
import com.mivitix.sabledrydock.client.manager.scene.SceneSources;
import com.mivitix.sabledrydock.client.manager.scene.SchematicScenes;
import com.mivitix.sabledrydock.network.EditorResultPayload;
import com.mivitix.sabledrydock.network.EditorStatePayload;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.network.ManagerResultPayload;
import com.mivitix.sabledrydock.network.SnapshotPayload;
import com.mivitix.sabledrydock.network.SnapshotRequestPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The scene logic of the {@link ManagerScreen}: loads scenes for the selection and applies the server's list, snapshot and result replies.
 */
final class ManagerScenes {
    /** The owning screen. */
    private final ManagerScreen screen;

    ManagerScenes(ManagerScreen screen) {
        this.screen = screen;
    }

    /** Sequence number that lets stale snapshot replies be ignored. */
    int snapshotToken;

    /** A scene is still loading. */
    boolean loadingScene;

    /** Problem shown instead of a scene. */
    @Nullable
    Component sceneProblem;

    /** Ids to select once the next snapshot arrives. */
    final Set<UUID> pendingChosen = new LinkedHashSet<>();

    /** The sub-level to select once the next snapshot arrives. */
    @Nullable
    UUID pendingMoving;

    /** The sub-level the moved one is arranged onto in weld mode. */
    @Nullable
    UUID pendingTarget;

    /** Adopts a sub-level list. */
    public void onList(ManagerListPayload payload) {
        // The previous entries are read before being replaced, so the unloaded set reflects the
        // old list.
        screen.listLoaded = true;
        screen.allowed = payload.allowed();
        Set<UUID> wereUnloaded = new HashSet<>();
        for (ManagerListPayload.Entry entry : screen.entries) {
            if (entry.has(ManagerListPayload.NOT_LOADED)) {
                wereUnloaded.add(entry.id());
            }
        }
        screen.entries = payload.entries();
        boolean cameIn = false;
        for (UUID id : workingIds()) {
            ManagerListPayload.Entry entry = screen.find(id);
            // True when any held id was flagged not loaded in the old list and is now listed
            // without the flag; e.g. a guest that was not loaded and is now loaded forces a scene
            // reload further down.
            cameIn |= wereUnloaded.contains(id) && entry != null && !entry.has(ManagerListPayload.NOT_LOADED);
        }
        Set<UUID> present = new HashSet<>();
        for (ManagerListPayload.Entry entry : screen.entries) {
            present.add(entry.id());
        }
        int before = ManagerScreen.CHECKED.size();
        // CHECKED may hold keys other than UUIDs; only UUID keys whose sub-level vanished from the
        // list are dropped, and the layout is rebuilt only if something was removed.
        ManagerScreen.CHECKED.removeIf(key -> key instanceof UUID id && !present.contains(id));
        // Guests are not pruned while a dock commit is pending.
        if (!screen.dock.awaitingCommit) screen.guests.removeIf(id -> !present.contains(id));
        if (ManagerScreen.CHECKED.size() != before) {
            screen.relayout();
        }
        // A pending id is matched on both id and level; it is cleared afterwards whether or not a
        // match was found, so it applies to one list only.
        if (screen.pendingId != null) {
            for (ManagerListPayload.Entry entry : screen.entries) {
                if (entry.id().equals(screen.pendingId) && entry.level().equals(screen.pendingLevel)) {
                    select(new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, entry.level(), entry.id(), entry.group(), null), false);
                    screen.rows.list.reveal(entry.id());
                }
            }
            screen.pendingId = null;
            screen.pendingLevel = null;
        }
        // While a dock commit is pending, the selection is left alone so the commit result can
        // adopt placed sub-levels first.
        if (screen.selection != null && screen.selection.kind() != ManagerScreen.Kind.FILE && !screen.dock.awaitingCommit) {
            ManagerListPayload.Entry selected = screen.find(screen.selection.id());
            // A survivor is only looked for when the selected sub-level itself is gone; it takes
            // the first scene body still listed.
            ManagerListPayload.Entry survivor = selected == null ? survivingMember() : null;
            if (survivor != null) {
                screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, survivor.level(), survivor.id(), survivor.group(), null);
                screen.view.setHighlighted(survivor.id());
                loadScene(true);
                screen.syncEditTarget();
            } else if (selected == null) {
                screen.selection = null;
                // Bumping the token makes any snapshot still in flight stale before the scene is
                // cleared.
                snapshotToken++;
                loadingScene = false;
                sceneProblem = null;
                startScene(null);
                screen.view.setScene(null, true);
                screen.syncEditTarget();
            } else if (screen.selection.kind() == ManagerScreen.Kind.ENTRY && selected.group() != screen.selection.group()) {
                screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, selected.level(), selected.id(), selected.group(), null);
            }
        }
        if (cameIn && screen.selection != null && screen.selection.kind() != ManagerScreen.Kind.FILE && !screen.dock.awaitingCommit) {
            loadScene(true);
        }
        screen.rows.rebuildRows();
    }

    /** Every sub-level currently held for work. */
    Set<UUID> workingIds() {
        // Insertion order is kept: selection first, then root, guests, pending ids and world scene
        // bodies, with duplicates collapsed.
        Set<UUID> ids = new LinkedHashSet<>();
        if (screen.selection != null && screen.selection.kind() != ManagerScreen.Kind.FILE && screen.selection.id() != null) ids.add(screen.selection.id());
        if (screen.sceneRoot != null) ids.add(screen.sceneRoot);
        ids.addAll(screen.guests);
        ids.addAll(pendingChosen);
        if (screen.worldScene != null) {
            for (SceneBody body : screen.worldScene.bodies()) ids.add(body.id());
        }
        return ids;
    }

    /** Whether the listed sub-level is flagged as not loaded. */
    boolean notLoaded(@Nullable UUID id) {
        ManagerListPayload.Entry entry = screen.find(id);
        return entry != null && entry.has(ManagerListPayload.NOT_LOADED);
    }

    /** The first scene member that is still in the list. */
    @Nullable
    ManagerListPayload.Entry survivingMember() {
        Scene scene = screen.view.scene();
        if (scene == null) return null;
        for (SceneBody body : scene.bodies()) {
            ManagerListPayload.Entry entry = screen.find(body.id());
            if (entry != null) return entry;
        }
        return null;
    }

    /** Passes an editor state to the edit panel when it is meant for it. */
    public void onEditorState(EditorStatePayload payload) {
        // Only states that the edit panel accepts as its own are applied; others are ignored.
        if (screen.edit.isFor(payload)) {
            screen.edit.onState(payload);
        }
    }

    /** Applies an in-world edit's result to the panel. */
    public void onEditorResult(EditorResultPayload payload) {
        screen.edit.onResult();
        screen.notices.add(payload.message(), payload.success() ? Notices.Kind.INFO : Notices.Kind.WARN);
        if (payload.success()) {
            // The list is requested before the scene reload so the new list and snapshot both
            // reflect the edit.
            screen.requestList();
            // Reload now and schedule two later rescans.
            if (screen.selection != null && screen.selection.kind() != ManagerScreen.Kind.FILE) {
                loadScene(true);
                // Clearing first leaves exactly these two rescans pending, even if earlier ones
                // were queued.
                screen.rescans.clear();
                screen.rescans.add(15);
                screen.rescans.add(50);
            }
        }
    }

    /** Applies an assembly command result to the panel. */
    public void onResult(ManagerResultPayload payload) {
        screen.notices.add(payload.message(), payload.success() ? Notices.Kind.INFO : Notices.Kind.WARN);
        // The commit flag is cleared on any result, success or failure, so the next list reply can
        // prune guests and fix the selection again.
        if (screen.dock.awaitingCommit) {
            screen.dock.awaitingCommit = false;
            ResourceLocation level = screen.dock.dockLevel();
            if (!payload.placed().isEmpty() && level != null) adoptPlaced(level, payload.placed());
            if (payload.success()) {
                screen.assembly.workDone();
                screen.dock.closeStaged();
                // A file selection leaves edit mode and returns, skipping the scene reload at the
                // end of this method.
                if (screen.selection != null && screen.selection.kind() == ManagerScreen.Kind.FILE) {
                    screen.setEditMode(null);
                    return;
                }
                if (screen.selection == null) {
                    screen.assembly.reset();
                    screen.dock.refreshDockScene(true);
                }
            }
        }
        // A failed disassembly with this key arms the disassemble-anyway action for the vessel it
        // was sent for, for 10000 ms from now.
        if (!payload.success() && payload.message().getContents() instanceof TranslatableContents contents && contents.getKey().equals("message.sable_drydock.disassemble_tilted") && screen.rowActions.disassembled != null) {
            screen.rowActions.disassembleAnywayFor = screen.rowActions.disassembled;
            screen.rowActions.disassembleAnywayUntil = Util.getMillis() + 10000L;
        }
        if (payload.success() && screen.selection != null && screen.selection.kind() != ManagerScreen.Kind.FILE) {
            loadScene(true);
        }
    }

    /** Selects placed sub-levels, adding them as guests of the open scene. */
    void adoptPlaced(ResourceLocation level, List<UUID> placed) {
        // With no world selection or no scene root, the first placed id becomes both selection and
        // root, and any marked file is dropped.
        if (screen.selection == null || screen.selection.kind() == ManagerScreen.Kind.FILE || screen.sceneRoot == null) {
            screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, level, placed.getFirst(), -1, null);
            screen.sceneRoot = placed.getFirst();
            screen.view.setHighlighted(placed.getFirst());
            screen.markedFile = null;
            screen.syncEditTarget();
        }
        for (UUID id : placed) {
            // Guests are capped at 63, so together with the root a scene holds at most 64 ids; ids
            // beyond the cap are silently left out.
            if (!id.equals(screen.sceneRoot) && screen.guests.size() < 63) screen.guests.add(id);
        }
    }

    /** Builds a world scene from a server snapshot reply. */
    public void onSnapshot(SnapshotPayload payload) {
        // Snapshots answering an older request are dropped without touching any state.
        if (payload.token() != snapshotToken) return;
        loadingScene = false;
        // An empty reply means the server had nothing loaded; the problem is shown and the dock
        // scene stands in.
        if (payload.bodies().isEmpty()) {
            sceneProblem = Component.translatable("message.sable_drydock.not_loaded");
            screen.worldScene = null;
            screen.dock.refreshDockScene(true);
            return;
        }
        Scene previous = screen.worldScene;
        // The camera is kept when anything was on screen before, whether a world scene or another
        // scene in the view.
        boolean keep = previous != null || screen.view.scene() != null;
        UUID anchor = screen.restoreAnchor != null ? screen.restoreAnchor : screen.sceneRoot;
        Map<UUID, SceneBody> moved = new HashMap<>();
        // Poses of placed bodies are saved from the old scene only when the assembly keeps its
        // work, so they can be re-applied after the rebuild.
        if (previous != null && screen.assembly.keepsWork()) {
            for (SceneBody body : previous.bodies()) {
                if (body.isPlaced()) moved.put(body.id(), body);
            }
        }
        Scene now = SceneSources.fromSnapshot(payload, anchor);
        // Without a previous scene the frame counts as unchanged; between may return null, which
        // means no frame relates the two scenes.
        SceneFrame carry = previous == null ? SceneFrame.SAME : SceneFrame.between(previous, now);
        // Staged file bodies are either moved into the new frame or, if no frame exists, flagged
        // to be re-arranged once the new scene is in place.
        if (carry == null && previous != null && !screen.dock.staged.isEmpty()) {
            // No frame to carry the staged files over: re-arrange them below.
            screen.dock.arrangeStaged = true;
        } else if (carry != null && !carry.same()) {
            for (ManagerScreen.Staged file : screen.dock.staged) {
                for (SceneBody part : file.bodies()) part.changeFrame(carry.position(), carry.orientation());
            }
        }
        screen.worldScene = now;
        screen.dock.refreshDockScene(keep);
        // Saved poses are only restored through a known frame; with a null frame, placed bodies
        // keep the poses the new scene gives them.
        if (carry != null) {
            for (Map.Entry<UUID, SceneBody> entry : moved.entrySet()) {
                SceneBody body = screen.view.body(entry.getKey());
                if (body != null) body.place(carry.apply(entry.getValue().position()), carry.apply(entry.getValue().orientation()));
            }
        }
        // Saved poses are restored only when the new scene's first body is the anchor they were
        // saved against; both restore fields are cleared right after, so this applies once.
        if (!screen.restoreMoved.isEmpty() && now.bodies().getFirst().id().equals(screen.restoreAnchor)) {
            for (Map.Entry<UUID, ManagerScreen.Pose> entry : screen.restoreMoved.entrySet()) {
                SceneBody body = screen.view.body(entry.getKey());
                if (body != null) body.place(entry.getValue().position(), entry.getValue().orientation());
            }
        }
        screen.restoreMoved = Map.of();
        screen.restoreAnchor = null;
        if (screen.dock.arrangeStaged) {
            screen.dock.arrangeStaged = false;
            screen.dock.arrangeAllStaged(now.bodies().getFirst().id());
        }
        // Pairs are stored under ManagerParts.pairKey, and every id taking part in a no-collision
        // pair is marked as kept apart in the view.
        Set<List<UUID>> pairs = new HashSet<>();
        Set<UUID> apart = new HashSet<>();
        for (SnapshotPayload.Pair pair : payload.noCollision()) {
            pairs.add(ManagerParts.pairKey(pair.a(), pair.b()));
            apart.add(pair.a());
            apart.add(pair.b());
        }
        screen.parts.noCollisionPairs = pairs;
        screen.view.setKeptApart(apart);
        Set<List<UUID>> joined = new HashSet<>();
        for (SnapshotPayload.Pair pair : payload.joined()) joined.add(ManagerParts.pairKey(pair.a(), pair.b()));
        screen.parts.joinedPairs = joined;
        screen.assembly.sceneChanged();
        // Select the pending ids that made it into the scene, with their groups.
        for (UUID id : pendingChosen) {
            if (screen.view.body(id) != null) {
                ManagerListPayload.Entry entry = screen.find(id);
                // Entries without a group (negative, so groupInScene returns nothing) or not
                // listed are selected on their own id.
                List<UUID> group = entry == null ? List.of() : groupInScene(entry.group());
                screen.view.selected().addAll(group.isEmpty() ? List.of(id) : group);
            }
        }
        // When pending ids were selected, the current selection joins them so the selected set
        // includes it.
        if (!pendingChosen.isEmpty() && screen.selection != null && screen.selection.id() != null && screen.view.body(screen.selection.id()) != null) {
            screen.view.selected().add(screen.selection.id());
        }
        pendingChosen.clear();
        // Select the moved body, arranging it onto its target in weld mode.
        ManagerListPayload.Entry dropped = pendingMoving == null || screen.view.body(pendingMoving) == null ? null : screen.find(pendingMoving);
        if (dropped != null) {
            // In weld mode the moved body is arranged onto its target before it becomes the
            // selection.
            if (pendingTarget != null && screen.edit.mode() == EditPanel.Mode.WELD) screen.assembly.arrange(dropped.id(), pendingTarget);
            screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, dropped.level(), dropped.id(), dropped.group(), null);
            screen.view.setHighlighted(dropped.id());
            screen.view.selected().clear();
            screen.syncEditTarget();
            screen.rows.list.reveal(dropped.id());
        }
        // Both pending fields are cleared whether or not the moved body was found, so they never
        // outlive one snapshot.
        pendingMoving = null;
        pendingTarget = null;
    }

    /** Re-reads the open tab's file list. */
    void reloadFiles() {
        // The world tab has no local files; only the schematics tab reads from disk.
        screen.files = switch (screen.tab) {
            case WORLD -> List.of();
            case SCHEMATICS -> LocalFiles.list(LocalFiles.Source.SCHEMATICS);
        };
        // A file selection is dropped only if it belongs to the open tab's source and its path is
        // no longer listed.
        if (screen.selection != null
                && screen.selection.kind() == ManagerScreen.Kind.FILE
                && screen.selection.file().source() == screen.tabSource()
                && screen.files.stream().noneMatch(file -> file.path().equals(screen.selection.file().path()))) {
            screen.selection = null;
            screen.dock.closeStaged();
            screen.view.setScene(null, true);
            screen.syncEditTarget();
        }
        if (screen.markedFile != null && screen.files.stream().noneMatch(file -> file.path().equals(screen.markedFile.path()))) {
            screen.markedFile = null;
        }
        screen.rows.rebuildRows();
    }

    // === Selection / scene loading ======

    /** Makes {@code selection} current, loading what it needs. */
    void select(ManagerScreen.Selection selection, boolean keepCamera) {
        // Sameness is by selection key, so re-selecting the current item does nothing beyond
        // disarming row actions and syncing the edit target.
        boolean same = screen.selection != null && screen.selection.key().equals(selection.key());
        // The cheap path needs the body already shown, no load in flight and a world scene,
        // otherwise a full reload runs.
        boolean inScene = !same && selection.kind() != ManagerScreen.Kind.FILE && !loadingScene && screen.view.body(selection.id()) != null && screen.worldScene != null;
        screen.selection = selection;
        screen.rowActions.disarm();
        if (inScene) {
            // Already in the scene: only the highlight and the selected bodies change.
            screen.view.setHighlighted(selection.kind() == ManagerScreen.Kind.ENTRY ? selection.id() : null);
            screen.view.selected().clear();
            if (selection.kind() == ManagerScreen.Kind.GROUP) {
                screen.view.selected().addAll(groupInScene(selection.group()));
            } else if (screen.view.scene() != null && screen.view.scene().bodies().size() > 1) {
                screen.view.selected().add(selection.id());
            }
        } else if (!same) {
            // A file starts a scene with no root; entries and groups use their own id as the new
            // root.
            startScene(selection.kind() == ManagerScreen.Kind.FILE ? null : selection.id());
            loadScene(keepCamera);
        }
        screen.syncEditTarget();
    }

    /** Resets the scene working state around a new root. */
    void startScene(@Nullable UUID root) {
        // Everything tied to the old root is reset, including undo history, guests, staged files,
        // assembly work and restore data, before any new load starts.
        ManagerHistory.forget();
        screen.sceneRoot = root;
        screen.guests.clear();
        pendingChosen.clear();
        screen.dock.closeStaged();
        screen.assembly.reset();
        screen.worldScene = null;
        screen.restoreMoved = Map.of();
        screen.restoreAnchor = null;
    }

    /** In-scene member ids of one group. */
    List<UUID> groupInScene(int group) {
        List<UUID> members = new ArrayList<>();
        Scene scene = screen.view.scene();
        if (scene != null) {
            for (SceneBody body : scene.bodies()) {
                ManagerListPayload.Entry entry = screen.find(body.id());
                // The group check rejects negative groups, so an entry with group -1 never forms a
                // group.
                if (entry != null && group >= 0 && entry.group() == group) members.add(body.id());
            }
        }
        return members;
    }

    /** Loads the scene for the current selection. */
    void loadScene(boolean keepCamera) {
        ManagerScreen.Selection current = screen.selection;
        if (current == null) return;
        sceneProblem = null;
        loadingScene = true;
        // The token is advanced before any branch, so even the file and not-loaded paths
        // invalidate older snapshot replies.
        int token = ++snapshotToken;
        if (!keepCamera) screen.view.setScene(null, false);
        // A file in weld mode or with staged files is shown through the dock scene.
        if (current.kind() == ManagerScreen.Kind.FILE && (screen.edit.mode() == EditPanel.Mode.WELD || !screen.dock.staged.isEmpty())) {
            loadingScene = false;
            screen.worldScene = null;
            screen.dock.refreshDockScene(keepCamera);
            return;
        }
        if (current.kind() == ManagerScreen.Kind.FILE) {
            screen.worldScene = null;
            screen.view.setHighlighted(null);
            LocalFiles.Entry file = Objects.requireNonNull(current.file());
            // The schematic is read on the background executor; an IOException is wrapped so it
            // reaches the completion handler as an error.
            CompletableFuture.supplyAsync(() -> {
                        try {
                            return SchematicScenes.read(file.path());
                        } catch (IOException exception) {
                            throw new RuntimeException(exception);
                        }
                    }, Util.backgroundExecutor())
                    .whenCompleteAsync((scene, error) -> {
                        if (token != snapshotToken) return;
                        loadingScene = false;
                        if (error != null) {
                            SableDrydock.LOGGER.warn("[sable_drydock] Could not read {}", file.path(), error);
                            sceneProblem = Component.translatable("gui.sable_drydock.manager.file_failed");
                            screen.view.setScene(null, true);
                        } else {
                            // The camera is kept only if a scene was still in the view.
                            screen.view.setScene(scene, keepCamera && screen.view.scene() != null);
                        }
                    }, Minecraft.getInstance());
            return;
        }
        // A group scope is requested for group selections, when the screen shows groups, or
        // whenever guests exist.
        boolean group = current.kind() == ManagerScreen.Kind.GROUP || screen.showGroup || !screen.guests.isEmpty();
        SnapshotRequestPayload.Scope scope = group ? SnapshotRequestPayload.Scope.GROUP : SnapshotRequestPayload.Scope.SINGLE;
        // Fall back to the selection as root when the root is no longer listed.
        if (screen.sceneRoot == null || screen.find(screen.sceneRoot) == null) {
            screen.sceneRoot = Objects.requireNonNull(current.id());
        }
        // Not loaded on the server: report it and update the working set instead of requesting a snapshot.
        if (notLoaded(screen.sceneRoot) || (screen.worldScene == null && notLoaded(current.id()))) {
            loadingScene = false;
            sceneProblem = Component.translatable("gui.sable_drydock.manager.loading_sub_level");
            updateWorkingSet();
            return;
        }
        // Keep the highlight only on a body that is in the scene but not in the list.
        if (screen.view.highlighted() == null || screen.view.body(screen.view.highlighted()) == null
                || screen.find(screen.view.highlighted()) != null) {
            screen.view.setHighlighted(current.kind() == ManagerScreen.Kind.ENTRY ? current.id() : null);
        }
        List<UUID> extra = new ArrayList<>();
        // Guests other than the root fill at most 63 slots, and the selection may add one more, so
        // extra holds up to 64 ids.
        for (UUID id : screen.guests) if (!id.equals(screen.sceneRoot) && extra.size() < 63) extra.add(id);
        if (!current.id().equals(screen.sceneRoot) && !extra.contains(current.id())) extra.add(current.id());
        PacketDistributor.sendToServer(new SnapshotRequestPayload(token, Objects.requireNonNull(current.level()), screen.sceneRoot, scope, extra));
    }

    /** Pushes the open scene's sub-level ids to the working-set tracker. */
    void updateWorkingSet() {
        ResourceLocation level = screen.dock.dockLevel();
        // The working set is only pushed when the dock has a level and the server reply allowed
        // management.
        if (level != null && screen.allowed) WorkingSet.update(level, workingIds());
    }
}
