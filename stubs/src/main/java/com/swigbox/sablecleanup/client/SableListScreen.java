// Stand-in for Sable Cleanup Tools' list screen: sub-level entries listed on the left (click selects),
// the selection's details on the right, and an action row (previous, next, close) along the bottom.
package com.swigbox.sablecleanup.client;

import com.swigbox.sablecleanup.network.SubLevelEntry;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public class SableListScreen extends Screen {
    private static final int LIST_WIDTH = 160;
    private static final int ROW_HEIGHT = 12;
    private static final int ACTIONS_X = 168;

    private final List<SubLevelEntry> entries;
    private @Nullable SubLevelEntry selected;

    public SableListScreen(List<SubLevelEntry> entries) {
        super(Component.literal("Sub-levels"));
        this.entries = List.copyOf(entries);
    }

    @Override
    protected void init() {
        int y = height - 40;
        addRenderableWidget(new ActionButton(ACTIONS_X, y, 100, 20, Component.literal("Previous"), b -> step(-1)));
        addRenderableWidget(new ActionButton(ACTIONS_X + 104, y, 100, 20, Component.literal("Next"), b -> step(1)));
        addRenderableWidget(new ActionButton(ACTIONS_X + 208, y, 100, 20, Component.literal("Close"), b -> onClose()));
    }

    private void step(int delta) {
        if (entries.isEmpty()) return;
        int index = selected == null ? (delta > 0 ? -1 : 0) : entries.indexOf(selected);
        selected = entries.get(Math.floorMod(index + delta, entries.size()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseX < LIST_WIDTH && mouseY >= 20) {
            int index = (int) ((mouseY - 20) / ROW_HEIGHT);
            if (index < entries.size()) {
                selected = entries.get(index);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, 4, 6, 0xFFFFFFFF);
        for (int i = 0; i < entries.size(); i++) {
            SubLevelEntry entry = entries.get(i);
            int y = 20 + i * ROW_HEIGHT;
            if (entry == selected) graphics.fill(0, y - 1, LIST_WIDTH, y + ROW_HEIGHT - 1, 0x80FFFFFF);
            graphics.drawString(font, entry.name(), 4, y + 1, 0xFFE0E0E0);
        }
        if (selected != null) {
            graphics.drawString(font, selected.name(), ACTIONS_X, 20, 0xFFFFFFFF);
            graphics.drawString(font, selected.levelId().toString(), ACTIONS_X, 32, 0xFFA0A0A0);
            graphics.drawString(font, selected.id().toString(), ACTIONS_X, 44, 0xFFA0A0A0);
        }
    }

    private static final class ActionButton extends Button {
        ActionButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }
    }
}
