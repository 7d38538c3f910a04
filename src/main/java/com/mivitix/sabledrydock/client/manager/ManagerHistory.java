package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Undo and redo for the manager screen's edits: body poses, the assembly tool's state
 * and the hidden bodies. The stacks are static, so they outlive a single screen until
 * forget() clears them.
 */
final class ManagerHistory {

    /**
     * Past this many steps the oldest are dropped, so at most 200 edits can be undone.
     */
    private static final int LIMIT = 200;

    private static final Deque<Step> UNDO = new ArrayDeque<>();
    private static final Deque<Step> REDO = new ArrayDeque<>();
    /** Steps pushed so far; track() counts its action's steps by it, as a full stack keeps its size. */
    private static long pushed;

    private final ManagerScreen screen;
    /** State captured by begin(), turned into one step by end(). */
    private @Nullable State pending;
    private @Nullable Component pendingName;

    ManagerHistory(ManagerScreen screen) {
        this.screen = screen;
    }

    /** One reversible edit: its name (for the notice) and both directions. */
    record Step(Component name, Runnable undo, @Nullable Runnable redo) {
        /** Null when the edit cannot be replayed. */
        public @Nullable Runnable redo() {
            return this.redo;
        }
    }

    private record Pose(Vector3d position, Quaterniond orientation) {}

    private record State(Map<UUID, Pose> poses, AssemblyTool.State tool, Set<UUID> hidden) {}

    static void forget() {
        UNDO.clear();
        REDO.clear();
    }

    /**
     * Any new step ends the redo chain. An edit made after an undo makes the undone steps
     * unreachable.
     */
    static void push(Step step) {
        UNDO.push(step);
        pushed++;
        while (UNDO.size() > LIMIT) {
            // push() adds at the head, so the tail holds the oldest step.
            UNDO.removeLast();
        }
        REDO.clear();
    }

    /** Shorthand for pushing a step built from its parts. */
    static void push(Component name, Runnable undo, @Nullable Runnable redo) {
        push(new Step(name, undo, redo));
    }

    /** Takes back the newest edit, keeping it for redo when it can be replayed. */
    void undo() {
        var step = UNDO.poll();
        if (step == null) {
            this.screen.notices.add(Component.translatable("gui.sable_drydock.manager.history.nothing_to_undo"), Notices.Kind.INFO);
            return;
        }
        step.undo().run();
        // A step without a redo is dropped once undone. REDO therefore only ever holds replayable
        // steps.
        if (step.redo() != null) {
            REDO.push(step);
        }
        this.screen.notices.add(Component.translatable("gui.sable_drydock.manager.history.undone", step.name()), Notices.Kind.INFO);
    }

    /** Replays the edit undo took back. */
    void redo() {
        var step = REDO.poll();
        if (step == null) {
            this.screen.notices.add(Component.translatable("gui.sable_drydock.manager.history.nothing_to_redo"), Notices.Kind.INFO);
            return;
        }
        // Only steps with a redo are pushed onto REDO, so this holds for every step polled here.
        Objects.requireNonNull(step.redo()).run();
        UNDO.push(step);
        this.screen.notices.add(Component.translatable("gui.sable_drydock.manager.history.redone", step.name()), Notices.Kind.INFO);
    }

    /**
     * Wraps an action as one step: the steps it pushed itself are folded in, and any
     * change of poses, tool state or hidden bodies is restored by value.
     */
    void track(String nameKey, Runnable action) {
        var before = this.capture();
        // Steps the action pushes are counted from this mark, and they are popped back off below.
        var mark = pushed;
        action.run();
        // fold the steps the action left behind into one
        List<Step> steps = new ArrayList<>();
        for (; mark < pushed; mark++) {
            // Polling from the head collects the wrapped steps newest first.
            steps.add(UNDO.poll());
        }
        var after = this.capture();
        // only a change within the same set of bodies can be restored by value
        var changed = before.poses().keySet().equals(after.poses().keySet()) && !same(before, after);
        if (!changed && steps.isEmpty()) {
            return;
        }
        Component name;
        // A single wrapped step with no extra change keeps its own name. Anything more takes the
        // generic name.
        if (steps.size() == 1 && !changed) {
            name = steps.getFirst().name();
        } else {
            name = Component.translatable(nameKey);
        }
        // the folded step can only be redone if every wrapped step can
        boolean redoable = steps.stream().allMatch(step -> step.redo() != null);
        push(new Step(name, () -> {
            // the wrapped steps first, the restore last
            for (var step : steps) {
                step.undo().run();
            }
            if (changed) {
                this.restore(before);
            }
        }, redoable ? () -> {
            // Walking the list backwards replays the oldest step first, the order the action first
            // ran them in.
            for (int i = steps.size() - 1; i >= 0; i--) {
                Objects.requireNonNull(steps.get(i).redo()).run();
            }
            if (changed) {
                this.restore(after);
            }
        } : null));
    }

    /** Mark the state a drag or a dialog edit is about to change. */
    void begin(String nameKey) {
        this.pending = this.capture();
        this.pendingName = Component.translatable(nameKey);
    }

    /** Close the mark begin() opened: push one step if anything changed. */
    void end() {
        var before = this.pending;
        var name = this.pendingName;
        // Clearing pending makes a second end() without a begin() do nothing.
        this.pending = null;
        if (before != null && name != null) {
            var after = this.capture();
            // a change in the set of bodies cannot be restored by value, so no step is pushed
            var replayable = before.poses().keySet().equals(after.poses().keySet());
            if (replayable && !same(before, after)) {
                push(new Step(name,
                        () -> this.restore(before),
                        () -> this.restore(after)));
            }
        }
    }

    private State capture() {
        Map<UUID, Pose> poses = new HashMap<>();
        Scene scene = this.screen.view.scene();
        // With no scene the pose map is empty. Two such captures compare equal on poses.
        if (scene != null) {
            for (SceneBody body : scene.bodies()) {
                poses.put(body.id(), new Pose(body.position(), body.orientation()));
            }
        }
        return new State(poses, this.screen.assembly.save(), new HashSet<>(this.screen.view.hidden()));
    }

    private void restore(State state) {
        for (var entry : state.poses().entrySet()) {
            var body = this.screen.view.body(entry.getKey());
            // Bodies that no longer exist are skipped. The rest still get their saved pose.
            if (body != null) {
                body.place(entry.getValue().position(), entry.getValue().orientation());
            }
        }
        this.screen.assembly.restore(state.tool());
        // refilled in place rather than replaced
        this.screen.view.hidden().clear();
        this.screen.view.hidden().addAll(state.hidden());
    }

    /** Compares poses, hidden bodies and the tool state field by field. */
    private static boolean same(State a, State b) {
        var ta = a.tool();
        var tb = b.tool();
        return a.poses().equals(b.poses())
                && a.hidden().equals(b.hidden())
                && Arrays.equals(ta.points(), tb.points())
                && ta.selectedSlot() == tb.selectedSlot()
                && ta.joint() == tb.joint()
                && ta.loosened().equals(tb.loosened());
    }
}
