/*
 * Maps a flat list of immutable Entry records onto a SideList, which does the drawing, scrolling
 * and row hit tests. setEntries keeps an insertion-ordered key-to-entry map and turns each entry
 * into a SideList.Row. Side-list callbacks return row keys, which are looked up in that map and
 * forwarded to the Listener. The selected and active keys are stored here and passed to the side
 * list on every render. With a dragSource set, a left press is held back until release or until
 * the cursor moves far enough to start a drag through the owning DrydockUi; without one, presses
 * go straight to the side list.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.SideList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A flat row list rendered by the side-list engine and driven entry-by-entry
 * through a {@link Listener}: callers emit a flat list of {@link Entry} rows
 * and react to clicks through small callbacks. Depth, chevrons, checkboxes,
 * marks, colors, selection and drag payloads all map onto the side list's
 * row model.
 */
public final class DrydockList extends DrydockWidget {

    /** Three-state checkbox display. */
    public enum Check {
        /**
         * setEntries converts these to the side list's check codes: NONE -1, OFF 0, ON 1, PARTLY
         * 2.
         */
        NONE, OFF, ON, PARTLY;
    }

    /** One row of the list. */
    public record Entry(
            Object key,
            int depth,
            Component title,
            @Nullable Component detail,
            @Nullable Component amount,
            @Nullable Component marks,
            int color,
            boolean section,
            boolean expandable,
            boolean expanded,
            Check check) {

        /**
         * Key and title must be non-null. Detail, amount and marks may be null.
         */
        public Entry {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(title, "title");
        }

        /** A plain entry keyed by {@code key}; chain the setters below. */
        public static Entry item(Object key, Component title) {
            // Defaults for an item: depth 0, light text color, no chevron, no checkbox.
            return new Entry(key, 0, title, null, null, null, 0xFFE3E6EA, false, false, false, Check.NONE);
        }

        /** A section header, with a chevron when {@code expandable}. */
        public static Entry section(Object key, Component title, boolean expandable, boolean expanded) {
            // A section gets a dimmer color and section = true, so clicks on it only ever toggle
            // expansion.
            return new Entry(key, 0, title, null, null, null, 0xFF636A74, true, expandable, expanded, Check.NONE);
        }

        /**
         * Each with-method returns a new record that differs only in the named fields; the
         * receiver is left unchanged.
         */
        public Entry withDepth(int depth) {
            return new Entry(key, depth, title, detail, amount, marks, color, section, expandable, expanded, check);
        }

        public Entry withAmount(@Nullable Component amount) {
            return new Entry(key, depth, title, detail, amount, marks, color, section, expandable, expanded, check);
        }

        public Entry withMarks(@Nullable Component marks) {
            return new Entry(key, depth, title, detail, amount, marks, color, section, expandable, expanded, check);
        }

        public Entry withColor(int color) {
            return new Entry(key, depth, title, detail, amount, marks, color, section, expandable, expanded, check);
        }

        public Entry withExpand(boolean expandable, boolean expanded) {
            return new Entry(key, depth, title, detail, amount, marks, color, section, expandable, expanded, check);
        }

        public Entry withCheck(Check check) {
            return new Entry(key, depth, title, detail, amount, marks, color, section, expandable, expanded, check);
        }

        @Nullable
        public Component detail() {
            return detail;
        }

        @Nullable
        public Component amount() {
            return amount;
        }

        @Nullable
        public Component marks() {
            return marks;
        }
    }

    /** Row interaction callbacks, all optional (the defaults ignore events). */
    public interface Listener {

        /** A click on the row body. */
        default void clicked(Entry entry, boolean doubleClick) {}

        /** The chevron or an expandable section header was clicked. */
        default void expandToggled(Entry entry) {}

        /** The checkbox was clicked. */
        default void checkToggled(Entry entry) {}

        /** A right click on a row. */
        default void context(Entry entry, int mouseX, int mouseY) {}
    }

    /** Pixels of movement past which a press becomes a drag. */
    private static final double DRAG_START = 5;

    /**
     * The side list owns the row layout, scroll position and click detection.
     */
    private final SideList list;
    /**
     * Replaced whole by setEntries. With duplicate keys, both rows are drawn, but the later entry
     * wins in this map, so callbacks for either row receive the later entry.
     */
    private Map<Object, Entry> entries = new LinkedHashMap<>();
    private Listener listener = new Listener() {};
    /**
     * Copied in setSelected, so later changes to the caller's set do not affect drawing.
     */
    private Set<Object> selected = Set.of();
    private @Nullable Object active;
    private @Nullable Function<Entry, Object> dragSource;

    // Press state for converting a click into a drag once the cursor moves.
    private @Nullable Entry pressedEntry;
    /**
     * The press position is used for the drag threshold and is replayed as the click on release.
     */
    private double pressX;
    private double pressY;
    private boolean pressed;
    private boolean dragStarted;

