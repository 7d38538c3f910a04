/*
 * Draws and handles the mouse for the editing handles in one 3D viewport. In MASS-style modes
 * these are three axis arrows that move the center of mass, plus a marker for the natural center
 * of mass. In SCALE mode they are eight box-corner squares that resize the body. WELD mode is
 * passed to panel.assembly. renderGizmo updates the hover indices, mouseClicked turns a hover into
 * a drag and records the start values, mouseDragged applies changes from those values, and endDrag
 * clears them. Points in plot coordinates have boundsMin subtracted to become body-local, then go
 * through body.toScene and view.project to get a screen x, y and a depth z.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.client.manager.scene.Shapes;
import com.mivitix.sabledrydock.network.EditorStatePayload;
import com.mivitix.sabledrydock.scale.SubLevelScale;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class EditHandles {
    EditHandles(EditPanel panel) {
        this.panel = panel;
    }

    private final EditPanel panel;
    int hoveredAxis = -1; // -1 none, else 0=X 1=Y 2=Z
    int draggedAxis = -1;
    int hoveredCorner = -1; // 0..7 box corner
    int draggedCorner = -1;
    /**
     * Set only while a center-of-mass override exists and the cursor is idle within 5 px of the
     * natural center-of-mass marker.
     */
    boolean hoveredNatural;
    double dragStartMouseX;
    double dragStartMouseY;
    /**
     * Body-local center of mass at the moment of the click. dragAxis offsets from it, so each drag
     * event places the point relative to the drag start instead of adding to the last event.
     */
    final Vector3d dragStartCom = new Vector3d();
    /**
     * Per-axis scale at the click, taken from the typed text if any, otherwise from the state's
     * target axes.
     */
    final Vector3d cornerStartScale = new Vector3d(1);
    /**
     * Screen-space movement of the grabbed corner for one block outward along local X, Y and Z.
     * dragCorner solves against these vectors.
     */
    final Vector3f[] cornerAxes = {new Vector3f(), new Vector3f(), new Vector3f()};
    final Vector3f cornerStartScreen = new Vector3f();
    final Vector3f centerStartScreen = new Vector3f();

    void renderGizmo(SceneView view, @Nullable SceneBody body, int mouseX, int mouseY, boolean mouseFree) {
        if (panel.mode == EditPanel.Mode.WELD) {
            panel.assembly.renderGizmo(view, mouseX, mouseY, mouseFree);
            return;
        }
        EditorStatePayload s = panel.state;
        // Hover flags are cleared whenever no handle can be drawn, so a later click or highlight
        // never acts on a stale index.
        if (panel.mode == null || !panel.mode.editsValues() || body == null || s == null || !s.found()
                || !view.isShown(body)) {
            hoveredAxis = -1;
            hoveredCorner = -1;
            hoveredNatural = false;
            return;
        }
        // Hover is recomputed only while no drag is running and the cursor is inside this
        // viewport, so a handle stays highlighted through its own drag.
        boolean idle = mouseFree && draggedAxis < 0 && draggedCorner < 0 && view.contains(mouseX, mouseY);
        Shapes shapes = Shapes.begin();
        if (panel.mode == EditPanel.Mode.SCALE) {
            hoveredCorner = idle ? cornerAt(view, body, mouseX, mouseY) : -1;
            for (int corner = 0; corner < 8; corner++) {
                Vector3f handle = view.project(body.toScene(corner(body, corner)));
                // Corners that project behind the camera are neither drawn nor hit-tested here.
                if (!SceneView.inFront(handle)) continue;
                boolean active = corner == draggedCorner || corner == hoveredCorner;
                // A black square one pixel larger is drawn first, so the colored fill on the next
                // line shows a dark outline.
                shapes.square(handle.x, handle.y, active ? 4f : 3f, 0xFF000000);
                shapes.square(handle.x, handle.y, active ? 3f : 2f, active ? 0xFFE8CB8E : 0xFFE3E6EA);
            }
        } else {
            // The natural marker wins over the arrows, so an arrow is only hovered when the cursor
            // is not on that marker.
            hoveredNatural = idle && isOverNatural(view, body, mouseX, mouseY);
            hoveredAxis = idle && !hoveredNatural ? axisAt(view, body, mouseX, mouseY) : -1;
            drawArrows(shapes, view, body);
        }
        // Drawing is clipped to this viewport's rectangle, and the scissor is turned off right
        // after.
        view.scissor();
        shapes.end();
        RenderSystem.disableScissor();
    }

    void drawArrows(Shapes shapes, SceneView view, SceneBody body) {
        EditorStatePayload s = Objects.requireNonNull(panel.state);
        Vector3d com = localCom(body);
        Vector3f origin = view.project(body.toScene(com));
        // If the center of mass is behind the camera, nothing is drawn, not even the natural
        // marker.
        if (!SceneView.inFront(origin)) return;
        if (panel.centerOfMass != null) {
            Vector3f natural = view.project(body.toScene(toLocal(s.naturalCom())));
            float size = hoveredNatural ? 4.0F : 3.0F;
            shapes.square(natural.x, natural.y, size + 1, 0xFF000000);
            shapes.square(natural.x, natural.y, size, hoveredNatural ? 0xFFE8CB8E : 0xFF9BA2AC);
        }
        // Boxed Integers are needed because Arrays.sort with a comparator does not accept int[].
        Integer[] order = {0, 1, 2};
        Vector3f[] tips = new Vector3f[3];
        for (int axis = 0; axis < 3; axis++) tips[axis] = view.project(body.toScene(arrowTip(body, com, axis)));
        // Arrows are drawn in ascending projected z, so later ones paint over earlier ones where
        // they overlap.
        Arrays.sort(order, (a, b) -> Float.compare(tips[a].z, tips[b].z));
        int active = draggedAxis >= 0 ? draggedAxis : hoveredAxis;
        for (int axis : order) {
            int color = axis == active ? 0xFFE8CB8E : EditPanel.AXIS_COLORS[axis];
            Vector3f tip = tips[axis];
            float dx = tip.x - origin.x;
            float dy = tip.y - origin.y;
            float lengthPx = (float) Math.sqrt(dx * dx + dy * dy);
            // Arrows shorter than one pixel on screen, or with a tip behind the camera, are
            // skipped, which also avoids dividing by zero below.
            if (lengthPx < 1f || !SceneView.inFront(tip)) continue;
            float ux = dx / lengthPx;
            float uy = dy / lengthPx;
            // Head length is 35% of the arrow, capped at 10 px. A 20 px arrow gets a 7 px head,
            // and anything from about 28.6 px up gets 10.
            float head = Math.min(10f, lengthPx * 0.35f);
            float neckX = tip.x - ux * head;
            float neckY = tip.y - uy * head;
            shapes.line(origin.x, origin.y, neckX, neckY, axis == active ? 3f : 2f, color);
            // The head's base corners sit 0.45 × head on each side of the neck, along the
            // perpendicular (-uy, ux).
            shapes.triangle(tip.x, tip.y, neckX - uy * head * .45f, neckY + ux * head * .45f,
                    neckX + uy * head * .45f, neckY - ux * head * .45f, color);
        }
        shapes.square(origin.x, origin.y, 3.5f, 0xFF000000);
        shapes.square(origin.x, origin.y, 2.5f, panel.centerOfMass != null ? 0xFFE8CB8E : 0xFFE3E6EA);
    }

    /**
     * Plot coordinates become body-local by subtracting the bounds minimum, so boundsMin maps to
     * (0,0,0).
     */
    Vector3d toLocal(Vector3d plot) {
        return new Vector3d(plot).sub(Objects.requireNonNull(panel.state).boundsMin());
    }

    Vector3d localCom(SceneBody body) {
        EditorStatePayload s = Objects.requireNonNull(panel.state);
        Vector3d plot = panel.centerOfMass != null ? panel.centerOfMass : s.naturalCom();
        return toLocal(plot);
    }

    /**
     * Bit 0 picks X, bit 1 picks Y and bit 2 picks Z, each being 0 or the full size. For example,
     * corner 5 (binary 101) is (sizeX, 0, sizeZ).
     */
    static Vector3d corner(SceneBody body, int corner) {
        return new Vector3d((corner & 1) == 0 ? 0 : body.sizeX(),
                (corner & 2) == 0 ? 0 : body.sizeY(),
                (corner & 4) == 0 ? 0 : body.sizeZ());
    }

    /**
     * Length is 30% of the box diagonal measured in scene space, at least 1, then divided by the
     * body's scale on that axis. A diagonal of 10 with scale 2 gives 3 / 2 = 1.5 local units.
     */
    Vector3d arrowTip(SceneBody body, Vector3d com, int axis) {
        double diagonal = body.toScene(body.sizeX(), body.sizeY(), body.sizeZ()).distance(body.toScene(0, 0, 0));
        double length = Math.max(1, diagonal * 0.3) / body.scale().get(axis);
        var tip = new Vector3d(com);
        tip.setComponent(axis, com.get(axis) + length);
        return tip;
    }

    /**
     * Returns the axis whose on-screen segment from origin to tip is nearest the cursor and
     * strictly under 6 px, or -1. On a tie the lower axis index is kept.
     */
    int axisAt(SceneView view, SceneBody body, double mouseX, double mouseY) {
        Vector3d com = localCom(body);
        Vector3f origin = view.project(body.toScene(com));
        int best = -1;
        double bestDistance = 6;
        for (int axis = 0; axis < 3; axis++) {
            Vector3f tip = view.project(body.toScene(arrowTip(body, com, axis)));
            double distance = distanceToSegment(mouseX, mouseY, origin.x, origin.y, tip.x, tip.y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = axis;
            }
        }
        return best;
    }

    /**
     * Same 6 px strict rule as axisAt, but measured to the point of each corner, including corners
     * behind the camera.
     */
    int cornerAt(SceneView view, SceneBody body, double mouseX, double mouseY) {
        int best = -1;
        double bestDistance = 6;
        for (int corner = 0; corner < 8; corner++) {
            Vector3f handle = view.project(body.toScene(corner(body, corner)));
            double distance = Math.hypot(mouseX - handle.x, mouseY - handle.y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = corner;
            }
        }
        return best;
    }

    boolean isOverNatural(SceneView view, SceneBody body, double mouseX, double mouseY) {
        if (panel.centerOfMass == null) return false;
        Vector3f natural = view.project(body.toScene(toLocal(Objects.requireNonNull(panel.state).naturalCom())));
        // Hit area is a square of ±5 px, edges included.
        return Math.abs(mouseX - natural.x) <= 5 && Math.abs(mouseY - natural.y) <= 5;
    }

    static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double length2 = dx * dx + dy * dy;
        // t is the cursor's projection onto the segment as a fraction, clamped to the ends. A
        // segment shorter than about 0.001 px is treated as point a. With cursor (5,3) and segment
        // (0,0)–(10,0), t = 0.5 and the distance is 3.
        double t = length2 < 1e-6 ? 0 : Math.clamp(((px - ax) * dx + (py - ay) * dy) / length2, 0, 1);
        double cx = ax + t * dx - px, cy = ay + t * dy - py;
        return Math.sqrt(cx * cx + cy * cy);
    }

    /** Returns true when this viewport consumed the click. */
    boolean mouseClicked(SceneView view, @Nullable SceneBody body, double mouseX, double mouseY) {
        if (panel.mode == EditPanel.Mode.WELD) return panel.assembly.mouseClicked(view, mouseX, mouseY);
        if (panel.mode == null || !panel.mode.editsValues() || body == null || !panel.ready()
                || !view.isShown(body)) return false;
        if (panel.mode == EditPanel.Mode.MASS) {
            // A click on the natural marker removes the override before any arrow is tested.
            if (isOverNatural(view, body, mouseX, mouseY)) {
                panel.setCenterOfMass(null); // revert to the natural CoM
                return true;
            }
            int axis = axisAt(view, body, mouseX, mouseY);
            if (axis >= 0) {
                draggedAxis = axis;
                dragStartMouseX = mouseX;
                dragStartMouseY = mouseY;
                dragStartCom.set(localCom(body));
                return true;
            }
            return false;
        }
        int corner = cornerAt(view, body, mouseX, mouseY);
        if (corner < 0) return false;
        Vector3d typed = panel.typedAxes();
        cornerStartScale.set(typed != null ? typed : Objects.requireNonNull(panel.state).targetAxes());
        draggedCorner = corner;
        dragStartMouseX = mouseX;
        dragStartMouseY = mouseY;
        Vector3d handle = corner(body, corner);
        // Box center in local units, used to pick the outward direction on each axis and as the
        // pivot for uniform scaling.
        Vector3d center = new Vector3d(body.sizeX(), body.sizeY(), body.sizeZ()).mul(0.5);
        cornerStartScreen.set(view.project(body.toScene(handle)));
        centerStartScreen.set(view.project(body.toScene(center)));
        for (int axis = 0; axis < 3; axis++) {
            Vector3d step = new Vector3d(handle);
            // Steps one block away from the center on this axis. For corner 0 every signum is -1.
            // If the body has zero size on that axis, signum gives 0 and that axis vector is zero.
            step.setComponent(axis, handle.get(axis) + Math.signum(handle.get(axis) - center.get(axis)));
            cornerAxes[axis].set(view.project(body.toScene(step))).sub(cornerStartScreen);
        }
        return true;
    }

    /** Returns true while this viewport owns an active drag. */
    boolean mouseDragged(SceneView view, @Nullable SceneBody body, double mouseX, double mouseY) {
        if (panel.mode == EditPanel.Mode.WELD) return panel.assembly.mouseDragged(view, mouseX, mouseY);
        // Without a body or a ready panel, a drag already in progress is still reported as owned,
        // but nothing is applied.
        if (body == null || !panel.ready()) return draggedAxis >= 0 || draggedCorner >= 0;
        if (draggedAxis >= 0) { dragAxis(view, body, mouseX, mouseY); return true; }
        if (draggedCorner >= 0) { dragCorner(body, mouseX, mouseY); return true; }
        return false;
    }

    /** Ends all viewport-owned drag sessions. */
    void endDrag() {
        draggedAxis = -1;
        draggedCorner = -1;
        panel.assembly.endDrag();
    }

    void dragAxis(SceneView view, SceneBody body, double mouseX, double mouseY) {
        // Screen-space world CoM and world movement for one full block on this axis.
        Vector3f origin = view.project(body.toScene(dragStartCom));
        var unitPoint = new Vector3d(dragStartCom);
        // A point one block along the dragged axis, so sx and sy are the screen pixels per block
        // on that axis.
        unitPoint.setComponent(draggedAxis, unitPoint.get(draggedAxis) + 1);
        Vector3f unit = view.project(body.toScene(unitPoint));
        double sx = unit.x - origin.x;
        double sy = unit.y - origin.y;
        double pixelsPerBlockSquared = sx * sx + sy * sy;
        // Guards against an axis pointing almost straight at the camera, where the division below
        // would explode.
        if (pixelsPerBlockSquared < 1e-4) return;
        // Projects the mouse movement onto the axis's screen direction. With sx = 20, sy = 0 and
        // the mouse moved 30 px right, blocks = 600 / 400 = 1.5.
        double blocks = ((mouseX - dragStartMouseX) * sx + (mouseY - dragStartMouseY) * sy)
                / pixelsPerBlockSquared;
        double step = Screen.hasShiftDown() ? 0.5 : 0.0625; // 1/16 snap, half-block snap with shift
        Vector3d local = new Vector3d(dragStartCom);
        // Snaps the absolute coordinate, not the offset. A value of 2.03 with a 1/16 step rounds
        // 32.48 to 32, giving 2.0.
        local.setComponent(draggedAxis, Math.round((local.get(draggedAxis) + blocks) / step) * step);
        panel.setCenterOfMass(local.add(Objects.requireNonNull(panel.state).boundsMin()));
    }

    void dragCorner(SceneBody body, double mouseX, double mouseY) {
        EditorStatePayload s = Objects.requireNonNull(panel.state);
        double dx = mouseX - dragStartMouseX;
        double dy = mouseY - dragStartMouseY;
        Vector3d start = cornerStartScale;
        Vector3d next;
        if (panel.uniform) {
            double rx = cornerStartScreen.x - centerStartScreen.x;
            double ry = cornerStartScreen.y - centerStartScreen.y;
            double from = Math.hypot(rx, ry);
            if (from < 1.0) return;
            // Scales every axis by how far the cursor now is from the screen center compared with
            // the start. Going from 50 px to 75 px multiplies by 1.5.
            next = new Vector3d(start).mul(Math.hypot(rx + dx, ry + dy) / from);
        } else {
            // a, b and c build the 2×2 matrix Σ v·vᵀ of the corner axis vectors. The solve below
            // gives the smallest set of per-axis block changes whose combined screen movement
            // equals the mouse movement.
            double a = 0;
            double b = 0;
            double c = 0;
            for (Vector3f axis : cornerAxes) {
                a += axis.x * axis.x;
                b += axis.x * axis.y;
                c += axis.y * axis.y;
            }
            double det = a * c - b * b;
            // A near-singular matrix, for example when all axis vectors line up on screen, leaves
            // the scale unchanged.
            if (Math.abs(det) < 1e-6) return;
            double x = (c * dx - b * dy) / det;
            double y = (a * dy - b * dx) / det;
            double[] half = {body.sizeX() / 2.0, body.sizeY() / 2.0, body.sizeZ() / 2.0};
            next = new Vector3d(start);
            for (int axis = 0; axis < 3; axis++) {
                Vector3f vector = cornerAxes[axis];
                double blocks = vector.x * x + vector.y * y;
                double natural = Math.max(0.001, half[axis]);
                // Dragging a corner by some blocks resizes relative to the center, so the factor
                // is (half + blocks) / half, floored at 0. With half 4, blocks 2 and start 1, the
                // result is 1.5.
                next.setComponent(axis, start.get(axis) * Math.max(0, natural + blocks) / natural);
            }
        }
        // Shift snaps to 0.05. Otherwise the snap is 0.001.
        double step = Screen.hasShiftDown() ? 0.05 : 0.001;
        for (int axis = 0; axis < 3; axis++) {
            double value = Math.round(next.get(axis) / step) * step;
            // Results are written only as text, clamped to the server's minimum and maximum scale.
            // fillFields then pushes that text into the input fields.
            panel.scaleText[axis] = SubLevelScale.format(Math.clamp(value, s.minScale(), s.maxScale()));
        }
        panel.fillFields();
    }
}
