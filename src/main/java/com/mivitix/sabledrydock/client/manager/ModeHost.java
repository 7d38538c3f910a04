/*
 * Hosts one open mode: it fetches the scene through the supplied future, opens the mode's session
 * when the first non-empty group arrives and passes later groups to that session. It lays out
 * either a docked panel on the right beside a viewer it positions itself, or a full content area
 * in which the mode places or hides the viewer. Clicks go to the session first and then to the
 * viewer, and each drag and release returns to whichever of the two took the press. Every call
 * into the session goes through run or call, so an exception is logged and the mode is ended
 * through backend.leave instead of escaping. shutdown saves and closes the session once, then
 * closes the viewer.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.api.ApiBridge;
import com.mivitix.sabledrydock.api.DrydockGroupView;
import com.mivitix.sabledrydock.api.DrydockMode;
import com.mivitix.sabledrydock.api.DrydockModeHost;
import com.mivitix.sabledrydock.api.DrydockModeSession;
import com.mivitix.sabledrydock.api.DrydockScene;
import com.mivitix.sabledrydock.api.DrydockTheme;
import com.mivitix.sabledrydock.api.DrydockViewer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Owns one open mode: its session, its viewer and the area it is given.
 */
final class ModeHost implements DrydockModeHost {
    /**
     * The smallest docked panel width, in pixels, whatever the mode asks for.
     */
    private static final int PANEL_MIN = 120;
    /**
     * Inner padding of the docked panel and the height of its title strip.
     */
    private static final int PANEL_PAD = 4;
    private static final int PANEL_TITLE = 14;

    private final DrydockMode mode;
    private final Backend backend;
    private final Supplier<CompletableFuture<DrydockScene>> source;
    /**
     * One viewer per host; it lives until shutdown closes it.
     */
    private final DrydockViewer viewer = new DrydockViewer();

    /**
     * Null until the first non-empty group arrives and the mode opens successfully; shutdown
     * clears it again.
     */
    private @Nullable DrydockModeSession session;
    private @Nullable DrydockGroupView group;
    /**
     * While a request is pending, further refreshes are dropped rather than queued.
     */
    private boolean requesting;
    /**
     * Set once by shutdown; after that, refreshes and late-completing futures do nothing.
     */
    private boolean closed;

    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;

    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;

    /**
     * The panel workspace turns this on in layout; in the full workspace only showView and
     * hideView change it, and it starts off.
     */
    private boolean viewShown;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    /** Which of the two owned the drag, so its release cannot be delivered to the other. */
    private boolean sessionPressed;
    private boolean viewerPressed;

    ModeHost(DrydockMode mode, Backend backend, Supplier<CompletableFuture<DrydockScene>> source) {
        this.mode = mode;
        this.backend = backend;
        this.source = source;
        // The loading text stays until a group arrives or the request fails.
        viewer.setEmptyText(Component.translatable("gui.sable_drydock.manager.loading"));
        viewer.setOnBlockClicked(pick -> run(session -> session.onBlockClicked(pick)));
        viewer.setOnEmptyClicked(() -> run(DrydockModeSession::onEmptyClicked));
        // Before a session exists every block is pickable; if isPickable throws, the mode is ended
        // and the block still counts as pickable.
        viewer.setPickFilter((subLevel, plotPos, state)
                -> session == null || call(session -> session.isPickable(subLevel, plotPos, state), true));
        // The first request starts at construction, so the source is called before the constructor
        // returns.
        refreshGroup();
    }

