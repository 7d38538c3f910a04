package com.mivitix.sabledrydock.client.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A scrolling, indented list of rows, with optional section headers, checkboxes, expand chevrons,
 * eye toggles, amounts and marks.
 */
public final class SideList {
    private static final int HEADER_HEIGHT = 13, ITEM_HEIGHT = 12, INDENT = 10;
    private static final long DOUBLE_CLICK_MS = 350;
    private static final int CHECK_SIZE = 8;
    /** No checkbox for this row. */
    public static final int NO_CHECK = -1, UNCHECKED = 0, CHECKED = 1, PARTLY = 2;
    /** No eye for this row. */
    public static final int NO_EYE = 0, SHOWN = 1, HIDDEN = 2;
    private static final int EYE_WIDTH = 10;

    /** A row; a header is a section label, not a thing to pick. */
    public record Row(
            Object key,
            int depth,
            Component title,
            @Nullable Component detail,
            int titleColor,
            @Nullable Component marks,
            boolean header,
            boolean expandable, // draws a chevron; a leaf does not, but may still be nested under one
            boolean expanded,
            int check,
            @Nullable Component amount) {

        public Row(
                Object key,
                int depth,
                Component title,
                @Nullable Component detail,
                int titleColor,
                @Nullable Component marks,
                boolean header,
                boolean expandable,
                boolean expanded) {
            this(key, depth, title, detail, titleColor, marks, header, expandable, expanded, NO_CHECK, null);
        }

        public Row withCheck(int value) {
            return new Row(
                    key, depth, title, detail, titleColor, marks, header, expandable, expanded, value, amount);
        }

        public Row withAmount(@Nullable Component value) {
            return new Row(
                    key, depth, title, detail, titleColor, marks, header, expandable, expanded, check, value);
        }

        public int height() { return header ? HEADER_HEIGHT : ITEM_HEIGHT; }

        @Nullable public Component detail() { return detail; }

        @Nullable public Component marks() { return marks; }

        @Nullable public Component amount() { return amount; }
        
    }

    public interface Listener {
        void clicked(Row row, boolean onExpandIcon, boolean doubleClick);

        void checked(Row row);

        /** The eye state shown for this row, or {@link #NO_EYE} for none. */
        int eye(Row row);

        void eyeClicked(Row row);
    }

    private final Listener listener;
    private List<Row> rows = List.of();
    /** Width reserved for the chevron column, when any row is expandable or nested. */
    private int chevronSpace;
    private int checkSpace;
    private int x, y, width, height;
    private double scroll;
    @Nullable private Object lastClickKey;
    private long lastClickTime;

    public SideList(Listener listener) {
        this.listener = listener;
    }

    public void setRows(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
        // One indent is reserved for every row once any non-header row has a chevron or is nested,
        // so titles line up.
        this.chevronSpace = rows.stream()
                .anyMatch(row -> !row.header() && (row.expandable() || row.depth() > 0))
                ? INDENT : 0;
        // The box width plus 4 pixels of gap, and only when some non-header row has a checkbox.
        this.checkSpace = rows.stream().anyMatch(row -> !row.header() && row.check() != NO_CHECK) ? CHECK_SIZE + 4 : 0;
        clampScroll();
    }

    /** Claims a rectangle of the screen; the list draws and scrolls within it. */
    public void setArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        clampScroll();
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int contentHeight() {
        int total = 0;
        for (Row row : rows) total += row.height();
        return total;
    }

    private void clampScroll() {
        // The scroll stays between 0 and the overflow, and is 0 when everything fits.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight() - height));
    }

    /** Scrolls the content by a mouse-wheel amount; positive amounts move toward the top of the list. */
    public void scrollBy(double amount) {
        // Each wheel unit moves 18 pixels.
        scroll -= amount * 18;
        clampScroll();
    }

    /** Scrolls a row into view; headers are skipped. */
    public void reveal(Object key) {
        int top = 0;
        for (Row row : rows) {
            if (Objects.equals(row.key(), key) && !row.header()) {
                // Scrolls up to the row's top, or down just far enough that its bottom meets the
                // list's bottom.
                if (top < scroll) scroll = top;
                else if (top + row.height() > scroll + height) scroll = top + row.height() - height;
                clampScroll();
                return;
            }
            top += row.height();
        }
    }

    /** Where a row's top sits on screen this frame, or null when it is scrolled out of view. */
    @Nullable
    public Integer rowTop(Object key) {
        int top = y - (int) scroll;
        for (Row row : rows) {
            if (Objects.equals(row.key(), key)) {
                // A row that is only partly on screen still counts as visible.
                return top + row.height() > y && top < y + height ? top : null;
            }
            top += row.height();
        }
        return null;
    }

