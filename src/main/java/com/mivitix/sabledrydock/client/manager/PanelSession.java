package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.api.ApiBridge;
import com.mivitix.sabledrydock.api.BlockHighlight;
import com.mivitix.sabledrydock.api.DrydockGroupView;
import com.mivitix.sabledrydock.api.DrydockPanel;
import com.mivitix.sabledrydock.api.DrydockPanelHost;
import com.mivitix.sabledrydock.api.DrydockPick;
import com.mivitix.sabledrydock.api.DrydockProjector;
import com.mivitix.sabledrydock.api.DrydockTheme;
import com.mivitix.sabledrydock.api.DrydockTool;
import com.mivitix.sabledrydock.client.manager.scene.BlockOutlines;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The dock panel of one tool bound to one group.
 *
 * <p>The session owns everything around a {@link DrydockPanel}: the area at the view's right
 * edge, the resizable width, event dispatch, the panel's block highlights and overlay, and the
 * picking filter the panel imposes on the scene preview. A tool only ever sees a
 * {@link DrydockPanelHost}. A panel that throws, or fails to open, sheds only itself: the
 * session is closed and the backend is told.
 */
public final class PanelSession {

    /** Panel widths: the default cap and the minimum. */
    private static final int DEFAULT_WIDTH = 160, MIN_WIDTH = 120;
    /**
     * Inner padding, title strip height, and how far the grip reaches into the box.
     */
    private static final int PAD = 4, TITLE = 14, GRIP = 3;
    /** Line widths of the panel's block marks, in screen pixels. */
    private static final float HIGHLIGHT_WIDTH = 1.5f, HOVER_WIDTH = 2f;
    private static final int HOVER_ARGB = 0x40FFFFFF;


    /** The collaborator a session needs from its host: focus requests, tooltips and the
     *  panel's lifecycle. */
    public interface Backend {

        /** Whether the session sits in the manager. */
        boolean inManager();

        /** Hand focus to the given block's location. */
        void focus(UUID subLevel, BlockPos plotPos);
        /** A panel hover tooltip. */
        void tooltip(Component text);
        /** The panel failed or was closed; the host should drop back to the tool list. */
        void closed();

        /** The panel's width changed by a drag of its grip. */
        default void resized() {}
    }

    private final DrydockTool tool;
    private final Backend backend;
    private DrydockGroupView group;
    /** Null when the tool could not (or would not) open a panel for this group. */
    private @Nullable DrydockPanel panel;

    /**
     * The right edge is the anchor; x is derived from it and the width, so resizing moves the left
     * edge.
     */
    private int right, viewWidth, x, y, width, height;
    /** Whether the press that is being tracked started on the panel or its grip, so that a
     *  drag started elsewhere cannot continue into it. */
    private boolean pressed, resizing;

    private PanelSession(DrydockTool tool, DrydockGroupView group, Backend backend) {
        this.tool = tool;
        this.group = group;
        this.backend = backend;
    }

    /** Open the panel of the given tool, or {@code null} when it has none here. A panel that
     *  fails to open is logged and treated the same: one broken tool must not take the screen
     *  down. */
    public static @Nullable PanelSession open(DrydockTool tool, DrydockGroupView group, Backend backend,
            int right, int y, int height, int viewWidth) {
        var session = new PanelSession(tool, group, backend);
        // Laid out before openPanel, so the Host reports a real area while the panel is opening.
        session.layout(right, y, height, viewWidth);
        try {
            session.panel = tool.openPanel(session.new Host(), group);
        } catch (RuntimeException e) {
            SableDrydock.LOGGER.error("[sable_drydock] The tool {} failed to open its panel", tool.id(), e);
            return null;
        }
        // A tool that declines to open a panel is treated the same as one that failed.
        if (session.panel == null) {
            return null;
        }
        // Places again once the panel exists, so it receives its area through setArea.
        session.place(right, y, height, viewWidth);
        return session;
    }

