/*
 * Runs a DrydockMode full-screen on the group at one block: a 16-pixel title bar with a close
 * button on top, and everything below it handed to a ModeHost. Mouse coordinates are converted
 * from GUI to UI scale before drawing or dispatch, and each input event reaches the host first,
 * falling to the screen's own widgets only when the host does not consume it. The host's backend
 * sends leaving to onClose, feeds tooltips into the shared Tooltip, reports itself outside the
 * manager and restricted, and requests the group snapshot at the block. Closing shows the saved
 * parent, and removal shuts the host down.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.api.DrydockMode;
import com.mivitix.sabledrydock.api.DrydockSnapshots;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A full screen running a {@link DrydockMode} on the group of one block, outside the manager.
 *
 * <p>Closing returns to the screen it was opened from, unless that was a container screen.
 */
final class ModeScreen extends Screen {

    private final DrydockMode mode;

    /** Where the screen was opened from; null when that was a container screen. */
    private final @Nullable Screen parent;
    private final Tooltip tooltip = new Tooltip();
    private final ModeHost host;

    ModeScreen(DrydockMode mode, BlockPos block) {
        super(mode.title());
        this.mode = mode;
        var current = Minecraft.getInstance().screen;
        // A container parent is dropped, so onClose calls setScreen(null) and returns straight to
        // the game.
        this.parent = current instanceof AbstractContainerScreen<?>
                ? null : current;
        this.host = new ModeHost(mode, new ModeHost.Backend() {
            @Override
            public void leave() {
                ModeScreen.this.onClose();
            }

            @Override
            public void tooltip(Component text) {
                ModeScreen.this.tooltip.show(text);
            }

            @Override
            public boolean inManager() {
                return false;
            }

            @Override
            public boolean restricted() {
                return true;
            }
        }, () -> DrydockSnapshots.requestGroupAt(block));
    }

    @Override
    protected void init() {
        // The screen is laid out in UI units, not GUI units, so width and height come from UiScale
        // rather than the values passed in.
        this.width = UiScale.width();
        this.height = UiScale.height();
        this.font = UiFont.get();
        var close = FlatButton.icon(Icon.CLOSE, this::onClose, tip -> {})
                .style(FlatButton.Style.GHOST)
                .tooltip(() -> Component.translatable("gui.sable_drydock.manager.close"));
        // A 14-pixel button at y 1 sits inside the 16-pixel bar, three pixels from the right edge.
        close.setRectangle(14, 14, width - 17, 1);
        addRenderableWidget(close);
        // The host gets all the space under the bar, so its area starts at y 16 and is 16 pixels
        // shorter than the screen.
        host.place(0, 16, width, height - 16);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF101216);
        graphics.fill(0, 0, width, 16, 0xFF181B20);
        // Draws a one-pixel separator on the bar's last row, y 15.
        graphics.fill(0, 15, width, 16, 0xFF2B3038);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int guiMouseX, int guiMouseY, float partialTick) {
        int mouseX = (int) UiScale.toUi(guiMouseX);
        int mouseY = (int) UiScale.toUi(guiMouseY);
        UiScale.begin(guiGraphics);
        // The finally block ends the scale transform even if drawing throws, so the graphics state
        // is not left scaled.
        try {
            renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            // The title is clipped 30 pixels short of the right edge, which keeps it clear of the
            // close button at width - 17.
            Theme.clipped(guiGraphics, font, mode.title(), 6, 4, width - 30, 0xFFE3E6EA);
            // Read before host.render, so widgets and tooltips in this frame use the same looking
            // state as the host did.
            boolean looking = host.looking();
            host.render(guiGraphics, mouseX, mouseY, partialTick);
            // While the host is looking, the widgets get -1, -1, so no button shows a hover or a
            // tooltip.
            int widgetX = looking ? -1 : mouseX, widgetY = looking ? -1 : mouseY;
            for (GuiEventListener child : children()) {
                if (child instanceof Renderable renderable) {
                    renderable.render(guiGraphics, widgetX, widgetY, partialTick);
                }
                if (!looking && child instanceof FlatButton button
                        && button.visible && button.isMouseOver(widgetX, widgetY)) {
                    tooltip.show(button.tooltipText());
                }
            }
            if (looking) {
                tooltip.clear();
            }
            // Drawn last so it sits above the host and the widgets.
            tooltip.render(guiGraphics, font, mouseX, mouseY, width, height);
        } finally {
            UiScale.end(guiGraphics);
        }
    }

    // --- Input ------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double guiX, double guiY, int button) {
        double x = UiScale.toUi(guiX), y = UiScale.toUi(guiY);
        // The host gets first refusal; the close button only sees clicks the host left unhandled.
        return host.mouseClicked(x, y, button) || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double guiX, double guiY, int button) {
        double x = UiScale.toUi(guiX), y = UiScale.toUi(guiY);
        return host.mouseReleased(x, y, button) || super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double guiX, double guiY, int button, double guiDragX, double guiDragY) {
        // The drag deltas are scaled too, so they match the UI-scale positions.
        double x = UiScale.toUi(guiX), y = UiScale.toUi(guiY),
                dragX = UiScale.toUi(guiDragX), dragY = UiScale.toUi(guiDragY);
        return host.mouseDragged(x, y, button, dragX, dragY)
                || super.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double guiX, double guiY, double scrollX, double scrollY) {
        double x = UiScale.toUi(guiX), y = UiScale.toUi(guiY);
        return host.mouseScrolled(x, y, scrollX, scrollY)
                || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return host.keyPressed(key, scanCode, modifiers) || super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return host.charTyped(character, modifiers) || super.charTyped(character, modifiers);
    }

    @Override
    public void tick() {
        host.tick();
    }

    @Override
    public void removed() {
        super.removed();
        // removed runs whenever this screen is replaced, including through onClose, so the host is
        // shut down on every exit.
        host.shutdown();
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
