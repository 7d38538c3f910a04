/*
 * Holds a caller-built forest of Nodes, indexes them by key, and shows the visible ones through an
 * inner DrydockList, to which drawing, clicks, scrolling and bounds are delegated. Expansion and
 * selection are stored as keys, so they carry across setRoots wherever a node with the same key
 * remains. Each state change calls rebuild, which re-flattens the open parts of the tree
 * depth-first into list entries and marks the selected key active. Events from the list arrive as
 * entry keys, which are mapped back to Nodes through the index before the select, activate and
 * context callbacks run.
 */
package com.mivitix.sabledrydock.api.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A hierarchical tree with expand/collapse and selection, backed by a {@link DrydockList}. The tree
 * keeps each node's expanded state itself and flattens the visible nodes into list entries after
 * every change.
 */
public final class DrydockTree extends DrydockWidget {

    /** One node of the tree. Mutable so a caller can attach decorations as it builds. */
    public static final class Node {

        /**
         * Identity of the node: the expansion set, the index and the list entries all refer to it,
         * so keys should be unique and stable across setRoots; with duplicates the later node in
         * depth-first order wins in the index.
         */
        private final Object key;
        private final Component title;
        /**
         * Returned live by children(), so edits made after setRoots appear at the next rebuild but
         * reach the key index only through another setRoots.
         */
        private final List<Node> children = new ArrayList<>();
        @Nullable
        private Component amount;
        @Nullable
        private Component marks;
        private int color = -1841430;

        public Node(Object key, Component title) {
            this.key = Objects.requireNonNull(key, "key");
            this.title = Objects.requireNonNull(title, "title");
        }

        public Object key() {
            return key;
        }

        public Component title() {
            return title;
        }

        public List<Node> children() {
            return children;
        }

        public Node add(Node child) {
            children.add(child);
            return this;
        }

        /** Right-hand value text. */
        public Node amount(@Nullable Component amount) {
            this.amount = amount;
            return this;
        }

        /** Mark text passed on to the list entry. */
        public Node marks(@Nullable Component marks) {
            this.marks = marks;
            return this;
        }

        public Node color(int argb) {
            this.color = argb;
            return this;
        }
    }

    @FunctionalInterface
    public interface TriConsumer {

        /**
         * Receives the node and the pointer position reported by the list's context event.
         */
        void accept(Node node, int mouseX, int mouseY);
    }

    private final DrydockList list = new DrydockList();
    private List<Node> roots = List.of();
    /**
     * Keys of expanded nodes; a key on a leaf is kept but has no effect, because flatten only
     * expands nodes with children.
     */
    private final Set<Object> open = new HashSet<>();
    private final Map<Object, Node> byKey = new HashMap<>();

    @Nullable
    private Object selected;

    private Consumer<Node> onSelect = node -> { };
    private Consumer<Node> onActivate = node -> { };
    private TriConsumer onContext = (node, x, y) -> { };

    public DrydockTree() {
        list.listener(new DrydockList.Listener() {
            @Override
            public void clicked(DrydockList.Entry entry, boolean doubleClick) {
                // Entries whose key is no longer indexed are ignored.
                Node node = byKey.get(entry.key());
                if (node == null) {
                    return;
                }
                selected = node.key();
                // Rebuilds before the callbacks so the list already shows the new active entry
                // when onSelect runs.
                rebuild();
                onSelect.accept(node);
                if (doubleClick) {
                    onActivate.accept(node);
                }
            }

            @Override
            public void expandToggled(DrydockList.Entry entry) {
                // Flips the node's expanded state by key and re-flattens.
                setOpen(entry.key(), !open.contains(entry.key()));
            }

            @Override
            public void context(DrydockList.Entry entry, int mouseX, int mouseY) {
                Node node = byKey.get(entry.key());
                if (node != null) {
                    onContext.accept(node, mouseX, mouseY);
                }
            }
        });
    }

