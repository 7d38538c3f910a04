package com.mivitix.sabledrydock.client.manager;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Routes raw mouse, scroll, and key input to the manager screen's pieces in priority
 * order: the active mode first, then an open prompt, then menus, panels and the 3D view.
 * One file so the whole routing order reads top to bottom.
 */
final class ManagerInput {

    private final ManagerScreen screen;

    ManagerInput(ManagerScreen screen) {
        this.screen = screen;
    }

    boolean clicked(double mx, double my, int button) {
        // an active mode takes every click
        if (this.screen.modes.active()) {
            return this.screen.modes.clicked(mx, my, button);
        }
        // an open prompt owns all input
        if (this.screen.prompt != null) {
            this.screen.prompt.mouseClicked(mx, my, button);
            return true;
        }
        // During look mode clicks are swallowed so they cannot select or move anything.
        if (this.screen.controls.looking()) {
            return true;
        }
        // open dropdowns float above everything
        if (this.screen.rowMenu.mouseClicked(mx, my) || this.screen.sortMenu.mouseClicked(mx, my)) {
            return true;
        }
        // The edit panel is drawn over the camera hint, so a press on the panel is not the hint's.
        if (this.screen.feedback.mouseClicked(mx, my, button)
                || !this.screen.edit.contains(mx, my) && this.screen.cameraHint.mouseClicked(mx, my, button)) {
            return true;
        }
        // a press on the projections opens a history step that the release closes
        if (this.screen.projections.contains(mx, my)) {
            // This runs before the projections handle the press, so the state it captures is from
            // before any point moves.
            this.screen.history.begin("gui.sable_drydock.manager.history.point");
        }
        if (this.screen.projections.mouseClicked(mx, my, button)) {
            // Dropping focus turns the typing guard off again, so the shortcuts in keyPressed work
            // after this click.
            this.screen.setFocused(null);
            return true;
        }
        if (this.screen.tools.mouseClicked(mx, my, button)) {
            this.screen.setFocused(null);
            return true;
        }
        if (this.screen.widgetsClicked(mx, my, button)) {
            return true;
        }
        // Any press that reaches this point also takes focus from text fields.
        this.screen.setFocused(null);
        if (button == 0 && this.screen.edit.startMove(mx, my)) {
            return true;
        }
        // right-click in the list opens the row menu
        if (button == 1 && this.screen.rows.list.contains(mx, my)) {
            this.screen.rowActions.openMenu(mx, my);
            return true;
        }
        // left press in the list: remember it, the release decides between click and drag
        if (button == 0 && this.screen.rows.list.contains(mx, my)) {
            this.screen.rows.listPressed = true;
            this.screen.rows.listPressX = mx;
            this.screen.rows.listPressY = my;
            this.screen.rows.listDragRow = this.screen.rows.list.rowAt(mx, my);
            this.screen.rows.listDragging = false;
            return true;
        }
        // a press on the edit panel or the tools must not fall through to the view
        if (this.screen.edit.contains(mx, my) || this.screen.tools.contains(mx, my)) {
            return true;
        }
        if (this.screen.view.contains(mx, my)) {
            // one history step for whatever the view press turns out to be
            this.screen.history.begin("gui.sable_drydock.manager.history.view");
            if (button == 0 && this.screen.edit.mouseClicked(this.screen.view, this.screen.view.body(this.screen.edit.subLevel()), mx, my)) {
                return true;
            }
            // Ctrl or Shift with the left button starts a box selection
            this.screen.parts.boxing = button == 0 && (Screen.hasControlDown() || Screen.hasShiftDown());
            // Both box corners start at the press point, so a box that never moves covers nothing.
            this.screen.parts.boxFromX = mx;
            this.screen.parts.boxFromY = my;
            this.screen.parts.boxToX = mx;
            this.screen.parts.boxToY = my;
            this.screen.draggingView = true;
            this.screen.pressX = mx;
            this.screen.pressY = my;
            // Reset on every press. dragged() sets it once the pointer travels far enough, and it
            // stays set until the next press.
            this.screen.pressMoved = false;
            return true;
        }
        return false;
    }

