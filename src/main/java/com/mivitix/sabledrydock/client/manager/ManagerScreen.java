package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.api.DrydockMode;
import com.mivitix.sabledrydock.api.DrydockSnapshots;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.network.EditorResultPayload;
import com.mivitix.sabledrydock.network.EditorStatePayload;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.network.ManagerListRequestPayload;
import com.mivitix.sabledrydock.network.ManagerResultPayload;
import com.mivitix.sabledrydock.network.SnapshotPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sub-level manager: a UI-scaled overlay listing loaded sub-levels and local
 * schematic files, with a scene preview and edit modes. Actions are sent to
 * the server as packets.
 */
public final class ManagerScreen extends Screen {
    final ManagerList rows = new ManagerList(this);
    final ManagerActions rowActions = new ManagerActions(this);
    final ManagerDock dock = new ManagerDock(this);
    final ManagerParts parts = new ManagerParts(this);
    final ManagerScenes scenes = new ManagerScenes(this);
    final ManagerLayout layout = new ManagerLayout(this);
    final HoverPreview preview = new HoverPreview(this);
    final ManagerInput input = new ManagerInput(this);
    final ProjectionPanel projections = new ProjectionPanel(this);
    final ManagerModes modes = new ManagerModes(this);
    final ManagerHistory history = new ManagerHistory(this);

    /** Ticks between periodic list requests. */
    private static final int LIST_REFRESH_TICKS = 20 * 2;
    private int listAge;

    enum Tab { WORLD, SCHEMATICS }
    enum Sort { DISTANCE, NAME, MASS, SIZE }
    /** Outliner row kind: one loaded sub-level, a contact group, or a schematic file. */
    enum Kind { ENTRY, GROUP, FILE }

    /**
     * The single selection's identity, by kind: loaded rows carry their level
     * and sub-level UUID, groups their contact-group id, files their local entry.
     */
    record Selection(Kind kind,
                     @Nullable ResourceLocation level,
                     @Nullable UUID id,
                     int group,
                     @Nullable LocalFiles.Entry file) {
        /** The uniform identity for {@link #CHECKED}: entries by UUID, groups by key, files by path. */
        Object key() {
            return switch (kind) {
                // ENTRY needs a non-null id and FILE a non-null file. A Selection missing them
                // throws here when it is put into CHECKED.
                case ENTRY -> Objects.requireNonNull(id);
                // Group ids are wrapped in GroupKey, so they have a type of their own inside the
                // mixed CHECKED set.
                case GROUP -> new GroupKey(group);
                case FILE -> Objects.requireNonNull(file).path();
            };
        }
    }

    record GroupKey(int group) {}
    record NodeKey(UUID anchor) {}
    record SectionKey(String name) {}

    /** One file staged into the dock: its entry, its bodies, their blueprint ids
     *  and the raw file bytes. */
    record Staged(LocalFiles.Entry file, List<SceneBody> bodies, List<Integer> blueprintIds,
                  byte[] data) {
        /** True when any body of this staged file has the given id. */
        boolean has(UUID id) {
            for (SceneBody body : bodies) {
                if (body.id().equals(id)) return true;
            }
            return false;
        }
    }

    /** A body's placed pose. */
    record Pose(Vector3d position, Quaterniond orientation) {}

    /** Everything worth keeping across closes; saved on every close by {@link #keep}. */
    record Session(Tab tab,
                   @Nullable Selection selection,
                   @Nullable UUID root,
                   List<UUID> guests,
                   @Nullable EditPanel.Mode mode,
                   List<Staged> staged,
                   @Nullable UUID anchor,
                   Map<UUID, Pose> moved,
                   AssemblyTool.State tool,
                   String search) {
        /** True when there is live work worth reopening to. */
        boolean busy() {
            // Selection and search text alone do not make a session busy. Such a session is still
            // kept, but the targeted constructor opens fresh over it.
            return !guests.isEmpty() || !staged.isEmpty() || !moved.isEmpty();
        }
    }

    // UI choices that persist for the client's lifetime.
    static Tab lastTab = Tab.WORLD;
    /**
     * These statics carry the tab, sort and grouping choices into the next screen instance.
     */
    static Sort lastSort = Sort.DISTANCE;
    static boolean lastShowGroup = true;

    /** Outliner debug toggles: bounds wireframes and weld markers. */
    static boolean showBoxes;
    static boolean showWelds;
    /** Expanded contact groups in the outliner. */
    static final Set<Integer> EXPANDED_GROUPS = new HashSet<>();
    static boolean hiddenExpanded;
    static boolean unloadedExpanded;

