package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.network.AssemblePayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * The assemble tab's tool: weld points on docked bodies, the placement gizmo, snapping
 * a part onto another, and welding, loosening and unwelding.
 */
final class AssemblyTool {

    /**
     * Everything the tool reads or changes outside its own state goes through here. Each blocker
     * method returns null when its action is allowed.
     */
    interface Context {
        SceneView view();
        /** The body the placement tools move, or null when nothing is selected. */
        @Nullable UUID active();
        /** Bodies that move together with {@code id}. */
        Set<UUID> groupOf(UUID id);
        void activate(UUID id);
        String groupTrace(UUID id);
        /** Display name of a body. */
        String name(UUID id);
        /** Drops the weld between two bodies, or every weld of {@code a} when {@code b} is null. */
        void unweld(UUID a, @Nullable UUID b);
        /** Why a pair cannot be unwelded from here; null when it can. */
        @Nullable Component unweldBlocker(UUID a, @Nullable UUID b);
        List<UUID> chosen();
        /** Whether the pair currently collides - makes the collision command a toggle. */
        boolean collides(List<UUID> pair);
        /** Sets whether the pair collides physically. */
        void setCollision(List<UUID> pair, boolean collides);
        List<UUID> apartFrom(UUID id);
        /** Whether the body is staged in the dock. */
        boolean isStaged(UUID id);
        /** Commits the dock, with the weld to make or null. */
        void commit(@Nullable AssemblePayload.Weld weld);
                /** Why the commit cannot be made; null when it can. */
                @Nullable Component commitBlocker();
                /** Takes the body out of the dock. */
                void removeFromDock(UUID id);
                @Nullable Component removeBlocker(UUID id);
                /** Clears the dock. */
                void clearDock();
                @Nullable Component clearBlocker();
    }

    /** Slot indices of the points 1, 1b, 2 and 2b. */
    static final int ONE = 0;
    static final int ONE_B = 1;
    static final int TWO = 2;
    static final int TWO_B = 3;

    /** Points run slots 1,1b,2,2b (0-3). A fixed joint or slider uses one per side;
     *  a hinge two - where the axis stands, where it points - one on each body. */
    static final String[] SLOT_NAMES = {"1", "1b", "2", "2b"};
    /** Colors of the points: the first pair on the base body, the second on the moving part. */
    private static final int POINT_ONE = 0xFF8ED4C6;
    private static final int POINT_TWO = 0xFFA6BDEB;

    /** The 24 axis-aligned rotations: signed permutations with determinant +1. */
    private static final List<Quaterniond> QUARTER_TURNS = quarterTurns();

    /** Where this tool gets its readout lines and button labels in the lang file. */
    static final String KEY = "gui.sable_drydock.manager.assemble.";

    enum Gizmo { MOVE, ROTATE }

    /** The frame the gizmo and the arrow keys move in. */
    enum Axes { DOCK, OWN, OTHER }

    /** What a grip is placed on: a block face or a corner. */
    enum Kind { FACE, CORNER }

    /** A saved state of the tool, brought back by {@link #restore(State)}. */
    record State(Point[] points, int selectedSlot, SynaxisWelds.Joint joint,
                 Gizmo gizmo, Axes axes, boolean snapTurns, @Nullable Kind placing,
                 Set<List<UUID>> loosened) {}

    /**
     * A grip: a position in a scene body's own local space, the face it was picked on
     * if any, and the block of the body it sits in.
     */
    record Point(UUID body, Vector3d local, @Nullable Direction face, int blockX, int blockY, int blockZ) {
        int block(int axis) {
            return axis == 0 ? blockX : axis == 1 ? blockY : blockZ;
        }
    }

    final Context context;
    private final Consumer<Component> notify;

