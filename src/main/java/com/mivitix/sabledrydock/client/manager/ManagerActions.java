package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.network.ManagerActionPayload;
import com.mivitix.sabledrydock.network.ManagerBulkPayload;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.network.SchematicSavePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The sub-level actions the {@linkplain ManagerScreen managing UI} offers: the
 * per-row menu, the set/unset flag actions, the two-step confirmation, the
 * bulk flag writer, the rename and save-schematic prompts, and the file-tab
 * actions (favorite / place / open / delete).
 */
final class ManagerActions {
    private final ManagerScreen screen;
    ManagerActions(ManagerScreen screen) {
        this.screen = screen;
    }

    /**
     * The sub-level an action applies to: the row the menu was opened on
     * without selecting it, otherwise the current selection.
     */
    @Nullable ManagerScreen.Selection target() {
        return menuTarget != null ? menuTarget : screen.selection;
    }

    /**
     * One row of the per-row menu. {@code blocker} supplies a non-null
     * explanation while the action can't run. {@code run} performs the
     * action; {@code destructive} ones need a confirming second click (see
     * {@link #run(RowAction)}). {@code label} may change while the menu is
     * open (e.g. {@code favorite_group} → {@code unfavorite_group});
     * {@code tooltipKey} is the translation key of the row's tooltip, if it
     * has one.
     */
    record RowAction(String name,
        Icon icon,
        Supplier<Component> label,
        @Nullable String tooltipKey,
        Runnable run,
        Supplier<@Nullable Component> blocker,
        boolean destructive,
        boolean foot) {}
    /** How long a destructive action stays armed, in milliseconds. */
    static final long ARM_MS = 4000;

    /** The row the menu was opened on when it wasn't selected for it, or null. */
    @Nullable
    ManagerScreen.Selection menuTarget;

    /** The destructive action awaiting its confirming click, and until when. */
    @Nullable String armedAction;

    long armedUntil;

    /**
     * The sub-level for which disassemble is offered as "disassemble anyway",
     * and until when.
     */
    @Nullable
    UUID disassembleAnywayFor;

    long disassembleAnywayUntil;

