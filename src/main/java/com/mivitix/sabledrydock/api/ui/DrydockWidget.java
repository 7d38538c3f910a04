package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.UiFont;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the toolkit's widgets: bounds, visibility, the enabled flag, and the events a
 * {@link DrydockUi} routes. Every event has a do-nothing default, so a widget overrides only what
 * it handles; an input method answers whether it took the event.
 */
public abstract class DrydockWidget {

    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible = true;
    private boolean enabled = true;
    @Nullable
    private DrydockUi ui;

    /** The left edge. */
    public int x() {
        return x;
    }

    /** The top edge. */
    public int y() {
        return y;
    }

    /** The width. */
    public int width() {
        return width;
    }

    /** The height. */
    public int height() {
        return height;
    }

    /** Places the widget, in screen coordinates. */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        boundsChanged();
    }

    /** Called after every {@link #setBounds}, so a widget can lay out what it wraps. */
    protected void boundsChanged() {
    }

    /** Whether the point lies inside the bounds. */
    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Whether the widget is drawn and offered events. */
    public boolean isVisible() {
        return visible;
    }

    /** Shows or hides the widget. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the widget takes input; a disabled one still draws, dimmed. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the widget. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Set by the UI or container the widget joins, null when it leaves. */
    void attach(@Nullable DrydockUi ui) {
        this.ui = ui;
    }

    /** The UI the widget belongs to, for drag and drop; null while detached. */
    protected @Nullable DrydockUi ui() {
        return ui;
    }

    /** The manager's font. */
    protected Font font() {
        // Read on each call rather than kept, because the game may replace its font.
        return UiFont.get();
    }

    /** Draws the widget; the mouse is at (-1, -1) while a modal widget holds the pointer. */
    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** Draws above every widget (popups), after all of them have rendered. */
    public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** The tooltip for the point, or null for none. */
    public @Nullable Component tooltipAt(double mouseX, double mouseY) {
        return null;
    }

    /** Whether the widget captures all input, e.g. while a popup is open. */
    public boolean isModal() {
        return false;
    }

    /** A mouse press. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A drag of the press this widget took. */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** The release of the press this widget took. */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A wheel turn. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** A key press. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    /** A typed character; only offered while the widget has text focus. */
    public boolean charTyped(char character, int modifiers) {
        return false;
    }

    /** Whether the widget is taking typed text. */
    public boolean hasTextFocus() {
        return false;
    }

    /** Drops focus; called when another widget takes a click or the widget leaves. */
    public void blur() {
    }

    /** Once per client tick. */
    public void tick() {
    }

    /** Whether a dragged payload may be dropped here. */
    public boolean acceptsDrop(Object payload) {
        return false;
    }

    /** A payload this widget accepted was dropped at the point. */
    public void drop(Object payload, double mouseX, double mouseY) {
    }
}
