package com.mivitix.sabledrydock.api.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A bounded back/forward history, generic over the snapshot type. The stack
 * stores the "before" snapshots; {@link #undo}/{@link #redo} trade them
 * against the current state.
 *
 * <p>A fresh {@link #push} clears redo.
 */
public final class DrydockUndoStack<S> {
    private final int limit;
    private final Deque<S> undo = new ArrayDeque<>();
    private final Deque<S> redo = new ArrayDeque<>();

    public DrydockUndoStack(int limit) {
        // Limits of 0 or below become 1.
        this.limit = Math.max(1, limit);
    }

    /** Records the pre-edit snapshot for a completed edit; clears redo. */
    public void push(S before) {
        // ArrayDeque rejects null, so every snapshot, including current in undo/redo, must be
        // non-null.
        undo.push(Objects.requireNonNull(before, "before"));
        redo.clear();
        // Drops the oldest entries. With limit 3, a fourth push evicts the first.
        while (undo.size() > limit) {
            undo.removeLast();
        }
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /** Steps back: returns the snapshot to restore and stashes {@code current} for redo. */
    @Nullable
    public S undo(S current) {
        if (undo.isEmpty()) return null;
        // Undo and redo only move entries between the two stacks. Their combined size stays at
        // most limit, so no trim is needed here.
        redo.push(current);
        return undo.pop();
    }

    /** Steps forward: returns the snapshot to restore and stashes {@code current} for undo. */
    @Nullable
    public S redo(S current) {
        if (redo.isEmpty()) return null;
        undo.push(current);
        return redo.pop();
    }

    /** Ctrl+Z undoes; Ctrl+Y or Ctrl+Shift+Z redoes. */
    public boolean handleKey(int key, int modifiers, S current, Consumer<S> apply) {
        // Ctrl is required; other modifiers such as Alt do not block the shortcut.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        S state;
        // Redo is checked first, so Ctrl+Shift+Z never undoes.
        if (key == GLFW.GLFW_KEY_Y || (key == GLFW.GLFW_KEY_Z && shift)) {
            state = redo(current);
        } else if (key == GLFW.GLFW_KEY_Z) {
            state = undo(current);
        } else {
            return false;
        }
        // Returns true even with nothing to undo, so the shortcut is consumed.
        if (state != null) apply.accept(state);
        return true;
    }

    public void clear() {
        undo.clear();
        redo.clear();
    }
}