    /** The sub-level the last disassemble was sent for. */
    @Nullable
    UUID disassembled;
    /**
     * The actions for the current target, in menu order: the bulk actions
     * when other rows are checked, otherwise the world tab's or the file
     * tab's entries. Disabled entries keep their place and explain
     * themselves through their blocker.
     */
    List<RowAction> rowActions() {
        List<RowAction> all = new ArrayList<>();
        List<Object> checked = screen.rows.checkedHere();
        // A single checked box on the targeted row itself counts as no bulk selection, so the
        // per-row menu is shown rather than the bulk one.
        boolean onlySelected = checked.size() == 1 && target() != null && checked.getFirst().equals(target().key());
        // Any other checked box switches the whole menu to bulk actions, whichever row was
        // clicked.
        if (!checked.isEmpty() && !onlySelected) {
            bulkActions(all);
            return all;
        }
        if (screen.tab == ManagerScreen.Tab.WORLD) {
            all.add(new RowAction(
                    "favorite",
                    Icon.FAVORITE,
                    this::favoriteLabel,
                    null,
                    () -> toggle(groupSelected() ? ManagerActionPayload.Action.TOGGLE_GROUP_FAVORITE : ManagerActionPayload.Action.TOGGLE_FAVORITE),
                    this::needsWorldSelection,
                    false,
                    true));
            all.add(new RowAction(
                    "rename",
                    Icon.RENAME,
                    () -> Component.translatable(groupSelected()
                            ? "gui.sable_drydock.manager.rename_group"
                            : "gui.sable_drydock.manager.rename"),
                    null,
                    this::openRename,
                    this::needsWorldSelection,
                    false,
                    true));
            all.add(new RowAction(
                    "go_to",
                    Icon.GO_TO,
                    () -> Component.translatable("gui.sable_drydock.manager.go_to"),
                    "gui.sable_drydock.manager.go_to.tooltip",
                    () -> send(ManagerActionPayload.Action.TELEPORT, ""),
                    this::needsWorldSelection,
                    false,
                    true));
            all.add(new RowAction(
                    "bring",
                    Icon.BRING,
                    () -> Component.translatable("gui.sable_drydock.manager.bring"),
                    "gui.sable_drydock.manager.bring.tooltip",
                    () -> send(ManagerActionPayload.Action.BRING, ""),
                    this::needsWorldSelection,
                    false,
                    true));
            all.add(new RowAction(
                    "to_plot",
                    Icon.TO_PLOT,
                    () -> Component.translatable("gui.sable_drydock.manager.to_plot"),
                    "gui.sable_drydock.manager.to_plot.tooltip",
                    () -> send(ManagerActionPayload.Action.TO_PLOT, ""),
                    this::needsSingle,
                    false,
                    false));
            // Entry flag bits: 1 frozen, 2 guarded, 8 hidden.
            flagAction(all, "freeze", Icon.FREEZE, ManagerListPayload.FROZEN, ManagerActionPayload.Action.FREEZE, ManagerActionPayload.Action.UNFREEZE);
            flagAction(all, "guard", Icon.GUARD, ManagerListPayload.GUARDED, ManagerActionPayload.Action.GUARD, ManagerActionPayload.Action.UNGUARD);
            flagAction(all, "hide", Icon.HIDE_LIST, ManagerListPayload.HIDDEN, ManagerActionPayload.Action.HIDE, ManagerActionPayload.Action.UNHIDE);
            all.add(new RowAction(
                    "disassemble",
                    Icon.DISASSEMBLE,
                    () -> Component.translatable(disassembleAnyway()
                            ? "gui.sable_drydock.manager.disassemble_anyway"
                            : "gui.sable_drydock.manager.disassemble"),
                    "gui.sable_drydock.manager.disassemble.tooltip",
                    () -> {
                        // The result arms "anyway" for this vessel, which a menu may target
                        // without it being the selection.
                        disassembled = target().id();
                        send(disassembleAnyway()
                                ? ManagerActionPayload.Action.DISASSEMBLE_ANYWAY
                                : ManagerActionPayload.Action.DISASSEMBLE, "");
                    },
                    this::needsSingle,
                    true,
                    true));
            // A group never gets the single delete entry. delete_group below covers it.
            if (!groupSelected()) {
                all.add(new RowAction(
                        "delete",
                        Icon.DELETE,
                        () -> Component.translatable("gui.sable_drydock.manager.delete"),
                        "gui.sable_drydock.manager.delete.tooltip",
                        () -> send(ManagerActionPayload.Action.DELETE, ""),
                        this::needsSingle,
                        true,
                        true));
            }
            all.add(new RowAction(
                    "delete_group",
                    Icon.DELETE_GROUP,
                    () -> Component.translatable("gui.sable_drydock.manager.delete_group"),
                    "gui.sable_drydock.manager.delete_group.tooltip",
                    () -> send(ManagerActionPayload.Action.DELETE_GROUP, ""),
                    this::needsWorldSelection,
                    true,
                    false));
            all.add(new RowAction(
                    "hard_delete",
                    Icon.HARD_DELETE,
                    () -> Component.translatable("gui.sable_drydock.manager.hard_delete"),
                    "gui.sable_drydock.manager.hard_delete.tooltip",
                    () -> sendToSelection(ManagerActionPayload.Action.HARD_DELETE),
                    this::needsWorldSelection,
                    true,
                    false));
        } else {
            all.add(new RowAction(
                    "favorite_file",
                    Icon.FAVORITE,
                    () -> Component.translatable(chosenFile() != null && LocalFiles.isFavorite(chosenFile())
                            ? "gui.sable_drydock.manager.unfavorite"
                            : "gui.sable_drydock.manager.favorite"),
                    null,
                    () -> {
                        // Relies on the needsFile blocker keeping this entry disabled while no
                        // file is chosen.
                        LocalFiles.toggleFavorite(Objects.requireNonNull(chosenFile()));
                        // Rebuilt so the list shows the new favorite state straight away.
                        screen.rows.rebuildRows();
                    },
                    this::needsFile,
                    false,
                    true));
            all.add(new RowAction(
                    "place_file",
                    Icon.PLACE,
                    () -> Component.translatable("gui.sable_drydock.manager.place_file"),
                    "gui.sable_drydock.manager.place_file.tooltip",
                    () -> screen.dock.placeFile(Objects.requireNonNull(chosenFile())),
                    this::needsFile,
                    false,
                    true));
            all.add(new RowAction(
                    "open_folder",
                    Icon.OPEN_FOLDER,
                    () -> Component.translatable("gui.sable_drydock.manager.open_folder"),
                    null,
                    this::openFolder,
                    // Entry-less: opening the folder needs nothing selected.
                    () -> null,
                    false,
                    true));
            all.add(new RowAction(
                    "delete_file",
                    Icon.DELETE,
                    () -> Component.translatable("gui.sable_drydock.manager.delete_file"),
                    "gui.sable_drydock.manager.delete_file.tooltip",
                    this::deleteFile,
                    this::needsFile,
                    true,
                    true));
        }
        return all;
    }

