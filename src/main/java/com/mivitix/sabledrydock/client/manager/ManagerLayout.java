package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.network.ManagerListPayload;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the manager screen's layout and frame painting: the top bar, the name list,
 * the 3D view, the tool column, the readout strip and the titles.
 */
final class ManagerLayout {
    /** Named frame metrics. */
    static final int BAR = 16, LIST_WIDTH = 150, STRIP = 12, FOOT = 12, READOUT = 12;

    /**
     * The list header row starts one below this, and the list top (36) and its divider (35) are
     * both derived from it.
     */
    private static final int SEARCH_ROW = 18;
    /** Translation key stem for the manager's texts. */
    private static final String KEY = "gui.sable_drydock.manager.";
    /** Preference key for the list's collapsed state. */
    private static final String COLLAPSED = "listCollapsed";
    /** Cached preference; {@code null} = not read yet. */
    @Nullable
    private static Boolean collapsed;

    private final ManagerScreen screen;

    /** The tool column along the view's right edge. */
    final ToolColumn column;
    private int listWidth, listBottom, titleX, titleRight;

    ManagerLayout(ManagerScreen screen) {
        this.screen = screen;
        // The column is created once; build() clears and refills it each time.
        column = new ToolColumn(screen::blocked);
    }

    /** Whether the list is folded to a narrow rail. */
    static boolean collapsed() {
        // This is read lazily once and cached statically, so every manager screen shares the same
        // state until it is toggled.
        if (collapsed == null) collapsed = ClientPrefs.flag(COLLAPSED);
        return collapsed;
    }

    private void toggleCollapsed() {
        // This goes through collapsed() so that the cache is filled before negating; negating a
        // null Boolean would throw.
        collapsed = !collapsed();
        ClientPrefs.setFlag(COLLAPSED, collapsed);
        // The widths and the list header depend on the flag, so the whole layout is rebuilt.
        screen.relayout();
    }

    /** The list width computed by the last {@link #build}. */
    int listWidth() { return listWidth; }

    /** Rebuilds every button and bound for the current tab and screen size. */
    void build() {
        int width = screen.width, height = screen.height;
        // The list width is clamped between 110 and LIST_WIDTH, or is a 12 px rail when collapsed;
        // for example, a width of 600 gives 100 and then 110, 780 gives 130, and 1200 gives 150.
        listWidth = collapsed() ? 12 : Math.min(LIST_WIDTH, Math.max(110, width / 6));
        // listWidth must be set before the top bar is built, because the mode buttons start at
        // listWidth + 6 or later.
        buildTopBar(width);
        if (screen.modes.active()) {
            // An active mode places its own widgets instead of the list, tools and view.
            screen.modes.place();
            // The list, the tool column and the edit panel are not rebuilt while a mode is active;
            // renderMode paints this case.
            return;
        }
        buildList(height);
        column.clear();
        buildTools();
        int columnWidth = column.width(BAR, height);
        // The column has to be placed before placeView, which reads column.left() to find the
        // view's right edge.
        column.place(width, BAR, height, screen::addManaged);
        int viewRight = width - columnWidth;
        screen.edit.build(screen.uiFont(), listWidth + 2, SEARCH_ROW,
                viewRight - 4, height - FOOT - 4, screen::addManaged, screen::blocked);
        screen.tools.place(viewRight, BAR, height,
                viewRight - listWidth);
        placeView();
    }

    /** Re-sizes the 3D view to the space between the list and the tool column. */
    void placeView() {
        int viewRight = column.left();
        screen.view.setArea(listWidth, BAR, Math.max(20, viewRight - listWidth), screen.height - BAR);
    }