    boolean released(double mx, double my, int button) {
        if (this.screen.modes.active()) {
            return this.screen.modes.released(mx, my, button);
        }
        if (this.screen.projections.mouseReleased()) {
            // Closes the step opened by the press on the projections.
            this.screen.history.end();
            return true;
        }
        if (this.screen.edit.endMove()) {
            return true;
        }
        if (this.screen.tools.mouseReleased(mx, my, button)) {
            return true;
        }
        if (this.screen.rows.listPressed && button == 0) {
            this.screen.rows.listPressed = false;
            var row = this.screen.rows.listDragRow;
            this.screen.rows.listDragRow = null;
            if (!this.screen.rows.listDragging) {
                // The click is replayed at the press position, not the release position. The row
                // under the press gets it even if the pointer drifted.
                this.screen.rows.list.mouseClicked(this.screen.rows.listPressX, this.screen.rows.listPressY);
            } else if (row != null && this.screen.prompt == null
                    && this.screen.view.contains(mx, my)) {
                // Dropping needs an actual drag, a carried row, no prompt, and a release inside
                // the view.
                this.screen.dock.dropIntoView(row);
            }
            // a drag released outside the view drops nothing
            this.screen.rows.listDragging = false;
            return true;
        }
        this.screen.edit.endDrag();
        // a box drag selects, a press that did not move is a click on the view
        if (this.screen.parts.boxing && this.screen.pressMoved) {
            if (this.screen.prompt == null) {
                // An open prompt still ends the box, but it selects nothing.
                this.screen.parts.selectInBox();
            }
        } else if (this.screen.draggingView && !this.screen.pressMoved && button == 0
                && this.screen.prompt == null && !this.screen.tools.viewClicked(mx, my)) {
            this.screen.parts.onViewClicked(mx, my);
        }
        this.screen.parts.boxing = false;
        this.screen.draggingView = false;
        // whatever the press was, the release ends its history mark
        this.screen.history.end();
        return this.screen.widgetsReleased(mx, my, button);
    }

    boolean dragged(double mx, double my, int button, double dx, double dy) {
        if (this.screen.modes.active()) {
            return this.screen.modes.dragged(mx, my, button, dx, dy);
        }
        if (this.screen.projections.mouseDragged(mx, my)) {
            return true;
        }
        if (this.screen.edit.move(mx, my)) {
            return true;
        }
        if (this.screen.tools.mouseDragged(mx, my, button, dx, dy)) {
            return true;
        }
        // pressing on a row and dragging past a few pixels carries it
        if (this.screen.rows.listPressed) {
            if (!this.screen.rows.listDragging && this.screen.rows.draggable(this.screen.rows.listDragRow)
                    && Math.abs(mx - this.screen.rows.listPressX) + Math.abs(my - this.screen.rows.listPressY) > 5) {
                this.screen.rows.listDragging = true;
            }
            // A list press takes every drag even below the threshold, so the view never rotates
            // from a press that began in the list.
            return true;
        }
        if (this.screen.prompt == null && this.screen.edit.mouseDragged(this.screen.view,
                this.screen.view.body(this.screen.edit.subLevel()), mx, my)) {
            return true;
        }
        if (this.screen.draggingView && this.screen.prompt == null) {
            // The threshold is Manhattan distance, so 2 right and 2 down is 4 and counts as moved.
            // A smaller wobble still releases as a click.
            if (Math.abs(mx - this.screen.pressX) + Math.abs(my - this.screen.pressY) > 3) {
                this.screen.pressMoved = true;
            }
            if (this.screen.parts.boxing) {
                this.screen.parts.boxToX = mx;
                this.screen.parts.boxToY = my;
            } else if (button == 0) {
                // The left button rotates. Any other button pans.
                this.screen.view.rotate(dx, dy);
            } else {
                this.screen.view.pan(dx, dy);
            }
            return true;
        }
        return this.screen.widgetsDragged(mx, my, button, dx, dy);
    }