    private void bulkActions(List<RowAction> all) {
        all.add(new RowAction(
                "uncheck",
                Icon.CLOSE,
                () -> Component.translatable("gui.sable_drydock.manager.checked", screen.rows.checkedHere().size()),
                "gui.sable_drydock.manager.checked.tooltip",
                () -> {
                    // Only the boxes checkedHere returns are removed from CHECKED.
                    screen.rows.checkedHere().forEach(ManagerScreen.CHECKED::remove);
                    screen.rows.afterChecking();
                },
                () -> null,
                false,
                true));
        // The file tab offers only uncheck and delete. Returning here keeps the world flag and
        // delete actions out.
        if (screen.tab != ManagerScreen.Tab.WORLD) {
            all.add(new RowAction(
                    "delete_files",
                    Icon.DELETE,
                    () -> Component.translatable("gui.sable_drydock.manager.delete_files"),
                    "gui.sable_drydock.manager.delete_files.tooltip",
                    this::deleteCheckedFiles,
                    () -> null,
                    true,
                    true));
            return;
        }
        // Same flag bits as the per-row actions: 1 frozen, 2 guarded, 8 hidden.
        bulkToggle(all, Icon.FREEZE, ManagerListPayload.FROZEN, ManagerActionPayload.Action.FREEZE, ManagerActionPayload.Action.UNFREEZE);
        bulkToggle(all, Icon.GUARD, ManagerListPayload.GUARDED, ManagerActionPayload.Action.GUARD, ManagerActionPayload.Action.UNGUARD);
        bulkToggle(all, Icon.HIDE_LIST, ManagerListPayload.HIDDEN, ManagerActionPayload.Action.HIDE, ManagerActionPayload.Action.UNHIDE);
        // Bulk deletes never block. The two-step confirmation is their only gate.
        all.add(new RowAction(
                "bulk_delete",
                Icon.DELETE,
                () -> Component.translatable("gui.sable_drydock.manager.delete"),
                "gui.sable_drydock.manager.bulk_delete.tooltip",
                () -> sendBulk(ManagerActionPayload.Action.DELETE),
                () -> null,
                true,
                true));
        all.add(new RowAction(
                "bulk_hard_delete",
                Icon.HARD_DELETE,
                () -> Component.translatable("gui.sable_drydock.manager.hard_delete"),
                "gui.sable_drydock.manager.hard_delete.tooltip",
                () -> sendBulk(ManagerActionPayload.Action.HARD_DELETE),
                () -> null,
                true,
                true));
    }

    /**
     * The direction is decided anew on every label read and on the click. If every checked entry
     * has the flag it is cleared, otherwise it is set, so a mixed selection sets it. The key
     * lowercases the chosen action, e.g. bulk.freeze or bulk.unfreeze.
     */
    private void bulkToggle(List<RowAction> all, Icon icon, int flag, ManagerActionPayload.Action set, ManagerActionPayload.Action unset) {
        all.add(new RowAction(
                "bulk_" + set.name(),
                icon,
                () -> Component.translatable(
                        "gui.sable_drydock.manager.bulk." + (allCheckedHave(flag) ? unset : set).name().toLowerCase(Locale.ROOT)),
                null,
                () -> sendBulk(allCheckedHave(flag) ? unset : set),
                () -> null,
                false,
                true));
    }

