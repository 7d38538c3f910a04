/*
 * Holds an ordered list of children and applies, one level down, the same routing DrydockUi uses.
 * A visible modal child takes clicks, scrolls, keys and characters; otherwise clicks and scrolls
 * go top to bottom, and keys and characters go only to children with text focus. The last-clicked
 * child is kept as pressed so drag and release follow it. The UI reference is stored so children
 * added later are attached to the same UI as earlier ones.
 */
package com.mivitix.sabledrydock.api.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A z-ordered container of widgets sharing input routing and modal capture. */
final class WidgetGroup {
    /**
     * List order is z-order, with the last child topmost.
     */
    private final List<DrydockWidget> children = new ArrayList<>();
    @Nullable
    private DrydockUi ui;
    @Nullable
    private DrydockWidget pressed;

    void attach(@Nullable DrydockUi ui) {
        this.ui = ui;
        // Passes the UI on to every current child, including null on detach.
        for (DrydockWidget child : children) child.attach(ui);
    }

    <T extends DrydockWidget> T add(T child) {
        // A child that is already present is ignored and keeps its z position.
        if (!children.contains(child)) {
            children.add(child);
            child.attach(ui);
        }
        return child;
    }

    void remove(DrydockWidget child) {
        // Only a child that was present is blurred and detached, and clearing pressed stops later
        // events from reaching it.
        if (children.remove(child)) {
            child.blur();
            child.attach(null);
            if (pressed == child) pressed = null;
        }
    }

    void clear() {
        // Iterates a copy because remove changes the live list.
        for (DrydockWidget child : List.copyOf(children)) remove(child);
    }

    List<DrydockWidget> children() {
        // Returns the live list; changes made through it skip the attach and blur that add and
        // remove perform.
        return children;
    }

    @Nullable
    private DrydockWidget modal() {
        // The topmost visible modal child wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            DrydockWidget child = children.get(i);
            if (child.isVisible() && child.isModal()) return child;
        }
        return null;
    }

    boolean isModal() {
        return modal() != null;
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DrydockWidget modal = modal();
        for (DrydockWidget child : children) {
            if (!child.isVisible()) continue;
            boolean hover = modal == null || modal == child;
            // Children behind a modal get -1, -1, so they show no hover state.
            child.render(graphics, hover ? mouseX : -1, hover ? mouseY : -1, partialTick);
        }
    }

    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        for (DrydockWidget child : children) {
            if (child.isVisible()) child.renderOverlay(graphics, mouseX, mouseY);
        }
    }

    @Nullable
    Component tooltipAt(double mouseX, double mouseY) {
        // No tooltips while a child is modal. An empty tooltip still ends the search here, and
        // DrydockUi then drops it and looks at widgets under the window.
        if (modal() != null) return null;
        for (int i = children.size() - 1; i >= 0; i--) {
            DrydockWidget child = children.get(i);
            Component tip = child.isVisible() ? child.tooltipAt(mouseX, mouseY) : null;
            if (tip != null) return tip;
        }
        return null;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        DrydockWidget modal = modal();
        if (modal != null) {
            // The modal gets the click whatever it returns, and the click is always handled.
            modal.mouseClicked(mouseX, mouseY, button);
            pressed = modal;
            return true;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            DrydockWidget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && child.mouseClicked(mouseX, mouseY, button)) {
                pressed = child;
                // The other children are blurred so focus moves away from them.
                for (DrydockWidget other : children) {
                    if (other != child) other.blur();
                }
                return true;
            }
        }
        // A click that no child took blurs every child.
        blur();
        return false;
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        DrydockWidget target = pressed;
        return target != null && target.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        DrydockWidget target = pressed;
        // Cleared before the call, so the next click starts fresh even if the child throws.
        pressed = null;
        return target != null && target.mouseReleased(mouseX, mouseY, button);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        DrydockWidget modal = modal();
        if (modal != null) {
            return modal.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            DrydockWidget child = children.get(i);
            if (child.isVisible() && child.isEnabled() && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    boolean keyPressed(int key, int scanCode, int modifiers) {
        DrydockWidget modal = modal();
        if (modal != null) {
            modal.keyPressed(key, scanCode, modifiers);
            return true;
        }
        // Unlike DrydockUi, there is no second pass, so a child without text focus never sees a
        // key here.
        for (DrydockWidget child : children) {
            if (child.isVisible() && child.hasTextFocus() && child.keyPressed(key, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    boolean charTyped(char character, int modifiers) {
        DrydockWidget modal = modal();
        if (modal != null) {
            modal.charTyped(character, modifiers);
            return true;
        }
        for (DrydockWidget child : children) {
            if (child.isVisible() && child.hasTextFocus() && child.charTyped(character, modifiers)) {
                return true;
            }
        }
        return false;
    }

    boolean hasTextFocus() {
        for (DrydockWidget child : children) {
            // Only text focus counts here; a modal child is reported through isModal instead.
            if (child.isVisible() && child.hasTextFocus()) return true;
        }
        return false;
    }

    void blur() {
        for (DrydockWidget child : children) child.blur();
    }

    void tick() {
        // Every child ticks, hidden ones included.
        for (DrydockWidget child : children) child.tick();
    }
}
