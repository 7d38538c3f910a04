package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.FlatField;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Text input. Wraps {@link FlatField} so it keeps full editing behaviour while drawing in the theme.
 *
 * <p>{@code Enter} fires {@link #onEnter} and releases focus; {@code Escape} releases focus. While
 * focused it consumes all keys and typed characters.
 */
public final class DrydockTextField extends DrydockWidget {

    private final FlatField field;
    private Runnable onEnter = () -> { };
    private Runnable onBlur = () -> { };
    private boolean focused;

    public DrydockTextField(Component hint) {
        field = new FlatField(font(), hint);
        // Default length limit; maxLength can change it.
        field.setMaxLength(256);
    }

    /** Current text. */
    public String value() {
        return field.getValue();
    }

    /** Sets the text without firing {@code onChange}. */
    public void setValue(String value) {
        // Swaps in a no-op responder so setting the text does not fire onChange, then restores the
        // stored one.
        field.setResponder(text -> { });
        field.setValue(value);
        field.setResponder(responder);
    }

    /**
     * Holds the current onChange handler so setValue can put it back after its silent update.
     */
    private Consumer<String> responder = text -> { };

    /** Fires on every edit. */
    public DrydockTextField onChange(Consumer<String> responder) {
        this.responder = responder;
        field.setResponder(responder);
        return this;
    }

    /** Fires on {@code Enter}/{@code KP Enter}; focus is then released. */
    public DrydockTextField onEnter(Runnable onEnter) {
        this.onEnter = onEnter;
        return this;
    }

    /** Fires whenever focus is released. */
    public DrydockTextField onBlur(Runnable onBlur) {
        this.onBlur = onBlur;
        return this;
    }

    /** Maximum accepted length. */
    public DrydockTextField maxLength(int length) {
        field.setMaxLength(length);
        return this;
    }

    /** Predicate rejecting disallowed text before it is accepted. */
    public DrydockTextField filter(Predicate<String> filter) {
        field.setFilter(filter);
        return this;
    }

    /** Focuses the field programmatically. */
    public void focus() {
        focused = true;
        field.setFocused(true);
    }

    @Override
    public void blur() {
        // onBlur fires only on a change from focused to unfocused, never twice in a row.
        if (focused) {
            focused = false;
            field.setFocused(false);
            onBlur.run();
        }
    }

    @Override
    public boolean hasTextFocus() {
        return focused;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Re-places the inner field each frame so it follows this widget's bounds.
        field.place(x(), y(), width(), height());
        field.active = isEnabled();
        field.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // Places the field before forwarding the click so cursor placement uses current bounds.
        field.place(x(), y(), width(), height());
        if (!focused) {
            focus();
        }
        field.mouseClicked(mouseX, mouseY, button);
        // Re-asserts focus after forwarding, so the inner field stays focused whatever its own
        // click handling did.
        field.setFocused(true);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused && field.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!focused) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // onEnter runs before blur, so it sees the field still focused and onBlur fires after
            // it.
            onEnter.run();
            blur();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            blur();
            return true;
        }
        // Other keys are consumed while focused even when the field ignores them, so screen key
        // bindings do not fire while typing.
        field.keyPressed(key, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return focused && field.charTyped(character, modifiers);
    }
}