    /** Whether every checked sub-level carries {@code flag} (false for 0 boxes). */
    boolean allCheckedHave(int flag) {
        // Only checked ids that appear in screen.entries count. Checked keys of other kinds never
        // match and are skipped.
        boolean any = false;
        for (ManagerListPayload.Entry entry : screen.entries) {
            if (!ManagerScreen.CHECKED.contains(entry.id())) continue;
            any = true;
            if (!entry.has(flag)) return false;
        }
        // With no checked entry found this stays false, so a bulk toggle then sets the flag.
        return any;
    }

    Component label(RowAction action) {
        return isArmed(action.name())
                ? Component.translatable("gui.sable_drydock.manager.confirm", action.label().get())
                : action.label().get();
    }

    void run(RowAction action) {
        // The first click on a destructive action only arms it: its name is stored and it stays
        // armed for ARM_MS, e.g. armed at 10000 ms it confirms on a click before 14000 ms. Only
        // one action can be armed at a time, so arming another replaces it.
        if (action.destructive() && !isArmed(action.name())) {
            this.armedAction = action.name();
            this.armedUntil = Util.getMillis() + ARM_MS;
            return;
        }
        // Every run disarms first, so any action, destructive or not, cancels a pending
        // confirmation.
        disarm();
        action.run().run();
    }

    /**
     * Rebuilds the per-row menu from the current target's {@link
     * #rowActions()}: one line per action, with the two-step confirm on the
     * destructive entries.
     */
    void fillMenu(Dropdown menu) {
        menu.clear();
        for (RowAction action : rowActions()) {
            // Label, blocker and armed state are suppliers read on each draw, so entries update
            // while the menu is open. Only destructive entries get an armed predicate.
            menu.item(() -> label(action), null, action.blocker(), () -> run(action), action.destructive() ? (() -> isArmed(
                    action.name())) : null);
        }
    }

    void sendBulk(ManagerActionPayload.Action action) {
        List<ManagerBulkPayload.Target> targets = new ArrayList<>();
        for (ManagerListPayload.Entry entry : screen.entries) {
            if (!ManagerScreen.CHECKED.contains(entry.id())) continue;
            // One request carries at most 4096 targets. Checked entries past that, in
            // screen.entries order, are not included.
            if (targets.size() >= ManagerBulkPayload.MAX_TARGETS) break;
            targets.add(new ManagerBulkPayload.Target(entry.level(), entry.id()));
        }
        sendTargets(action, targets);
    }

    void deleteCheckedFiles() {
        int deleted = 0;
        int failed = 0;
        for (LocalFiles.Entry file : screen.files) {
            if (!ManagerScreen.CHECKED.contains(file.path())) continue;
            try {
                // A file already gone counts as deleted. A failed delete keeps its box checked.
                Files.deleteIfExists(file.path());
                ManagerScreen.CHECKED.remove(file.path());
                deleted++;
            } catch (IOException e) {
                SableDrydock.LOGGER.warn("[sable_drydock] Could not delete {}", file.path(), e);
                failed++;
            }
        }
        // The count notice turns to WARN when anything failed, plus an ERROR notice with the
        // failure count. For example, 5 checked with 2 failures gives "3 deleted" and "2 failed".
        screen.notices.add(Component.translatable("gui.sable_drydock.manager.files_deleted", deleted), failed > 0 ? Notices.Kind.WARN : Notices.Kind.INFO);
        if (failed > 0) screen.notices.add(Component.translatable("gui.sable_drydock.manager.files_delete_failed", failed), Notices.Kind.ERROR);
        // The preview is cleared only if its file no longer exists on disk, whichever way it went.
        if (screen.selection != null && screen.selection.kind() == ManagerScreen.Kind.FILE && !Files.exists(
                Objects.requireNonNull(screen.selection.file()).path()
        )) {
            screen.selection = null;
            screen.view.setScene(null, true);
            screen.syncEditTarget();
        }
        screen.scenes.reloadFiles();
        screen.relayout();
    }

