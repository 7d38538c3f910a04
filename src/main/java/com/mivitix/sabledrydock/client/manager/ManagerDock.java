package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneSources;
import com.mivitix.sabledrydock.client.manager.scene.SchematicScenes;
import com.mivitix.sabledrydock.network.AssemblePayload;
import com.mivitix.sabledrydock.network.DockUploadPayload;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.network.WeldPayload;
import com.mivitix.sabledrydock.schematic.SchematicData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The dock of the manager: schematic files staged for assembly, plus the actions that
 * work on the dock and the world scene together.
 *
 * <p>Staged files are not in the world yet; they are committed to the world together.
 */
final class ManagerDock {
    private final ManagerScreen screen;

    ManagerDock(ManagerScreen screen) {
        this.screen = screen;
    }

    /**
     * Files staged for this dock, in order. They can be arranged as soon as they are
     * staged; {@link #commit} uploads their bytes along with the assembly.
     */
    final List<ManagerScreen.Staged> staged = new ArrayList<>();
    /** Set when a world scene is opened while files are staged. */
    boolean arrangeStaged;
    /** Whether an assembly was sent off and the server has not answered yet. */
    boolean awaitingCommit;
    /** The path of a file to commit as soon as it is staged. */
    @Nullable
    private Path placeWhenStaged;
    /** The tail of the staging chain; each new file is read after the previous one. */
    CompletableFuture<?> staging = CompletableFuture.completedFuture(null);
    /** How many files are still waiting to be staged (the "loading" notice). */
    int stagingCount;
    /**
     * Changes whenever the staged files are closed; a staging step that finishes after
     * that is dropped.
     */
    int dockToken;

    /**
     * Why the dock cannot be used, or {@code null}; currently never blocked.
     */
    @Nullable
    Component needsDockable() {
        return null;
    }

    /** Removes the weld of a part, or between two parts, in the selected level. */
    void unweld(UUID a, @Nullable UUID b) {
        ManagerScreen.Selection current = screen.selection;
        // Nothing is sent without a selected level.
        if (current == null || current.level() == null) return;
        // Keep the current scene bodies as guests so the scene stays together once the weld is gone.
        keepSceneMembers();
        // With b null, a single part is unwelded.
        PacketDistributor.sendToServer(new WeldPayload(false, current.level(), b == null ? List.of(a) : List.of(a, b)));
    }

    /**
     * Adds every body of the world scene except the root to the guests, up to the limit.
     */
    void keepSceneMembers() {
        if (screen.worldScene == null) return;
        for (SceneBody body : screen.worldScene.bodies()) {
            // The root is never added as a guest. Guests stop at 63, the same cap dropIntoView and
            // addChosen check.
            if (!body.id().equals(screen.sceneRoot) && screen.guests.size() < 63) {
                screen.guests.add(body.id());
            }
        }
    }

