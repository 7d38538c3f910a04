/*
 * Shows a centred modal text field over a dimmed screen. layout must run before render so that the
 * box and field have a position. keyPressed reports true when Enter passes the field's text to
 * onConfirm, or when Escape ends the prompt without calling it. All other keys, and typed
 * characters, go to the field.
 */
package com.mivitix.sabledrydock.client.manager;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A small text-entry window, drawn over the manager screen. */
public final class TextPrompt {
    private static final int WIDTH = 220, HEIGHT = 64;

    private final Component title;
    private final FlatField field;
    private final Consumer<String> onConfirm;
    /**
     * These are 0 until layout places the window.
     */
    private int x, y;

    public TextPrompt(Font font, Component title, String initial, Consumer<String> onConfirm) {
        this.title = title;
        field = new FlatField(font, Component.empty());
        field.setMaxLength(64);
        field.setValue(initial);
        field.setFocused(true);
        // Puts the cursor after the initial text so that typing appends to it.
        field.moveCursorToEnd(false);
        this.onConfirm = onConfirm;
    }

    public void layout(int screenWidth, int screenHeight) {
        // Centres the window; for example, a 480x270 screen gives x = 130 and y = 103.
        x = (screenWidth - WIDTH) / 2;
        y = (screenHeight - HEIGHT) / 2;
        // The field is inset 8 pixels on each side and sits below the title line.
        field.place(x + 8, y + 22, WIDTH - 16, 18);
    }

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, float partialTick, int screenWidth, int screenHeight) {
        graphics.pose().pushPose();
        // Lift the prompt and its dimmed backdrop above everything else drawn on the screen.
        graphics.pose().translate(0, 0, 500);
        // The dim layer covers the whole screen, not just the window.
        graphics.fill(0, 0, screenWidth, screenHeight, 0x90000000);
        Theme.box(graphics, x, y, WIDTH, HEIGHT, 0xFF20242A, 0xFF3B414B);
        Theme.text(graphics, font, title, x + 8, y + 8, 0xFFE3E6EA);
        field.render(graphics, mouseX, mouseY, partialTick);
        Theme.text(
                graphics,
                font,
                Component.translatable("gui.sable_drydock.manager.prompt_keys"),
                x + 8,
                y + HEIGHT - 14,
                0xFF636A74);
        graphics.pose().popPose();
    }

    /** True once the prompt has been answered or dismissed. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            onConfirm.accept(field.getValue());
            return true;
        }
        // Escape ends the prompt without calling onConfirm.
        if (key == GLFW.GLFW_KEY_ESCAPE) return true;
        // The field's own result is ignored, and any other key keeps the prompt open.
        field.keyPressed(key, scanCode, modifiers);
        return false;
    }

    public void charTyped(char character, int modifiers) {
        field.charTyped(character, modifiers);
    }

    /** Passes the click to the field and keeps it focused. */
    public void mouseClicked(double mouseX, double mouseY, int button) {
        field.mouseClicked(mouseX, mouseY, button);
        // Focus is set again after every click so that typing still reaches the field, wherever
        // the click landed.
        field.setFocused(true);
    }

}