    /** Why the selected sub-level can't take a menu action, or null. */
    @Nullable Component needsSingle() {
        // Order matters: a missing or file target reports select_first before loading, and a
        // loading group reports loading before select_single.
        if (target() == null || target().kind() == ManagerScreen.Kind.FILE) return Component.translatable(
                "gui.sable_drydock.manager.select_first"
        );
        if (screen.scenes.notLoaded(target().id())) return Component.translatable("gui.sable_drydock.manager.loading_sub_level");
        if (target().kind() == ManagerScreen.Kind.GROUP) return Component.translatable("gui.sable_drydock.manager.select_single");
        return null;
    }

    /** Why a world-entry action can't take the selection, or null. */
    @Nullable Component needsWorldSelection() {
        // Unlike needsSingle, groups pass here. Only a missing, file or still-loading target
        // blocks.
        if (target() != null && screen.scenes.notLoaded(target().id())) return Component.translatable(
                "gui.sable_drydock.manager.loading_sub_level"
        );
        return target() == null || target().kind() == ManagerScreen.Kind.FILE ? Component.translatable(
                "gui.sable_drydock.manager.select_first"
        ) : null;
    }

    /** Why a file action can't take the chosen file, or null. */
    @Nullable Component needsFile() {
        return chosenFile() == null ? Component.translatable("gui.sable_drydock.manager.select_file_first") : null;
    }

    /**
     * The schematic file a per-row action applies to: the marked file unless
     * the menu targets a row of its own, otherwise the targeted file.
     */
    @Nullable LocalFiles.Entry chosenFile() {
        // The marked file wins unless the menu was aimed at a row without selecting it.
        if (menuTarget == null && screen.markedFile != null) return screen.markedFile;
        return target() != null && target().kind() == ManagerScreen.Kind.FILE ? target().file() : null;
    }

    /**
     * The favorite menu entry's label: "favorite(_group)" until the target
     * has the favorite flag ("unfavorite(_group)"). A group reads flag 256 on
     * its representative entry; otherwise every selected entry must carry
     * flag 4.
     */
    Component favoriteLabel() {
        if (target() != null && target().kind() == ManagerScreen.Kind.GROUP) {
            ManagerListPayload.Entry entry = screen.find(target().id());
            return Component.translatable(entry != null && entry.has(ManagerListPayload.GROUP_FAVORITE) ? "gui.sable_drydock.manager.unfavorite_group" : "gui.sable_drydock.manager.favorite_group");
        }
        return Component.translatable(selectedEntryHas(ManagerListPayload.FAVORITE) ? "gui.sable_drydock.manager.unfavorite" : "gui.sable_drydock.manager.favorite");
    }

    /** Whether every selected entry carries {@code flag} (false when none is selected). */
    boolean selectedEntryHas(int flag) {
        List<ManagerListPayload.Entry> entries = selectedEntries();
        // allMatch is true on an empty stream, so the isEmpty guard is what makes "nothing
        // selected" read as not flagged and the toggle set rather than clear.
        return !entries.isEmpty() && entries.stream().allMatch(entry -> entry.has(flag));
    }

    boolean isArmed(String name) {
        // The deadline is exclusive. An expired name stays in armedAction but reads as unarmed, so
        // the next click arms it again instead of running it.
        return name.equals(armedAction) && Util.getMillis() < armedUntil;
    }

    void disarm() {
        armedAction = null;
    }

    /** The armed disassemble-anyway window for this sub-level is still open. */
    boolean disassembleAnyway() {
        return target() != null
                && Objects.equals(target().id(), disassembleAnywayFor)
                && Util.getMillis() < disassembleAnywayUntil;
    }

    void send(ManagerActionPayload.Action action, String param) {
        send(target(), action, param);
    }

    private void send(@Nullable ManagerScreen.Selection current, ManagerActionPayload.Action action, String param) {
        // Null level or id, as on a file selection, makes this a silent no-op.
        if (current == null || current.level() == null || current.id() == null) return;
        PacketDistributor.sendToServer(new ManagerActionPayload(action, current.level(), current.id(), param));
    }

