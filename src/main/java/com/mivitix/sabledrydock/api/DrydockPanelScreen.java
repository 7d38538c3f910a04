package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.PanelSession;
import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The ready-made screen for a tool that opens its panel outside the manager: a 3D viewport of the ship on the left and the tool's panel on
 * the right. Open it with {@link #open}; the constructor is public too, for callers that want to set the screen themselves.
 */
public class DrydockPanelScreen extends Screen {
    private static final int MARGIN = 6;
    /**
     * The title is drawn at y 9 inside this top band; the viewport and the panel both start below
     * it.
     */
    private static final int TOP = 24;
    /** The space between the viewport and the panel. */
    private static final int GAP = 6;

    private final BlockPos anchorBlock;
    private final DrydockTool tool;
    @Nullable
    private final Screen parent;
    private final DrydockViewer viewer = new DrydockViewer();

    @Nullable
    private PanelSession session;
    @Nullable
    private DrydockGroupView group;
    /**
     * Set on the first init only. init runs again on every resize, and each run would otherwise
     * send another group request.
     */
    private boolean requested;
    /** Where the panel's left edge is, recorded every layout pass. */
    private int panelX;

    /**
     * @param anchorBlock a block of the ship whose group is requested
     * @param tool        the tool whose panel is shown
     */
    public DrydockPanelScreen(Component title, BlockPos anchorBlock, DrydockTool tool) {
        super(title);
        // Stored as an immutable copy so a caller that reuses a mutable position cannot move the
        // block later refreshes ask about.
        this.anchorBlock = anchorBlock.immutable();
        this.tool = Objects.requireNonNull(tool, "tool");
        // Remember the screen to return to before we replace it; a container screen is not returned to.
        Screen current = Minecraft.getInstance().screen;
        this.parent = current instanceof AbstractContainerScreen ? null : current;
        this.viewer.setEmptyText(Component.translatable("gui.sable_drydock.manager.loading"));
    }

    /** The convenience: create the screen and set it in one call. */
    public static DrydockPanelScreen open(Component title, BlockPos anchorBlock, DrydockTool tool) {
        DrydockPanelScreen screen = new DrydockPanelScreen(title, anchorBlock, tool);
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    /** Re-fetches the ship and hands the new state to the panel. */
    public void refresh() {
        DrydockSnapshots.requestGroupAt(anchorBlock).whenComplete((scene, failure) -> {
            // The player may have closed the screen while it travelled.
            if (Minecraft.getInstance().screen != this) return;

            // A failed request, an empty group and a scene without an anchor all count as nothing
            // received.
            if (failure != null || scene == null || scene.isEmpty() || scene.anchor().isEmpty()) {
                if (failure != null) SableDrydock.LOGGER.warn("[sable_drydock] A group for a tool panel was not received: {}", failure.toString());
                // Keep showing the last scene we had rather than going blank.
                if (group == null) viewer.setEmptyText(Component.translatable("gui.sable_drydock.viewer.unavailable"));
                return;
            }
            // A refresh of an already shown group keeps the camera where it is.
            viewer.setScene(scene, group != null);
            // The old group is read by setScene before it is replaced here, so the camera flag
            // means "a group was already shown".
            group = new DrydockGroupView(scene.anchor().get(), scene.subLevels(), scene);

            if (session != null) {
                session.groupChanged(group);
            } else {
                // The placement matches init: with a 400-wide screen the values passed are 394 for
                // the right edge and 388 for the width inside both margins.
                session = PanelSession.open(tool, group, new Backend(),
                    width - MARGIN, TOP, height - TOP - MARGIN, width - 2 * MARGIN);
                // Relayout against the session's real left edge, replacing the estimate used while
                // loading.
                layoutView();
                // The tool may have no panel to show; then there is no screen to keep open.
                if (session == null) onClose();
            }
        });
    }

    /** The ship the panel is looking at, if it has been received. */
    @Nullable
    public DrydockGroupView group() {
        return group;
    }

    @Override
    protected void init() {
        // The screen size may have changed, so the panel is placed again before the viewport is
        // laid out against it.
        if (session != null) session.place(width - MARGIN, TOP, height - TOP - MARGIN, width - 2 * MARGIN);
        layoutView();
        if (!requested) {
            requested = true;
            refresh();
        }
    }

    /** The viewport takes everything to the left of the panel. The panel's width can change, so this is recomputed every layout pass. */
    private void layoutView() {
        // Before a session exists the panel width is estimated from the tool id, so the viewport
        // has a size while the scene loads. With a width of 400 and an estimate of 160, panelX is
        // 234 and the viewport is 222 wide.
        panelX = session != null ? session.left()
            : width - MARGIN - PanelSession.widthFor(tool.id(), width - 2 * MARGIN);
        viewer.setArea(MARGIN, TOP, panelX - GAP - MARGIN, height - TOP - MARGIN);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The same color as the theme's backdrop.
        graphics.fill(0, 0, width, height, -15724010);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        Theme.text(graphics, font, title, MARGIN + 2, 9, -1841430);

        // The viewport, framed by a border-only box.
        int viewWidth = panelX - GAP - MARGIN;
        // While a panel field has focus, the viewport ignores the keyboard.
        viewer.setKeyboardEnabled(session == null || !session.hasTextFocus());
        viewer.setHighlights(session == null ? List.of() : session.highlights());
        viewer.render(graphics, mouseX, mouseY, partialTick);
        int viewHeight = height - TOP - MARGIN;
        // Drawn after the viewer so the border sits on top of the scene.
        Theme.box(graphics, MARGIN, TOP, viewWidth, viewHeight, 0, -13946824);
        if (session != null) {
            // The session's overlay over the viewport, then the panel itself.
            session.renderOverlay(graphics, viewer.projector(), MARGIN, TOP, viewWidth, viewHeight);
            session.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    // The panel's input is offered first, and anything the session does not take falls through to the viewport.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (session != null && session.mouseClicked(mouseX, mouseY, button)) return true;
        // A click inside the panel that no control took is still consumed, so it never reaches the
        // viewport or the widgets behind it.
        if (session != null && session.contains(mouseX, mouseY)) return true;
        return viewer.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags, releases and scrolls have no area check: anything the session declines goes on to
        // the viewport.
        if (session != null && session.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return viewer.mouseDragged(mouseX, mouseY, button, dragX, dragY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (session != null && session.mouseReleased(mouseX, mouseY, button)) return true;
        return viewer.mouseReleased(mouseX, mouseY, button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (session != null && session.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return viewer.mouseScrolled(mouseX, mouseY, scrollX, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // A field with focus owns the keys: the arrows are its cursor, not the camera.
        boolean typing = session != null && session.hasTextFocus();
        // The viewport gets the keys before the panel, except while a panel field is being typed
        // into.
        if (!typing && viewer.keyPressed(key, scanCode, modifiers)) return true;
        if (session != null && session.keyPressed(key, scanCode, modifiers)) return true;
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (session != null && session.charTyped(character, modifiers)) return true;
        return super.charTyped(character, modifiers);
    }

    @Override
    public void tick() {
        if (session != null) session.tick();
    }

    @Override
    public void removed() {
        super.removed();
        if (session != null) {
            // Null first, then close: the session's own close callbacks may still reach for the screen.
            PanelSession closing = session;
            session = null;
            closing.close();
        }
        // The viewer is closed whether or not a session was ever opened.
        viewer.close();
    }

    /** Close returns to the screen open before, or to the world. */
    @Override
    public void onClose() {
        // parent is null when the screen opened over nothing or over a container screen; setting
        // null returns to the world.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the panel is open.
        return false;
    }

    /** The session's backend for this screen: wires the viewport's clicks and picks to the session and relayouts when the panel resizes. */
    private final class Backend implements PanelSession.Backend {
        Backend() {
            // These callbacks can fire after the session is gone, hence the null checks.
            viewer.setOnBlockClicked(pick -> {
                if (session != null) session.blockClicked(pick);
            });
            viewer.setOnEmptyClicked(() -> {
                if (session != null) session.emptyClicked();
            });
            // With no session, every pick is allowed.
            viewer.setPickFilter((id, block, state) -> session == null || session.isPickable(id, block, state));
        }

        @Override
        public void resized() {
            layoutView();
        }

        @Override
        public boolean inManager() {
            return false;
        }

        @Override
        public void focus(UUID id, BlockPos block) {
            viewer.focus(id, block);
        }

        @Override
        public void tooltip(Component text) {
            // Tooltip text wraps at 220 pixels.
            setTooltipForNextRenderPass(DrydockPanelScreen.this.font.split(text, 220));
        }

        @Override
        public void closed() {
            // Cleared before onClose so that removed, which onClose triggers through setScreen,
            // does not close the session a second time.
            session = null;
            onClose();
        }
    }
}