    /**
     * Drops a dragged row into the view: a file is staged, an entry opens its scene or joins the open one.
     */
    void dropIntoView(SideList.Row row) {
        if (row.key() instanceof Path path) {
            for (LocalFiles.Entry file : screen.files) {
                if (file.path().equals(path)) dropFile(file);
            }
            return;
        }
        ManagerListPayload.Entry entry = null;
        if (row.key() instanceof UUID id) {
            entry = screen.find(id);
        } else if (row.key() instanceof ManagerScreen.GroupKey key) {
            List<ManagerListPayload.Entry> members = screen.entries.stream()
                    .filter(member -> member.group() == key.group()).toList();
            entry = members.isEmpty() ? null : screen.rows.representative(members);
        }
        if (entry == null) return;
        ManagerScreen.Selection current = screen.selection;
        // With no entry selected, the entry opens a new scene as its root and the guests start
        // over. arrangeStaged is set only if files are staged.
        if (current == null || current.kind() == ManagerScreen.Kind.FILE || current.id() == null) {
            arrangeStaged = !staged.isEmpty();
            screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, entry.level(), entry.id(), entry.group(), null);
            screen.sceneRoot = entry.id();
            screen.guests.clear();
            screen.rowActions.disarm();
            screen.syncEditTarget();
            screen.scenes.loadScene(true);
        } else if (!entry.level().equals(current.level())) {
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.assemble.other_dimension"), Notices.Kind.WARN);
        } else if (entry.id().equals(current.id()) || (entry.group() >= 0 && entry.group() == current.group())) {
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.assemble.same_group"), Notices.Kind.WARN);
        } else if (screen.guests.size() >= 63 && !screen.guests.contains(entry.id())) {
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.scene.full"), Notices.Kind.WARN);
        } else {
            // A group selection is narrowed to its entry before the new guest is added.
            if (current.kind() == ManagerScreen.Kind.GROUP) {
                screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, current.level(), current.id(), current.group(), null);
            }
            screen.rowActions.disarm();
            screen.guests.add(entry.id());
            screen.scenes.pendingMoving = entry.id();
            screen.scenes.pendingTarget = current.id();
            screen.syncEditTarget();
            if (screen.edit.mode() == null) {
                screen.edit.setMode(EditPanel.Mode.WELD);
                screen.relayout();
            }
            screen.scenes.loadScene(true);
        }
    }

    /**
     * Adds a chosen row to the open world scene, or toggles its selection if it is already there.
     * Returns whether the row was handled.
     */
    boolean addChosen(SideList.Row row, ManagerListPayload.Entry entry) {
        ManagerScreen.Selection current = screen.selection;
        if (current != null && current.kind() != ManagerScreen.Kind.FILE && current.id() != null && screen.worldScene != null) {
            if (screen.view.body(entry.id()) != null) {
                // Already in the scene: toggle the selection of the row's bodies instead.
                List<UUID> members = row.key() instanceof ManagerScreen.GroupKey
                        ? screen.scenes.groupInScene(entry.group()) : List.of(entry.id());
                // If every member is already selected, they are all deselected. Otherwise all are
                // selected, together with the selected entry when it is in the view.
                if (screen.view.selected().containsAll(members)) {
                    members.forEach(screen.view.selected()::remove);
                } else {
                    screen.view.selected().addAll(members);
                    if (current.id() != null && screen.view.body(current.id()) != null) {
                        screen.view.selected().add(current.id());
                    }
                }
                screen.parts.afterPicking();
                return true;
            }
            // In weld mode a chosen row goes through dropIntoView, with its checks and weld setup.
            if (screen.edit.mode() == EditPanel.Mode.WELD) {
                dropIntoView(row);
                return true;
            }
            if (!entry.level().equals(current.level())) {
                screen.notices.add(Component.translatable("gui.sable_drydock.manager.assemble.other_dimension"), Notices.Kind.WARN);
            } else if (screen.guests.size() >= 63) {
                screen.notices.add(Component.translatable("gui.sable_drydock.manager.scene.full"), Notices.Kind.WARN);
            } else {
                if (current.kind() == ManagerScreen.Kind.GROUP) {
                    screen.view.selected().addAll(screen.scenes.groupInScene(current.group()));
                    screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, current.level(), current.id(), current.group(), null);
                }
                screen.guests.add(entry.id());
                screen.scenes.pendingChosen.add(entry.id());
                screen.scenes.loadScene(true);
            }
            return true;
        }
        // False only when no entry of the world scene is selected; the caller handles the row
        // then.
        return false;
    }

    /**
     * The staged file a body belongs to, or {@code null}.
     */
    @Nullable
    ManagerScreen.Staged stagedOf(@Nullable UUID id) {
        if (id == null) return null;
        for (ManagerScreen.Staged file : staged) {
            if (file.has(id)) return file;
        }
        return null;
    }

    /** Clears the staged files and drops any staging still running. */
    void closeStaged() {
        staged.clear();
        arrangeStaged = false;
        // Bumping the token drops every staging step still running.
        dockToken++;
    }

    /** Rebuilds the view's scene from the world scene and the staged files. */
    void refreshDockScene(boolean keepCamera) {
        List<SceneBody> bodies = new ArrayList<>();
        List<Scene.Weld> welds = List.of();
        Component note = null;
        if (screen.worldScene != null) {
            bodies.addAll(screen.worldScene.bodies());
            welds = screen.worldScene.welds();
            note = screen.worldScene.note();
        }
        // Staged bodies follow the world bodies. Only the world scene's welds are kept.
        for (ManagerScreen.Staged file : staged) bodies.addAll(file.bodies());
        // An empty dock shows no scene at all rather than an empty one.
        screen.view.setScene(bodies.isEmpty() ? null : new Scene(List.copyOf(bodies), welds, note), keepCamera);
    }

    /**
     * Arranges all staged bodies together onto the target.
     */
    void arrangeAllStaged(UUID target) {
        if (staged.isEmpty()) return;
        Set<UUID> all = new LinkedHashSet<>();
        for (ManagerScreen.Staged file : staged) for (SceneBody body : file.bodies()) all.add(body.id());
        // All staged bodies are passed together, led by the first body of the first staged file.
        screen.assembly.arrange(staged.getFirst().bodies().getFirst().id(), target, all);
        for (ManagerScreen.Staged file : staged) for (SceneBody body : file.bodies()) body.settleHere();
    }

    /**
     * Opens a schematic file alone in the dock and stages it.
     */
    void openFile(LocalFiles.Entry file) {
        screen.markedFile = null;
        // drop any earlier staging
        closeStaged();
        screen.scenes.startScene(null);
        screen.scenes.select(new ManagerScreen.Selection(ManagerScreen.Kind.FILE, null, null, -1, file), false);
        screen.setEditMode(null);
        if (staged.isEmpty()) stage(List.of(file));
    }

    /**
     * Drops a dragged schematic into the dock: with nothing selected it is shown as a file with the
     * weld tool, otherwise it is staged next to the selection with the weld tool open.
     */
    void dropFile(LocalFiles.Entry file) {
        ManagerScreen.Selection current = screen.selection;
        screen.rowActions.disarm();
        screen.markedFile = null;
        if (current == null) {
            screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.FILE, null, null, -1, file);
            if (screen.edit.mode() == EditPanel.Mode.WELD) {
                stage(List.of(file));
            } else {
                screen.setEditMode(EditPanel.Mode.WELD);
            }
        } else {
            if (current.kind() == ManagerScreen.Kind.GROUP) {
                screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, current.level(), current.id(), current.group(), null);
                screen.syncEditTarget();
            }
            if (screen.edit.mode() != EditPanel.Mode.WELD) screen.setEditMode(EditPanel.Mode.WELD);
            stage(List.of(file));
        }
    }

    /** What staging read from a file: the bodies, their blueprint ids and the raw file bytes. */
    record StagedRead(List<SceneBody> bodies, List<Integer> ids, byte[] data) {
    }

    /** Reads a file off the disk. Runs in the background, as this can take some time. */
    static StagedRead readStaged(LocalFiles.Entry file) {
        try {
            SchematicScenes.Parts parts = SchematicScenes.readParts(file.path());
            return new StagedRead(parts.bodies(), parts.ids(), Files.readAllBytes(file.path()));
        } catch (IOException e) {
            // Wrapped unchecked so the background task can carry it; stage hands it to addStaged
            // as the error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Stages files one after another, reading them in the background.
     */
    void stage(List<LocalFiles.Entry> files) {
        // The token is taken once for the whole batch. If closeStaged runs before a read finishes,
        // the token no longer matches and that file is never added.
        int token = dockToken;
        for (LocalFiles.Entry file : files) {
            stagingCount++;
            // Chaining onto the previous tail means each read starts only after the previous file
            // was handled, so files are added in the order given.
            staging = staging.thenCompose(ignored -> CompletableFuture.supplyAsync(() -> readStaged(file), Util.backgroundExecutor())
                    .handleAsync((read, error) -> {
                        // Counted down before the token check, so dropped steps still lift the
                        // loading block in commitBlocker.
                        stagingCount--;
                        // If the staged files were closed since, this step is dropped.
                        if (token == dockToken) addStaged(file, read, error);
                        return null;
                    }, Minecraft.getInstance()));
        }
    }

    /**
     * Adds a file whose reading has finished, arranged onto the active part, the last staged
     * file or the world scene.
     */
    void addStaged(LocalFiles.Entry file, @Nullable StagedRead read, @Nullable Throwable error) {
        // A file that reads without error but holds no bodies is reported as failed too.
        if (error != null || read == null || read.bodies().isEmpty()) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not read {} for the dock", file.path(), error);
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.dock.file_failed", file.name()), Notices.Kind.ERROR);
            return;
        }
        int bodies = staged.stream().mapToInt(one -> one.bodies().size()).sum();
        // At most 16 staged files and 256 staged bodies in all. With 250 bodies staged, a file of
        // 7 bodies is refused and nothing of it is added.
        if (staged.size() >= AssemblePayload.MAX_FILES || bodies + read.bodies().size() > 256) {
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.dock.too_many"), Notices.Kind.WARN);
            return;
        }
        List<SceneBody> copies = new ArrayList<>();
        for (SceneBody body : read.bodies()) {
            // A one-body file is named after the file; otherwise each body is named "file · body".
            String name = read.bodies().size() == 1 ? file.name() : file.name() + " · " + body.name();
            // Every copy gets a fresh id, so the same file staged twice gives bodies that stagedOf
            // can tell apart.
            copies.add(body.copyAs(UUID.randomUUID(), name));
        }
        // Arrange onto the active part, else the last staged file, else the first world body.
        UUID target = screen.parts.assemblyActive();
        // The target is chosen before this file is added, so the last staged file here is the one
        // before it.
        if (target == null && !staged.isEmpty()) target = staged.getLast().bodies().getFirst().id();
        if (target == null && screen.worldScene != null && !screen.worldScene.isEmpty()) {
            target = screen.worldScene.bodies().getFirst().id();
        }
        staged.add(new ManagerScreen.Staged(file, copies, read.ids(), read.data()));
        // The scene is rebuilt first so the copies are in the view when they are arranged.
        refreshDockScene(true);
        if (target != null) {
            screen.assembly.arrange(copies.getFirst().id(), target);
            for (SceneBody body : copies) body.settleHere();
        }
        screen.view.setHighlighted(copies.getFirst().id());
        screen.view.selected().clear();
        // placeFile sets this before openFile starts the read, so this check sees it even when the
        // read finishes at once.
        if (file.path().equals(placeWhenStaged)) {
            placeWhenStaged = null;
            // commit still checks commitBlocker; if it is blocked, the file stays staged and the
            // request is already cleared.
            commit(null);
        }
    }

    /** Opens a file and commits it to the world as soon as it is staged. */
    void placeFile(LocalFiles.Entry file) {
        // Set first: a quick read can be handed to addStaged before openFile returns.
        placeWhenStaged = file.path();
        openFile(file);
    }

    /**
     * Removes one staged file from the dock again.
     */
    void takeOut(UUID id) {
        ManagerScreen.Staged file = stagedOf(id);
        if (file == null) return;
        staged.remove(file);
        if (staged.isEmpty() && screen.selection != null && screen.selection.kind() == ManagerScreen.Kind.FILE) {
            screen.selection = null;
        }
        // The highlight moves to the first world body, else to the first body of the last staged
        // file, else to nothing.
        UUID next = screen.worldScene != null && !screen.worldScene.isEmpty()
                ? screen.worldScene.bodies().getFirst().id()
                : staged.isEmpty() ? null : staged.getLast().bodies().getFirst().id();
        if (file.has(Objects.requireNonNullElse(screen.view.highlighted(), new UUID(0, 0)))) {
            screen.view.setHighlighted(next);
        }
        refreshDockScene(true);
        screen.assembly.sceneChanged();
    }

    /**
     * Why a body cannot be removed from the dock: it is neither staged nor a known body of
     * the world scene. {@code null} if it can.
     */
    @Nullable
    Component removeBlocker(UUID id) {
        // A world body must both have a known entry and be in the world scene.
        return stagedOf(id) != null || (screen.find(id) != null && screen.worldScene != null
                && screen.worldScene.bodies().stream().anyMatch(body -> body.id().equals(id))) ? null
                : Component.translatable("gui.sable_drydock.manager.assemble.need_removable");
    }

    /**
     * Removes a world body together with its scene group from the dock; a staged body's
     * file is taken out instead.
     */
    void removeFromDock(UUID id) {
        if (stagedOf(id) != null) {
            takeOut(id);
            return;
        }
        if (removeBlocker(id) != null) return;
        // keepSceneMembers below first turns every non-root body into a guest; the leaving group
        // is then taken out of the guests again.
        Set<UUID> leaving = screen.parts.sceneGroupOf(id);
        // Keep the remaining bodies as guests before the leaving ones are dropped.
        keepSceneMembers();
        screen.guests.removeAll(leaving);
        screen.view.selected().removeAll(leaving);
        UUID next = null;
        for (SceneBody body : Objects.requireNonNull(screen.worldScene).bodies()) {
            // Only a body with a known entry can become the new root or selection.
            if (!leaving.contains(body.id()) && screen.find(body.id()) != null) {
                next = body.id();
                break;
            }
        }
        // No known body remains, so the world scene is left entirely.
        if (next == null) {
            leaveWorld();
            return;
        }
        // If the root leaves, the next remaining body becomes the root.
        if (screen.sceneRoot == null || leaving.contains(screen.sceneRoot)) {
            screen.sceneRoot = next;
            // The root is kept apart from the guests.
            screen.guests.remove(next);
        }
        if (screen.selection == null || screen.selection.id() == null
                || leaving.contains(screen.selection.id())) {
            ManagerListPayload.Entry entry = Objects.requireNonNull(screen.find(next));
            screen.selection = new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, entry.level(), entry.id(), entry.group(), null);
            screen.view.setHighlighted(next);
            screen.syncEditTarget();
            screen.rows.list.reveal(next);
        } else if (leaving.contains(screen.view.highlighted())) {
            screen.view.setHighlighted(screen.selection.id());
        }
        screen.scenes.loadScene(true);
    }

    /**
     * Leaves the world scene: selection, root and guests start over, and only the staged files remain.
     */
    void leaveWorld() {
        screen.selection = null;
        screen.sceneRoot = null;
        screen.guests.clear();
        screen.view.selected().clear();
        screen.worldScene = null;
        screen.scenes.snapshotToken++;
        screen.scenes.loadingScene = false;
        screen.scenes.sceneProblem = null;
        screen.syncEditTarget();
        screen.view.setHighlighted(staged.isEmpty() ? null : staged.getLast().bodies().getFirst().id());
        refreshDockScene(true);
        screen.assembly.sceneChanged();
    }

    /**
     * Writes an origin straight into the schematic file at the path.
     */
    private static void writeOrigin(Path path, @Nullable Integer origin) {
        try {
            CompoundTag tag = SceneSources.read(path);
            SchematicData.setOrigin(tag, origin);
            NbtIo.writeCompressed(tag, path);
        } catch (IOException | RuntimeException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not write the origin into {}", path, e);
        }
    }

    /**
     * Why the highlighted part cannot be made the origin, or {@code null} if it can.
     */
    @Nullable
    Component originBlocker() {
        UUID active = screen.view.highlighted();
        if (stagedOf(active) == null) return Component.translatable("gui.sable_drydock.manager.dock.origin_needs_part");
        return null;
    }

    /**
     * Makes the highlighted staged part the origin of its schematic by saving its blueprint id
     * into the file, with undo. A single untouched file is staged again afterwards.
     */
    void makeOrigin() {
        UUID active = screen.view.highlighted();
        ManagerScreen.Staged file = stagedOf(active);
        if (file == null) return;
        int index = -1;
        for (int i = 0; i < file.bodies().size(); i++) {
            if (file.bodies().get(i).id().equals(active)) index = i;
        }
        if (index < 0) return;
        String part = screen.parts.partName(Objects.requireNonNull(active));
        try {
            CompoundTag tag = SceneSources.read(file.file().path());
            // The previous origin is read before the file is changed, so undo writes it back and
            // redo writes the chosen id again.
            Integer previous = SchematicData.origin(tag.getCompound("global_extra_data"));
            int chosen = file.blueprintIds().get(index);
            SchematicData.setOrigin(tag, chosen);
            NbtIo.writeCompressed(tag, file.file().path());
            Path path = file.file().path();
            ManagerHistory.push(Component.translatable("gui.sable_drydock.manager.history.origin"),
                    () -> writeOrigin(path, previous), () -> writeOrigin(path, chosen));
        } catch (IOException | RuntimeException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not write the origin into {}", file.file().path(), e);
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.dock.origin_failed", file.file().name()), Notices.Kind.ERROR);
            return;
        }
        // Only a single staged file with nothing placed is restaged right away;
        // otherwise the new origin applies later.
        Scene scene = screen.view.scene();
        boolean untouched = staged.size() == 1 && screen.worldScene == null
                && scene != null && scene.bodies().stream().noneMatch(SceneBody::isPlaced);
        if (untouched) {
            // Closing first bumps dockToken, so a read still running for the old staging is
            // dropped before the file is read again.
            closeStaged();
            stage(List.of(file.file()));
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.dock.origin_set", part, file.file().name()), Notices.Kind.INFO);
        } else {
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.dock.origin_later", part, file.file().name()), Notices.Kind.INFO);
        }
    }

    /**
     * Why the dock cannot be cleared (nothing in it), or {@code null} if it can.
     */
    @Nullable
    Component clearBlocker() {
        Scene scene = screen.view.scene();
        return scene != null && !scene.isEmpty() ? null
                : Component.translatable("gui.sable_drydock.manager.assemble.dock_empty");
    }

    /**
     * Clears the dock: guests, staged files, the arrangement and the world scene.
     */
    void clearDock() {
        screen.guests.clear();
        closeStaged();
        screen.assembly.reset();
        leaveWorld();
    }

    /**
     * The level the dock assembles in: the selection's, else the player's current one.
     */
    @Nullable
    ResourceLocation dockLevel() {
        // The selection's level wins even when the player is in another dimension.
        if (screen.selection != null && screen.selection.level() != null) return screen.selection.level();
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : minecraft.level.dimension().location();
    }

    /**
     * Why the assembly may not be sent off, or {@code null} if it may.
     */
    @Nullable
    Component commitBlocker() {
        // An unanswered commit is reported first, then files still loading, then a missing level.
        if (awaitingCommit) return Component.translatable("gui.sable_drydock.manager.dock.waiting");
        if (stagingCount > 0) return Component.translatable("gui.sable_drydock.manager.loading");
        if (dockLevel() == null) return Component.translatable("gui.sable_drydock.manager.select_first");
        return null;
    }

    /**
     * Sends what is on the dock to the server as one assembly, relative to the frame.
     * If {@code weld} is set, the weld is sent along with it and can be undone.
     */
    void commit(@Nullable AssemblePayload.Weld weld) {
        Component blocker = commitBlocker();
        if (blocker != null) {
            screen.blocked(blocker);
            return;
        }
        ResourceLocation level = Objects.requireNonNull(dockLevel());
        // The first world scene body is the frame; everything is sent relative to it.
        SceneBody frame = screen.worldScene != null && !screen.worldScene.isEmpty() ? screen.worldScene.bodies().getFirst() : null;
        // Rotation and origin that carry scene coordinates into the frame
        Quaterniond toFrame = frame == null ? new Quaterniond() : frame.homeOrientation().conjugate();
        Vector3d frameOrigin = frame == null ? new Vector3d() : frame.homePosition();
        List<AssemblePayload.Placement> placements = new ArrayList<>();
        if (screen.worldScene != null) {
            for (SceneBody body : screen.worldScene.bodies()) {
                if (body.isPlaced()) {
                    // This is checked before each add, so more than 128 placed world bodies refuse
                    // the whole commit before any upload is sent.
                    if (placements.size() >= AssemblePayload.MAX_PLACEMENTS) {
                        screen.blocked(Component.translatable("gui.sable_drydock.manager.assemble.too_many"));
                        return;
                    }
                    // Each placement is the body's offset from the frame's home position, turned
                    // by the conjugate of the frame's home orientation. A new Quaterniond keeps
                    // toFrame unchanged for the next body.
                    placements.add(new AssemblePayload.Placement(body.id(),
                            toFrame.transform(body.position().sub(frameOrigin)),
                            new Quaterniond(toFrame).mul(body.orientation()).normalize()));
                }
            }
        }
        Vector3d min = new Vector3d(Double.MAX_VALUE), max = new Vector3d(-Double.MAX_VALUE);
        List<AssemblePayload.StagedFile> files = new ArrayList<>();
        for (ManagerScreen.Staged file : staged) {
            // Every staged file gets a new upload number, shared by its chunks and its StagedFile
            // entry.
            int upload = ManagerScreen.nextUpload++;
            List<AssemblePayload.StagedBody> bodies = new ArrayList<>();
            // Only the first 64 bodies of each file are sent. Any further bodies of that file are
            // left out without a notice.
            for (int i = 0; i < file.bodies().size() && i < AssemblePayload.MAX_STAGED_BODIES; i++) {
                SceneBody body = file.bodies().get(i);
                bodies.add(new AssemblePayload.StagedBody(body.id(), file.blueprintIds().get(i),
                        toFrame.transform(body.toScene(0, 0, 0).sub(frameOrigin)),
                        new Quaterniond(toFrame).mul(body.orientation()).normalize()));
                // The three low bits of corner pick the low or high side on each axis. Corner 5
                // (binary 101) is (sizeX, 0, sizeZ). The eight corners, in scene coordinates,
                // widen min and max.
                for (int corner = 0; corner < 8; corner++) {
                    Vector3d at = body.toScene((corner & 1) == 0 ? 0 : body.sizeX(),
                            (corner & 2) == 0 ? 0 : body.sizeY(), (corner & 4) == 0 ? 0 : body.sizeZ());
                    min.min(at);
                    max.max(at);
                }
            }
            // The chunks go out before the AssemblePayload that refers to them by upload number.
            sendUpload(upload, file.data());
            files.add(new AssemblePayload.StagedFile(upload, bodies));
        }
        // A weld alone, with nothing placed or staged, is still sent.
        if (placements.isEmpty() && files.isEmpty() && weld == null) {
            screen.blocked(Component.translatable("gui.sable_drydock.manager.assemble.need_placeable"));
            return;
        }
        // The bounds are in scene coordinates, not relative to a frame. They are kept only when
        // files are placed with no world frame; otherwise both are sent as zero.
        if (frame != null || files.isEmpty()) {
            min.set(0.0);
            max.set(0.0);
        }
        List<AssemblePayload.Released> released = new ArrayList<>();
        for (List<UUID> pair : screen.assembly.loosened()) {
            released.add(new AssemblePayload.Released(pair.get(0), pair.get(1)));
        }
        PacketDistributor.sendToServer(new AssemblePayload(level, frame == null ? null : frame.id(), placements, files, min, max, weld, released));
        // While this is set, commitBlocker refuses a second commit.
        awaitingCommit = true;
        if (weld != null) {
            List<UUID> pair = List.of(weld.base(), weld.part());
            // Redo only resends the weld when no files were uploaded with it
            Runnable again = files.isEmpty() ? (() -> PacketDistributor.sendToServer(new AssemblePayload(level, null, List.of(), List.of(), new Vector3d(), new Vector3d(), weld, List.of()))) : null;
            // Undo sends an unweld of the same pair. Redo is null when files came along, so those
            // files are never uploaded a second time.
            ManagerHistory.push(Component.translatable("gui.sable_drydock.manager.history.weld"),
                    () -> PacketDistributor.sendToServer(new WeldPayload(false, level, pair)),
                    again);
        }
    }

    /**
     * Sends a staged file's bytes in chunks of 30000 bytes, so that no single packet gets too large.
     */
    static void sendUpload(int upload, byte[] data) {
        // Ceiling division with at least one part. 65000 bytes give 3 parts (0–30000, 30000–60000,
        // 60000–65000), and an empty array still sends one empty part.
        int parts = Math.max(1, (data.length + DockUploadPayload.PART_BYTES - 1) / DockUploadPayload.PART_BYTES);
        for (int part = 0; part < parts; part++) {
            int from = part * DockUploadPayload.PART_BYTES;
            int to = Math.min(data.length, from + DockUploadPayload.PART_BYTES);
            PacketDistributor.sendToServer(new DockUploadPayload(upload, part, parts, Arrays.copyOfRange(data, from, to)));
        }
    }
}
