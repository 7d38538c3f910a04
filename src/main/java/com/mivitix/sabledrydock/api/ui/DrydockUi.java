/*
 * Owns an ordered list of widgets and routes each frame's drawing and input through it. Drawing
 * walks the list bottom to top, then draws overlays lifted to z 300, then passes at most one
 * tooltip to the sink, then draws the drag label at z 450. For input it first looks for the
 * topmost visible modal widget, which gets the event if present; otherwise clicks and scrolls go
 * top to bottom and keys try widgets with text focus first. A click records the widget as pressed
 * so drag and release reach it even after the pointer leaves its bounds, and release ends any drag
 * begun by beginDrag and offers the payload to a drop target.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.api.DrydockPanelHost;
import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.client.manager.UiFont;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Runs a set of {@link DrydockWidget}s: input routing (a visible modal widget
 * captures everything, otherwise widgets are offered the event topmost first
 * until one takes it), keyboard focus, and the drag/drop session.
 *
 * <p>Drawing is z-ordered by {@link #add} order, later on top. Tooltips are not
 * drawn in-place; the topmost one is handed to the tooltip sink.
 */
public final class DrydockUi {
    /**
     * List order is z-order: index 0 draws first at the bottom, and the last index is topmost and
     * is offered clicks first.
     */
    private final List<DrydockWidget> widgets = new ArrayList<>();
    private final Consumer<Component> tooltipSink;
    /**
     * The widget that took the last click, or the modal that received it. Drag events go only to
     * it, and release clears it; remove also clears it so a detached widget gets no later events.
     */
    @Nullable
    private DrydockWidget pressed;
    /**
     * Non-null means a drag is in progress, which suppresses tooltips and makes the next release
     * try a drop.
     */
    @Nullable
    private Object dragPayload;
    /**
     * Set and cleared together with dragPayload; render draws the ghost only when both are
     * non-null.
     */
    @Nullable
    private Component dragLabel;

    public DrydockUi(Consumer<Component> tooltipSink) {
        // The sink is checked up front so render can call it without a null check.
        this.tooltipSink = Objects.requireNonNull(tooltipSink, "tooltipSink");
    }

    /** Host-wired form: tooltips go to the host. */
    public DrydockUi(DrydockPanelHost host) {
        this(host::showTooltip);
    }

    /**
     * Adding a widget that is already present does nothing and keeps its z position. A new widget
     * goes on top and is attached to this UI, and returning the argument lets a caller create, add
     * and keep it in one expression.
     */
    public <T extends DrydockWidget> T add(T widget) {
        Objects.requireNonNull(widget, "widget");
        if (!widgets.contains(widget)) {
            widgets.add(widget);
            widget.attach(this);
        }
        return widget;
    }

    public void remove(DrydockWidget widget) {
        // Only a widget that was in the list is blurred and detached; removing an unknown widget
        // is a no-op.
        if (widgets.remove(widget)) {
            widget.blur();
            widget.attach(null);
            if (pressed == widget) {
                pressed = null;
            }
        }
    }

    public void clear() {
        // Iterates a copy because remove changes the live list, which would otherwise throw
        // ConcurrentModificationException.
        for (DrydockWidget widget : List.copyOf(widgets)) {
            remove(widget);
        }
    }