    Gizmo gizmo = Gizmo.MOVE;
    Axes axes = Axes.DOCK;
    boolean snapTurns;
    /** Set when a palette button arms a grip kind for the next placement; null when none is armed. */
    @Nullable Kind placing;
    /** Grips 1,1b,2,2b: a fixed joint or slider uses 0 and 2, a hinge uses them all. */
    final Point[] points = new Point[4];
    /** The selected point; the gizmo moves it, arrows move it by a step. */
    int selectedSlot = -1;
    /** Set when a grip was picked by clicking in the world. */
    boolean pickedByHand;
    SynaxisWelds.Joint joint = SynaxisWelds.Joint.FIXED;
    /** Set once work is done: the next scene change drops the points, the weld
     *  selection and the loosened pairs. */
    private boolean forgetOnReload;
    /** The selected weld; loosen selects it and unweld acts on it. */
    @Nullable Scene.Weld selectedWeld;
    /** Pairs loosened in the dock, as their canonical (sorted) id pair. */
    final Set<List<UUID>> loosened = new LinkedHashSet<>();
    private final AssemblyReadout readout = new AssemblyReadout(this);
    private final AssemblyGizmo handles = new AssemblyGizmo(this);

    AssemblyTool(Context context, Consumer<Component> notify) {
        this.context = context;
        this.notify = notify;
    }

    void tools(ToolColumn column) {
        readout.tools(column);
    }

    List<Component> readout() {
        return readout.items();
    }

    void renderLabels(GuiGraphics graphics, Font font) {
        handles.renderLabels(graphics, font);
    }

    @Nullable Scene.Weld selectedWeld() {
        return selectedWeld;
    }

    Set<List<UUID>> loosened() {
        return Collections.unmodifiableSet(loosened);
    }

    /** True when a pair was loosened in the dock. */
    boolean isLoosened(Scene.Weld weld) {
        return loosened.contains(pairKey(weld.a(), weld.b()));
    }

    /** The pair as a list sorted by id, so both orders give the same key. */
    static List<UUID> pairKey(UUID a, UUID b) {
        return a.compareTo(b) < 0 ? List.of(a, b) : List.of(b, a);
    }

    @Nullable SceneBody activeBody() {
        return context.view().body(context.active());
    }

    /** The body a grip sits on, in the current view, or null when it is gone. */
    @Nullable SceneBody body(int slot) {
        Point point = points[slot];
        return point == null ? null : context.view().body(point.body());
    }

    List<SceneBody> bodies(Set<UUID> ids) {
        List<SceneBody> result = new ArrayList<>();
        for (UUID id : ids) {
            SceneBody found = context.view().body(id);
            if (found != null) result.add(found);
        }
        return result;
    }

    List<SceneBody> activeGroup() {
        UUID active = context.active();
        return active == null ? List.of() : bodies(context.groupOf(active));
    }

    boolean sameGroup(UUID a, UUID b) {
        return context.groupOf(a).contains(b);
    }

    /** The first point body outside the active body's group. */
    @Nullable SceneBody reference() {
        UUID active = context.active();
        if (active == null) return null;
        for (Point point : points) {
            // Grips on the active group's own bodies are skipped, and so are grips whose body is
            // gone.
            if (point == null || sameGroup(active, point.body())) continue;
            SceneBody body = context.view().body(point.body());
            if (body != null) return body;
        }
        return null;
    }

    Quaterniond frame() {
        SceneBody reference = axes == Axes.OTHER ? reference() : null;
        SceneBody active = axes == Axes.OWN ? activeBody() : null;
        // OTHER with no reference body, and OWN with no active body, both fall back to the
        // identity, the dock frame.
        return reference != null ? reference.orientation()
                : active != null ? active.orientation() : new Quaterniond();
    }

    void nextAxes() {
        axes = switch (axes) {
            case DOCK -> Axes.OWN;
            // OTHER is offered only while some grip sits outside the active group; otherwise
            // cycling goes back to DOCK.
            case OWN -> reference() != null ? Axes.OTHER : Axes.DOCK;
            case OTHER -> Axes.DOCK;
        };
    }

    Vector3d axis(int axis) {
        return frame().transform(unit(axis));
    }

    static Vector3d unit(int axis) {
        return new Vector3d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
    }

    static int slotColor(int slot) {
        return slot < TWO ? POINT_ONE : POINT_TWO;
    }

    @Nullable Point selected() {
        return selectedSlot < 0 ? null : points[selectedSlot];
    }

    /** A placed grip in world space, or null when unset or on a missing body. */
    @Nullable Vector3d world(@Nullable Point point) {
        SceneBody body = point == null ? null : context.view().body(point.body());
        return body == null ? null : body.toScene(point.local());
    }