    /** Asks for the scene again. */
    @Override
    public void refreshGroup() {
        if (requesting || closed) return;
        requesting = true;
        // If the future is already complete, the callback runs at once, inside this call.
        source.get().whenComplete((scene, error) -> {
            requesting = false;
            if (closed) return;
            // An error, a null scene and an empty scene all count as nothing received.
            DrydockGroupView received = error == null && scene != null && !scene.isEmpty()
                    ? ApiBridge.group(scene) : null;
            if (received == null) {
                if (error != null) {
                    SableDrydock.LOGGER.warn("[sable_drydock] A group for a mode was not received: {}", error.toString());
                }
                // The unavailable text replaces the loading text only when no group was ever
                // shown; after a failed refresh an earlier group stays on screen.
                if (group == null) viewer.setEmptyText(Component.translatable("gui.sable_drydock.viewer.unavailable"));
                return;
            }
            // The camera is kept when a group was already shown.
            viewer.setScene(scene, group != null);
            // Assigned after setScene, so the flag above reflects whether a group existed before
            // this one, and assigned before callOpen, so group() already works inside the mode's
            // open.
            group = received;
            if (session == null) {
                // If opening fails, callOpen has already asked the backend to leave and the
                // session stays null.
                session = callOpen(received);
                // A new session gets its area straight away rather than waiting for the next
                // place.
                if (session != null) layout();
            } else {
                run(session -> session.onGroupChanged(received));
            }
        });
    }

    private @Nullable DrydockModeSession callOpen(DrydockGroupView opened) {
        try {
            return mode.open(this, opened);
        } catch (RuntimeException e) {
            SableDrydock.LOGGER.error("[sable_drydock] The mode {} failed to open", mode.id(), e);
            backend.leave();
            return null;
        }
    }

    /** Where the whole content area sits; the workspaces carve themselves out of it. */
    void place(int x, int y, int width, int height) {
        contentX = x;
        contentY = y;
        contentWidth = width;
        contentHeight = height;
        // The viewer and any session receive the new area immediately.
        layout();
    }

    private boolean panel() {
        return mode.workspace() == DrydockMode.Workspace.PANEL;
    }

    private int panelWidth() {
        // The mode's width is capped at half the content but never below 120; content 400 wide
        // with a wish of 300 gives 200, while content 200 wide gives 120.
        return Math.max(PANEL_MIN, Math.min(mode.panelWidth(), contentWidth / 2));
    }

    private void layout() {
        if (panel()) {
            int panelWidth = panelWidth();
            // The panel sits against the right edge; content at x 0 and 400 wide with a 200 panel
            // puts it at 200, the mode's area at x 204 and 192 wide, and the view at 199 wide.
            int panelX = contentX + contentWidth - panelWidth;
            areaX = panelX + PANEL_PAD;
            areaY = contentY + PANEL_TITLE + PANEL_PAD;
            areaWidth = panelWidth - PANEL_PAD * 2;
            // Heights and the view width are floored at 20 so a cramped screen never yields a
            // negative size.
            areaHeight = Math.max(20, contentHeight - PANEL_TITLE - PANEL_PAD * 2);
            viewShown = true;
            viewX = contentX;
            viewY = contentY;
            // One pixel is left between the view and the panel.
            viewWidth = Math.max(20, panelX - contentX - 1);
            viewHeight = contentHeight;
        } else {
            areaX = contentX;
            areaY = contentY;
            areaWidth = contentWidth;
            areaHeight = contentHeight;
        }
        // A hidden view is given a zero-sized area.
        viewer.setArea(viewX, viewY, viewShown ? viewWidth : 0, viewShown ? viewHeight : 0);
        if (session != null) run(session -> session.setArea(areaX, areaY, areaWidth, areaHeight));
    }

    @Override
    public void showView(int x, int y, int width, int height) {
        if (panel()) return; // The docked view is fixed by the layout, not by the mode.
        viewShown = true;
        viewX = x;
        viewY = y;
        // A mode that asks for zero or negative size still gets a 1-by-1 view.
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        viewer.setArea(x, y, viewWidth, viewHeight);
    }

