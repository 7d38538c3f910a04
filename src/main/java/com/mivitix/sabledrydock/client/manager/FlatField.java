package com.mivitix.sabledrydock.client.manager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Flat text field: dark fill, one accent on focus, no Mojang box behind it. */
public final class FlatField extends EditBox {

    private static final int PAD_X = 5;
    private int boxTop;
    private int boxHeight = 16;

    public FlatField(Font font, Component hint) {
        // The EditBox itself is one 8-pixel text line; the visible box is drawn separately around
        // it.
        super(font, 0, 0, 0, 8, hint);
        // The EditBox's own border is off, so only the flat box shows.
        setBordered(false);
        setHint(hint.copy().withColor(0xFF636A74));
        setTextColor(0xFFE3E6EA);
    }

    /** The box spans the whole control; the text is inset inside it. One call places both. */
    public void place(int x, int y, int width, int height) {
        boxTop = y;
        boxHeight = height;
        // Inner width keeps at least 10 pixels; a 16-high control at y=100 puts the text at y=104.
        int inner = Math.max(10, width - PAD_X * 2);
        setX(x + PAD_X);
        setY(y + (height - 8) / 2);
        setWidth(inner);
        setHeight(8);
        // A value set while the field was still 0 wide scrolled out of view; the cursor is brought
        // back into view now that the field has its width.
        setCursorPosition(getCursorPosition());
    }

    /** Shift the whole control (box and text) vertically. */
    public void moveBy(int dy) {
        // Both must move together; setY alone would leave the box behind.
        boxTop += dy;
        setY(getY() + dy);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        int border = isFocused() ? 0xFF8ED4C6 : (isHovered() ? 0xFF3B414B : 0xFF2B3038);
        Theme.box(graphics, getX() - PAD_X, boxTop, getWidth() + PAD_X * 2, boxHeight,
                0xFF101216, border);
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
    }
}
