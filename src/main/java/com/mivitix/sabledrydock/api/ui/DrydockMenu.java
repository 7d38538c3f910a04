package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Dropdown;
import com.mivitix.sabledrydock.client.manager.UiScale;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A context menu as a widget: enabled items, checkbox items and items with
 * blocker reasons, opened at a point and closed with Escape.
 */
public final class DrydockMenu extends DrydockWidget {

    /**
     * Blocker reasons handed to this callback are ignored.
     */
    private final Dropdown menu = new Dropdown(reason -> {});

    /** Adds an enabled click item. */
    public DrydockMenu item(Component label, Runnable action) {
        // A null checked supplier means no checkbox, and a blocker returning null leaves the item
        // enabled.
        menu.item(() -> label, null, () -> null, action);
        return this;
    }

    /** Adds a checkbox item driven by the supplier. */
    public DrydockMenu item(Component label, BooleanSupplier checked, Runnable action) {
        menu.item(() -> label, checked, () -> null, action);
        return this;
    }

    /** Adds an item blocked by a live blocker reason. */
    public DrydockMenu item(Component label, Supplier<Component> blocker, Runnable action) {
        menu.item(() -> label, null, blocker, action);
        return this;
    }

    public void clear() {
        menu.clear();
    }

    /** Opens at {@code (x, y)}. */
    public void openAt(int x, int y) {
        menu.openAt(x, y, font(), UiScale.width(), UiScale.height());
    }

    public void close() {
        menu.close();
    }

    public boolean isOpen() {
        return menu.isOpen();
    }

    @Override
    public boolean isModal() {
        return menu.isOpen();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn in the overlay pass instead.
    }

    @Override
    public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        menu.render(graphics, font(), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every click goes to the dropdown, whose result decides whether it is consumed.
        return menu.mouseClicked(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (menu.isOpen() && key == GLFW.GLFW_KEY_ESCAPE) {
            menu.close();
            return true;
        }
        // While open every key is consumed, so none reach widgets behind the menu.
        return menu.isOpen();
    }

    @Override
    public void blur() {
        // Losing focus closes the menu.
        menu.close();
    }
}
