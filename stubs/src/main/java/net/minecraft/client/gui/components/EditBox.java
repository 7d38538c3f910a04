// Stand-in for Minecraft's EditBox: a one-line text field with cursor, selection, filter, length limit and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. Typed and inserted text is stripped of disallowed characters, cut to the
 * length limit and checked by the filter before it replaces the value. Each accepted change is
 * reported to the responder, and displayPos scrolls the shown text so the cursor stays visible.
 */
public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        highlightPos = cursorPos;
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Replaces the selection with the text, filtered to allowed characters and cut to the length limit. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length() + (end - start);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + insert.length());
        highlightPos = cursorPos;
        changed();
    }

    /** Deletes the selection, or count characters from the cursor (negative: backwards). */
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(cursorPos, target), end = Math.max(cursorPos, target);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        changed();
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) highlightPos = cursorPos;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
        scrollToCursor();
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && active;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown();
        // Only these keys are handled. Unlike Minecraft, there is no clipboard copy, cut or paste,
        // and Control does not move or delete by word.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(-1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            case GLFW.GLFW_KEY_A -> {
                if (!Screen.hasControlDown()) return false;
                moveCursorToEnd(false);
                highlightPos = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (!allowed(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The cursor goes to the character boundary nearest the click.
        int offset = (int) Math.floor(mouseX) - textX();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, offset).length(), Screen.hasShiftDown());
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int color = active ? textColor : 0xFF707070;
        int x = textX(), y = textY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        int cursor = cursorPos - displayPos;
        int highlight = Math.clamp(highlightPos - displayPos, 0, shown.length());
        graphics.drawString(font, shown, x, y, color, true);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, x, y, color, true);
        }
        // The cursor is drawn on every frame here, where Minecraft blinks it.
        if (isFocused() && cursor >= 0 && cursor <= shown.length()) {
            int cursorX = x + font.width(shown.substring(0, cursor));
            if (cursorPos < value.length()) graphics.fill(cursorX, y - 1, cursorX + 1, y + 1 + font.lineHeight, 0xFFD0D0D0);
            else graphics.drawString(font, "_", cursorX, y, color, true);
        }
        if (highlight != Math.clamp(cursor, 0, shown.length())) {
            int a = x + font.width(shown.substring(0, Math.min(highlight, Math.clamp(cursor, 0, shown.length()))));
            int b = x + font.width(shown.substring(0, Math.max(highlight, Math.clamp(cursor, 0, shown.length()))));
            graphics.fill(a, y - 1, b, y + 1 + font.lineHeight, 0x800000FF);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(value));
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    private int textY() {
        return bordered ? getY() + (height - 8) / 2 : getY();
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    /** Keeps the cursor inside the shown part of the text. */
    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        int inner = Math.max(1, innerWidth());
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > inner) displayPos++;
        // Text scrolled off while the field was narrower (a value set before the field was placed) comes back once it fits.
        while (displayPos > 0 && font.width(value.substring(displayPos - 1, cursorPos)) <= inner) displayPos--;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