    /** The world axis through two points. Null until both points are set or
     *  while they overlap. */
    @Nullable Vector3d axisWorld(int from, int to) {
        Vector3d fromWorld = world(points[from]);
        Vector3d toWorld = world(points[to]);
        if (fromWorld == null || toWorld == null) return null;
        Vector3d axis = toWorld.sub(fromWorld);
        // The 1e-10 cutoff on the squared length is a distance of 1e-5. Points closer than that
        // give no usable direction.
        return axis.lengthSquared() < 1e-10 ? null : axis.normalize();
    }

    /** World center of a body's box. */
    static Vector3d boxCenter(SceneBody body) {
        return body.toScene(body.sizeX() / 2.0, body.sizeY() / 2.0, body.sizeZ() / 2.0);
    }

    void setJoint(SynaxisWelds.Joint joint) {
        this.joint = joint;
        // A hinge joint keeps its axes points; leaving the hinge drops them.
        if (joint != SynaxisWelds.Joint.HINGE) {
            points[ONE_B] = null;
            points[TWO_B] = null;
            if (selectedSlot == ONE_B || selectedSlot == TWO_B) selectedSlot = -1;
        }
    }
    void arm(Kind kind) {
        // Arming the kind already armed disarms it.
        placing = placing == kind ? null : kind;
        selectedWeld = null;  // placing a grip ends looking at a weld
    }


    private int[] slots() {
        // Build order: a fixed joint or slider fills 1 then 2; a hinge fills 1, 1b, 2, 2b.
        return joint == SynaxisWelds.Joint.HINGE ? new int[]{ONE, ONE_B, TWO, TWO_B} : new int[]{ONE, TWO};
    }

    /** The first empty grip in build order, or -1. */
    int nextSlot() {
        for (int slot : slots()) if (points[slot] == null) return slot;
        return -1;
    }
    private void clearPoints() {
        Arrays.fill(points, null);
        selectedSlot = -1;
        placing = null;
    }

    State save() {
        // The array is cloned and the loosened set copied, so later slot changes and loosening do
        // not alter the saved state.
        return new State(points.clone(), selectedSlot, joint, gizmo, axes, snapTurns, placing, Set.copyOf(loosened));
    }

    void restore(State state) {
        // Copies into the existing final array rather than replacing it; the saved array must have
        // at least four slots.
        System.arraycopy(state.points(), 0, points, 0, points.length);
        selectedSlot = state.selectedSlot();
        pickedByHand = false;
        joint = state.joint();
        gizmo = state.gizmo();
        axes = state.axes();
        snapTurns = state.snapTurns();
        placing = state.placing();
        loosened.clear();
        loosened.addAll(state.loosened());
        // A restored state counts as unfinished, so the next scene change keeps it.
        forgetOnReload = false;
    }

    /** Marks the work done: the next scene change forgets the points. */
    void workDone() {
        forgetOnReload = true;
    }

    /** Deletes the selected grip, one grip at a time. Nothing selected deletes the
     *  last set point. The deleted grip's kind is armed again. */
    void removePoint() {
        // With nothing selected, the last set grip in build order is taken, since the loop keeps
        // overwriting slot.
        int slot = selectedSlot >= 0 && points[selectedSlot] != null ? selectedSlot : -1;
        if (slot < 0) for (int candidate : slots()) {
            if (points[candidate] != null) slot = candidate;
        }
        if (slot < 0) return;

        Point removed = points[slot];
        points[slot] = null;
        selectedSlot = -1;
        // A grip without a face was a corner, so that kind is armed again for its replacement.
        placing = removed.face() == null ? Kind.CORNER : Kind.FACE;
    }

    void reset() {
        Scene scene = context.view().scene();
        if (scene != null) for (SceneBody body : scene.bodies()) body.resetPlacement();
        clearPoints();
        selectedWeld = null;
        loosened.clear();
        forgetOnReload = false;
        endDrag();
    }

    /** Whether the work survives the next scene change. */
    boolean keepsWork() {
        return !forgetOnReload;
    }