    /** Expanded outliner tree nodes. */
    static final Set<UUID> EXPANDED_NODES = new HashSet<>();
    @Nullable UUID chosenNode;

    /** The outliner's multi-select set, keyed by {@link Selection#key()}. */
    static final Set<Object> CHECKED = new HashSet<>();

    /** The kept session; null means open fresh. */
    @Nullable static Session session;

    static int nextUpload;

    /** Where Back returns; null closes to the game. */
    @Nullable
    final Screen parent;

    Tab tab = lastTab;
    Sort sort = lastSort;
    /** Live-tab contact-group rollup. */
    boolean showGroup = lastShowGroup;
    List<ManagerListPayload.Entry> entries = List.of();
    boolean listLoaded;
    boolean allowed = true;

    List<LocalFiles.Entry> files = List.of();

    @Nullable
    Selection selection;
    /** Sub-level to select once the list arrives. */
    @Nullable
    ResourceLocation pendingLevel;
    @Nullable UUID pendingId;

    final SceneView view = new SceneView();
    final FeedbackBanner feedback = new FeedbackBanner();
    final ViewControls controls = new ViewControls();
    final CameraHint cameraHint = new CameraHint();
    final Notices notices = new Notices();
    final Dropdown sortMenu = new Dropdown(this::blocked);
    final Dropdown rowMenu = new Dropdown(this::blocked);
    final AssemblyTool assembly = new AssemblyTool(new AssemblyBridge(this), this::blocked);
    final EditPanel edit = new EditPanel(this::blocked, assembly, () -> rebuildWidgets(), this::find);
    /** In-scene overlay tools for the edit modes. */
    final ManagerTools tools = new ManagerTools(
            view, () -> setEditMode(null), tip -> this.tooltip.show(tip));
    final Tooltip tooltip = new Tooltip();
    @Nullable TextPrompt prompt;
    FlatField search;
    /** The full filter text (fields truncate their display, not their value). */
    String searchText = "";

    // Scene-view drag state.
    boolean draggingView;
    double pressX;
    double pressY;
    boolean pressMoved;

    /** Root of the working scene, if any. */
    @Nullable UUID sceneRoot;
    final Set<UUID> guests = new LinkedHashSet<>();
    /** The working scene. */
    @Nullable Scene worldScene;

    /** Placed poses and anchor restored from the kept session. */
    Map<UUID, Pose> restoreMoved = Map.of();
    @Nullable UUID restoreAnchor;

    /** Countdown ticks for deferred scene reloads. */
    final List<Integer> rescans = new ArrayList<>();

    @Nullable LocalFiles.Entry markedFile;

    Font uiFont() {
        return font;
    }

    Minecraft mc() {
        // Throws until the screen has been given its Minecraft instance.
        return Objects.requireNonNull(this.minecraft);
    }

    void relayout() {
        rebuildWidgets();
    }

    /** Adds a renderable widget from outside the screen. */
    <T extends GuiEventListener & Renderable & NarratableEntry> T addManaged(T widget) {
        return addRenderableWidget(widget);
    }