    /** The top bar: the two page tabs on the left, close/help/refresh pinned right. */
    private void buildTopBar(int width) {
        int x = 3;
        x = tab(ManagerScreen.Tab.WORLD, "gui.sable_drydock.manager.tab.world", x);
        x = tab(ManagerScreen.Tab.SCHEMATICS, "gui.sable_drydock.manager.tab.schematics", x);
        x = screen.modes.buildButtons(x + 4, screen::addManaged, screen::blocked);
        if (screen.modes.active()) {
            // While a mode is active only the close button joins the mode buttons.
            iconButton(Icon.CLOSE, "gui.sable_drydock.manager.close", screen::onClose, width - 3);
            titleX = x;
            titleRight = x;
            return;
        }
        // The bar's tool buttons begin past the list's right edge, so they sit over the view
        // rather than over the list.
        x = Math.max(x + 8, listWidth + 6);
        x = mode("scale_mass", screen.edit::shown, screen.parts::needsEditable,
                () -> screen.setEditMode(screen.edit.shown() ? null : EditPanel.Mode.SCALE), x);
        x = screen.tools.buildButtons(x + 4, 1, BAR - 2, screen.uiFont(),
                screen::addManaged, screen::blocked);
        int right = width - 3;
        // Each right-anchored button returns right - BAR; for example, with width 400, close spans
        // 383–397, help 367–381 and refresh 351–365, which leaves titleRight at 341.
        right = iconButton(Icon.CLOSE, "gui.sable_drydock.manager.close", screen::onClose, right);
        right = labelButton(Component.literal("?"), "gui.sable_drydock.manager.help", CameraHint::showAgain, right);
        right = iconButton(Icon.REFRESH, "gui.sable_drydock.manager.refresh", screen::refresh, right);
        titleX = x + 8;
        titleRight = right - 8;
    }

    /** A window-page tab: grows to its label, lights up while it is the open page. */
    private int tab(ManagerScreen.Tab tab, String key, int x) {
        Component label = Component.translatable(key);
        int tabWidth = screen.uiFont().width(label) + 12;
        FlatButton button = new FlatButton(() -> label, () -> screen.switchTab(tab), screen::blocked)
                .selected(() -> screen.tab == tab && !screen.modes.active());
        button.setRectangle(tabWidth, BAR - 2, x, 1);
        screen.addManaged(button);
        return x + tabWidth + 2;
    }

    /** A ghost-styled mode toggle sized to its label, selected while the mode is on. */
    private int mode(String name, BooleanSupplier on, Supplier<Component> blocker, Runnable run, int x) {
        Component label = Component.translatable("gui.sable_drydock.manager.mode." + name);
        int modeWidth = screen.uiFont().width(label) + 12;
        String key = "gui.sable_drydock.manager.tool." + name;
        FlatButton button = new FlatButton(() -> label, run, screen::blocked)
                .style(FlatButton.Style.GHOST)
                .selected(on)
                .blocker(blocker)
                .tooltip(() -> Component.translatable(key).withColor(0xE3E6EA).append("\n")
                        .append(Component.translatable(key + ".tooltip").withColor(0x9BA2AC)));
        button.setRectangle(modeWidth, BAR - 2, x, 1);
        screen.addManaged(button);
        return x + modeWidth + 2;
    }

    /** Right-anchored ghost icon button; returns the next free right edge. */
    private int iconButton(Icon icon, String key, Runnable run, int right) {
        FlatButton button = FlatButton.icon(icon, run, screen::blocked)
                .style(FlatButton.Style.GHOST)
                .tooltip(() -> Component.translatable(key));
        // This is a square of BAR - 2 = 14 px whose right edge is at `right`; the caller's next
        // edge is 16 px further left, leaving a 2 px gap.
        button.setRectangle(BAR - 2, BAR - 2, right - (BAR - 2), 1);
        screen.addManaged(button);
        return right - BAR;
    }

    /** Like {@link #iconButton}, but a text glyph for symbols the icon set does not carry. */
    private int labelButton(Component label, String key, Runnable run, int right) {
        FlatButton button = new FlatButton(() -> label, run, screen::blocked)
                .style(FlatButton.Style.GHOST)
                .tooltip(() -> Component.translatable(key));
        button.setRectangle(BAR - 2, BAR - 2, right - (BAR - 2), 1);
        screen.addManaged(button);
        return right - BAR;
    }