    boolean scrolled(double mx, double my, double sx, double sy) {
        if (this.screen.modes.active()) {
            return this.screen.modes.scrolled(mx, my, sx, sy);
        }
        // a prompt is up: scrolling is swallowed
        if (this.screen.prompt != null) {
            return true;
        }
        if (this.screen.projections.mouseScrolled(mx, my, sy)) {
            return true;
        }
        if (this.screen.tools.mouseScrolled(mx, my, sx, sy)) {
            return true;
        }
        // The list is checked before the view, so scrolling over it never zooms.
        if (this.screen.rows.list.contains(mx, my)) {
            this.screen.rows.list.scrollBy(sy);
            return true;
        }
        if (this.screen.controls.scrolled(this.screen.view, sy, mx, my)) {
            return true;
        }
        if (this.screen.view.contains(mx, my)) {
            this.screen.view.zoom(sy);
            return true;
        }
        return this.screen.widgetsScrolled(mx, my, sx, sy);
    }

    boolean keyPressed(int key, int scan, int mods) {
        // an active mode takes every key
        if (this.screen.modes.active()) {
            return this.screen.modes.keyPressed(key, scan, mods);
        }
        // an open prompt swallows keys too, and closes once it handles one
        if (this.screen.prompt != null) {
            if (this.screen.prompt.keyPressed(key, scan, mods)) {
                // The prompt is dropped only when it reports the key handled. Other keys are
                // swallowed and leave it open.
                this.screen.prompt = null;
            }
            return true;
        }
        if (this.screen.controls.consumes(key)) {
            return true;
        }
        // while a text field or a tool filter is focused, the shortcuts below stay off
        var typing = this.screen.getFocused() instanceof FlatField || this.screen.tools.hasTextFocus();
        // bare X toggles the projections
        if (!typing && key == GLFW.GLFW_KEY_X && !Screen.hasControlDown()) {
            this.screen.projections.toggle();
            return true;
        }
        // Ctrl+Z undoes, Ctrl+Y or Ctrl+Shift+Z redoes
        if (!typing && Screen.hasControlDown() && (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Y)) {
            // Shift turns Ctrl+Z into redo.
            if (key == GLFW.GLFW_KEY_Y || Screen.hasShiftDown()) {
                this.screen.history.redo();
            } else {
                this.screen.history.undo();
            }
            return true;
        }
        // This checks only for a focused FlatField, not the tools' filter focus, so the tools
        // still receive keys while their filter is being typed into.
        if (!(this.screen.getFocused() instanceof FlatField) && this.screen.tools.keyPressed(key, scan, mods)) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && (this.screen.sortMenu.isOpen() || this.screen.rowMenu.isOpen())) {
            this.screen.sortMenu.close();
            this.screen.rowMenu.close();
            return true;
        }
        // Enter in the edit panel applies it
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && this.screen.edit.owns(this.screen.getFocused())) {
            this.screen.edit.apply();
            return true;
        }
        // assembly keys work in WELD mode only, and yield to a focused text field
        if (this.screen.edit.mode() == EditPanel.Mode.WELD && !(this.screen.getFocused() instanceof FlatField)) {
            // The lambda cannot assign a local, so the result goes out through a one-element
            // array.
            var handled = new boolean[1];
            // whatever the key changes becomes one history step
            this.screen.history.track("gui.sable_drydock.manager.history.key",
                    () -> handled[0] = this.screen.assembly.keyPressed(key));
            if (handled[0]) {
                return true;
            }
        }
        return this.screen.widgetsKeyPressed(key, scan, mods);
    }

    boolean charTyped(char c, int mods) {
        if (this.screen.modes.active()) {
            return this.screen.modes.charTyped(c, mods);
        }
        // an open prompt owns the whole keyboard
        if (this.screen.prompt != null) {
            this.screen.prompt.charTyped(c, mods);
            return true;
        }
        // characters only drive a tool when no text field is focused
        if (!(this.screen.getFocused() instanceof FlatField) && this.screen.tools.charTyped(c, mods)) {
            return true;
        }
        return this.screen.widgetsCharTyped(c, mods);
    }
}