    /**
     * @param parent the screen Back returns to, or null to close to the game.
     */
    public ManagerScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.sable_drydock.manager.title"));
        this.parent = parent;
        // Any kept session is resumed here, busy or not. This differs from the targeted
        // constructor, which resumes only a busy one.
        if (session != null) resume(session);
    }

    /**
     * Opens on the world tab with the given sub-level pending selection, unless
     * a busy session is kept, which resumes instead.
     */
    public ManagerScreen(@Nullable Screen parent, ResourceLocation level, UUID subLevel) {
        super(Component.translatable("gui.sable_drydock.manager.title"));
        this.parent = parent;
        if (session != null && session.busy()) {
            resume(session);
            return;
        }
        // Without a busy session, the tab is forced to WORLD. The requested sub-level waits in
        // pendingLevel/pendingId until the list arrives.
        tab = Tab.WORLD;
        pendingLevel = level;
        pendingId = subLevel;
    }

    /**
     * Opens straight into an edit mode against the group at the given block;
     * the group is requested once the mode starts.
     */
    public static ManagerScreen inMode(DrydockMode mode, BlockPos block) {
        ManagerScreen screen = new ManagerScreen(null);
        // The mode is only queued here. added() starts it through modes.startPending(), and the
        // group request fires then. The parent is null, so Back closes to the game.
        screen.modes.openLater(mode, () -> DrydockSnapshots.requestGroupAt(block));
        return screen;
    }

    /** Drops the kept session and the related client-side state. */
    public static void forgetSession() {
        ManagerModes.forget();
        session = null;
        CHECKED.clear();
        ManagerHistory.forget();
        WorkingSet.forget();
        CameraHint.forgetDismissal();
    }

    /** True when the player may open the manager; otherwise tells the player why not. */
    public static boolean mayOpen() {
        // With no player, opening is refused silently. A permission refusal shows in the action
        // bar.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;
        if (minecraft.player.hasPermissions(ScaleConfig.managerPermissionLevel())) return true;
        minecraft.player.displayClientMessage(
                Component.translatable("message.sable_drydock.manager_no_permission"), true);
        return false;
    }

    /** Restores the screen's state from a kept session. */
    void resume(Session kept) {
        tab = kept.tab();
        selection = kept.selection();
        sceneRoot = kept.root();
        guests.addAll(kept.guests());
        searchText = kept.search();
        dock.staged.addAll(kept.staged());
        restoreMoved = kept.moved();
        restoreAnchor = kept.anchor();
        assembly.restore(kept.tool());
        edit.setMode(kept.mode());
        // Only non-file selections carry an edit target.
        if (selection != null && selection.kind() != Kind.FILE) {
            edit.target(selection.level(), selection.id());
        }
    }

    /**
     * Saves the screen's state into the session. Placed poses, the anchor and
     * the dock staging are only kept when no commit is pending.
     */
    void keep() {
        // With a commit pending, the anchor, the placed poses and the dock staging are all
        // dropped. Only the selection, guests, mode, tool state and search text survive.
        Map<UUID, Pose> moved = new HashMap<>();
        UUID anchor = null;
        boolean settled = !dock.awaitingCommit;
        if (settled && worldScene != null && !worldScene.isEmpty()) {
            // The anchor saved is the first body of the working scene. Only bodies that report
            // isPlaced() get their pose saved.
            anchor = worldScene.bodies().getFirst().id();
            for (SceneBody body : worldScene.bodies()) {
                if (body.isPlaced()) {
                    moved.put(body.id(), new Pose(body.position(), body.orientation()));
                }
            }
        }
        session = new Session(
                tab,
                selection,
                sceneRoot,
                List.copyOf(guests),
                edit.mode(),
                settled ? List.copyOf(dock.staged) : List.of(),
                anchor,
                moved,
                assembly.save(),
                searchText);
    }

    @Override
    public void added() {
        super.added();
        // Pending modes start before the first list request and the file scan.
        modes.startPending();
        requestList();
        scenes.reloadFiles();
        if (selection != null) {
            // A kept selection reloads its scene. Without one, the dock scene is rebuilt only when
            // WELD is active or files are staged.
            scenes.loadScene(true);
        } else if (edit.mode() == EditPanel.Mode.WELD || !dock.staged.isEmpty()) {
            dock.refreshDockScene(false);
        }
    }

    @Override
    protected void init() {
        // The screen measures itself in UI units, not the game's GUI size, and uses the UI font.
        // The prompt is laid out again after the rebuild.
        width = UiScale.width();
        height = UiScale.height();
        font = UiFont.get();
        layout.build();
        rows.rebuildRows();
        if (prompt != null) prompt.layout(width, height);
    }

    void switchTab(Tab tab) {
        boolean wasInMode = modes.active();
        // A mode is left even when the tab does not change.
        modes.leave(false);
        if (this.tab == tab) {
            // Leaving a mode still needs a rebuild on the same tab.
            if (wasInMode) rebuildWidgets();
            return;
        }
        this.tab = tab;
        lastTab = tab;
        markedFile = null;
        rowActions.disarm();
        scenes.reloadFiles();
        rebuildWidgets();
    }

    void toggleShowGroup() {
        showGroup = !showGroup;
        lastShowGroup = showGroup;
        // A selected entry's scene depends on the grouping.
        if (selection != null && selection.kind() == Kind.ENTRY) scenes.loadScene(false);
    }

    /** Sets the edit mode; null means WELD. Any other mode closes the overlay tools. */
    void setEditMode(@Nullable EditPanel.Mode mode) {
        EditPanel.Mode wanted = mode == null ? EditPanel.Mode.WELD : mode;
        // The overlay tools close on any non-WELD request, even when that mode is already active
        // and the method returns early.
        if (wanted != EditPanel.Mode.WELD) tools.close();
        if (edit.mode() == wanted) return;
        edit.setMode(wanted);
        syncEditTarget();
        rebuildWidgets();
    }

    /** Points the edit panel at the current selection; without a target, a shown
     *  panel falls back to WELD. */
    void syncEditTarget() {
        Selection current = selection;
        if (current != null && current.kind() != Kind.FILE) {
            edit.target(current.level(), current.id());
            return;
        }
        edit.target(null, null);
        // With no entity target, a shown edit panel is forced back to WELD and the widgets
        // rebuilt.
        if (edit.shown()) {
            edit.setMode(EditPanel.Mode.WELD);
            rebuildWidgets();
        }
    }

    void requestList() {
        PacketDistributor.sendToServer(ManagerListRequestPayload.INSTANCE);
    }

    /** Re-fetches the list, the local files and the selected scene. */
    void refresh() {
        requestList();
        scenes.reloadFiles();
        if (selection != null) scenes.loadScene(true);
    }

    public void onList(ManagerListPayload payload) {
        scenes.onList(payload);
    }

    public void onEditorState(EditorStatePayload payload) {
        scenes.onEditorState(payload);
    }

    public void onEditorResult(EditorResultPayload payload) {
        scenes.onEditorResult(payload);
    }

    public void onResult(ManagerResultPayload payload) {
        scenes.onResult(payload);
    }

    public void onSnapshot(SnapshotPayload payload) {
        scenes.onSnapshot(payload);
    }

    @Nullable ManagerListPayload.Entry find(@Nullable UUID id) {
        if (id == null) return null;
        for (ManagerListPayload.Entry entry : entries) {
            if (entry.id().equals(id)) return entry;
        }
        return null;
    }

    /** Shows a refusal as a warning notice. */
    void blocked(Component reason) {
        notices.add(reason, Notices.Kind.WARN);
    }

    /** Reports a schematic save and refreshes the schematics tab when it is showing. */
    public void onSchematicSaved(Component message, boolean written) {
        // A failed write is reported as an error. Either way, the file list is rescanned only
        // while the schematics tab is showing.
        notices.add(message, written ? Notices.Kind.INFO : Notices.Kind.ERROR);
        if (tab == Tab.SCHEMATICS) {
            scenes.reloadFiles();
            rows.rebuildRows();
        }
    }

    /** The scanned directory backing the current tab, or null for the live tab. */
    @Nullable
    LocalFiles.Source tabSource() {
        return switch (tab) {
            case WORLD -> null;
            case SCHEMATICS -> LocalFiles.Source.SCHEMATICS;
        };
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the frame; the world stays visible behind the overlay.
        layout.renderFrame(graphics);
    }

    public void render(GuiGraphics graphics, int guiMouseX, int guiMouseY, float partialTick) {
        // The mouse arrives in game units; everything draws in UI units.
        int mouseX = (int) UiScale.toUi(guiMouseX);
        int mouseY = (int) UiScale.toUi(guiMouseY);
        UiScale.begin(graphics);
        try {
            layout.render(graphics, mouseX, mouseY, partialTick);
            // No tooltips while looking around.
            if (controls.looking()) {
                tooltip.clear();
            }
            tooltip.render(graphics, font, mouseX, mouseY, width, height);
        } finally {
            // UiScale.end runs in finally, so a throwing render still pops the UI scaling.
            UiScale.end(graphics);
        }
    }

    // Input goes through ManagerInput; the widgets* methods reach the default handling.

    @Override
    public boolean mouseClicked(double guiX, double guiY, int button) {
        // Positions and drag deltas are converted to UI units; scroll amounts pass through
        // unchanged. The widgets* methods therefore receive UI-unit coordinates.
        return input.clicked(UiScale.toUi(guiX), UiScale.toUi(guiY), button);
    }

    boolean widgetsClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double guiX, double guiY, int button) {
        return input.released(UiScale.toUi(guiX), UiScale.toUi(guiY), button);
    }

    boolean widgetsReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double guiX, double guiY, int button, double guiDragX, double guiDragY) {
        return input.dragged(UiScale.toUi(guiX), UiScale.toUi(guiY), button,
                UiScale.toUi(guiDragX), UiScale.toUi(guiDragY));
    }

    boolean widgetsDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double guiX, double guiY, double scrollX, double scrollY) {
        return input.scrolled(UiScale.toUi(guiX), UiScale.toUi(guiY), scrollX, scrollY);
    }

    boolean widgetsScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return input.keyPressed(key, scanCode, modifiers);
    }

    boolean widgetsKeyPressed(int key, int scanCode, int modifiers) {
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return input.charTyped(character, modifiers);
    }

    boolean widgetsCharTyped(char character, int modifiers) {
        return super.charTyped(character, modifiers);
    }

    public void tick() {
        // The armed row action expires on wall-clock milliseconds, checked once per tick.
        if (rowActions.armedAction != null && Util.getMillis() >= rowActions.armedUntil) {
            rowActions.armedAction = null;
        }
        scenes.updateWorkingSet();
        // Periodic list re-fetch.
        if (++listAge >= LIST_REFRESH_TICKS && allowed) {
            listAge = 0;
            requestList();
        }

        updateTools();
        tools.tick();
        modes.tick();

        // Count down deferred rescans; reload the scene when one comes due.
        boolean due = false;
        // Each pending rescan loses one tick per tick. A reload is due only when some countdown
        // lands on exactly zero; entries already at zero or below are dropped without firing. For
        // example, [3, 1] becomes [2, 0], a reload is due, and [2] remains.
        for (int i = 0; i < rescans.size(); i++) {
            int left = rescans.get(i) - 1;
            rescans.set(i, left);
            due |= left == 0;
        }
        rescans.removeIf(left -> left <= 0);
        // The due countdown is used up even when the reload is skipped here, either because a
        // commit is pending or because the selection is a file. It does not retry later.
        if (due && !dock.awaitingCommit && selection != null && selection.kind() != Kind.FILE) {
            scenes.loadScene(true);
        }
    }

    /** Feeds the overlay tools the selected body when it is a non-file selection
     *  present in the current scene; the group's scene members are supplied lazily. */
    void updateTools() {
        Selection current = selection;
        Scene scene = view.scene();
        // Tools get a scene and body only when the selected non-file body exists in the view's
        // scene. Otherwise they receive nulls.
        boolean usable = current != null && current.kind() != Kind.FILE
                && current.id() != null && scene != null
                && view.body(current.id()) != null;
        if (tools.update(
                usable ? scene : null,
                usable ? current.id() : null,
                () -> {
                    // A negative group means no group. An empty group result falls back to the
                    // selected body alone.
                    List<UUID> cluster = current.group() >= 0
                            ? scenes.groupInScene(current.group()) : List.of();
                    return cluster.isEmpty() ? List.of(current.id()) : cluster;
                }
        )) {
            rebuildWidgets();
        }
        // modes.restore() runs every tick, after the tools have been updated.
        modes.restore();
    }

    @Override
    public void removed() {
        super.removed();
        modes.close();
        tools.close();
        controls.release();
        // keep() must run before view.close() and preview.close(), because it reads the working
        // scene. The modes and tools are closed first, so their state is settled when it is saved.
        keep();
        view.close();
        preview.close();
        // A busy session keeps its working set for the reopen.
        if (session == null || !session.busy()) WorkingSet.clear();
    }

    public void onClose() {
        // Back and ESC return to the parent, or close to the game without one.
        minecraft.setScreen(parent);
    }

    public boolean isPauseScreen() {
        return false;
    }

    // -- shared formatting ----------------------------------------------------

    static Component formatMass(double kilograms) {
        if (Double.isNaN(kilograms)) return Component.literal("? kg");
        // Whole kilograms below 1000, tonnes to one decimal above. For example, 950 gives "950 kg"
        // and 1500 gives "1.5 t". Note that 999.6 rounds to "1000 kg".
        return Component.literal(kilograms < 1000
                ? String.format(Locale.ROOT, "%.0f kg", kilograms)
                : String.format(Locale.ROOT, "%.1f t", kilograms / 1000));
    }

    static String formatBytes(long bytes) {
        // For example, 1536 gives "1.5 KB" and 3,145,728 gives "3.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    static Component formatAge(long modifiedMillis) {
        // Future timestamps clamp to 0 minutes. Units use integer division, so 90 minutes shows 1
        // hour and 1500 minutes shows 1 day.
        long minutes = Math.max(0, (System.currentTimeMillis() - modifiedMillis) / 60_000);
        if (minutes < 60) return Component.translatable("gui.sable_drydock.manager.age.minutes", minutes);
        if (minutes < 24 * 60) return Component.translatable("gui.sable_drydock.manager.age.hours", minutes / 60);
        return Component.translatable("gui.sable_drydock.manager.age.days", minutes / (24 * 60));
    }
}