    /**
     * The sub-levels a save action applies to: the members the tree shows for
     * the targeted group or chosen node, otherwise the targeted sub-level
     * alone.
     */
    List<UUID> schematicTargets() {
        ManagerScreen.Selection current = target();
        if (current == null || current.kind() == ManagerScreen.Kind.FILE) return List.of();
        if (current.kind() == ManagerScreen.Kind.GROUP) return screen.rows.rowMembers(new ManagerScreen.GroupKey(current.group()));
        // The whole subtree is saved only when the targeted entry is also the chosen node.
        // Otherwise the entry is saved alone.
        if (Objects.equals(screen.chosenNode, current.id())) {
            return screen.rows.rowMembers(new ManagerScreen.NodeKey(current.id()));
        }
        return List.of(Objects.requireNonNull(current.id()));
    }

    /**
     * Opens the save-schematic prompt: the targeted sub-levels (at most 512
     * are sent) are saved server-side as a schematic under the typed name, or
     * under the target's name when left blank.
     */
    void openSaveSchematic() {
        ManagerScreen.Selection current = target();
        List<UUID> targets = schematicTargets();
        // Without a level or any target no prompt opens at all.
        if (current == null || current.level() == null || targets.isEmpty()) return;
        ManagerListPayload.Entry entry = screen.find(current.id());
        String initial = entry == null ? "" : entry.name();
        ResourceLocation level = current.level();
        screen.prompt = new TextPrompt(
                screen.uiFont(),
                Component.translatable("gui.sable_drydock.manager.save_schematic_title", targets.size()),
                initial,
                name -> {
                    // Only the first 512 members, in the order schematicTargets returns them, are
                    // sent.
                    List<UUID> sent = targets.size() > SchematicSavePayload.MAX_SUB_LEVELS ? targets.subList(
                            0,
                            SchematicSavePayload.MAX_SUB_LEVELS
                    ) : targets;
                    // copyOf detaches the sublist view from targets. A blank name falls back to
                    // the entry's name, or to "" when no entry was found. A typed name is
                    // stripped.
                    PacketDistributor.sendToServer(new SchematicSavePayload(level, List.copyOf(sent), name.isBlank() ? initial : name.strip()));
                    screen.notices.add(Component.translatable("gui.sable_drydock.manager.schematic.saving"), Notices.Kind.INFO);
                }
        );
        screen.prompt.layout(screen.width, screen.height);
    }

    // --- Rename prompt ----------------------------------------------------

    void openRename() {
        // The target is captured now, so the rename, its undo and its redo all go to this row even
        // if the selection changes while the prompt is open.
        ManagerScreen.Selection current = target();
        ManagerListPayload.Entry entry = current == null ? null : screen.find(current.id());
        // Flag 32: the entry carries a custom name.
        String initial = entry != null && entry.has(ManagerListPayload.NAMED) ? entry.name() : "";
        screen.prompt = new TextPrompt(
                screen.uiFont(),
                Component.translatable("gui.sable_drydock.manager.rename_title"),
                initial,
                name -> {
                    send(current, ManagerActionPayload.Action.RENAME, name);
                    ManagerHistory.push(
                            Component.translatable("gui.sable_drydock.manager.history.rename"),
                            () -> send(current, ManagerActionPayload.Action.RENAME, initial),
                            () -> send(current, ManagerActionPayload.Action.RENAME, name)
                    );
                }
        );
        screen.prompt.layout(screen.width, screen.height);
    }

    // --- File actions --------------------------------------------------------

    void openFolder() {
        LocalFiles.Source source = LocalFiles.Source.SCHEMATICS;
        try {
            // Created first so opening works before any schematic has been saved. A failure here
            // is left for openPath to surface.
            Files.createDirectories(source.directory());
        } catch (IOException ignored) {
            /* the open below surfaces a real problem */
        }
        Util.getPlatform().openPath(source.directory());
    }