    @Override
    public void hideView() {
        // In the panel workspace the docked view cannot be hidden by the mode.
        if (panel()) return;
        viewShown = false;
        viewer.setArea(0, 0, 0, 0);
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DrydockModeSession current = session;
        // While a field has focus, the viewer takes no keys.
        boolean typing = current != null && call(DrydockModeSession::hasTextFocus, false);
        if (viewShown) {
            viewer.setKeyboardEnabled(!typing);
            // Highlights are asked of the session every frame; a throwing session yields none.
            viewer.setHighlights(current == null ? List.of()
                    : call(DrydockModeSession::highlights, List.of()));
            viewer.render(graphics, mouseX, mouseY, partialTick);
            if (current != null) {
                // The overlay is clipped to the view, and the shader color is reset after it.
                graphics.enableScissor(viewX, viewY, viewX + viewWidth, viewY + viewHeight);
                run(session -> session.renderOverlay(graphics, viewer.projector()));
                graphics.disableScissor();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
        // The panel box and title are drawn over the viewer and its overlay.
        if (panel()) {
            int panelWidth = panelWidth();
            int panelX = contentX + contentWidth - panelWidth;
            Theme.box(graphics, panelX, contentY, panelWidth, contentHeight, -15197408, -12893877);
            Theme.clipped(graphics, font(), mode.title(), panelX + PANEL_PAD + 1, contentY + 4,
                    panelWidth - PANEL_PAD * 2 - 2, -1841430);
        }
        // The session draws last, on top of its panel, and only if the session field did not
        // change earlier in this frame.
        if (current != null && session == current) run(session -> session.render(graphics, mouseX, mouseY, partialTick));
    }

    /** Whether the viewer is rotating the camera. */
    boolean looking() {
        return viewer.isLookingAround();
    }

    boolean contains(double mouseX, double mouseY) {
        // Bounds are half-open: x equal to contentX + contentWidth is outside.
        return mouseX >= contentX && mouseX < contentX + contentWidth
                && mouseY >= contentY && mouseY < contentY + contentHeight;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A camera drag in progress takes every click.
        if (viewer.isLookingAround()) return true;
        // Cleared first so that a press nobody takes leaves no owner for the following drag or
        // release.
        sessionPressed = false;
        viewerPressed = false;
        // The session gets the click first.
        if (session != null && call(session -> session.mouseClicked(mouseX, mouseY, button), false)) {
            sessionPressed = true;
            return true;
        }
        if (viewShown && viewer.contains(mouseX, mouseY) && viewer.mouseClicked(mouseX, mouseY, button)) {
            viewerPressed = true;
            return true;
        }
        // In a docked panel, a press anywhere on the panel is swallowed.
        return contains(mouseX, mouseY) && panel() && mouseX >= areaX - PANEL_PAD;
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag owned by the session is reported as consumed whatever the session does with it.
        if (sessionPressed && session != null) {
            run(session -> session.mouseDragged(mouseX, mouseY, button, dragX, dragY));
            return true;
        }
        return viewerPressed && viewer.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Both flags are cleared before delivery, so a throwing session cannot leave a stale
        // owner.
        boolean wasSession = sessionPressed;
        boolean wasViewer = viewerPressed;
        sessionPressed = false;
        viewerPressed = false;
        if (wasSession && session != null) {
            run(session -> session.mouseReleased(mouseX, mouseY, button));
            return true;
        }
        return wasViewer && viewer.mouseReleased(mouseX, mouseY, button);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls go to the session first, then to a shown viewer without checking that the
        // pointer is over it.
        if (session != null && call(session -> session.mouseScrolled(mouseX, mouseY, scrollX, scrollY), false)) {
            return true;
        }
        return viewShown && viewer.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    boolean keyPressed(int key, int scanCode, int modifiers) {
        // While a field has focus, keys go to the session only.
        boolean typing = session != null && call(DrydockModeSession::hasTextFocus, false);
        // Unlike clicks, keys reach the viewer before the session whenever no field has focus.
        if (!typing && viewShown && viewer.keyPressed(key, scanCode, modifiers)) return true;
        return session != null && call(session -> session.keyPressed(key, scanCode, modifiers), false);
    }

    boolean charTyped(char character, int modifiers) {
        // Typed characters go only to the session, never to the viewer.
        return session != null && call(session -> session.charTyped(character, modifiers), false);
    }

    boolean hasTextFocus() {
        return session != null && call(DrydockModeSession::hasTextFocus, false);
    }

    void tick() {
        if (session != null) run(DrydockModeSession::tick);
    }

    /** Saves and closes the session, then closes the viewer. */
    void shutdown() {
        if (closed) return;
        // Set before anything else so that a second shutdown, reached while this one runs, returns
        // at once.
        closed = true;
        DrydockModeSession ending = session;
        // Cleared before save and close, so any run or call reached from them finds no session and
        // does nothing.
        session = null;
        if (ending != null) {
            try {
                // Save and close are guarded separately, so a failing save still lets close run.
                ending.save();
            } catch (RuntimeException e) {
                SableDrydock.LOGGER.error("[sable_drydock] The mode {} failed to save", mode.id(), e);
            }
            try {
                ending.close();
            } catch (RuntimeException e) {
                SableDrydock.LOGGER.error("[sable_drydock] The mode {} failed to close", mode.id(), e);
            }
        }
        // The viewer is closed even when no session ever opened.
        viewer.close();
    }

    /** A mode that throws ends its own session rather than taking the screen down. */
    private void run(Consumer<DrydockModeSession> action) {
        DrydockModeSession current = session;
        if (current == null) return;
        try {
            action.accept(current);
        } catch (RuntimeException e) {
            failed(e);
        }
    }

    /**
     * The same guard as run for calls that answer; the fallback is returned when there is no
     * session or it throws.
     */
    private <T> T call(Function<DrydockModeSession, T> action, T fallback) {
        DrydockModeSession current = session;
        if (current == null) return fallback;
        try {
            return action.apply(current);
        } catch (RuntimeException e) {
            failed(e);
            return fallback;
        }
    }

    private void failed(RuntimeException e) {
        SableDrydock.LOGGER.error("[sable_drydock] The mode {} failed and is closed", mode.id(), e);
        // The session is not cleared here; ending the mode is left to the backend.
        backend.leave();
    }

    @Override
    public DrydockMode mode() {
        return mode;
    }

    @Override
    public DrydockViewer viewer() {
        return viewer;
    }

    @Override
    public int x() {
        return areaX;
    }

    @Override
    public int y() {
        return areaY;
    }

    @Override
    public int width() {
        return areaWidth;
    }

    @Override
    public int height() {
        return areaHeight;
    }

    @Override
    public DrydockGroupView group() {
        // Throws until the first group arrives; refreshGroup sets the field before the mode is
        // opened.
        if (group == null) throw new IllegalStateException("The group has not arrived yet");
        return group;
    }

    @Override
    public boolean inManager() {
        return backend.inManager();
    }

    @Override
    public boolean restricted() {
        return backend.restricted();
    }

    @Override
    public DrydockTheme theme() {
        return DrydockTheme.get();
    }

    @Override
    public Font font() {
        return UiFont.get();
    }

    @Override
    public int screenWidth() {
        return UiScale.width();
    }

    @Override
    public int screenHeight() {
        return UiScale.height();
    }

    @Override
    public void requestFocus(UUID subLevel, BlockPos pos) {
        viewer.focus(subLevel, pos);
    }

    @Override
    public void showTooltip(Component text) {
        backend.tooltip(text);
    }

    @Override
    public void close() {
        // A mode that asks to close goes through the backend rather than shutting the host down
        // directly.
        backend.leave();
    }

    /** How the host reaches the screen around it. */
    interface Backend {
        /** Ends the session. */
        void leave();

        /** Shows a tooltip. */
        void tooltip(Component text);

        /** Whether the host is inside the manager. */
        boolean inManager();

        boolean restricted();
    }
}