    /** Called when the scene's bodies change under the editor. */
    void sceneChanged() {
        endDrag();
        // Work marked done is dropped with the reload.
        if (forgetOnReload) {
            // Clearing the flag first means only the first scene change after workDone forgets the
            // work.
            forgetOnReload = false;
            clearPoints();
            selectedWeld = null;
            loosened.clear();
            return;
        }
        SceneView view = context.view();
        // Grips on bodies no longer in the view are dropped, and deselected if they were selected.
        for (int slot = 0; slot < points.length; slot++) {
            if (points[slot] != null && view.body(points[slot].body()) == null) {
                points[slot] = null;
                if (selectedSlot == slot) selectedSlot = -1;
            }
        }
        Scene scene = view.scene();
        if (selectedWeld != null && (scene == null || !scene.welds().contains(selectedWeld))) {
            selectedWeld = null;
        }
        // A loosened pair whose weld is gone (unwelded, or one body left the dock) is
        // nothing left to undo - drop it.
        loosened.removeIf(pair -> scene == null
                || scene.welds().stream().noneMatch(weld -> pairKey(weld.a(), weld.b()).equals(pair)));
    }

    /** Places a body's whole group beside another body, turned to its orientation. */
    void arrange(UUID guest, UUID target) {
        arrange(guest, target, context.groupOf(guest));
    }

    /** Places the given bodies beside the target, past its far X side and turned to
     *  the target's orientation, keeping their layout relative to the guest. */
    void arrange(UUID guest, UUID target, Collection<UUID> movable) {
        SceneView view = context.view();
        SceneBody guestBody = view.body(guest), targetBody = view.body(target);
        // Also returns when guest and target are the same body, which has nothing to sit beside.
        if (guestBody == null || targetBody == null || guestBody == targetBody) return;

        // One block past the target's scaled width along its X axis, from its corner.
        Quaterniond targetRot = targetBody.orientation();
        double blockLength = targetBody.sizeX() * targetBody.scale().x;
        // Example: sizeX 5 at scale 0.5 gives 2.5, which rounds up to 3, and the +1 puts the
        // anchor 4 blocks out along the target's X axis. The 1e-6 stops a width like 3.0000001
        // from rounding up to an extra block.
        Vector3d targetAnchor = targetBody.toScene(0, 0, 0)
                .add(targetRot.transform(new Vector3d(Math.ceil(blockLength - 1e-6) + 1, 0, 0)));

        // The target's orientation times the inverse of the guest's is the turn that brings the
        // guest to the target's orientation. Every movable body gets this same turn about the
        // guest's position, so their layout is kept.
        Quaterniond rotation = new Quaterniond(targetRot).mul(guestBody.orientation().conjugate()).normalize();
        Vector3d anchorOff = guestBody.toScene(0, 0, 0).sub(guestBody.position());
        // The guest's corner sits at anchorOff from its position. Turning that offset and taking
        // it from the anchor gives the position at which the guest's corner lands on the anchor.
        Vector3d translation = targetAnchor.sub(rotation.transform(anchorOff));
        Vector3d pivot = guestBody.position();

        // The set drops duplicate ids, so no body is moved twice.
        for (SceneBody body : bodies(new LinkedHashSet<>(movable))) {
            Vector3d rotated = rotation.transform(body.position().sub(pivot));
            body.place(rotated.add(translation), new Quaterniond(rotation).mul(body.orientation()));
        }
    }

    private void rotateGroup(List<SceneBody> group, Quaterniond rotation, Vector3d pivot) {
        for (SceneBody body : group) {
            Vector3d rotated = rotation.transform(body.position().sub(pivot)).add(pivot);
            // Each body's position and orientation turn by the same rotation about the pivot, so
            // the group moves as one rigid piece.
            body.place(rotated, new Quaterniond(rotation).mul(body.orientation()));
        }
    }

    private static void translateGroup(List<SceneBody> group, Vector3d delta) {
        for (SceneBody body : group) body.place(body.position().add(delta), body.orientation());
    }

    /** All 24 axis-aligned orientations: signed permutation matrices, determinant +1. */
    private static List<Quaterniond> quarterTurns() {
        List<Quaterniond> result = new ArrayList<>();
        int[][] perms = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        for (int[] perm : perms) for (int signs = 0; signs < 8; signs++) {
            Matrix3d matrix = new Matrix3d().zero();
            for (int column = 0; column < 3; column++) {
                // Column c of M holds e_perm[c] scaled by the sign.
                matrix.set(column, perm[column], (signs >> column & 1) == 0 ? 1 : -1);
            }
            // Of the 48 signed permutation matrices only half have determinant +1. The rest are
            // mirrorings, which no quaternion can express, so the list ends with exactly 24 turns.
            // Each kept matrix is orthonormal, as setFromNormalized requires.
            if (matrix.determinant() > 0) result.add(new Quaterniond().setFromNormalized(matrix).normalize());
        }
        return result;
    }