    void deleteFile() {
        LocalFiles.Entry file = chosenFile();
        if (file == null) return;
        // Worked out before deleting, while the selection still points at the file.
        boolean shown = screen.selection != null && screen.selection.kind() == ManagerScreen.Kind.FILE && Objects.requireNonNull(
                screen.selection.file()
        ).path().equals(file.path());
        // The mark is dropped whether or not the delete succeeds.
        screen.markedFile = null;
        try {
            Files.deleteIfExists(file.path());
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.file_deleted", file.name()), Notices.Kind.INFO);
        } catch (IOException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not delete {}", file.path(), e);
            screen.notices.add(Component.translatable("gui.sable_drydock.manager.file_delete_failed", file.name()), Notices.Kind.ERROR);
        }
        if (shown) {
            screen.selection = null;
            screen.view.setScene(null, true);
            screen.syncEditTarget();
        }
        screen.scenes.reloadFiles();
    }

    boolean groupSelected() {
        return target() != null && target().kind() == ManagerScreen.Kind.GROUP;
    }

    /**
     * The entries an action applies to: every member of the targeted group,
     * or the targeted sub-level's entry alone.
     */
    List<ManagerListPayload.Entry> selectedEntries() {
        ManagerScreen.Selection current = target();
        if (current == null || current.kind() == ManagerScreen.Kind.FILE) return List.of();
        if (current.kind() == ManagerScreen.Kind.GROUP) {
            // Group ids are compared as ints. File selections carry -1.
            return screen.entries.stream().filter(entry -> entry.group() == current.group()).toList();
        }
        ManagerListPayload.Entry entry = screen.find(current.id());
        return entry == null ? List.of() : List.of(entry);
    }

    /**
     * Adds one menu entry for a set/unset pair ({@code freeze}/{@code unfreeze},
     * …): it sets {@code flag} on the selection, or clears it when every
     * selected entry already carries it.
     */
    private void flagAction(List<RowAction> all, String name, Icon icon, int flag, ManagerActionPayload.Action set, ManagerActionPayload.Action unset) {
        all.add(new RowAction(
                name,
                icon,
                () -> Component.translatable(
                        "gui.sable_drydock.manager." + (selectedEntryHas(flag) ? "un" + name : name)),
                "gui.sable_drydock.manager." + name + ".tooltip",
                () -> sendToSelection(selectedEntryHas(flag) ? unset : set),
                this::needsWorldSelection,
                false,
                true));
    }

    /**
     * Sends one command to the whole selection — a single row or a group —
     * as one bulk request.
     */
    void sendToSelection(ManagerActionPayload.Action action) {
        List<ManagerBulkPayload.Target> targets = new ArrayList<>();
        for (ManagerListPayload.Entry entry : selectedEntries()) {
            // Same 4096-target ceiling as sendBulk.
            if (targets.size() >= ManagerBulkPayload.MAX_TARGETS) break;
            targets.add(new ManagerBulkPayload.Target(entry.level(), entry.id()));
        }
        sendTargets(action, targets);
    }

    /**
     * Sends one command to exactly {@code targets} — the shared tail of
     * {@link #sendToSelection} and {@link #sendBulk(ManagerActionPayload.Action)}.
     * Flag toggles also go onto the undo stack with their inverse.
     */
    private void sendTargets(ManagerActionPayload.Action action, List<ManagerBulkPayload.Target> targets) {
        // An empty target list sends nothing and leaves the undo history untouched.
        if (targets.isEmpty()) return;
        PacketDistributor.sendToServer(new ManagerBulkPayload(action, targets));
        // Only the three flag pairs get a history entry. Deletes and every other action have no
        // inverse here and cannot be undone.
        ManagerActionPayload.Action inverse = switch (action) {
            case FREEZE -> ManagerActionPayload.Action.UNFREEZE;
            case UNFREEZE -> ManagerActionPayload.Action.FREEZE;
            case GUARD -> ManagerActionPayload.Action.UNGUARD;
            case UNGUARD -> ManagerActionPayload.Action.GUARD;
            case HIDE -> ManagerActionPayload.Action.UNHIDE;
            case UNHIDE -> ManagerActionPayload.Action.HIDE;
            default -> null;
        };
        if (inverse != null) {
            // The undo and redo closures resend a frozen copy of exactly these targets, not
            // whatever is checked or selected later. Undo goes only to those the action changed:
            // one that already stood as the action leaves it keeps its flag.
            List<ManagerBulkPayload.Target> kept = List.copyOf(targets);
            int flag = switch (action) {
                case FREEZE, UNFREEZE -> ManagerListPayload.FROZEN;
                case GUARD, UNGUARD -> ManagerListPayload.GUARDED;
                default -> ManagerListPayload.HIDDEN;
            };
            boolean sets = !action.name().startsWith("UN");
            List<ManagerBulkPayload.Target> changed = kept.stream().filter(target -> {
                ManagerListPayload.Entry entry = screen.find(target.id());
                return entry == null || entry.has(flag) != sets;
            }).toList();
            ManagerHistory.push(
                    Component.translatable("gui.sable_drydock.manager." + action.name().toLowerCase(Locale.ROOT)),
                    () -> PacketDistributor.sendToServer(new ManagerBulkPayload(inverse, changed)),
                    () -> PacketDistributor.sendToServer(new ManagerBulkPayload(action, kept))
            );
        }
    }