    /** The width the tool's panel is drawn with: the remembered user width or the default,
     *  clamped so that the box stays within half the view and over the readable minimum. */
    public static int widthFor(ResourceLocation tool, int viewWidth) {
        // The cap never falls below the minimum. With a 200-wide view, half is 100, so the cap
        // stays 120.
        int max = Math.max(MIN_WIDTH, viewWidth / 2);
        var chosen = WIDTHS.get(tool);
        // The default is 30% of the view, at most 160. At 600 wide that is 160; at 400 it is 120.
        int width = chosen != null ? chosen : Math.min(DEFAULT_WIDTH, viewWidth * 3 / 10);
        return Math.clamp(width, MIN_WIDTH, max);
    }

    /** The user's own width, remembered per tool while the game runs. */
    private static final Map<ResourceLocation, Integer> WIDTHS = new HashMap<>();


    public DrydockTool tool() {
        return tool;
    }

    public boolean isOpen() {
        return panel != null;
    }

    /** Place the panel: a box ending at the given right edge. */
    public void place(int right, int y, int height, int viewWidth) {
        layout(right, y, height, viewWidth);
        run(panel -> panel.setArea(contentX(), contentY(), contentWidth(), contentHeight()));
    }

    private void layout(int right, int y, int height, int viewWidth) {
        this.right = right;
        this.viewWidth = viewWidth;
        this.width = widthFor(tool.id(), viewWidth);
        this.x = right - width;
        this.y = y;
        this.height = height;
    }

    /** The box's left edge. */
    public int left() {
        return x;
    }

    private boolean onGrip(double mouseX, double mouseY) {
        // The grip runs from one pixel left of the box to GRIP pixels inside it, 4 columns in all,
        // so it can be hit from just outside.
        return panel != null && mouseX >= x - 1 && mouseX < x + GRIP
                && mouseY >= y && mouseY < y + height;
    }

    /**
     * Static because all sessions share the one window cursor.
     */
    private static boolean resizeCursorShown;

