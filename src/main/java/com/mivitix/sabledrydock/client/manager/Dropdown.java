package com.mivitix.sabledrydock.client.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A floating, click-to-open list of toggle entries, rendered as a popup overlay and closed on
 * a selection or click-away unless an armed entry keeps it open. Each entry fires its action only
 * when its blocker is clear; check marks are read live while rendering. */
public final class Dropdown {

    private static final int ITEM_HEIGHT = 12, PAD = 3;

    private record Item(Supplier<Component> label, @Nullable BooleanSupplier checked, Supplier<Component> blocker,
        Runnable action, @Nullable BooleanSupplier armed) {}

    private final List<Item> items = new ArrayList<>();
    private final Consumer<Component> onBlocked;

    private boolean open;
    private int x, y, width;
    /** Screen size the menu is kept within; 0 when unknown. */
    private int screenWidth, screenHeight;
    private Font font;

    public Dropdown(Consumer<Component> onBlocked) {
        this.onBlocked = onBlocked;
    }

    /** Adds an entry; {@code blocker} returns a non-null reason when its action must be blocked. */
    public Dropdown item(Supplier<Component> label, @Nullable BooleanSupplier checked,
        Supplier<Component> blocker, Runnable action) {
        return item(label, checked, blocker, action, null);
    }

    /** Adds an entry that stays open after a toggle when {@code armed} then reads true, a two-step confirmation whose arming click must not close the menu. */
    public Dropdown item(Supplier<Component> label, @Nullable BooleanSupplier checked,
        Supplier<Component> blocker, Runnable action, @Nullable BooleanSupplier armed) {
        items.add(new Item(label, checked, blocker, action, armed));
        return this;
    }

    /** Opens the menu at the given position, kept within the given screen size. */
    public void openAt(int x, int y, Font font, int screenWidth, int screenHeight) {
        // Forces toggle() to open even when the menu is already open.
        open = false;
        toggle(x, y, font);
        // Set after toggle(), which resets the screen width to 0; fit() then clamps with the new
        // size.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        fit();
    }

    /** Fits the menu to its current items and keeps it on screen if a screen size is known. */
    private void fit() {
        int width = 60;
        for (Item item : items) {
            // Labels are drawn at x + 18, so 26 leaves 8px on the right.
            width = Math.max(width, font.width(item.label().get()) + 26);
        }
        this.width = width;
        if (screenWidth > 0) {
            // Keeps a 2px margin. With a screen 320 wide, a menu 100 wide and x = 300, x becomes
            // 218; a menu wider than the screen is pinned to 0.
            x = Math.max(0, Math.min(x, screenWidth - width - 2));
            y = Math.max(0, Math.min(y, screenHeight - height() - 2));
        }
    }

    public void clear() {
        items.clear();
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens the menu at the given position, or closes it if it is already open. */
    public void toggle(int x, int y, Font font) {
        if (open) {
            open = false;
            return;
        }
        this.font = font;
        this.screenWidth = 0;
        this.x = x;
        this.y = y;
        open = true;
        fit();
    }

    public void close() {
        open = false;
    }

    private int height() {
        return items.size() * ITEM_HEIGHT + PAD * 2;
    }

    /** Dispatches a click; it closes the menu unless an armed entry keeps it open, and a blocked entry reports its reason. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!open) return false;
        // Labels may have changed since the last render, so the bounds are recomputed before
        // hit-testing.
        fit();
        // Closed before dispatch, so a click away or a blocked entry closes the menu and still
        // consumes the click.
        open = false;
        // The PAD strips above and below the rows close the menu without selecting.
        if (mouseX < x || mouseX >= x + width || mouseY < y + PAD || mouseY >= y + height() - PAD) {
            return true;
        }
        // With y = 100 and mouseY = 130, (130 - 100 - 3) / 12 = 2.25 selects entry 2; the check
        // above keeps the index within the list.
        int index = (int)((mouseY - y - PAD) / ITEM_HEIGHT);
        Item item = items.get(index);
        Component blocked = item.blocker().get();
        if (blocked != null) {
            onBlocked.accept(blocked);
        } else {
            item.action().run();
            // armed is read after the action runs, so an arming click keeps the menu open, and a
            // click that fires and disarms closes it.
            open = item.armed() != null && item.armed().getAsBoolean();
        }
        return true;
    }

    /** Renders the open menu as a popup overlay. */
    public void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        if (!open) return;
        fit();
        g.pose().pushPose();
        // Lifted to z 400 so the popup draws over other widgets; the pose is restored afterwards.
        g.pose().translate(0, 0, 400);
        Theme.box(g, x, y, width, height(), 0xFF20242A, 0xFF3B414B);
        int itemY = y + PAD;
        for (Item item : items) {
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
            boolean blocked = item.blocker().get() != null;
            if (hovered && !blocked) g.fill(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0xFF282D34);
            boolean checked = item.checked() != null && item.checked().getAsBoolean();
            if (checked) {
                Theme.text(g, font, "✔", x + PAD + 3, itemY + 2, 0xFF8ED4C6);
            }
            // Precedence: blocked first, then any armed entry regardless of its check, then
            // checked, then default.
            int color = blocked ? 0xFF636A74 : item.armed() != null ? 0xFFE9A3A3 : checked ? 0xFF8ED4C6 : 0xFFE3E6EA;
            Theme.text(g, font, item.label().get(), x + 18, itemY + 2, color);
            itemY += ITEM_HEIGHT;
        }
        g.pose().popPose();
    }
}