    @Nullable
    private DrydockWidget modal() {
        // Scanning from the top means that when several visible widgets are modal, the topmost one
        // wins. Hidden modal widgets are ignored.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            DrydockWidget widget = widgets.get(i);
            if (widget.isVisible() && widget.isModal()) {
                return widget;
            }
        }
        return null;
    }

    // === drag & drop ===

    /** Starts an in-app drag; the ghost label draws until release drops the payload. */
    public void beginDrag(Object payload, Component label) {
        // Replaces any drag already in progress. Only mouseReleased ends the session and clears
        // both fields.
        this.dragPayload = Objects.requireNonNull(payload, "payload");
        this.dragLabel = Objects.requireNonNull(label, "label");
    }

    @Nullable
    public Object dragPayload() {
        return dragPayload;
    }

    // === frame ===

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DrydockWidget modal = modal();
        for (DrydockWidget widget : widgets) {
            if (!widget.isVisible()) continue;
            boolean hover = modal == null || modal == widget; // only the modal sees the pointer
            // Widgets behind a modal get -1, -1, so no hover highlight shows through it.
            widget.render(graphics, hover ? mouseX : -1, hover ? mouseY : -1, partialTick);
        }
        // overlays after all widgets, still under the drag ghost
        graphics.pose().pushPose();
        // Overlays sit 300 above the normal pass so they cover every widget's body. The drag ghost
        // uses 450 so it stays above the overlays.
        graphics.pose().translate(0, 0, 300);
        for (DrydockWidget widget : widgets) {
            if (widget.isVisible()) widget.renderOverlay(graphics, mouseX, mouseY);
        }
        graphics.pose().popPose();
        // Tooltips are skipped while a modal is open or a drag runs. The topmost visible widget
        // with a non-empty tooltip wins, and an empty-text tooltip is passed over so a widget
        // below can still supply one.
        if (modal == null && dragPayload == null) {
            for (int i = widgets.size() - 1; i >= 0; i--) { // topmost first
                DrydockWidget widget = widgets.get(i);
                Component tip = widget.isVisible() ? widget.tooltipAt(mouseX, mouseY) : null;
                if (tip != null && !tip.getString().isEmpty()) {
                    tooltipSink.accept(tip);
                    break;
                }
            }
        }
        if (dragPayload != null && dragLabel != null) {
            Font font = UiFont.get();
            // The box is the text width plus 8 px. For a 40 px label it spans mouseX+6 to
            // mouseX+54 and is 12 px tall, with the text inset 4 px right and 2 px down.
            int width = font.width(dragLabel) + 8;
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 450);
            Theme.box(graphics, mouseX + 6, mouseY + 6, width, 12, 0xFF203A36, 0xFF8ED4C6);
            Theme.text(graphics, font, dragLabel, mouseX + 10, mouseY + 8, 0xFF8ED4C6);
            graphics.pose().popPose();
        }
    }

    public void tick() {
        // Every widget ticks, hidden ones included.
        for (DrydockWidget widget : widgets) widget.tick();
    }

    // === input routing ===

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        DrydockWidget modal = modal();
        // A modal gets the click whatever it returns and wherever the pointer is. It becomes
        // pressed, and the click is always reported as handled.
        if (modal != null) {
            modal.mouseClicked(mouseX, mouseY, button);
            pressed = modal;
            return true;
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            DrydockWidget widget = widgets.get(i);
            if (widget.isVisible() && widget.isEnabled() && widget.mouseClicked(mouseX, mouseY, button)) {
                pressed = widget;
                // The widget that took the click keeps its state, and every other widget is
                // blurred, which drops focus held elsewhere.
                for (DrydockWidget other : widgets) {
                    if (other != widget) other.blur();
                }
                return true;
            }
        }
        // A click that no widget handled blurs all of them, so clicking empty space clears focus.
        for (DrydockWidget widget : widgets) widget.blur();
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        DrydockWidget target = pressed;
        // Drags go to the pressed widget, not to whatever is under the pointer, so a drag keeps
        // working outside the widget's bounds.
        return target != null && target.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        DrydockWidget target = pressed;
        // State is cleared before any callback, so a widget's mouseReleased or drop sees
        // dragPayload() as null.
        pressed = null;
        Object payload = dragPayload;
        dragPayload = null;
        dragLabel = null;
        if (target != null) target.mouseReleased(mouseX, mouseY, button);
        // The drop target is the topmost visible, enabled widget that contains the pointer and
        // accepts the payload. If none qualifies, the payload is discarded.
        if (payload != null) {
            for (int i = widgets.size() - 1; i >= 0; i--) {
                DrydockWidget widget = widgets.get(i);
                if (widget.isVisible() && widget.isEnabled() && widget.contains(mouseX, mouseY)
                        && widget.acceptsDrop(payload)) {
                    widget.drop(payload, mouseX, mouseY);
                    break;
                }
            }
        }
        // The result reports whether a widget was pressed, not whether a drop happened.
        return target != null;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        DrydockWidget modal = modal();
        if (modal != null) {
            // Unlike clicks, a modal's scroll result is returned as is.
            return modal.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            DrydockWidget widget = widgets.get(i);
            if (widget.isVisible() && widget.isEnabled() && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        DrydockWidget modal = modal();
        if (modal != null) {
            modal.keyPressed(key, scanCode, modifiers);
            return true; // a modal swallows everything
        }
        // Widgets with text focus get the key first, in list order and without an enabled check,
        // so a focused field sees typing keys before a shortcut handler elsewhere.
        for (DrydockWidget widget : widgets) {
            if (widget.isVisible() && widget.hasTextFocus() && widget.keyPressed(key, scanCode, modifiers)) {
                return true;
            }
        }
        // Then the other enabled widgets are tried top to bottom. Focused ones are skipped because
        // they already had the key.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            DrydockWidget widget = widgets.get(i);
            if (widget.isVisible() && widget.isEnabled() && !widget.hasTextFocus()
                    && widget.keyPressed(key, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(char character, int modifiers) {
        DrydockWidget modal = modal();
        if (modal != null) {
            modal.charTyped(character, modifiers);
            return true;
        }
        // Characters only reach widgets with text focus; with none focused, the character is
        // unhandled.
        for (DrydockWidget widget : widgets) {
            if (widget.isVisible() && widget.hasTextFocus() && widget.charTyped(character, modifiers)) {
                return true;
            }
        }
        return false;
    }

    // === focus ===

    /** True while a visible widget has text focus or is modal. */
    public boolean hasTextFocus() {
        // A visible modal widget counts as holding focus here, even without text focus.
        for (DrydockWidget widget : widgets) {
            if (widget.isVisible() && (widget.hasTextFocus() || widget.isModal())) {
                return true;
            }
        }
        return false;
    }

    public void blur() {
        for (DrydockWidget widget : widgets) widget.blur();
    }
}
