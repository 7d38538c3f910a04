/*
 * A checkbox that holds its own checked flag. Render draws a 9-pixel box centred vertically, with
 * the label clipped to the remaining width. A left click inside the widget flips the flag and
 * passes the new value to onChange. setChecked changes the flag without calling onChange.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 공개 체크박스 — 단일 토글(상태 소유). 박스 + 라벨, 클릭으로 토글.
 */
public final class DrydockCheckbox extends DrydockWidget {

    /**
     * Side length of the box in pixels; the label starts 4px to the right of it.
     */
    private static final int BOX = 9;

    private final Supplier<Component> label;
    private boolean checked;
    private Consumer<Boolean> onChange = value -> {};

    public DrydockCheckbox(Component label) {
        this(() -> label);
    }

    public DrydockCheckbox(Supplier<Component> label) {
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public DrydockCheckbox onChange(Consumer<Boolean> onChange) {
        this.onChange = onChange;
        return this;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isEnabled() && contains(mouseX, mouseY);
        // Integer centering: for example, a height of 20 gives (20-9)/2 = 5px above the box.
        int boxTop = y() + (height() - BOX) / 2;
        int fill = checked ? 0xFF203A36 : 0xFF181B20;
        // Border colours are chosen in priority order: disabled first, then checked, then hovered.
        int border = !isEnabled() ? 0xFF2B3038
                : (checked ? 0xFF8ED4C6 : (hovered ? 0xFF9BA2AC : 0xFF3B414B));
        Theme.box(graphics, x(), boxTop, BOX, BOX, fill, border);
        if (checked) {
            // The check mark is the box inset by 2px on each side, a 5x5 square.
            graphics.fill(x() + 2, boxTop + 2, x() + BOX - 2, boxTop + BOX - 2,
                    isEnabled() ? 0xFF8ED4C6 : 0xFF636A74);
        }
        // The label is clipped to the widget width minus the box and its 4px gap.
        Theme.clipped(graphics, font(), label.get(), x() + BOX + 4,
                y() + (height() - 8) / 2, width() - BOX - 4,
                !isEnabled() ? 0xFF636A74 : (hovered ? 0xFFE3E6EA : 0xFF9BA2AC));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !contains(mouseX, mouseY)) {
            return false;
        }
        // The flag flips before the callback runs, so onChange receives the new state.
        checked = !checked;
        onChange.accept(checked);
        return true;
    }
}