    /**
     * The name list and its header: the collapse chevron, the world tab's sort button,
     * the check-all toggle and the search field.
     */
    private void buildList(int height) {
        FlatButton collapse = new FlatButton(() -> Component.literal(collapsed() ? "»" : "«"),
                this::toggleCollapsed, screen::blocked).style(FlatButton.Style.GHOST)
                .tooltip(() -> Component.translatable(KEY + (collapsed() ? "list.expand" : "list.collapse")));
        if (collapsed()) {
            // When collapsed, only the chevron remains, in the 12 px rail, and the list area is
            // zeroed so that no rows draw or take input.
            collapse.setRectangle(10, 14, 1, SEARCH_ROW);
            screen.addManaged(collapse);
            screen.rows.list.setArea(0, 0, 0, 0);
            // The title and the bottom divider are skipped while collapsed, so this value is never
            // drawn against.
            listBottom = height;
            return;
        }
        int left = 3;
        int right = listWidth - 3;
        int y = SEARCH_ROW + 1;
        collapse.setRectangle(BAR - 2, 13, right - (BAR - 2), y);
        screen.addManaged(collapse);
        int sortWidth = 0;
        if (screen.tab == ManagerScreen.Tab.WORLD) {
            Component sortLabel = Component.translatable(KEY + "sort.short."
                    + screen.sort.name().toLowerCase(java.util.Locale.ROOT));
            sortWidth = screen.uiFont().width(sortLabel) + 10;
            // The sort button sits directly left of the collapse chevron.
            int sortX = right - BAR - sortWidth;
            FlatButton sort = new FlatButton(() -> sortLabel,
                    () -> screen.sortMenu.toggle(sortX, y + (BAR - 2), screen.uiFont()),
                    screen::blocked).style(FlatButton.Style.GHOST)
                    .tooltip(() -> Component.translatable("gui.sable_drydock.manager.sort",
                            Component.translatable(KEY + "sort."
                                    + screen.sort.name().toLowerCase(java.util.Locale.ROOT))));
            sort.setRectangle(sortWidth, 13, sortX, y);
            screen.addManaged(sort);
            // These extra 2 px are the gap that the check-all and search offsets below count on.
            sortWidth += 2;
            screen.rows.buildSortMenu();
        }
        // Check-all toggle, sized for its longer label so it does not shift when it flips.
        int allWidth = screen.uiFont().width(Component.translatable(KEY + "check_none")) + 8;
        FlatButton all = new FlatButton(() -> Component.translatable(
                screen.rows.checkedHere().isEmpty() ? KEY + "check_all" : KEY + "check_none"),
                screen.rows::toggleAllChecked, screen::blocked)
                .style(FlatButton.Style.GHOST)
                .tooltip(() -> Component.translatable(KEY + "check_all.tooltip"));
        // The check-all button sits left of the sort button, or left of the chevron on the
        // schematics tab, where sortWidth stays 0.
        all.setRectangle(allWidth, 13, right - BAR - sortWidth - allWidth, y);
        screen.addManaged(all);
        FlatField search = new FlatField(screen.uiFont(), Component.translatable(KEY + "search"));
        // The search field fills whatever the header leaves over, ending 5 px left of the
        // check-all button; for example, with right 147, no sort button and allWidth 40, the
        // check-all sits at 91 and the field runs from 6 to 86.
        search.place(left + 3, y + 3, right - BAR - sortWidth - allWidth - 2 - left - 6, 9);
        // The text survives rebuilds because it lives on the screen, not on the field.
        search.setValue(screen.searchText);
        // Every edit stores the text and refilters the rows immediately.
        search.setResponder(text -> {
            screen.searchText = text;
            screen.rows.rebuildRows();
        });
        screen.addManaged(search);
        // The screen keeps a reference only to the field from the latest build.
        screen.search = search;
        listBottom = height - FOOT;
        // This resolves to 18 + 12 + 6 = 36 and must match the header divider drawn at 35 in
        // renderFrame.
        int listTop = SEARCH_ROW + 12 + 6;
        // The width stops one short of listWidth so that rows do not cover the divider at
        // listWidth - 1.
        screen.rows.list.setArea(0, listTop, listWidth - 1, listBottom - listTop);
    }