    /** The right edge of the list. */
    public int right() { return x + width; }

    /** The selectable row under the cursor, null for headers and empty space. */
    @Nullable
    public Row rowAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) return null;
        int top = y - (int) scroll;
        for (Row row : rows) {
            int bottom = top + row.height();
            if (mouseY >= top && mouseY < bottom) return row.header() ? null : row;
            top = bottom;
        }
        return null;
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) return false;
        int top = y - (int) scroll;
        for (Row row : rows) {
            int bottom = top + row.height();
            if (mouseY < top || mouseY >= bottom) {
                top = bottom;
                continue;
            }
            // Matches the box drawn at left + 3, with 2 pixels of slack on each side.
            int checkX = x + 2 + row.depth() * INDENT + 3;
            // The checkbox is tested first, then the eye, and only then a plain click.
            if (!row.header() && row.check() != NO_CHECK
                    && mouseX >= checkX - 2 && mouseX < checkX + CHECK_SIZE + 2) {
                listener.checked(row);
                return true;
            }
            // Must match render, so the eye hit area moves left with the scrollbar.
            int barWidth = contentHeight() > height ? 4 : 0;
            int eyeX = x + width - barWidth - 4 - EYE_WIDTH;
            // Everything from just left of the eye to the right edge counts as an eye click.
            if (!row.header() && mouseX >= eyeX - 1 && listener.eye(row) != NO_EYE) {
                listener.eyeClicked(row);
                return true;
            }
            // The chevron column ends one indent past the checkbox space.
            int chevronRight = x + 4 + row.depth() * INDENT + checkSpace + INDENT;
            boolean onChevronColumn = row.expandable() && mouseX < chevronRight;
            long now = Util.getMillis();
            // A double click needs the same key twice within 350 ms.
            boolean doubleClick = Objects.equals(row.key(), lastClickKey)
                    && now - lastClickTime < DOUBLE_CLICK_MS;
            lastClickKey = row.key();
            lastClickTime = now;
            listener.clicked(row, onChevronColumn, doubleClick);
            return true;
        }
        // A click in the empty space below the rows is still consumed.
        return true;
    }

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, @Nullable Object active, Set<?> selected) {
        // The scissor clips rows that hang past the top or bottom edge.
        graphics.enableScissor(x, y, x + width, y + height);
        int top = y - (int) scroll;
        // The scrollbar takes four pixels, and only when the content does not fit.
        int barWidth = contentHeight() > height ? 4 : 0;
        int rightEdge = x + width - barWidth;
        for (Row row : rows) {
            int rowHeight = row.height();
            if (top + rowHeight >= y && top < y + height) {
                renderRow(graphics, font, row, top, rightEdge, mouseX, mouseY, active, selected);
            }
            top += rowHeight;
        }
        graphics.disableScissor();
        if (barWidth > 0) {
            int content = contentHeight();
            // The thumb is proportional with a 16-pixel minimum: a 100-pixel list over 400 pixels
            // of content gives 25.
            int barHeight = Math.max(16, height * height / content);
            // Math.max guards the division, although this branch only runs when the content
            // overflows.
            int barTop = y + (int) ((height - barHeight) * (scroll / Math.max(1, content - height)));
            graphics.fill(rightEdge + 1, y, rightEdge + 3, y + height, 0xFF181B20);
            graphics.fill(rightEdge + 1, barTop, rightEdge + 3, barTop + barHeight, 0xFF3B414B);
        }
    }

    private void renderRow(GuiGraphics graphics, Font font, Row row, int top, int rowRight, int mouseX, int mouseY, @Nullable Object active, Set<?> selected) {
        int left = x + 2 + row.depth() * INDENT;

        if (row.header()) {
            int contentX = left + 2;
            if (row.expandable()) {
                Theme.text(graphics, font, row.expanded() ? "\u25be" : "\u25b8", contentX, top + 3, 0xFF636A74);
                contentX += INDENT - 1;
            }

            graphics.fill(x, top, rowRight, top + 1, 0xFF2B3038);
            Theme.clipped(graphics, font, row.title(), contentX, top + 3, rowRight - contentX - 2, 0xFF636A74);
            return;
        }

        // A clipped part of a row must not count as hovered, so the list bounds are checked too.
        boolean hovered = mouseX >= x && mouseX < rowRight && mouseY >= top && mouseY < top + row.height()
                && mouseY >= y && mouseY < y + height;
        boolean isActive = row.key() != null && row.key().equals(active);
        // The active row is always drawn as selected.
        boolean isSelected = isActive || selected.contains(row.key());
        int titleColor = isActive ? 0xFFE8CB8E : 0xFF8ED4C6;

        if (isSelected) {
            // A tinted background and an accent edge on the left.
            graphics.fill(x, top, rowRight, top + row.height(), isActive ? 0xFF3D3424 : 0xFF203A36);
            graphics.fill(x, top + 2, x + 1, top + row.height() - 2, titleColor);
        } else if (hovered) {
            graphics.fill(x, top, rowRight, top + row.height(), 0xFF282D34);
        }

        if (row.check() != NO_CHECK) {
            int boxX = left + 3, boxY = top + 2;
            boolean ticked = row.check() == CHECKED;
            // This is true for ticked rows too, so both states share the accent border; ticked
            // fills a square and partly draws a bar.
            boolean marked = ticked || row.check() == PARTLY;
            Theme.box(
                    graphics,
                    boxX,
                    boxY,
                    CHECK_SIZE,
                    CHECK_SIZE,
                    marked ? 0xFF203A36 : 0xFF181B20,
                    marked ? 0xFF8ED4C6 : 0xFF3B414B);
            if (ticked) graphics.fill(boxX + 2, boxY + 2, boxX + CHECK_SIZE - 2, boxY + CHECK_SIZE - 2, 0xFF8ED4C6);
            else if (marked) graphics.fill(boxX + 2, boxY + 3, boxX + CHECK_SIZE - 2, boxY + 5, 0xFF8ED4C6);
        }

        // Leaves keep the chevron column too, so titles line up under their branch.
        int contentX = left + 4 + checkSpace;
        if (row.expandable()) {
            Theme.text(graphics, font, row.expanded() ? "\u25be" : "\u25b8", contentX, top + 2, 0xFF9BA2AC);
        }

        contentX += chevronSpace;

        // The eye sits near the far edge, so it lines up down every row that has one.
        int eye = listener.eye(row);
        if (eye != NO_EYE) {
            int eyeX = rowRight - 4 - EYE_WIDTH;
            boolean overEye = hovered && mouseX >= eyeX - 1;
            drawEye(graphics, eyeX, top + 3, eye == SHOWN, overEye ? 0xFFE3E6EA : eye == SHOWN ? 0xFF9BA2AC : 0xFF636A74);
            // Narrows the space left for the amount, marks and title so they end before the eye.
            rowRight -= EYE_WIDTH + 3;
        }

        // A numeric column, kept off the title's band like the marks beside it, so a long name
        // never covers the amount.
        if (row.amount() != null) {
            int amountWidth = font.width(row.amount());
            graphics.drawString(font, row.amount(), rowRight - 3 - amountWidth, top + 2, 0xFF636A74, false);
            rowRight -= amountWidth + 6;
        }

        // The title is clipped to the space left over by the eye, amount and marks.
        int marksWidth = row.marks() == null ? 0 : font.width(row.marks()) + 4;
        int titleWidth = rowRight - contentX - 4 - marksWidth;
        Theme.clipped(
                graphics, font, row.title(), contentX, top + 2, titleWidth, isSelected ? titleColor : row.titleColor());

        if (row.marks() != null) {
            graphics.drawString(font, row.marks(), rowRight - 4 - font.width(row.marks()), top + 2, 0xFF9BA2AC, false);
        }
    }

    private static void drawEye(GuiGraphics graphics, int x, int y, boolean open, int color) {
        // The outline of the eye.
        graphics.fill(x + 3, y + 1, x + 7, y + 2, color);
        graphics.fill(x + 1, y + 2, x + 3, y + 3, color);
        graphics.fill(x + 7, y + 2, x + 9, y + 3, color);
        graphics.fill(x, y + 3, x + 1, y + 4, color);
        graphics.fill(x + 9, y + 3, x + 10, y + 4, color);
        graphics.fill(x + 1, y + 4, x + 3, y + 5, color);
        graphics.fill(x + 7, y + 4, x + 9, y + 5, color);
        graphics.fill(x + 3, y + 5, x + 7, y + 6, color);
        if (open) {
            // The pupil.
            graphics.fill(x + 4, y + 2, x + 6, y + 5, color);
        } else {
            // A slash rising from the bottom-left to the top-right.
            for (int i = 0; i < 8; i++) {
                // Integer steps of 6/7 carry the slash from y + 6 at i = 0 up to y + 0 at i = 7.
                graphics.fill(x + 1 + i, y + 6 - i * 6 / 7, x + 2 + i, y + 7 - i * 6 / 7, color);
            }
        }
    }
}