    /** Replaces the tree. Expansion and selection survive where their nodes do. */
    public void setRoots(List<Node> roots) {
        this.roots = List.copyOf(roots);
        byKey.clear();
        for (Node root : this.roots) {
            index(root, byKey);
        }
        // Drops expansion for keys whose nodes vanished; the surviving ones stay open.
        open.retainAll(byKey.keySet());
        if (selected != null && !byKey.containsKey(selected)) {
            selected = null;
        }
        rebuild();
    }

    private static void index(Node node, Map<Object, Node> into) {
        into.put(node.key(), node);
        for (Node child : node.children()) {
            index(child, into);
        }
    }

    /** Expands or collapses one node. */
    public void setOpen(Object key, boolean open) {
        if (open) {
            this.open.add(key);
        } else {
            this.open.remove(key);
        }
        rebuild();
    }

    /** Expands every node that has children. */
    public void expandAll() {
        // Covers every indexed node, including those under collapsed ancestors, so the whole tree
        // opens at once.
        for (Node node : byKey.values()) {
            if (!node.children().isEmpty()) {
                open.add(node.key());
            }
        }
        rebuild();
    }

    /**
     * Stores the key even if the tree doesn't hold it, in which case selected() returns null; a
     * non-null key also opens its ancestors under every root.
     */
    public void select(@Nullable Object key) {
        selected = key;
        if (key != null) {
            for (Node root : roots) {
                openPath(root, key);
            }
        }
        // Revealed after the rebuild, so the entries already hold the node its opened ancestors show.
        rebuild();
        if (key != null) list.reveal(key);
    }

    /** Opens every ancestor of {@code key}, so a selection made elsewhere is visible here. */
    private boolean openPath(Node node, Object key) {
        // For a chain A > B > C, selecting C matches at C, then B and A are opened as the
        // recursion unwinds; C itself is not expanded.
        if (node.key().equals(key)) {
            return true;
        }
        for (Node child : node.children()) {
            if (openPath(child, key)) {
                open.add(node.key());
                return true;
            }
        }
        return false;
    }

    public @Nullable Node selected() {
        // Looks the node up by key, so the result is the node from the latest setRoots.
        return selected == null ? null : byKey.get(selected);
    }

    public DrydockTree onSelect(Consumer<Node> onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    public DrydockTree onActivate(Consumer<Node> onActivate) {
        this.onActivate = onActivate;
        return this;
    }

    public DrydockTree onContext(TriConsumer onContext) {
        this.onContext = onContext;
        return this;
    }

    private void rebuild() {
        List<DrydockList.Entry> entries = new ArrayList<>();
        for (Node root : roots) {
            flatten(root, 0, entries);
        }
        // Every rebuild replaces all entries; a selection hidden under a collapsed ancestor is
        // still passed to setActive even though no entry carries it.
        list.setEntries(entries);
        list.setActive(selected);
    }

    private void flatten(Node node, int depth, List<DrydockList.Entry> into) {
        boolean parent = !node.children().isEmpty();
        // Leaves never count as expanded, whatever the open set holds.
        boolean expanded = parent && open.contains(node.key());
        into.add(DrydockList.Entry.item(node.key(), node.title())
                .withDepth(depth)
                .withExpand(parent, expanded)
                .withAmount(node.amount)
                .withMarks(node.marks)
                .withColor(node.color));
        // Children of a collapsed node are left out of the entries entirely; shown children sit
        // one depth level deeper.
        if (expanded) {
            for (Node child : node.children()) {
                flatten(child, depth + 1, into);
            }
        }
    }

    @Override
    protected void boundsChanged() {
        // Keeps the inner list on exactly the tree's bounds, since all input and drawing go
        // through it.
        list.setBounds(x(), y(), width(), height());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        list.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return list.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return list.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Visits every node, depth-first, with its depth. */
    public void forEach(BiConsumer<Node, Integer> action) {
        // Unlike flatten, visits all nodes regardless of expansion.
        for (Node root : roots) {
            walk(root, 0, action);
        }
    }

    private static void walk(Node node, int depth, BiConsumer<Node, Integer> action) {
        action.accept(node, depth);
        for (Node child : node.children()) {
            walk(child, depth + 1, action);
        }
    }
}