    /** Fills the tool column with its groups of view, visibility and dock tools. */
    private void buildTools() {
        ManagerScreen s = screen;
        ToolColumn c = column;
        final String tool = "gui.sable_drydock.manager.tool.";
        // Every tool action is recorded in the history under its key.
        c.around((key, action) -> () -> s.history.track(key, action));
        c.group();
        // A blocker of () -> null never blocks, and () -> false never shows the tool as selected.
        c.add(Icon.RESET_VIEW, tool + "reset_view", s.view::resetCamera, () -> null, () -> false);
        c.add(Icon.SHOW_GROUP, tool + "show_group", s::toggleShowGroup,
                () -> s.tab == ManagerScreen.Tab.WORLD ? null : Component.translatable(KEY + "world_only"),
                () -> s.showGroup);
        c.add(Icon.BOXES, tool + "boxes", () -> ManagerScreen.showBoxes = !ManagerScreen.showBoxes,
                () -> null, () -> ManagerScreen.showBoxes);
        c.add(Icon.PROJECTIONS, tool + "projections", s.projections::toggle,
                () -> null, s.projections::isOpen);
        c.add(Icon.WELDS, tool + "welds", () -> ManagerScreen.showWelds = !ManagerScreen.showWelds,
                () -> null, () -> ManagerScreen.showWelds);
        c.group();
        c.add(Icon.ONLY_SELECTED, tool + "only_selected", s.parts::showOnlySelected,
                s.parts::needsPartSelection, () -> false);
        c.add(Icon.HIDE_SELECTED, tool + "hide_selected", s.parts::hideSelected,
                s.parts::needsPartSelection, () -> false);
        c.add(Icon.SHOW_ALL, tool + "show_all", () -> s.view.hidden().clear(),
                s.parts::needsHidden, () -> false);
        // The following tools leave any edit mode before they run.
        c.before(() -> s.setEditMode(null));
        s.assembly.tools(c);
        c.group();
        c.add(Icon.ORIGIN, tool + "origin", s.dock::makeOrigin, s.dock::originBlocker, () -> false);
        // Clearing the hook here stops the tools that follow from leaving edit mode.
        c.before(null);
        c.add(Icon.SAVE_SCHEMATIC, tool + "save_schematic", s.rowActions::openSaveSchematic,
                s.rowActions::needsWorldSelection, () -> false);
        c.add(Icon.CLEAR_DOCK, tool + "clear_scene", s.dock::clearDock, s.dock::clearBlocker, () -> false)
                .style(FlatButton.Style.DANGER);
    }

    /**
     * Base chrome: the frame's dark panels and divider lines plus the tool column's
     * tray. Text goes on top via {@link #renderTitle}.
     */
    void renderFrame(GuiGraphics graphics) {
        int width = screen.width, height = screen.height;
        // The order matters: the full background first, then the bar and list panels, then the
        // one-pixel divider lines over them.
        graphics.fill(0, 0, width, height, -15724010);
        graphics.fill(0, 0, width, BAR, -15197408);
        graphics.fill(0, BAR - 1, width, BAR, -13946824);
        graphics.fill(0, BAR, listWidth, height, -15197408);
        graphics.fill(listWidth - 1, BAR, listWidth, height, -13946824);
        if (!collapsed()) {
            graphics.fill(0, SEARCH_ROW + 12 + 5, listWidth - 1, SEARCH_ROW + 12 + 6, -13946824);
            graphics.fill(0, listBottom, listWidth - 1, listBottom + 1, -13946824);
        }
        column.render(graphics, width);
    }