    /**
     * Sends a toggle for the current target and pushes it onto the undo
     * stack. A toggle is its own inverse, so the same payload serves as undo
     * and redo.
     */
    private void toggle(ManagerActionPayload.Action action) {
        ManagerScreen.Selection current = target();
        // The target is captured once, so undo and redo resend the same toggle to the same row.
        send(current, action, "");
        ManagerHistory.push(
                Component.translatable("gui.sable_drydock.manager.history.favorite"),
                () -> send(current, action, ""),
                () -> send(current, action, "")
        );
    }

    void openMenu(double mouseX, double mouseY) {
        SideList.Row row = screen.rows.list.rowAt(mouseX, mouseY);
        // Section header rows get no menu.
        if (row == null || row.key() instanceof ManagerScreen.SectionKey) {
            return;
        }
        Object key = row.key();
        // Right-clicking an unchecked row selects it first when it's in the
        // preview scene; otherwise the menu targets the row without selecting it.
        this.menuTarget = null;
        // A checked row leaves the selection alone, and the menu follows the checked set instead.
        if (!ManagerScreen.CHECKED.contains(key)) {
            ManagerScreen.Selection target = selectionOf(key);
            // Only a row whose body is in the preview scene gets selected.
            boolean inScene = target != null && target.id() != null && screen.view.body(target.id()) != null;
            if (inScene) {
                // Selecting the row keeps menuTarget null, so target() becomes the new selection.
                screen.rows.onRowClicked(row, false, false);
            } else {
                this.menuTarget = target;
            }
        }
        fillMenu(screen.rowMenu);
        screen.rowMenu.openAt((int) mouseX, (int) mouseY, screen.uiFont(), screen.width, screen.height);
    }

    /**
     * The selection a list key stands for, for an action targeted at one row
     * — the right-click menu: {@code null} when the key matches nothing.
     */
    @Nullable
    ManagerScreen.Selection selectionOf(Object key) {
        if (key instanceof UUID || key instanceof ManagerScreen.NodeKey) {
            // A node key resolves through its anchor entry and always yields an ENTRY selection.
            ManagerListPayload.Entry entry = screen.find(key instanceof ManagerScreen.NodeKey node ? node.anchor() : (UUID) key);
            return entry == null ? null : new ManagerScreen.Selection(ManagerScreen.Kind.ENTRY, entry.level(), entry.id(), entry.group(), null);
        }
        if (key instanceof ManagerScreen.GroupKey group) {
            List<ManagerListPayload.Entry> members = screen.entries.stream().filter(entry -> entry.group() == group.group()).toList();
            if (members.isEmpty()) return null;
            // A group is represented by one member's level and id, so loading checks and sends for
            // the group use that member.
            ManagerListPayload.Entry representative = screen.rows.representative(members);
            return new ManagerScreen.Selection(ManagerScreen.Kind.GROUP, representative.level(), representative.id(), group.group(), null);
        }
        for (LocalFiles.Entry file : screen.files) {
            if (file.path().equals(key)) {
                // A file selection has no level or id and group -1, so send() ignores it and world
                // blockers reject it.
                return new ManagerScreen.Selection(ManagerScreen.Kind.FILE, null, null, -1, file);
            }
        }
        return null;
    }

}
