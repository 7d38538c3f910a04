/*
 * Draws a framed, titled panel and hosts a WidgetGroup of children inside a clipped content area.
 * place reads the position from the ClientPrefs keys window.<id>.x and .y. It is written back when
 * a title drag ends or a title double-click restores the default, and every move is clamped by
 * keepOnScreen. A click goes first to a modal child, then to the title bar (close, double-click
 * reset or start of a move), then to the children. The layout callback runs on every render and
 * before each body click, so children sit at the current bounds before they are drawn or
 * hit-tested.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.ClientPrefs;
import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.client.manager.UiScale;

import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A floating panel: draggable by its title, clamped to the screen, position
 * remembered under its id, optionally closable, and modal while one of its
 * children is. Children are plain {@link DrydockWidget}s laid out in the
 * content area by its {@link Layout}.
 */
public final class DrydockWindow extends DrydockWidget {
    /**
     * Title bar height in pixels. The body starts at y + 14, and the separator row is drawn at y +
     * 13.
     */
    private static final int TITLE = 14;
    /**
     * Two left clicks on the title closer together than this count as a double-click.
     */
    private static final long DOUBLE_CLICK_MS = 350;

    /** Lays the children out in the content area given the available bounds. */
    @FunctionalInterface
    public interface Layout {
        /**
         * Called on every render and before each body click, so it should be cheap and give the
         * same result when repeated.
         */
        void layout(DrydockWindow window, int bodyX, int bodyY, int bodyWidth, int bodyHeight);
    }

    private final String id;
    private final Component title;
    private final WidgetGroup group = new WidgetGroup();
    /**
     * The default layout does nothing and leaves children where they were put.
     */
    private Layout layout = (window, x, y, w, h) -> {
    };
    /**
     * When null, no close glyph is drawn, the close zone is not hit-tested, and the title gets 10
     * px trimmed instead of 22.
     */
    @Nullable
    private Runnable onClose;
    /**
     * The origin given to place; a title double-click moves the window back here.
     */
    private int defaultX;
    private int defaultY;
    /**
     * True from a title press until release or blur. While set, drag events move the window
     * instead of reaching children.
     */
    private boolean moving;
    /**
     * Pointer offset from the window origin at press time, so the window does not jump. For
     * example, grabbing 20 px right of x keeps x at mouseX minus 20.
     */
    private int grabX;
    private int grabY;
    /**
     * Reset to 0 after a double-click, so a third click starts a new pair instead of firing again.
     */
    private long lastTitleClick;

    public DrydockWindow(String id, Component title) {
        this.id = Objects.requireNonNull(id, "id");
        this.title = Objects.requireNonNull(title, "title");
    }

    /** Default origin + size; a remembered position (id store) overrides it. */
    public void place(int defaultX, int defaultY, int width, int height) {
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        // The stored value is narrowed to int, then clamped by keepOnScreen, so a position saved
        // on a larger screen is pulled back into view.
        int x = (int) ClientPrefs.number("window." + id + ".x", defaultX);
        int y = (int) ClientPrefs.number("window." + id + ".y", defaultY);
        setBounds(x, y, width, height);
        keepOnScreen();
    }

    public DrydockWindow layout(Layout layout) {
        this.layout = layout;
        return this;
    }

