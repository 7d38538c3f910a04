/*
 * Draws and drives on-screen handles for an assembly tool in a scene view. The handles are move
 * arrows or turning rings on the active body's group, slide arrows on the selected point, joint
 * guides, and the markers for the point slots. renderGizmo runs every frame: it records the mouse
 * and refreshes hover before drawing. mouseClicked then picks a slot marker, grabs the hovered
 * handle through startDrag, places a new point, or selects a weld. mouseDragged applies snapped
 * motion measured from the state captured at the grab, until endDrag clears it. Handle sizes are
 * given in pixels and converted to scene units at the point being handled, so handles keep a
 * constant size on screen.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.RingAngle;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.client.manager.scene.Shapes;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class AssemblyGizmo {

    private static final int[] AXIS_COLORS = {0xFFE89A9A, 0xFFA3D9A0, 0xFF96B6EE}; // x red · y green · z blue
    /**
     * Rings are drawn and hit-tested as 48 straight chords, so each chord spans 7.5 degrees.
     */
    private static final int RING_SEGMENTS = 48;
    /**
     * These lengths are on-screen pixels; dividing by pixelsPerUnit at the handle's base turns
     * them into scene units.
     */
    private static final double ARROW_PIXELS = 56.0;
    private static final double RING_PIXELS = 46.0;
    private static final double POINT_ARROW_PIXELS = 34.0;

    /**
     * MOVE slides the active group along a tool axis, RING turns it about one, and POINT slides
     * the selected point along its own body's axis. NONE means no drag is running.
     */
    private enum Drag { NONE, MOVE, RING, POINT }

    private final AssemblyTool tool;
    private Drag drag = Drag.NONE;
    /**
     * Axis index 0 to 2 of the grabbed handle.
     */
    private int dragAxis;
    /**
     * dragX and dragY hold the cursor at the grab. dragAmount is the snapped amount shown in the
     * readout: degrees for rings, scene units otherwise.
     */
    private double dragX, dragY, dragAmount;
    /**
     * Snapshot of each active-group body's pose at the grab, keyed by body id. Every drag event
     * recomputes poses from this snapshot rather than adding to the current pose, so snapping
     * never drifts and dragging back restores the start exactly.
     */
    private final Map<UUID, Vector3d> startPositions = new HashMap<>();
    private final Map<UUID, Quaterniond> startOrientations = new HashMap<>();
    /**
     * The pivot fixed at the grab. While a ring drags, rendering uses it instead of recomputing
     * the pivot from bodies that are already turning.
     */
    private Vector3d dragPivot = new Vector3d();
    /**
     * World direction of the drag: the tool axis for MOVE and RING, the body's rotated local axis
     * for POINT.
     */
    private Vector3d dragDirection = new Vector3d();
    /**
     * ringStart is the hovered chord's angle at the grab, used by the edge-on fallback. ringLast
     * is the last pointer angle, and ringTotal is the unwrapped sum in radians.
     */
    private double ringStart, ringLast, ringTotal;
    private Quaterniond dragFrame = new Quaterniond();
    /**
     * Decided once at the grab: true when the pointer angle about the axis could be found. It
     * picks the ring drag mode for the whole drag.
     */
    private boolean ringPlanar;
    /** The frame rings are drawn in: the tool's frame, but frozen to the frame captured at the
     *  start of the drag while a ring drags. */
    private Quaterniond ringFrame() {
        return drag == Drag.RING ? new Quaterniond(dragFrame) : tool.frame();
    }
    /**
     * The point as it was at the grab. Each event moves this original, not the slot's current
     * value, so steps do not compound.
     */
    @Nullable private AssemblyTool.Point dragPoint;
    private Drag hoveredDrag = Drag.NONE;
    private int hoveredAxis = -1;
    /**
     * Angle at the midpoint of the nearest ring chord, in radians.
     */
    private double hoveredRingAngle;
    /**
     * Cursor as last seen by renderGizmo, so renderLabels can place the readout beside it.
     */
    private int lastMouseX, lastMouseY;

    AssemblyGizmo(AssemblyTool tool) {
        this.tool = tool;
    }

    boolean dragging() {
        return drag != Drag.NONE;
    }

    /** Gizmos keep a constant on-screen size however far the camera stands off, so the size is
     *  derived from the projection at the point being handled. */
    private static double pixelsPerUnit(SceneView view, Vector3d at) {
        // The three unit axes are projected from the point and their screen lengths averaged, so
        // one axis pointing at the camera does not shrink the handle. For example, axes of 30, 20
        // and 10 pixels give 20 pixels per unit, and a 56-pixel arrow becomes 2.8 units long. The
        // 0.001 floor avoids dividing by zero when every axis projects to the same pixel.
        var center = view.project(at);
        double sum = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            var end = view.project(new Vector3d(at).add(AssemblyTool.unit(axis)));
            sum += Math.hypot(end.x - center.x, end.y - center.y);
        }
        return Math.max(0.001, sum / 3.0);
    }

    /** Where rings turn about: the first placed point lying in the active body's group, otherwise
     *  the active body's box centre. */
    private Vector3d rotatePivot(SceneBody anchor) {
        // Slots may be empty (null), and world() may also yield null, so both cases fall through
        // to the box centre.
        for (var point : tool.points) {
            if (point != null && tool.sameGroup(anchor.id(), point.body())) {
                var world = tool.world(point);
                if (world != null) return world;
            }
        }
        return AssemblyTool.boxCenter(anchor);
    }

    /** A point on the ring of turning `axis` about `pivot`, offset by `angle`. */
    private Vector3d ringPoint(Vector3d pivot, double radius, int axis, double angle) {
        // u and v are the two frame axes perpendicular to `axis`: axis 0 uses y and z, axis 1 uses
        // z and x, axis 2 uses x and y. Angle 0 lies along u.
        var frame = ringFrame();
        var u = frame.transform(AssemblyTool.unit((axis + 1) % 3));
        var v = frame.transform(AssemblyTool.unit((axis + 2) % 3));
        return new Vector3d(pivot).fma(radius * Math.cos(angle), u).fma(radius * Math.sin(angle), v);
    }

    /** Arrow tips along the selected point's body axes, with the point itself at index 3. Null when
     *  no point is selected. */
    @Nullable
    private Vector3d[] pointArrows(SceneView view) {
        var point = tool.selected();
        var body = point == null ? null : view.body(point.body());
        if (point == null || body == null) return null;
        var base = body.toScene(point.local());
        // The length is measured at the base so the arrows stay POINT_ARROW_PIXELS long on screen.
        double length = POINT_ARROW_PIXELS / pixelsPerUnit(view, base);
        var orientation = body.orientation();
        var out = new Vector3d[4];
        out[3] = base;
        // The arrows follow the body's own orientation, not the tool frame used by the move and
        // ring handles.
        for (int axis = 0; axis < 3; axis++) {
            out[axis] = new Vector3d(base).fma(length, orientation.transform(AssemblyTool.unit(axis)));
        }
        return out;
    }

    private boolean lit(Drag kind, int axis) {
        // While any drag runs, only the grabbed handle of that kind lights and hover is ignored.
        // When idle, the hovered handle lights.
        return drag == kind ? dragAxis == axis
            : drag == Drag.NONE && hoveredDrag == kind && hoveredAxis == axis;
    }

    void renderGizmo(SceneView view, int mouseX, int mouseY, boolean mouseFree) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // Hover is refreshed only when the mouse is free, no drag runs and the cursor is inside
        // the view; otherwise hover() just clears it.
        hover(view, mouseX, mouseY, mouseFree && drag == Drag.NONE && view.contains(mouseX, mouseY));

        var shapes = Shapes.begin();
        var active = tool.activeBody();

        renderJoint(shapes, view);

        // The MOVE gizmo draws arrows from the box centre along the tool axes; any other gizmo
        // mode draws rings.
        if (active != null && tool.gizmo == AssemblyTool.Gizmo.MOVE) {
            var pivot = AssemblyTool.boxCenter(active);
            double ppu = pixelsPerUnit(view, pivot);
            double length = ARROW_PIXELS / ppu;
            var base = view.project(pivot);
            // Nothing is drawn when the base projects behind the camera, and each tip is checked
            // on its own.
            if (SceneView.inFront(base)) {
                for (int axis = 0; axis < 3; axis++) {
                    boolean lit = lit(Drag.MOVE, axis);
                    var tip = view.project(new Vector3d(pivot).fma(length, tool.axis(axis)));
                    if (SceneView.inFront(tip)) {
                        arrow(shapes, base, tip,
                            lit ? 0xFFE8CB8E : AXIS_COLORS[axis], lit);
                    }
                }
                // A black square under a smaller light one gives a dark-outlined centre dot.
                shapes.square(base.x, base.y, 3f, 0xFF000000);
                shapes.square(base.x, base.y, 2f, 0xFFE3E6EA);
            }
        } else if (active != null) {
            // The frozen dragPivot keeps the ring in place while the group turns under it.
            var pivot = drag == Drag.RING ? dragPivot : rotatePivot(active);
            double radius = RING_PIXELS / pixelsPerUnit(view, pivot);
            for (int axis = 0; axis < 3; axis++) {
                boolean lit = lit(Drag.RING, axis);
                ring(shapes, view, pivot, radius, axis,
                    lit ? 0xFFE8CB8E : AXIS_COLORS[axis], lit);
            }
            var center = view.project(pivot);
            if (SceneView.inFront(center)) {
                shapes.square(center.x, center.y, 2.5f, 0xFF000000);
                shapes.square(center.x, center.y, 1.5f, 0xFFE3E6EA);
            }
        }

        var scene = view.scene();
        if (tool.placing == AssemblyTool.Kind.CORNER && scene != null) {
            // Corners take the colour of the slot that will be filled next, falling back to ONE's
            // colour when nextSlot reports none (negative).
            int slot = tool.nextSlot();
            for (var body : scene.bodies()) {
                if (!view.isShown(body)) continue;
                // Each of a body's eight box corners, chosen by the bits of i.
                for (int i = 0; i < 8; i++) {
                    var point = view.project(body.toScene(corner(body, i)));
                    if (!SceneView.inFront(point)) continue;
                    shapes.square(point.x, point.y, 2.5f, 0xFF000000);
                    shapes.square(point.x, point.y, 1.5f, AssemblyTool.slotColor(slot < 0 ? AssemblyTool.ONE : slot));
                }
            }
        }

        var selected = tool.selected();
        var arrows = pointArrows(view);
        if (selected != null && arrows != null) {
            // The selected point's block is outlined in its slot colour, with its three slide
            // arrows drawn on top.
            blockBox(shapes, view, selected, AssemblyTool.slotColor(tool.selectedSlot));
            var base = view.project(arrows[3]);
            for (int axis = 0; axis < 3; axis++) {
                boolean lit = lit(Drag.POINT, axis);
                var tip = view.project(arrows[axis]);
                if (SceneView.inFront(base) && SceneView.inFront(tip)) {
                    arrow(shapes, base, tip,
                        lit ? 0xFFE8CB8E : AXIS_COLORS[axis], lit);
                }
            }
        }

        // A half-faded line joins the slot ONE and slot TWO points, drawn only when both exist and
        // are in front of the camera.
        var first = tool.world(tool.points[AssemblyTool.ONE]);
        var second = tool.world(tool.points[AssemblyTool.TWO]);
        if (first != null && second != null) {
            var a = view.project(first);
            var b = view.project(second);
            if (SceneView.inFront(a) && SceneView.inFront(b)) {
                shapes.line(a.x, a.y, b.x, b.y, 1f, Theme.fade(0xFFE3E6EA, 0.5f));
            }
        }

        // Markers are drawn after the other shapes, and the selected slot's marker is larger with
        // a light outline.
        for (int slot = 0; slot < tool.points.length; slot++) {
            marker(shapes, view, tool.points[slot],
                AssemblyTool.slotColor(slot), tool.selectedSlot == slot);
        }
        // The batch is flushed inside the view's scissor, which is then turned off so later
        // drawing is not clipped.
        view.scissor();
        shapes.end();
        RenderSystem.disableScissor();
    }

    /** The joint markers: a small ring on the ball socket, dashed lines along the hinge axes. */
    private void renderJoint(Shapes shapes, SceneView view) {
        // A ball joint shows only one marker: a ring around slot ONE's point.
        if (tool.joint == SynaxisWelds.Joint.BALL) {
            var world = tool.world(tool.points[AssemblyTool.ONE]);
            var at = world == null ? null : view.project(world);
            if (at != null && SceneView.inFront(at)) circle(shapes, at, 7f, 0xFFE8CB8E);
            return;
        }
        if (tool.joint != SynaxisWelds.Joint.HINGE) return;
        axisLine(shapes, view, AssemblyTool.ONE, AssemblyTool.ONE_B, 0xFFE8CB8E); // axis through slots 0 and 1
        axisLine(shapes, view, AssemblyTool.TWO, AssemblyTool.TWO_B, Theme.fade(0xFFA6BDEB, 0.85f)); // axis through slots 2 and 3, dimmed
    }

    /** A dashed line along the axis from one slot's point towards another's, starting a little
     *  behind the first point and reaching past the second. */
    private void axisLine(Shapes shapes, SceneView view, int base, int tip, int color) {
        var anchor = tool.world(tool.points[base]);
        var along = tool.axisWorld(base, tip);
        if (anchor == null || along == null) return;
        double length = 90.0 / pixelsPerUnit(view, anchor); // 90 pixels on screen
        var tipPoint = tool.world(tool.points[tip]);
        // The line reaches half a length past the tip point, and at least one full length. For
        // example, with a length of 2 and the tip 5 away, reach is 6, and the line starts 1 behind
        // the anchor.
        double reach = Math.max(length, (tipPoint == null ? 0.0 : tipPoint.distance(anchor)) + length / 2);
        var back = view.project(new Vector3d(anchor).fma(-length / 2, along));
        var front = view.project(new Vector3d(anchor).fma(reach, along));
        if (!SceneView.inFront(back) || !SceneView.inFront(front)) return;

        // Every other segment is drawn, giving a dashed line.
        int dashes = 18;
        // 18 equal pieces are drawn at even indices 0 to 16, giving 9 dashes, so the last piece is
        // left as a gap.
        for (int dash = 0; dash < dashes; dash += 2) {
            float t0 = dash / (float) dashes;
            float t1 = (dash + 1) / (float) dashes;
            shapes.line(
                back.x + (front.x - back.x) * t0, back.y + (front.y - back.y) * t0,
                back.x + (front.x - back.x) * t1, back.y + (front.y - back.y) * t1, 2f, color);
        }
    }

    private static void circle(Shapes shapes, Vector3f center, float radius, int color) {
        // 16 chords of 22.5 degrees each, with the radius given in screen pixels.
        for (int seg = 0; seg < 16; seg++) {
            double a0 = seg * Math.PI / 8.0;
            double a1 = (seg + 1) * Math.PI / 8.0;
            shapes.line(
                center.x + radius * (float) Math.cos(a0), center.y + radius * (float) Math.sin(a0),
                center.x + radius * (float) Math.cos(a1), center.y + radius * (float) Math.sin(a1),
                2f, color);
        }
    }

    /** Slot names and the live drag readout. */
    void renderLabels(GuiGraphics gfx, Font font) {
        var view = tool.context.view();
        // Labels are clipped to the view rectangle, matching the scissor used for the shapes.
        gfx.enableScissor(view.x(), view.y(), view.x() + view.width(), view.y() + view.height());
        for (int slot = 0; slot < tool.points.length; slot++) {
            var world = tool.world(tool.points[slot]);
            if (world == null) continue;
            var point = view.project(world);
            if (SceneView.inFront(point)) {
                // The name is drawn above and to the right of the marker.
                gfx.drawString(font, AssemblyTool.SLOT_NAMES[slot],
                    (int) point.x + 6, (int) point.y - 12, AssemblyTool.slotColor(slot), true);
            }
        }
        if (drag != Drag.NONE) {
            // Signed values: rings read in degrees with one decimal (15 shows as "+15.0°"), and
            // slides read with three decimals.
            String figure = drag == Drag.RING
                ? String.format(Locale.ROOT, "%+.1f°", dragAmount)
                : String.format(Locale.ROOT, "%+.3f", dragAmount);
            gfx.drawString(font, figure, lastMouseX + 10, lastMouseY + 4, 0xFFE8CB8E, true);
        }
        gfx.disableScissor();
    }

    private void ring(Shapes shapes, SceneView view, Vector3d pivot, double radius,
                      int axis, int color, boolean lit) {
        Vector3f previous = null;
        // i runs up to RING_SEGMENTS inclusive, so the last chord ends back at angle 2π and closes
        // the loop. Chords with an end behind the camera are skipped.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double angle = 2.0 * Math.PI * i / RING_SEGMENTS;
            var point = view.project(ringPoint(pivot, radius, axis, angle));
            if (previous != null && SceneView.inFront(previous) && SceneView.inFront(point)) {
                shapes.line(previous.x, previous.y, point.x, point.y, lit ? 3f : 2f, color);
            }
            previous = point;
        }
    }

    /** A wireframe over the selected point's block. */
    private void blockBox(Shapes shapes, SceneView view, AssemblyTool.Point point, int color) {
        var body = view.body(point.body());
        if (body == null) return;
        // Bits 0, 1 and 2 of i add one block along x, y and z to the block's minimum corner, in
        // body-local block coordinates.
        Vector3f[] corner = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corner[i] = view.project(body.toScene(
                point.blockX() + (i & 1), point.blockY() + ((i >> 1) & 1), point.blockZ() + ((i >> 2) & 1)));
        }
        // Each corner links to the corners one bit above it. Of the 24 corner and bit pairs, the
        // half where the bit is already set are skipped, leaving the box's 12 edges, each drawn
        // once.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                int j = i | bit;
                if (j == i) continue;
                var a = corner[i];
                var b = corner[j];
                if (SceneView.inFront(a) && SceneView.inFront(b)) {
                    shapes.line(a.x, a.y, b.x, b.y, 1.5f, color);
                }
            }
        }
    }

    private void marker(Shapes shapes, SceneView view, @Nullable AssemblyTool.Point point,
                        int color, boolean selected) {
        var world = tool.world(point);
        // Empty slots, or points whose world position cannot be found, draw nothing.
        if (world == null) return;
        var at = view.project(world);
        if (!SceneView.inFront(at)) return;
        // An outline behind the marker: light when selected, dark otherwise.
        float size = selected ? 4.5f : 3.5f;
        shapes.square(at.x, at.y, size + 1.5f, selected ? 0xFFE3E6EA : 0xFF000000);
        shapes.square(at.x, at.y, size, color);
    }

    /** A line stem with a triangular head, drawn in screen space. */
    private static void arrow(Shapes shapes, Vector3f from, Vector3f to, int color, boolean lit) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Arrows shorter than a pixel are skipped, which also keeps the division below away from
        // zero length.
        if (length < 1f) return;
        float ux = dx / length;
        float uy = dy / length;
        // The head is 35% of the arrow, capped at 9 pixels, and its half-width is 0.45 of the
        // head. A 56-pixel arrow gets a 9-pixel head and a 47-pixel stem.
        float head = Math.min(9f, length * 0.35f);
        float baseX = to.x - ux * head;
        float baseY = to.y - uy * head;
        shapes.line(from.x, from.y, baseX, baseY, lit ? 3f : 2f, color);
        shapes.triangle(to.x, to.y,
            baseX - uy * head * 0.45f, baseY + ux * head * 0.45f,
            baseX + uy * head * 0.45f, baseY - ux * head * 0.45f, color);
    }

    /**
     * Bits 0, 1 and 2 of i pick 0 or the body's size on x, y and z, in body-local units.
     */
    private static Vector3d corner(SceneBody body, int i) {
        return new Vector3d(
            (i & 1) == 0 ? 0.0 : body.sizeX(),
            (i & 2) == 0 ? 0.0 : body.sizeY(),
            (i & 4) == 0 ? 0.0 : body.sizeZ());
    }

    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSq = dx * dx + dy * dy;
        // t is the clamped projection of the cursor onto the segment. A segment shorter than about
        // 0.001 pixels is treated as its start point.
        double t = lengthSq < 1e-6 ? 0.0
            : Math.clamp(((px - ax) * dx + (py - ay) * dy) / lengthSq, 0.0, 1.0);
        double ex = ax + t * dx - px;
        double ey = ay + t * dy - py;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /** The arrow or ring under the cursor, to lift on hover. */
    private void hover(SceneView view, double mx, double my, boolean idle) {
        // Hover is cleared first so no stale handle survives when idle is false.
        hoveredDrag = Drag.NONE;
        hoveredAxis = -1;
        if (!idle) return;
        // Any handle must lie within 6 pixels, and `best` is shared across all candidates so the
        // nearest one wins.
        double best = 6.0;
        var arrows = pointArrows(view);
        if (arrows != null) {
            var base = view.project(arrows[3]);
            for (int axis = 0; axis < 3; axis++) {
                var tip = view.project(arrows[axis]);
                double distance = distanceToSegment(mx, my, base.x, base.y, tip.x, tip.y);
                if (distance < best) {
                    best = distance;
                    hoveredDrag = Drag.POINT;
                    hoveredAxis = axis;
                }
            }
            if (hoveredDrag != Drag.NONE) return; // point arrows take precedence over body handles
        }
        var active = tool.activeBody();
        if (active == null) return;
        if (tool.gizmo == AssemblyTool.Gizmo.MOVE) {
            // This uses the same geometry as renderGizmo, so the hit area matches the drawn
            // arrows.
            var pivot = AssemblyTool.boxCenter(active);
            double length = ARROW_PIXELS / pixelsPerUnit(view, pivot);
            var base = view.project(pivot);
            for (int axis = 0; axis < 3; axis++) {
                var tip = view.project(new Vector3d(pivot).fma(length, tool.axis(axis)));
                double distance = distanceToSegment(mx, my, base.x, base.y, tip.x, tip.y);
                if (distance < best) {
                    best = distance;
                    hoveredDrag = Drag.MOVE;
                    hoveredAxis = axis;
                }
            }
        } else {
            var pivot = rotatePivot(active);
            double radius = RING_PIXELS / pixelsPerUnit(view, pivot);
            for (int axis = 0; axis < 3; axis++) {
                Vector3f previous = null;
                for (int i = 0; i <= RING_SEGMENTS; i++) {
                    double angle = 2.0 * Math.PI * i / RING_SEGMENTS;
                    var point = view.project(ringPoint(pivot, radius, axis, angle));
                    if (previous != null && SceneView.inFront(previous) && SceneView.inFront(point)) {
                        double distance = distanceToSegment(mx, my, previous.x, previous.y, point.x, point.y);
                        if (distance < best) {
                            best = distance;
                            hoveredDrag = Drag.RING;
                            hoveredAxis = axis;
                            // The midpoint of the chord between samples i-1 and i. For i = 1 that
                            // is 3.75 degrees, in radians.
                            hoveredRingAngle = (i - 0.5) * 2.0 * Math.PI / RING_SEGMENTS;
                        }
                    }
                    previous = point;
                }
            }
        }
    }

    /** Selection, handle grabs and placement; `true` when the click was consumed. */
    boolean mouseClicked(SceneView view, double mx, double my) {
        // A click is tried in this order: slot markers, then handles, then placement, then welds.
        // Anything else clears the selection and leaves the click unconsumed.
        int hitSlot = pickAt(view, mx, my);
        if (hitSlot >= 0) {
            tool.selectedSlot = hitSlot;
            // Marks this slot as chosen by the user, so the next place() fills it if it is on the
            // right side.
            tool.pickedByHand = true;
            tool.selectedWeld = null;
            return true;
        }
        // Hover is recomputed here as idle, since the render-time hover may be stale or was
        // suppressed.
        hover(view, mx, my, true);
        if (hoveredDrag != Drag.NONE) {
            startDrag(view, mx, my);
            return true;
        }
        if (tool.placing != null) {
            var placed = tool.placing == AssemblyTool.Kind.CORNER
                ? pickCorner(view, mx, my) : pickFace(view, mx, my);
            if (placed != null) {
                place(placed);
                return true;
            }
        }
        // Otherwise a weld under the cursor is selected.
        var weld = view.weldAt(mx, my);
        if (weld != null) {
            tool.selectedWeld = weld;
            tool.selectedSlot = -1;
            return true;
        }
        tool.selectedSlot = -1;
        tool.selectedWeld = null;
        return false;
    }

    /** Slot under the cursor; coincident points (corner anchors) cycle on repeat clicks. */
    private int pickAt(SceneView view, double mx, double my) {
        // Every slot marker within 6 pixels is a hit.
        List<Integer> hits = new ArrayList<>();
        for (int slot = 0; slot < tool.points.length; slot++) {
            var world = tool.world(tool.points[slot]);
            if (world == null) continue;
            var point = view.project(world);
            if (SceneView.inFront(point) && Math.hypot(mx - point.x, my - point.y) < 6.0) {
                hits.add(slot);
            }
        }
        if (hits.isEmpty()) return -1;
        int at = hits.indexOf(tool.selectedSlot);
        // When the selected slot is among the hits, the next hit is returned, wrapping around;
        // otherwise the first. For example, hits [0, 2] with 0 selected return 2, and the next
        // click returns 0.
        return hits.get(at < 0 ? 0 : (at + 1) % hits.size());
    }

    /** Binds the point to a slot on the side of the group it lies in: the hand-picked slot when it
     *  is on that side, otherwise the first free one, otherwise the last. */
    private void place(AssemblyTool.Point point) {
        // The side comes from whichever of ONE or TWO is already filled: the same group picks that
        // side, a different group picks the other. With both empty, ONE is used.
        int side;
        if (tool.points[AssemblyTool.ONE] != null) {
            side = tool.sameGroup(tool.points[AssemblyTool.ONE].body(), point.body()) ? AssemblyTool.ONE : AssemblyTool.TWO;
        } else if (tool.points[AssemblyTool.TWO] != null) {
            side = tool.sameGroup(tool.points[AssemblyTool.TWO].body(), point.body()) ? AssemblyTool.TWO : AssemblyTool.ONE;
        } else {
            side = AssemblyTool.ONE;
        }
        // A hinge fills two slots per side, side and side + 1; other joints fill one.
        int[] wanted = tool.joint == SynaxisWelds.Joint.HINGE ? new int[]{side, side + 1} : new int[]{side};
        int slot = -1;
        for (int candidate : wanted) {
            // At most one candidate can equal selectedSlot, so the loop finds the hand-picked slot
            // if it is wanted.
            if (tool.pickedByHand && candidate == tool.selectedSlot) slot = candidate;
        }
        if (slot < 0) {
            for (int candidate : wanted) {
                if (slot < 0 && tool.points[candidate] == null) slot = candidate;
            }
        }
        // When every wanted slot is full, the last one is overwritten.
        if (slot < 0) slot = wanted[wanted.length - 1];
        tool.points[slot] = point;
        tool.selectedSlot = slot;
        tool.pickedByHand = false;
        // Placement mode ends once nextSlot reports no free slot.
        if (tool.nextSlot() < 0) tool.placing = null;
    }

    private void startDrag(SceneView view, double mx, double my) {
        // The drag takes over whatever hover found, including the chord angle as ringStart.
        drag = hoveredDrag;
        dragAxis = hoveredAxis;
        dragX = mx;
        dragY = my;
        dragAmount = 0;
        ringStart = hoveredRingAngle;
        startPositions.clear();
        startOrientations.clear();
        // A point drag moves only the point, so no body pose is captured.
        if (drag == Drag.POINT) {
            dragPoint = tool.selected();
            var body = dragPoint == null ? null : view.body(dragPoint.body());
            dragDirection = body == null ? new Vector3d()
                : body.orientation().transform(AssemblyTool.unit(dragAxis));
            return;
        }
        // The frame, direction and pivot are fixed here for the whole drag.
        dragFrame = tool.frame();
        dragDirection = tool.axis(dragAxis);
        var active = tool.activeBody();
        for (var body : tool.activeGroup()) {
            startPositions.put(body.id(), body.position());
            startOrientations.put(body.id(), body.orientation());
        }
        if (active != null) {
            dragPivot = drag == Drag.RING ? rotatePivot(active) : AssemblyTool.boxCenter(active);
        }
        if (drag == Drag.RING) {
            // Whether the pointer angle is found at the grab decides the ring mode until endDrag.
            var angle = ringAngle(view, mx, my);
            ringPlanar = angle != null;
            ringLast = angle != null ? angle : 0.0;
            ringTotal = 0.0;
        }
    }

    /** The pointer ray's angle about the dragged ring's axis, or null when it cannot be found. */
    @Nullable
    private Double ringAngle(SceneView view, double mx, double my) {
        var ray = view.ray(mx, my);
        // RingAngle.at receives the pointer ray, the pivot, the ring's axis and the same two
        // in-plane frame axes that ringPoint uses, with a tenth of the ring radius as its last
        // argument.
        double radius = RING_PIXELS / pixelsPerUnit(view, dragPivot);
        return RingAngle.at(ray[0], ray[1], dragPivot, dragDirection,
            dragFrame.transform(AssemblyTool.unit((dragAxis + 1) % 3)),
            dragFrame.transform(AssemblyTool.unit((dragAxis + 2) % 3)),
            radius * 0.1);
    }

    boolean mouseDragged(SceneView view, double mx, double my) {
        if (drag == Drag.NONE) return false;
        // The offset is measured from the grab, not from the previous event, because each update
        // is absolute.
        double dxPixels = mx - dragX;
        double dyPixels = my - dragY;
        if (drag == Drag.RING) {
            double degrees;
            if (ringPlanar) {
                // Follow the pointer's angle around the axis, accumulating across wraps.
                var angle = ringAngle(view, mx, my);
                if (angle != null) {
                    // When no angle is found this event, the previous total is kept.
                    ringTotal = RingAngle.unwrap(ringTotal, ringLast, angle);
                    ringLast = angle;
                }
                degrees = Math.toDegrees(ringTotal);
            } else {
                // Edge-on rings lose the plane; fall back to projecting the drag onto the ring.
                double ppu = pixelsPerUnit(view, dragPivot);
                double radius = RING_PIXELS / ppu;
                // The ring's screen tangent at the grab angle is estimated over 0.05 radians. The
                // drag projected onto the tangent and divided by its squared length gives radians.
                // For example, with a tangent of 50 pixels per radian, a 25-pixel drag along it
                // gives 0.5 radians, about 28.6 degrees.
                var c0 = view.project(ringPoint(dragPivot, radius, dragAxis, ringStart));
                var c1 = view.project(ringPoint(dragPivot, radius, dragAxis, ringStart + 0.05));
                double tx = (c1.x - c0.x) / 0.05;
                double ty = (c1.y - c0.y) / 0.05;
                double denom = tx * tx + ty * ty;
                // With a degenerate tangent the event is consumed but nothing moves.
                if (denom < 1e-4) return true;
                degrees = Math.toDegrees((dxPixels * tx + dyPixels * ty) / denom);
            }
            double step = turnStep();
            // Snaps to the step: 37 degrees with a 15-degree step rounds 2.47 to 2, giving 30.
            dragAmount = Math.round(degrees / step) * step;
            var turn = new Quaterniond().fromAxisAngleDeg(
                dragDirection.x, dragDirection.y, dragDirection.z, dragAmount);
            for (var body : tool.activeGroup()) {
                var start = startPositions.get(body.id());
                var startRot = startOrientations.get(body.id());
                if (start == null || startRot == null) continue;
                // Each start position turns about the pivot and the turn is applied before the
                // start orientation, so the group turns as one rigid piece.
                var pos = turn.transform(new Vector3d(start).sub(dragPivot)).add(dragPivot);
                body.place(pos, new Quaterniond(turn).mul(startRot));
            }
            return true;
        }
        // Translate and point-slide both ride the handle: scale pixels per unit travelled along it.
        var origin = drag == Drag.POINT ? tool.world(dragPoint) : new Vector3d(dragPivot);
        if (origin == null) return true;
        var head = view.project(origin);
        var tip = view.project(new Vector3d(origin).add(dragDirection));
        double tx = tip.x - head.x;
        double ty = tip.y - head.y;
        double denom = tx * tx + ty * ty;
        if (denom < 1e-4) return true;
        double amount = (dxPixels * tx + dyPixels * ty) / denom;

        if (drag == Drag.POINT) {
            var grabbed = dragPoint;
            var body = grabbed == null ? null : view.body(grabbed.body());
            if (grabbed == null || body == null || tool.selectedSlot < 0) return true;
            // The distance is snapped in scene units, then divided by the body's scale on that
            // axis to get blocks. For example, 0.6 with a 0.25 step snaps to 0.5, which is 0.25
            // blocks at scale 2. The readout uses the distance actually moved after clamping.
            double step = pointStep();
            double absolute = Math.round(amount / step) * step;
            double blocks = absolute / body.scale().get(dragAxis);
            var moved = movePoint(grabbed, body, dragAxis, blocks);
            dragAmount = (moved.local().get(dragAxis) - grabbed.local().get(dragAxis))
                * body.scale().get(dragAxis);
            // The slot is overwritten each event while dragPoint keeps the original.
            tool.points[tool.selectedSlot] = moved;
            return true;
        }
        double step = moveStep();
        // Every body moves from its start position by the snapped amount and keeps its start
        // orientation.
        dragAmount = Math.round(amount / step) * step;
        for (var body : tool.activeGroup()) {
            var start = startPositions.get(body.id());
            var startRot = startOrientations.get(body.id());
            if (start == null || startRot == null) continue;
            body.place(new Vector3d(start).fma(dragAmount, dragDirection), startRot);
        }
        return true;
    }

    void endDrag() {
        // Clearing the drag lets hover resume on the next render.
        drag = Drag.NONE;
        dragPoint = null;
        startPositions.clear();
        startOrientations.clear();
    }

    /** The body corner nearest the cursor, within 10 pixels, over every shown body. */
    @Nullable
    private AssemblyTool.Point pickCorner(SceneView view, double mx, double my) {
        var scene = view.scene();
        if (scene == null) return null;
        AssemblyTool.Point best = null;
        double bestDist = 10.0;
        for (var body : scene.bodies()) {
            if (!view.isShown(body)) continue;
            for (int i = 0; i < 8; i++) {
                var local = corner(body, i);
                var screen = view.project(body.toScene(local));
                double dist = Math.hypot(mx - screen.x, my - screen.y);
                // Only corners within 10 pixels count, and the nearest one in front of the camera
                // wins.
                if (SceneView.inFront(screen) && dist < bestDist) {
                    bestDist = dist;
                    // A corner on the far side of an axis belongs to the block just inside it,
                    // clamped to 0 through size - 1. With sizeX 4, corner x = 4 gives block 3 and
                    // x = 0 gives block 0.
                    best = new AssemblyTool.Point(body.id(), local, null,
                        Math.clamp((int) local.x - ((i & 1) == 0 ? 0 : 1), 0, Math.max(0, body.sizeX() - 1)),
                        Math.clamp((int) local.y - ((i & 2) == 0 ? 0 : 1), 0, Math.max(0, body.sizeY() - 1)),
                        Math.clamp((int) local.z - ((i & 4) == 0 ? 0 : 1), 0, Math.max(0, body.sizeZ() - 1)));
                }
            }
        }
        return best;
    }

    @Nullable
    private AssemblyTool.Point pickFace(SceneView view, double mx, double my) {
        // The face hit under the cursor gives a point at that face's centre, carrying the face and
        // its block coordinates.
        var pick = view.hitAt(mx, my, null);
        if (pick == null) return null;
        var hit = pick.hit();
        return new AssemblyTool.Point(pick.body().id(),
            hit.faceCenter(), hit.face(), hit.x(), hit.y(), hit.z());
    }

    static double moveStep() {
        // Control takes priority over shift.
        return Screen.hasControlDown() ? 0.001 : Screen.hasShiftDown() ? 0.0625 : 1.0;
    }

    private static double turnStep() {
        // Steps in degrees, with control taking priority over shift.
        return Screen.hasControlDown() ? 0.1 : Screen.hasShiftDown() ? 1.0 : 15.0;
    }

    boolean draggingPoint() {
        return drag == Drag.POINT;
    }

    /** How far a point drag travels per stop: quarter blocks, sixteenths with shift, thousandths
     *  with control. */
    static double pointStep() {
        return Screen.hasControlDown() ? 0.001 : Screen.hasShiftDown() ? 0.0625 : 0.25;
    }

    /** Moves a point's coordinate along an axis by `blocks`, clamped to the body's bounds. The
     *  point's block is recomputed on any axis where the point has left it. */
    static AssemblyTool.Point movePoint(AssemblyTool.Point point, SceneBody body, int axis, double blocks) {
        var moved = new Vector3d(point.local());
        int[] size = {body.sizeX(), body.sizeY(), body.sizeZ()};
        // The coordinate is clamped to 0 through size on the moved axis.
        moved.setComponent(axis, Math.clamp(moved.get(axis) + blocks, 0.0, size[axis]));
        int[] block = {point.blockX(), point.blockY(), point.blockZ()};
        for (int a = 0; a < 3; a++) {
            double v = moved.get(a);
            // A block is recomputed only on axes where the coordinate left the range block to
            // block + 1, with a tiny tolerance, so a point on a block's far face keeps its block.
            // For example, with block 2, v = 3.0 stays in 2, while v = 3.25 floors to 3, clamped
            // to size - 1.
            if (v < block[a] - 1.0e-9 || v > block[a] + 1 + 1.0e-9) {
                block[a] = Math.clamp((int) Math.floor(v), 0, Math.max(0, size[a] - 1));
            }
        }
        return new AssemblyTool.Point(point.body(), moved, point.face(), block[0], block[1], block[2]);
    }
}