    /** The quarter turn closest to {@code relative}. With face normals given, only
     *  turns that put the moving face normal opposite the base face normal qualify.
     *  Without them every quarter turn is open. */
    private static Quaterniond nearestQuarterTurn(Quaterniond relative,
            @Nullable Vector3d faceNormal, @Nullable Vector3d targetFacing) {
        Quaterniond best = new Quaterniond(relative);
        double bestDot = -1;
        for (Quaterniond turn : QUARTER_TURNS) {
            if (faceNormal != null && targetFacing != null) {
                Vector3d worldFacing = turn.transform(new Vector3d(faceNormal)).add(targetFacing);
                // The turned moving normal plus the base normal is near zero only when the two
                // point opposite ways, that is, when the faces meet face to face. Every other turn
                // is skipped.
                if (worldFacing.lengthSquared() > 1e-6) continue;
            }
            // bestDot starts at -1 and the fit is never negative, so the first turn that qualifies
            // always replaces the copy of relative. Relative comes back unchanged only when no
            // turn passes the face test.
            double fit = Math.abs(turn.dot(relative)); // turn or -turn, same rotation
            if (fit > bestDot) {
                bestDot = fit;
                best = new Quaterniond(turn);
            }
        }
        return best;
    }

    private static Vector3d normal(Direction face) {
        return new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /** Turns point 2's group to line up with point 1's body, then slides point 2 onto
     *  point 1. A hinge lines up its axes; otherwise snap turns pick the nearest
     *  quarter turn, face to face when both points have faces. */
    void snap() {
        SceneBody aBody = body(ONE), cBody = body(TWO);
        Point a = points[ONE], c = points[TWO];
        if (aBody == null || cBody == null || a == null || c == null) return;

        List<SceneBody> moving = bodies(context.groupOf(cBody.id()));
        Vector3d axis1 = joint == SynaxisWelds.Joint.HINGE ? axisWorld(ONE, ONE_B) : null;
        Vector3d axis2 = joint == SynaxisWelds.Joint.HINGE ? axisWorld(TWO, TWO_B) : null;
        if (axis1 != null && axis2 != null) {
            // A hinge turns so its two axes lie along the same line.
            Vector3d target = axis2.dot(axis1) < 0 ? new Vector3d(axis1).negate() : axis1;
            // Flipping the target when the axes point apart keeps the turn at most 90 degrees. A
            // hinge axis is a line, so either direction lines up, and the group is not turned
            // over.
            Quaterniond rotation = new Quaterniond().rotationTo(axis2, target);
            rotateGroup(moving, rotation, cBody.toScene(c.local()));
        } else if (snapTurns) {
            Quaterniond relative = aBody.orientation().conjugate().mul(cBody.orientation());
            Quaterniond nearest = a.face() != null && c.face() != null
                    ? nearestQuarterTurn(relative, normal(c.face()), normal(a.face()))
                    : nearestQuarterTurn(relative, null, null);
            // With relative = A⁻¹·C, this rotation is A·nearest·C⁻¹. Applied to the moving body,
            // it leaves that body at A·nearest: the chosen quarter turn measured in the base
            // body's frame.
            Quaterniond rotation = aBody.orientation().mul(nearest).mul(cBody.orientation().conjugate()).normalize();
            rotateGroup(moving, rotation, cBody.toScene(c.local()));
        }

        // The slide is measured after the turn, from the turned point 2. The turn was about point
        // 2 itself, so turning first and sliding second lands point 2 exactly on point 1.
        translateGroup(moving, aBody.toScene(a.local()).sub(cBody.toScene(c.local())));
    }

    /** Arrow and page keys step the selected grip along its body's axis, or the active
     *  group along the frame's axis when no grip is selected. Returns whether the key
     *  was used. */
    boolean keyPressed(int key) {
        // GLFW key codes: left and right step X, up and down step Z, page up and page down step Y.
        // Right, down and page up count as positive.
        int axis = switch (key) {
            case GLFW.GLFW_KEY_LEFT -> 0;
            case GLFW.GLFW_KEY_RIGHT -> 0;
            case GLFW.GLFW_KEY_UP -> 2;
            case GLFW.GLFW_KEY_DOWN -> 2;
            case GLFW.GLFW_KEY_PAGE_UP -> 1;
            case GLFW.GLFW_KEY_PAGE_DOWN -> 1;
            default -> -1;
        };
        if (axis < 0) return false;
        if (handles.dragging()) return false;  // keys and the drag fight over the position
        int sign = switch (key) {
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_UP -> 1;
            default -> -1;
        };

        Point selected = selected();
        SceneBody body = selected == null ? null : context.view().body(selected.body());
        if (selected != null && body != null) {
            // Dividing by the body's scale on that axis turns the step into local blocks. A step
            // of 1 on a body scaled 0.5 moves the grip 2 local blocks, the same distance in the
            // scene at any scale.
            double blocks = sign * AssemblyGizmo.pointStep() / body.scale().get(axis);
            points[selectedSlot] = AssemblyGizmo.movePoint(selected, body, axis, blocks);
            return true;
        }

        List<SceneBody> group = activeGroup();
        if (group.isEmpty()) return false;
        translateGroup(group, axis(axis).mul(sign * AssemblyGizmo.moveStep()));
        return true;
    }

    /** Commits the dock with a weld joining point 1's body and point 2's body at point 1. */
    void weld() {
        SceneBody a = body(ONE), c = body(TWO);
        Point aPoint = points[ONE];
        if (a == null || c == null || aPoint == null) {
            return;
        }
        Vector3d anchorWorld = a.toScene(aPoint.local());
        // The moving body's orientation as seen from the base body: the relative pose the weld
        // keeps.
        Quaterniond rest = a.orientation().conjugate().mul(c.orientation()).normalize();
        Vector3d axisWorld = joint == SynaxisWelds.Joint.HINGE ? axisWorld(ONE, ONE_B) : null;
        // The hinge axis is given in the base body's frame.
        Vector3d axisLocal = axisWorld == null
                ? unit(0) : a.orientation().conjugate().transform(axisWorld).normalize();

        // Both anchors name the same world spot, point 1; b's anchor is that spot taken into its
        // own local space. Point 2's own position does not enter the weld.
        AssemblePayload.Weld weld = new AssemblePayload.Weld(a.id(), c.id(),
                a.toPlot(aPoint.local()),
                c.toPlot(c.toLocal(anchorWorld)), rest, joint, axisLocal);
        context.commit(weld);
    }

    /** Loosens the weld the readout targets: takes its points, selects it, and
     *  activates the side that moves. */
    void loosen() {
        Scene.Weld target = readout.loosenTarget();
        if (target == null || readout.needsLoosenable() != null) {
            return;
        }
        // The key is sorted, so isLoosened and sceneChanged find the pair whichever way round the
        // weld names its bodies.
        loosened.add(pairKey(target.a(), target.b()));
        selectedWeld = target;
        takePoints(target);
        UUID active = context.active();
        // The active body moves when it belongs to the weld; otherwise b is activated.
        UUID moving = active != null && target.touches(active) ? active : target.b();
        if (!moving.equals(active)) {
            context.activate(moving);
        }
        notify.accept(Component.translatable(KEY + "loosened_note",
                context.name(target.a()), context.name(target.b()), context.name(moving),
                context.groupOf(moving).size()));
        SableDrydock.LOGGER.info("[sable_drydock] Weld {} - {} loosened in the dock; {} moves with: {}",
                context.name(target.a()), context.name(target.b()), context.name(moving), context.groupTrace(moving));
    }

    /** Sets the work points to where a weld joined its two parts, so the same
     *  surfaces can be welded back together. */
    private void takePoints(Scene.Weld weld) {
        SceneView view = context.view();
        SceneBody a = view.body(weld.a()), b = view.body(weld.b());
        if (a == null || b == null) {
            return;
        }
        clearPoints();
        // A slider leaves the current joint as it is.
        if (weld.joint() != SynaxisWelds.Joint.SLIDER) setJoint(weld.joint());
        points[ONE] = pointAt(a, weld.anchorA());
        points[TWO] = pointAt(b, weld.anchorB());
        if (weld.joint() != SynaxisWelds.Joint.HINGE) {
            return;
        }
        // Find a second point along the hinge axis that lies inside both bodies.
        Vector3d pivot = new Vector3d(weld.axisA()).div(a.scale());
        for (double steps : new double[]{1, -1, 0.5, -0.5, 0.25, -0.25}) {
            Vector3d localA = new Vector3d(pivot).mul(steps).add(weld.anchorA());
            // Point 2b is anchorB moved by the same world offset as from anchorA to localA,
            // expressed in b's local space. The pair keeps the weld's geometry this way.
            Vector3d localB = new Vector3d(weld.anchorB()).add(b.toLocal(a.toScene(localA)))
                    .sub(b.toLocal(a.toScene(weld.anchorA())));
            if (inside(a, localA) && inside(b, localB)) {
                points[ONE_B] = pointAt(a, localA);
                points[TWO_B] = pointAt(b, localB);
                return;
            }
        }
    }

    private static boolean inside(SceneBody body, Vector3d local) {
        // The margin lets a point lying exactly on a box face count as inside despite rounding.
        double margin = 1.0e-6;
        return local.x >= -margin && local.y >= -margin && local.z >= -margin
                && local.x <= body.sizeX() + margin && local.y <= body.sizeY() + margin
                && local.z <= body.sizeZ() + margin;
    }

    private static Point pointAt(SceneBody body, Vector3d local) {
        int sizeX = body.sizeX(), sizeY = body.sizeY(), sizeZ = body.sizeZ();
        // The clamp keeps a point on the far face in the last block: sizeX 4 with local x 4.0
        // floors to 4 and clamps to 3. A size of 0 clamps to block 0, never -1.
        int bx = Math.clamp((int) Math.floor(local.x), 0, Math.max(0, sizeX - 1));
        int by = Math.clamp((int) Math.floor(local.y), 0, Math.max(0, sizeY - 1));
        int bz = Math.clamp((int) Math.floor(local.z), 0, Math.max(0, sizeZ - 1));
        return new Point(body.id(), new Vector3d(local), null, bx, by, bz);
    }

    /** Unwelds the selected pair, or every weld the active body has. */
    void unweld() {
        if (selectedWeld != null) {
            context.unweld(selectedWeld.a(), selectedWeld.b());
            return;
        }
        UUID active = context.active();
        if (active != null) context.unweld(active, null);
    }

    boolean pairKeptApart() {
        List<UUID> pair = readout.collisionParts();
        // Without a collision pair this reports false.
        return pair != null && !context.collides(pair);
    }

    /** Toggles whether the readout's collision pair collides. */
    void togglePairCollision() {
        List<UUID> pair = readout.collisionParts();
        if (pair != null) context.setCollision(pair, !context.collides(pair));
    }

    /** Takes the active body out of the dock, unless something blocks it. */
    void takeOut() {
        UUID active = context.active();
        // Taking out happens only when the context reports no blocker.
        if (active != null && context.removeBlocker(active) == null) {
            context.removeFromDock(active);
        }
    }

    void renderGizmo(SceneView view, int mouseX, int mouseY, boolean mouseFree) {
        handles.renderGizmo(view, mouseX, mouseY, mouseFree);
    }

    boolean mouseClicked(SceneView view, double mouseX, double mouseY) {
        return handles.mouseClicked(view, mouseX, mouseY);
    }

    boolean mouseDragged(SceneView view, double mouseX, double mouseY) {
        return handles.mouseDragged(view, mouseX, mouseY);
    }

    void endDrag() {
        handles.endDrag();
    }


    boolean draggingPoint() {
        return handles.draggingPoint();
    }

    /** Moves a grip to a position in its body's local space, axis by axis, and
     *  selects it. */
    void movePointTo(int slot, Vector3d local) {
        Point point = points[slot];
        SceneBody body = point == null ? null : context.view().body(point.body());
        if (point == null || body == null) return;
        Point placed = point;
        for (int axis = 0; axis < 3; axis++) {
            // Each axis moves by its remaining difference from the target, starting from the point
            // already moved on the earlier axes.
            placed = AssemblyGizmo.movePoint(placed, body, axis, local.get(axis) - placed.local().get(axis));
        }
        points[slot] = placed;
        selectedSlot = slot;
    }

}