    /** Only the grip takes the resize cursor; the cursor is changed only when the state flips. */
    private static void showResizeCursor(boolean shown) {
        if (shown == resizeCursorShown) {
            return;
        }
        resizeCursorShown = shown;
        if (shown && resizeCursor == 0) {
            // The standard cursor is created once and reused; 0 means it has not been created yet.
            resizeCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HRESIZE_CURSOR);
        }
        // Cursor 0 restores the default arrow.
        GLFW.glfwSetCursor(Minecraft.getInstance().getWindow().getWindow(), shown ? resizeCursor : 0L);
    }

    private static long resizeCursor;

    public boolean contains(double mouseX, double mouseY) {
        return panel != null && mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
    }

    /** The group updated: the panel follows. */
    public void groupChanged(DrydockGroupView group) {
        this.group = group;
        run(panel -> panel.onGroupChanged(group));
    }

    /** Tear the panel down. Safe to call when there is none. */
    public void close() {
        var closing = panel;
        // Cleared before the panel's close runs. A re-entrant close or failure then finds no
        // panel, so the close is not repeated.
        panel = null;
        pressed = resizing = false;
        // Keeps the resize cursor from outliving the panel.
        showResizeCursor(false);
        if (closing != null) {
            try {
                closing.close();
            } catch (RuntimeException e) {
                SableDrydock.LOGGER.error("[sable_drydock] The panel of the tool {} failed to close",
                        tool.id(), e);
            }
        }
    }

    // --- Marks ----------------------------------------------------------------------------

    /** The panel's block marks; empty once it has failed. */
    public Collection<BlockHighlight> highlights() {
        Collection<BlockHighlight> marks = call(DrydockPanel::highlights, List.of());
        // The panel may return null, and that is read as no marks.
        return marks != null ? marks : List.of();
    }

    // --- Rendering ------------------------------------------------------------------------

    /** The scene part of the panel: its marks while it lives, the pick outline over the block
     *  under the cursor outside the box, and the overlay the panel drew into the view. */
    public void renderScene(GuiGraphics graphics, SceneView view, int mouseX, int mouseY, boolean hover) {
        if (panel == null || view.scene() == null) {
            return;
        }
        var outlines = BlockOutlines.begin(view);
        // Reading the marks can fail and close the panel. The filter and overlay below then see no
        // panel and do nothing.
        for (var highlight : highlights()) {
            var body = view.body(highlight.subLevel());
            // Marks on bodies that are not in the view are skipped.
            if (body != null) {
                var local = ApiBridge.toLocal(body, highlight.pos());
                outlines.add(body.id(), local.getX(), local.getY(), local.getZ(),
                        highlight.argb(), HIGHLIGHT_WIDTH, highlight.opacity());
            }
        }
        // The cursor cannot be over two surfaces, so the pick outline is drawn only where the
        // panel does not own the mouse. The filter hides the blocks the panel does not accept,
        // so an outline never marks a block that ignores it.
        var hit = hover && !contains(mouseX, mouseY) && !resizing
                ? view.hitAt(mouseX, mouseY, null, blockFilter()) : null;
        if (hit != null) {
            outlines.add(hit.body().id(), hit.hit().x(), hit.hit().y(), hit.hit().z(),
                    HOVER_ARGB, HOVER_WIDTH);
        }
        outlines.end();
        // 2D elements the panel draws into the view.
        renderOverlay(graphics, ApiBridge.projector(view),
                view.x(), view.y(), view.width(), view.height());
    }

    /** The panel's part drawn into the scene viewport, clipped to the viewport so it never
     *  outgrows the view. */
    public void renderOverlay(GuiGraphics graphics, DrydockProjector projector,
            int viewX, int viewY, int viewWidth, int viewHeight) {
        if (panel == null) {
            return;
        }
        graphics.enableScissor(viewX, viewY, viewX + viewWidth, viewY + viewHeight);
        run(panel -> panel.renderOverlay(graphics, projector));
        graphics.disableScissor();
        // Resets any shader tint the panel left behind, so later drawing is not tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (panel == null) {
            return;
        }
        var font = Minecraft.getInstance().font;
        Theme.box(graphics, x, y, width, height, 0xFF181B20, 0xFF3B414B);
        Theme.clipped(graphics, font, tool.name(), x + PAD + 1, y + PAD,
                width - PAD * 2 - 2, 0xFFE3E6EA);
        // The grip is lit while hovered — and during the drag itself, which keeps the lit
        // state: the dragged edge runs away from the cursor, so treating it as a hover would
        // flicker the highlight off mid-drag.
        boolean grip = resizing || onGrip(mouseX, mouseY);
        // Checked every frame; the cursor is changed only when the state flips.
        showResizeCursor(grip);
        if (grip) {
            graphics.fill(x, y, x + 2, y + height, 0xFF8ED4C6);
        } else {
            int middle = y + height / 2;
            // When idle, a 16-pixel handle sits centred on the edge.
            graphics.fill(x + 1, middle - 8, x + 2, middle + 8, 0xFF636A74);
        }
        run(panel -> panel.render(graphics, mouseX, mouseY, partialTick));
    }

    // --- Input ----------------------------------------------------------------------------

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The grip beats the panel: its edge column belongs to nobody else.
        if (button == 0 && onGrip(mouseX, mouseY)) {
            // Only the left button starts a resize.
            resizing = pressed = true;
            return true;
        }
        // Records whether the panel took the press. Drags and releases go to the panel only then;
        // a missing panel counts as not taken.
        pressed = test(() -> panel.mouseClicked(mouseX, mouseY, button));
        return pressed;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed) {
            return false;
        }
        if (resizing) {
            // The raw width is right minus the mouse x: right 500 and mouse 330 give 170. Placing
            // clamps it for drawing.
            WIDTHS.put(tool.id(), (int) Math.round(right - mouseX));
            place(right, y, height, viewWidth);
            backend.resized();
            return true;
        }
        test(() -> panel.mouseDragged(mouseX, mouseY, button, dragX, dragY));
        // Drags of a press the panel owns are consumed even if the panel ignores them.
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!pressed) {
            return false;
        }
        // Cleared before dispatch, so a failing release still ends the press.
        pressed = false;
        if (resizing) {
            resizing = false;
            // Stores the clamped width, so what is remembered is a valid width for this view.
            WIDTHS.put(tool.id(), width);
            return true;
        }
        test(() -> panel.mouseReleased(mouseX, mouseY, button));
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls inside the box belong to the panel, whether or not it used them.
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        test(() -> panel.mouseScrolled(mouseX, mouseY, scrollX, scrollY));
        return true;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Keys go to the panel wherever the mouse is.
        return test(() -> panel.keyPressed(key, scanCode, modifiers));
    }

    public boolean charTyped(char character, int modifiers) {
        return test(() -> panel.charTyped(character, modifiers));
    }

    public boolean hasTextFocus() {
        return test(() -> panel.hasTextFocus());
    }

    public boolean blockClicked(DrydockPick pick) {
        return test(() -> panel.onBlockClicked(pick));
    }

    public boolean emptyClicked() {
        return test(() -> panel.onEmptyClicked());
    }

    /** Whether the panel lets the given block be picked. Without a panel, or when the panel
     *  throws, nothing is vetoed. */
    public boolean isPickable(UUID subLevel, BlockPos plotPos, BlockState state) {
        var current = panel;
        if (current == null) {
            return true;
        }
        try {
            return current.isPickable(subLevel, plotPos, state);
        } catch (RuntimeException e) {
            failed(e);
            // A throwing panel is closed and, for this call, vetoes nothing.
            return true;
        }
    }

    /** The scene filter the panel imposes, or none while there is no panel. */
    public @Nullable SceneBody.BlockFilter blockFilter() {
        // The filter consults the session on each call, so it follows the panel's later failure or
        // close.
        return panel == null ? null : ApiBridge.blocks(this::isPickable);
    }

    public void tick() {
        run(DrydockPanel::tick);
    }

    // --- Internals ------------------------------------------------------------------------

    private int contentX() {
        return x + PAD;
    }
    private int contentY() {
        return y + TITLE;
    }
    private int contentWidth() {
        return Math.max(0, width - PAD * 2);
    }
    private int contentHeight() {
        return Math.max(0, height - TITLE - PAD);
    }

    private void run(Consumer<DrydockPanel> action) {
        var current = panel;
        if (current == null) {
            return;
        }
        try {
            action.accept(current);
        } catch (RuntimeException e) {
            failed(e);
        }
    }

    private boolean test(BooleanSupplier action) {
        if (panel == null) {
            return false;
        }
        try {
            return action.getAsBoolean();
        } catch (RuntimeException e) {
            failed(e);
            // A failure counts as not handled, so the event can go to others.
            return false;
        }
    }

    private <T> @Nullable T call(Function<DrydockPanel, T> action, T fallback) {
        var current = panel;
        if (current == null) {
            return fallback;
        }
        try {
            return action.apply(current);
        } catch (RuntimeException e) {
            failed(e);
            return fallback;
        }
    }

    private void failed(RuntimeException e) {
        SableDrydock.LOGGER.error("[sable_drydock] The panel of the tool {} failed and was closed",
                tool.id(), e);
        // Closes before notifying, so the backend never sees a live panel when it reacts.
        close();
        backend.closed();
    }

    /** What the panel is allowed to do: geometry scoped to its box, and the screen's
     *  collaborators. */
    private final class Host implements DrydockPanelHost {

        @Override
        public int x() {
            return contentX();
        }
        @Override
        public int y() {
            return contentY();
        }
        @Override
        public int width() {
            return contentWidth();
        }
        @Override
        public int height() {
            return contentHeight();
        }
        @Override
        public DrydockGroupView group() {
            // Read on every call, so after groupChanged the panel sees the new group.
            return group;
        }
        @Override
        public boolean inManager() {
            return backend.inManager();
        }
        @Override
        public DrydockTheme theme() {
            return DrydockTheme.get();
        }
        @Override
        public Font font() {
            return Minecraft.getInstance().font;
        }
        @Override
        public void requestFocus(UUID subLevel, BlockPos pos) {
            backend.focus(subLevel, pos);
        }
        @Override
        public void showTooltip(Component text) {
            backend.tooltip(text);
        }
        @Override
        public void close() {
            // Drop back to the list, never back to the parent screen.
            if (panel != null) {
                PanelSession.this.close();
                backend.closed();
            }
        }
    }
}