    public DrydockList() {
        list = new SideList(new SideList.Listener() {
            @Override
            public void clicked(SideList.Row row, boolean onChevron, boolean doubleClick) {
                // Rows whose key has no entry are ignored.
                Entry entry = entries.get(row.key());
                if (entry == null) {
                    return;
                }
                // Chevron clicks and any click on a section header reach expandToggled, but only
                // when the entry is expandable. Headers never reach clicked.
                if (onChevron || entry.section()) {
                    if (entry.expandable()) {
                        listener.expandToggled(entry);
                    }
                    return;
                }
                listener.clicked(entry, doubleClick);
            }

            @Override
            public void checked(SideList.Row row) {
                Entry entry = entries.get(row.key());
                if (entry != null) {
                    listener.checkToggled(entry);
                }
            }

            // Entries have no eye toggle.
            @Override
            public int eye(SideList.Row row) {
                return 0;
            }

            @Override
            public void eyeClicked(SideList.Row row) {}
        });
    }

    public DrydockList listener(Listener listener) {
        this.listener = Objects.requireNonNull(listener, "listener");
        return this;
    }

    /** Replaces every entry. */
    public void setEntries(List<Entry> entries) {
        // The map and the rows are built in input order before either is swapped in.
        Map<Object, Entry> byKey = new LinkedHashMap<>();
        List<SideList.Row> rows = new ArrayList<>();
        for (Entry entry : entries) {
            byKey.put(entry.key(), entry);
            int check = switch (entry.check()) {
                case NONE -> -1;
                case OFF -> 0;
                case ON -> 1;
                case PARTLY -> 2;
            };
            rows.add(new SideList.Row(entry.key(), entry.depth(), entry.title(), entry.detail(),
                    entry.color(), entry.marks(), entry.section(), entry.expandable(), entry.expanded(),
                    check, entry.amount()));
        }
        this.entries = byKey;
        list.setRows(rows);
    }

    /** The keys drawn as selected. */
    public void setSelected(Set<?> keys) {
        // Stores a copy of the given keys.
        this.selected = new HashSet<>(keys);
    }

    /** The key drawn as active. */
    public void setActive(@Nullable Object key) {
        this.active = key;
    }

    /** Scrolls the row with this key into view. */
    public void reveal(Object key) {
        list.reveal(key);
    }

    /** Drag payloads: resolve the dragged entry into a drag key, or null. */
    public DrydockList dragSource(@Nullable Function<Entry, Object> dragSource) {
        this.dragSource = dragSource;
        return this;
    }

    @Override
    protected void boundsChanged() {
        list.setArea(x(), y(), width(), height());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The area is applied again before drawing and before hit tests in mouseClicked, so both
        // use the current bounds.
        list.setArea(x(), y(), width(), height());
        list.render(graphics, font(), isEnabled() ? mouseX : -1, mouseY, active, selected);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        list.setArea(x(), y(), width(), height());
        // A right click opens the context callback for the row under the cursor. Over empty space
        // it is still consumed.
        if (button == 1) {
            var row = list.rowAt(mouseX, mouseY);
            Entry entry = row == null ? null : entries.get(row.key());
            if (entry != null) {
                listener.context(entry, (int) mouseX, (int) mouseY);
            }
            return true;
        }
        if (button != 0) {
            return true;
        }
        // Without a drag source a press clicks at once. With one, it is recorded and only replayed
        // on release if no drag began, so the side list sees the click at release time.
        if (dragSource == null) {
            list.mouseClicked(mouseX, mouseY);
        } else {
            var row = list.rowAt(mouseX, mouseY);
            // A press on empty space records no entry, so no drag can start. The release still
            // replays the click at that point.
            pressedEntry = row == null ? null : entries.get(row.key());
            pressed = true;
            pressX = mouseX;
            pressY = mouseY;
            dragStarted = false;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragSource == null) {
            return false;
        }
        Entry entry = pressedEntry;
        DrydockUi ui = ui();
        if (entry != null && !dragStarted && ui != null
                && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > DRAG_START) {
            Object payload = dragSource.apply(entry);
            if (payload != null) {
                dragStarted = true;
                ui.beginDrag(payload, entry.title());
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragSource == null) {
            return false;
        }
        // State is reset before the click is replayed. The press coordinates are used rather than
        // the release point, so the click lands on the row that was pressed.
        boolean click = pressed && !dragStarted;
        pressed = false;
        double x = pressX;
        double y = pressY;
        pressedEntry = null;
        dragStarted = false;
        if (click && button == 0) {
            list.mouseClicked(x, y);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll events outside the widget are left for other widgets.
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        list.scrollBy(scrollY);
        return true;
    }
}
