/*
 * Draws 2D weld markers over the projected scene from the view's weld list and selection state.
 * Each weld gets a diamond with a dark outline at its projected point and, for non-fixed joints, a
 * ring or axis line. A loosened weld also gets a dashed line to body B's anchor and a dark hole
 * inside the diamond. Every shape is queued on the given Shapes in draw order.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3f;

final class SceneMarks {

    private SceneMarks() {}

    static void addWelds(SceneView view, Shapes shapes) {
        if (!view.showWelds) return;
        for (Scene.Weld weld : view.scene.welds()) {
            Vector3f point = view.weldPoint(weld);
            if (point == null) continue;
            boolean hovered = weld.equals(view.hoveredWeld);
            boolean active = hovered || view.isPicked(weld.a()) || view.isPicked(weld.b());
            // Hovered welds or welds touching a picked body use the full colour; others use a
            // faded version.
            int color = active ? 0xFFE8CB8E : Theme.fade(0xFFE8CB8E, 0.55F);
            // Half-width of the diamond in screen units; hover enlarges it from 3 to 4.5.
            float half = hovered ? 4.5F : 3.0F;
            boolean loose = view.loosened.test(weld);
            if (loose) {
                // Throws if body B of a loosened weld is absent from the view.
                SceneBody b = Objects.requireNonNull(view.body(weld.b()));
                Vector3f other = view.project(b.toScene(weld.anchorB()));
                // The dashed line is drawn only when B's projected anchor is in front and lies
                // outside the diamond plus a 2-unit gap.
                if (SceneView.inFront(other) && Math.hypot(other.x - point.x, other.y - point.y) > half + 2.0F) {
                    dashed(shapes, point, other, 1.5F, color);
                }
            }
            addJointMark(view, shapes, weld, point, color);
            // The dark diamond is 1 unit larger and drawn first, so it shows as a border around
            // the coloured one drawn next.
            shapes.quad(point.x, point.y - half - 1, point.x - half - 1, point.y,
                    point.x, point.y + half + 1, point.x + half + 1, point.y, 0xC0000000);
            shapes.quad(point.x, point.y - half, point.x - half, point.y,
                    point.x, point.y + half, point.x + half, point.y, color);
            if (loose) {
                // The hole leaves a 1.5-unit coloured rim and is drawn last so it sits on top.
                float hole = half - 1.5F;
                shapes.quad(point.x, point.y - hole, point.x - hole, point.y,
                        point.x, point.y + hole, point.x + hole, point.y, 0xC0000000);
            }
        }
    }

    // Ball joints get a ring; other non-fixed joints get a line along their axis.
    private static void addJointMark(SceneView view, Shapes shapes, Scene.Weld weld, Vector3f point, int color) {
        SceneBody a = view.body(weld.a());
        if (a == null || weld.joint() == SynaxisWelds.Joint.FIXED) return;
        if (weld.joint() == SynaxisWelds.Joint.BALL) {
            // 16 segments of π/8 each form a full ring of radius 7 around the point.
            for (int i = 0; i < 16; i++) {
                double from = i * Math.PI / 8;
                double to = (i + 1) * Math.PI / 8;
                shapes.line(point.x + 7 * (float) Math.cos(from), point.y + 7 * (float) Math.sin(from),
                        point.x + 7 * (float) Math.cos(to), point.y + 7 * (float) Math.sin(to), 1.5F, color);
            }
            return;
        }
        Vector3d at = a.toScene(weld.anchorA());
        // Projects anchor A plus the joint axis rotated by body A's orientation to get the axis
        // direction on screen.
        Vector3f tip = view.project(new Vector3d(at).add(a.orientation().transform(new Vector3d(weld.axisA()))));
        float dx = tip.x - point.x;
        float dy = tip.y - point.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Skipped when the tip is behind the camera or the axis projects to under half a unit,
        // where its direction would be unstable.
        if (!SceneView.inFront(tip) || length < 0.5F) return;
        // Normalizes to a fixed half-length of 14; a 2-wide dark line is drawn under a 1.5-wide
        // coloured one.
        float ux = dx / length * 14;
        float uy = dy / length * 14;
        shapes.line(point.x - ux, point.y - uy, point.x + ux, point.y + uy, 2.0F, 0xC0000000);
        shapes.line(point.x - ux, point.y - uy, point.x + ux, point.y + uy, 1.5F, color);
    }

    static void dashed(Shapes shapes, Vector3f from, Vector3f to, float width, int color) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0.5F) return;
        // About one dash per 8 units and never fewer than one; each dash covers 37.5% of its slot,
        // so a 40-unit line gives 5 dashes of 3 units.
        int dashes = Math.max(1, Math.round(length / 8));
        for (int i = 0; i < dashes; i++) {
            float start = i / (float) dashes;
            float end = (i + 0.375F) / (float) dashes;
            shapes.line(from.x + dx * start, from.y + dy * start, from.x + dx * end, from.y + dy * end, width, color);
        }
    }
}