    /** The list's title below the rows and the selection's subtitle in the top bar. */
    void renderTitle(GuiGraphics graphics, @Nullable Component subtitle) {
        Font font = screen.uiFont();
        // A collapsed rail has no room for the title.
        if (!collapsed()) {
            Theme.clipped(graphics, font, Component.translatable("gui.sable_drydock.manager.title"),
                    4, listBottom + 2, listWidth - 8, -10261900);
        }
        // In a mode, buildTopBar sets titleX equal to titleRight, so no subtitle is drawn there.
        int titleRight = this.titleRight;
        int x = titleX;
        if (subtitle != null && x < titleRight)
            Theme.clipped(graphics, font, subtitle, x, 4, titleRight - x, -6577492);
    }

    /**
     * Draws the readout strip along the view's bottom edge, stopping before an item
     * that would not fit.
     */
    void renderReadout(GuiGraphics graphics, List<Component> items) {
        if (items.isEmpty())
            return;
        SceneView view = screen.view;
        Font font = screen.uiFont();
        int stripTop = view.y() + view.height() - READOUT;
        int right = view.x() + view.width();
        graphics.fill(view.x(), stripTop, right, stripTop + READOUT, Theme.fade(-15197408, 0.92f));
        graphics.fill(view.x(), stripTop, right, stripTop + 1, -13946824);
        int x = view.x() + 6;
        for (Component item : items) {
            int width = font.width(item);
            // An item is drawn if its first min(width, 40) px fit before right - 4, and is clipped
            // from there; for example, with right 500, an item at x 440 is drawn clipped to 56 px,
            // while one at x 470 ends the strip.
            if (x + Math.min(width, 40) > right - 4)
                break;
            Theme.clipped(graphics, font, item, x, stripTop + 2, right - 4 - x, -6577492);
            x += width + 14;
        }
    }