    /** Adds a close button to the title bar; the owner decides what closing means. */
    public DrydockWindow closable(Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    public <T extends DrydockWidget> T add(T child) {
        return group.add(child);
    }

    public void remove(DrydockWidget child) {
        group.remove(child);
    }

    /** Content-area bounds, below the title bar and inside the border. */
    public int bodyX() {
        // The body has a 1 px border on the left, right and bottom and the title bar above. A
        // 120x80 window gives a 118x65 body.
        return x() + 1;
    }

    public int bodyY() {
        return y() + TITLE;
    }

    public int bodyWidth() {
        return width() - 2;
    }

    public int bodyHeight() {
        return height() - TITLE - 1;
    }

    @Override
    void attach(@Nullable DrydockUi ui) {
        // Children are attached to the same UI as the window, including null on detach.
        super.attach(ui);
        group.attach(ui);
    }

    private void keepOnScreen() {
        // The horizontal clamp keeps the whole width on screen, while the vertical clamp only
        // keeps the title bar visible so it can still be grabbed. A window wider than the screen
        // is pinned to x = 0.
        int x = Math.max(0, Math.min(x(), UiScale.width() - width()));
        int y = Math.max(0, Math.min(y(), UiScale.height() - TITLE));
        if (x != x() || y != y()) {
            setBounds(x, y, width(), height());
        }
    }

    private void remember() {
        ClientPrefs.setNumber("window." + id + ".x", x());
        ClientPrefs.setNumber("window." + id + ".y", y());
    }

    private int closeLeft() {
        // The close zone is the rightmost 13 px of the title bar, and the glyph is centred at
        // closeLeft() + 6.
        return x() + width() - 13;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout runs each frame so children follow moves and size changes before they are drawn.
        layout.layout(this, bodyX(), bodyY(), bodyWidth(), bodyHeight());
        Theme.box(graphics, x(), y(), width(), height(), 0xFF181B20, 0xFF3B414B);
        // The title starts 5 px in and is clipped to leave room for the close glyph when there is
        // one.
        Theme.clipped(graphics, font(), title, x() + 5, y() + 3, width() - (onClose != null ? 22 : 10), 0xFFE3E6EA);
        graphics.fill(x() + 1, y() + TITLE - 1, x() + width() - 1, y() + TITLE, 0xFF2B3038);
        if (onClose != null) {
            // The hover test covers the close zone down to, but not including, the separator row.
            boolean over = mouseX >= closeLeft() && mouseX < x() + width() - 1
                    && mouseY >= y() && mouseY < y() + TITLE - 1;
            Theme.centered(graphics, font(), Component.literal("×"), closeLeft() + 6, y() + 3,
                    over ? 0xFFE9A3A3 : 0xFF9BA2AC);
        }
        // The scissor keeps children from drawing over the title bar or border.
        graphics.enableScissor(bodyX(), bodyY(), bodyX() + bodyWidth(), bodyY() + bodyHeight());
        group.render(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
    }

    @Override
    public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        group.renderOverlay(graphics, mouseX, mouseY);
    }

    @Override
    @Nullable
    public Component tooltipAt(double mouseX, double mouseY) {
        // Children are asked only while the pointer is inside the window.
        return contains(mouseX, mouseY) ? group.tooltipAt(mouseX, mouseY) : null;
    }

    @Override
    public boolean isModal() {
        // Reporting a modal child as the window's own modality makes DrydockUi route all input to
        // this window.
        return group.isModal();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (group.isModal()) {
            // A modal child gets every click, even outside the window's bounds.
            return group.mouseClicked(mouseX, mouseY, button); // modal capture
        }
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        if (mouseY < y() + TITLE) {
            // The close zone is checked before the drag logic, so a click on the × closes instead
            // of starting a move.
            if (button == 0 && onClose != null && mouseX >= closeLeft()) {
                onClose.run();
                return true;
            }
            if (button == 0) {
                long now = Util.getMillis();
                // For example, clicks at 1000 ms and 1200 ms are 200 ms apart, which is under 350,
                // so the position resets. The first click of such a pair has already started a
                // move.
                if (now - lastTitleClick < DOUBLE_CLICK_MS) {
                    // double-click on the title restores the default position
                    setBounds(defaultX, defaultY, width(), height());
                    keepOnScreen();
                    remember();
                    lastTitleClick = 0;
                } else {
                    lastTitleClick = now;
                    moving = true;
                    grabX = (int) mouseX - x();
                    grabY = (int) mouseY - y();
                }
            }
            // Every click on the title bar is consumed, including buttons other than the left one.
            return true;
        }
        // Laying out again before forwarding means children are hit-tested at their current
        // positions, even if the window moved since the last render.
        layout.layout(this, bodyX(), bodyY(), bodyWidth(), bodyHeight());
        // Body clicks are consumed even if no child took them, so they never fall through to
        // widgets under the window.
        group.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (moving) {
            // The new origin is the pointer minus the grab offset, clamped to the screen.
            setBounds((int) mouseX - grabX, (int) mouseY - grabY, width(), height());
            keepOnScreen();
            return true;
        }
        return group.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (moving) {
            moving = false;
            // The position is saved only when the move ends, not on each drag event.
            remember();
            return true;
        }
        return group.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A scroll inside the window is swallowed whether or not a child handled it.
        if (!contains(mouseX, mouseY) && !group.isModal()) {
            return false;
        }
        group.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return group.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return group.charTyped(character, modifiers);
    }

    @Override
    public boolean hasTextFocus() {
        return group.hasTextFocus();
    }

    @Override
    public void blur() {
        // Blurring cancels a move in progress without saving the position.
        moving = false;
        group.blur();
    }

    @Override
    public void tick() {
        group.tick();
    }
}
