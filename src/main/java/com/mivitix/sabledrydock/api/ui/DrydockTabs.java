/*
 * Lays out labelled tabs left to right, each as wide as its text plus padding, with a small gap
 * between, and tracks one selected index. render and tabAt walk the same layout, so hit testing
 * matches what is drawn. A left click on a different tab selects it and fires onSelect, while tabs
 * and setSelected only clamp the index.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A segmented row of tabs; the active one is drawn filled with accent text. Fires
 * {@link #onSelect} with the new index.
 */
public final class DrydockTabs extends DrydockWidget {

    private static final int PAD = 6;
    private static final int GAP = 2;

    private List<Component> tabs = List.of();
    private int selected;
    private IntConsumer onSelect = index -> { };

    /** Sets the tab labels; clamps the selection. */
    public DrydockTabs tabs(List<Component> tabs) {
        // Stored as an immutable copy, so later changes to the caller's list don't reach the
        // widget; List.copyOf rejects null labels.
        this.tabs = List.copyOf(tabs);
        // Keeps the old index if it is still valid, otherwise clamps it to the last tab; an empty
        // list leaves 0.
        this.selected = Math.clamp(selected, 0, Math.max(0, this.tabs.size() - 1));
        return this;
    }

    /** Selected tab index. */
    public int selected() {
        return selected;
    }

    /** Selects a tab without firing {@code onSelect}. */
    public void setSelected(int index) {
        selected = Math.clamp(index, 0, Math.max(0, tabs.size() - 1));
    }

    /** Selection callback; receives the new index. */
    public DrydockTabs onSelect(IntConsumer handler) {
        this.onSelect = handler;
        return this;
    }

    private int tabWidth(int index) {
        // Measured with the font on every call, so the layout follows the current label text.
        return font().width(tabs.get(index)) + PAD * 2;
    }

    /** Width needed to fit every tab. */
    public int preferredWidth() {
        int total = 0;
        for (int i = 0; i < tabs.size(); i++) {
            total += tabWidth(i) + GAP;
        }
        // Removes the trailing gap: widths 30 and 40 give 30+2+40+2-2 = 72, and no tabs gives 0.
        return Math.max(0, total - GAP);
    }

    private int tabAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return -1;
        }
        int left = x();
        for (int i = 0; i < tabs.size(); i++) {
            int width = tabWidth(i);
            // Pointers over a gap or past the last tab fall through to -1.
            if (mouseX >= left && mouseX < left + width) {
                return i;
            }
            left += width + GAP;
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int hovered = isEnabled() ? tabAt(mouseX, mouseY) : -1;
        int left = x();
        for (int i = 0; i < tabs.size(); i++) {
            int width = tabWidth(i);
            boolean active = i == selected;
            // A zero fill marks an idle tab, which gets no box.
            int fill = active ? -14665162 : hovered == i ? -14144204 : 0;
            if (fill != 0) {
                Theme.box(graphics, left, y(), width, height(), fill, fill);
            }
            int color = !isEnabled() ? -10261900 : active ? -7416634 : hovered == i ? -1841430 : -6577492;
            Theme.centered(graphics, font(), tabs.get(i), left + width / 2, y() + (height() - 8) / 2, color);
            left += width + GAP;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int index = button == 0 ? tabAt(mouseX, mouseY) : -1;
        if (index < 0) {
            return false;
        }
        // Clicking the tab that is already selected consumes the click without firing onSelect.
        if (index != selected) {
            selected = index;
            onSelect.accept(index);
        }
        return true;
    }
}