    /** Paints the view, its widgets, and every floating layer for this pass. */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (screen.modes.active()) {
            renderMode(graphics, mouseX, mouseY, partialTick);
            return;
        }
        boolean modal = screen.prompt != null;
        boolean menus = modal || screen.sortMenu.isOpen() || screen.rowMenu.isOpen();
        // The tool panel is closed whenever the edit panel is shown, so the two never appear
        // together.
        if (screen.edit.shown())
            screen.tools.close();
        // The view is re-fitted every frame to the column's current left edge.
        placeView();
        // Camera controls only take input while nothing else holds it.
        screen.controls.frame(screen.view,
                !menus && !(screen.getFocused() instanceof FlatField) && !screen.tools.hasTextFocus(),
                mouseX, mouseY);
        // While looking around, the cursor is held where the drag started.
        boolean looking = screen.controls.looking();
        if (looking) {
            // From here on every hit test in this pass uses the held drag-start position, not the
            // real cursor.
            mouseX = screen.controls.heldMouseX();
            mouseY = screen.controls.heldMouseY();
        }
        // A cursor of -1 keeps widgets from hovering or reacting while a menu, a prompt or a
        // camera drag holds the input.
        int widgetMouseX = !menus && !looking ? mouseX : -1;
        int widgetMouseY = !menus && !looking ? mouseY : -1;
        screen.renderBackground(graphics, widgetMouseX, widgetMouseY, partialTick);
        renderTitle(graphics, subtitle());
        Scene scene = screen.view.scene();
        SceneBody edited = screen.view.body(screen.edit.subLevel());
        // The first edit target is the primary one; the rest are edited alongside it.
        List<UUID> editTargets = screen.parts.editTargets();
        screen.edit.setOthers(editTargets.size() > 1 ? editTargets.subList(1, editTargets.size()) : List.of(),
                screen.parts.wholeGroupChosen(editTargets));
        screen.parts.previewSizes(scene, editTargets);
        screen.view.setShowBoxes(ManagerScreen.showBoxes);
        screen.view.setFreeTurn(true);
        screen.view.setShowWelds(ManagerScreen.showWelds);
        boolean overPanel = screen.edit.contains(mouseX, mouseY)
                || screen.tools.contains(mouseX, mouseY);
        // Weld hover is only sampled when the cursor is free and not over a panel.
        Scene.Weld hot = !menus && !overPanel && !looking ? screen.view.weldAt(mouseX, mouseY) : null;
        // Weld mode keeps its selected weld highlighted when nothing is hovered.
        screen.view.setHoveredWeld(hot == null && screen.edit.mode() == EditPanel.Mode.WELD
                ? screen.assembly.selectedWeld() : hot);
        screen.view.setLoosened(screen.assembly::isLoosened);
        screen.view.render(graphics, emptyText());
        screen.controls.render(graphics, screen.uiFont(), screen.view);
        screen.parts.renderBox(graphics);
        screen.edit.renderGizmo(screen.view, edited, mouseX, mouseY,
                !menus && !screen.edit.contains(mouseX, mouseY));
        screen.tools.renderScene(graphics, mouseX, mouseY, !menus && !overPanel && !looking);
        // Weld mode shows the assembly's readout, every other mode the parts summary.
        renderReadout(graphics,
                screen.edit.mode() == EditPanel.Mode.WELD
                        ? screen.assembly.readout() : screen.parts.summary());
        int viewRight = screen.view.x() + screen.view.width();
        screen.cameraHint.render(graphics, screen.uiFont(),
                viewRight - 6, screen.view.y() + screen.view.height() - READOUT - 6,
                screen.view.width() - 160, screen.view.height() - 60,
                menus ? -1 : mouseX, menus ? -1 : mouseY);
        screen.edit.renderPanel(graphics, screen.uiFont());
        screen.tools.renderPanel(graphics, widgetMouseX, widgetMouseY, partialTick);
        // A menu target only lives while its menu or prompt is open.
        if (!screen.rowMenu.isOpen() && screen.prompt == null)
            screen.rowActions.menuTarget = null;
        screen.rows.followSelection();
        screen.rows.list.render(graphics, screen.uiFont(), widgetMouseX, widgetMouseY,
                activeRow(), java.util.Set.copyOf(screen.view.selected()));
        // Widgets are painted after the view, so they sit on top of it.
        for (var child : screen.children()) {
            if (child instanceof Renderable renderable)
                renderable.render(graphics, widgetMouseX, widgetMouseY, partialTick);
        }
        int center = screen.view.x() + screen.view.width() / 2;
        screen.feedback.render(graphics, screen.uiFont(), center, screen.view.y() + 4,
                screen.view.width() - 40, !menus && screen.feedback.contains(mouseX, mouseY));
        // Notices stack below the feedback messages.
        screen.notices.render(graphics, screen.uiFont(), center,
                screen.view.y() + 6 + screen.feedback.height(),
                screen.view.width() - 40);
        screen.preview.render(graphics, screen.uiFont(), mouseX, mouseY,
                !menus && !looking && !screen.rows.listDragging);
        screen.projections.render(graphics, screen.uiFont(), mouseX, mouseY);
        // Menus and the dragged row paint above everything else.
        screen.sortMenu.render(graphics, screen.uiFont(), mouseX, mouseY);
        screen.rowMenu.render(graphics, screen.uiFont(), mouseX, mouseY);
        screen.rows.renderDraggedRow(graphics, mouseX, mouseY);
        // Tooltips only while no menu or prompt is open and the camera is not being dragged.
        if (!menus && !looking) {
            for (FlatButton button : buttons())
                if (button.visible && button.isMouseOver(widgetMouseX, widgetMouseY))
                    screen.tooltip.show(button.tooltipText());
            if (hot != null)
                screen.tooltip.show(Component.translatable("gui.sable_drydock.manager.weld.marker",
                        screen.parts.partName(hot.a()), screen.parts.partName(hot.b())));
            Component fieldTip = screen.edit.fieldTooltip();
            if (fieldTip != null)
                screen.tooltip.show(fieldTip);
        }
        // The prompt is painted last, above the menus and tooltips.
        if (screen.prompt != null)
            screen.prompt.render(graphics, screen.uiFont(), mouseX, mouseY, partialTick, screen.width, screen.height);
    }

    /**
     * Paints an active mode: the background and top bar, the mode itself, the widgets,
     * their tooltips and the notices. While the mode is looking around, widgets get no
     * cursor and tooltips are cleared.
     */
    private void renderMode(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int width = screen.width;
        graphics.fill(0, 0, width, screen.height, -15724010);
        graphics.fill(0, 0, width, BAR, -15197408);
        graphics.fill(0, BAR - 1, width, BAR, -13946824);
        boolean looking = screen.modes.looking();
        screen.modes.render(graphics, mouseX, mouseY, partialTick);
        int widgetMouseX = looking ? -1 : mouseX;
        int widgetMouseY = looking ? -1 : mouseY;
        for (var child : screen.children()) {
            if (child instanceof Renderable renderable)
                renderable.render(graphics, widgetMouseX, widgetMouseY, partialTick);
        }
        if (looking) {
            // While looking around, tooltips are cleared rather than left over from the previous
            // frame.
            screen.tooltip.clear();
            return;
        }
        for (FlatButton button : buttons())
            if (button.visible && button.isMouseOver(widgetMouseX, widgetMouseY))
                screen.tooltip.show(button.tooltipText());
        // Notices sit centred just below the bar.
        screen.notices.render(graphics, screen.uiFont(), width / 2, BAR + 6, width - 40);
    }

    /** The screen's current buttons, taken from its widget list. */
    List<FlatButton> buttons() {
        // A new list is built on each call from the screen's current children.
        List<FlatButton> buttons = new java.util.ArrayList<>();
        for (var child : screen.children())
            if (child instanceof FlatButton button)
                buttons.add(button);
        return buttons;
    }

    /** The text shown in an empty or loading view, or nothing. */
    @Nullable
    Component emptyText() {
        // Loading takes precedence over a scene problem, which in turn takes precedence over the
        // hints.
        if (screen.scenes.loadingScene || screen.dock.stagingCount > 0)
            return Component.translatable("gui.sable_drydock.manager.loading");
        if (screen.scenes.sceneProblem != null)
            return screen.scenes.sceneProblem;
        // Without a selection, weld mode hints only while nothing is staged in the dock.
        if (screen.selection == null && screen.edit.mode() == EditPanel.Mode.WELD) {
            return screen.dock.staged.isEmpty()
                    ? Component.translatable("gui.sable_drydock.manager.dock.empty_hint") : null;
        }
        return screen.selection == null
                ? Component.translatable(screen.tab == ManagerScreen.Tab.WORLD
                        ? "gui.sable_drydock.manager.select_hint" : "gui.sable_drydock.manager.select_file_hint")
                : null;
    }

    /** The selection's title, or nothing when there is none. */
    @Nullable
    Component subtitle() {
        if (screen.selection == null)
            return null;
        return switch (screen.selection.kind()) {
            case FILE -> Component.literal(screen.selection.file().name());
            case ENTRY -> {
                ManagerListPayload.Entry entry = screen.find(screen.selection.id());
                // If the entry is no longer listed, the subtitle is left out.
                yield entry == null ? null : Component.literal(entry.name());
            }
            case GROUP -> {
                // The count includes the anchor entry itself.
                long members = screen.entries.stream()
                        .filter(candidate -> candidate.group() == screen.selection.group()).count();
                ManagerListPayload.Entry anchor = screen.find(screen.selection.id());
                yield Component.translatable("gui.sable_drydock.manager.group_title",
                        anchor == null ? "?" : anchor.name(), members);
            }
        };
    }

    /** The row to mark as active: the marked file, the view's highlight, or the selection. */
    @Nullable
    private Object activeRow() {
        // The precedence is the marked file, then the view's highlight if it is still listed, then
        // the selection; the result is a path, a UUID or a selection key, hence Object.
        if (screen.markedFile != null)
            return screen.markedFile.path();
        UUID highlighted = screen.view.highlighted();
        if (highlighted != null && screen.find(highlighted) != null)
            return highlighted;
        return screen.selection == null ? null : screen.selection.key();
    }
}
