package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.compat.OptionalMods;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The assembly strip's button groups and the readout lines describing the tool's state.
 * Read-only — it watches the tool, never drives it.
 */
final class AssemblyReadout {

    private final AssemblyTool tool;

    AssemblyReadout(AssemblyTool tool) {
        this.tool = tool;
    }

    void tools(ToolColumn column) {
        column.group();
        // Each entry takes an action, a gate that returns null when the button may run, and a
        // check for whether it shows as on.
        column.add(Icon.POINT, "gui.sable_drydock.manager.assemble.point",
                () -> tool.arm(AssemblyTool.Kind.FACE), () -> null, () -> tool.placing == AssemblyTool.Kind.FACE);
        column.add(Icon.CORNER, "gui.sable_drydock.manager.assemble.corner",
                () -> tool.arm(AssemblyTool.Kind.CORNER), () -> null, () -> tool.placing == AssemblyTool.Kind.CORNER);
        column.add(Icon.CLEAR_POINTS, "gui.sable_drydock.manager.assemble.clear_points",
                tool::removePoint, this::needsAnyPoint, () -> false);
        column.group();
        column.add(Icon.MOVE, "gui.sable_drydock.manager.assemble.move",
                () -> tool.gizmo = AssemblyTool.Gizmo.MOVE, () -> null, () -> tool.gizmo == AssemblyTool.Gizmo.MOVE);
        column.add(Icon.ROTATE, "gui.sable_drydock.manager.assemble.rotate",
                () -> tool.gizmo = AssemblyTool.Gizmo.ROTATE, () -> null, () -> tool.gizmo == AssemblyTool.Gizmo.ROTATE);
        // The tooltip names the current axes setting. The button shows as on whenever that setting
        // is anything but DOCK.
        column.add(Icon.AXES, "gui.sable_drydock.manager.assemble.axes",
                () -> Component.translatable("gui.sable_drydock.manager.assemble.axes")
                        .withColor(0xE3E6EA).append("\n")
                        .append(Component.translatable("gui.sable_drydock.manager.assemble.axes.tooltip",
                                Component.translatable("gui.sable_drydock.manager.assemble.axes."
                                        + tool.axes.name().toLowerCase(Locale.ROOT)).withColor(0x8ED4C6))
                                .withColor(0x9BA2AC)),
                tool::nextAxes, () -> null, () -> tool.axes != AssemblyTool.Axes.DOCK);
        column.group();
        column.add(Icon.SNAP, "gui.sable_drydock.manager.assemble.snap",
                tool::snap, this::needsPair, () -> false);
        column.add(Icon.SNAP_TURN, "gui.sable_drydock.manager.assemble.snap_turn",
                () -> tool.snapTurns = !tool.snapTurns, () -> null, () -> tool.snapTurns);
        column.group();
        column.add(Icon.JOINT_FIXED, "gui.sable_drydock.manager.assemble.joint_fixed",
                () -> tool.setJoint(SynaxisWelds.Joint.FIXED), () -> null, () -> tool.joint == SynaxisWelds.Joint.FIXED);
        column.add(Icon.HINGE, "gui.sable_drydock.manager.assemble.joint_hinge",
                () -> tool.setJoint(SynaxisWelds.Joint.HINGE), () -> null, () -> tool.joint == SynaxisWelds.Joint.HINGE);
        column.add(Icon.BALL, "gui.sable_drydock.manager.assemble.joint_ball",
                () -> tool.setJoint(SynaxisWelds.Joint.BALL), () -> null, () -> tool.joint == SynaxisWelds.Joint.BALL);
        column.add(Icon.WELD, "gui.sable_drydock.manager.assemble.weld",
                tool::weld, this::needsWeldable, () -> false).style(FlatButton.Style.ACCENT);
        column.add(Icon.UNWELD, "gui.sable_drydock.manager.assemble.unweld",
                tool::unweld, this::unweldBlocker, () -> false).style(FlatButton.Style.DANGER);
        column.add(Icon.LOOSEN, "gui.sable_drydock.manager.assemble.loosen",
                tool::loosen, this::needsLoosenable, this::pickedLoosened);
        column.add(Icon.PUT_BACK, "gui.sable_drydock.manager.assemble.put_back",
                tool::reset, this::needsMoved, () -> false);
        column.add(Icon.NO_COLLISION, "gui.sable_drydock.manager.assemble.no_collision",
                tool::togglePairCollision, this::needsCollisionPair, tool::pairKeptApart);
        column.group();
        // PLACE commits with no weld.
        column.add(Icon.PLACE, "gui.sable_drydock.manager.assemble.place",
                () -> tool.context.commit(null), this::needsPlaceable, () -> false)
                .style(FlatButton.Style.ACCENT);
        column.add(Icon.TAKE_OUT, "gui.sable_drydock.manager.assemble.take_out",
                tool::takeOut, this::needsRemovable, () -> false);
    }

    // Numeric readouts; empty lines past the point lines are left out.

    List<Component> items() {
        List<Component> out = new ArrayList<>();
        UUID active = tool.context.active();
        out.add(active == null
                ? Component.translatable("gui.sable_drydock.manager.assemble.no_active")
                    .withColor(0x636A74)
                : Component.translatable("gui.sable_drydock.manager.assemble.active", tool.context.name(active))
                    .withColor(0xE3E6EA));
        // Slots 0 and 2 are the point pair and always get a line. Slots 1 and 3 are shown only for
        // hinge joints, which use them as axis points.
        boolean hinge = tool.joint == SynaxisWelds.Joint.HINGE;
        out.add(pointLine(0));
        if (hinge) out.add(pointLine(1));
        out.add(pointLine(2));
        if (hinge) out.add(pointLine(3));
        // For non-hinge joints the axis line is replaced by an empty line, so the filter below
        // drops it along with any other empty readout.
        for (Component line : new Component[]{gapLine(), hinge ? axisLine() : Component.empty(), turnLine(),
                offsetLine(), apartLine(), loosenedLine()}) {
            if (!line.getString().isEmpty()) {
                out.add(line);
            }
        }
        return out;
    }

    /** This snapper's <b>local − block</b> coordinates, scaled by its body's scale. */
    private Component pointLine(int slot) {
        MutableComponent line = Component.literal(AssemblyTool.SLOT_NAMES[slot] + ": ")
                .withColor(AssemblyTool.slotColor(slot) & 0xFFFFFF);
        AssemblyTool.Point point = tool.points[slot];
        SceneBody body = point == null ? null : tool.context.view().body(point.body());
        if (point == null || body == null) {
            return line.append(Component.literal("—").withColor(0x636A74));
        }
        Vector3d scale = body.scale();
        StringBuilder nums = new StringBuilder();
        for (int axis = 0; axis < 3; axis++) {
            if (axis != 0) nums.append("  ");
            // Example: local 3.5, block 3, scale 2 gives 1.0.
            nums.append(number((point.local().get(axis) - point.block(axis)) * scale.get(axis)));
        }
        return line.append(Component.literal(nums.toString()));
    }

    /** The gap from the first point to the second along the first body's own axes; zero
     *  means the two points coincide. */
    private Component gapLine() {
        Vector3d a = tool.world(tool.points[AssemblyTool.ONE]);
        Vector3d b = tool.world(tool.points[AssemblyTool.TWO]);
        SceneBody dock = tool.body(AssemblyTool.ONE);
        if (a == null || b == null || dock == null) {
            return Component.empty();
        }
        // The conjugate of a unit orientation is its inverse, so the world-space difference is
        // expressed in the first body's axes.
        Vector3d local = dock.orientation().conjugate().transform(new Vector3d(b).sub(a));
        return Component.translatable("gui.sable_drydock.manager.assemble.gap", triple(local))
                .withColor(local.length() < 1.0e-4 ? 0x8ED4C6 : 0x9BA2AC);
    }

    /** Hinge joints only: the angle between the two axis lines, or, while the second line
     *  is missing, the first one in its body's own axes. */
    private Component axisLine() {
        Vector3d docked = tool.axisWorld(AssemblyTool.ONE, AssemblyTool.ONE_B);
        SceneBody dock = tool.body(AssemblyTool.ONE);
        if (docked == null || dock == null) {
            return Component.translatable("gui.sable_drydock.manager.assemble.axis_missing")
                    .withColor(0x636A74);
        }
        Vector3d free = tool.axisWorld(AssemblyTool.TWO, AssemblyTool.TWO_B);
        if (free == null) {
            Vector3d local = dock.orientation().conjugate().transform(docked);
            return Component.translatable("gui.sable_drydock.manager.assemble.axis_line", fixedTriple(local))
                    .withColor(0xE8CB8E);
        }
        // The absolute dot treats reversed axes as aligned, which keeps the result between 0 and
        // 90 degrees. Capping at 1 stops acos from returning NaN when rounding pushes the dot just
        // above 1.
        double degrees = Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(docked.dot(free)))));
        // Converted back to radians because angle() expects radians. Angles under 0.05° count as
        // aligned.
        return Component.translatable("gui.sable_drydock.manager.assemble.axes_apart", angle(Math.toRadians(degrees)))
                .withColor(degrees < 0.05 ? 0x8ED4C6 : 0xE8CB8E);
    }

    /** The active part's rotation against the reference body, or against its home
     *  orientation when there is no reference. */
    private Component turnLine() {
        SceneBody body = tool.activeBody();
        if (body == null) {
            return Component.empty();
        }
        SceneBody reference = tool.reference();
        Quaterniond from = reference != null ? reference.orientation() : body.homeOrientation();
        // This is the rotation that takes the reference orientation to the body's, read as XYZ
        // Euler angles.
        Vector3d rot = from.conjugate().mul(body.orientation()).getEulerAnglesXYZ(new Vector3d());
        String turn = angle(rot.x) + ", " + angle(rot.y) + ", " + angle(rot.z);
        return Component.translatable(
                reference != null ? "gui.sable_drydock.manager.assemble.turn_to"
                        : "gui.sable_drydock.manager.assemble.turn", turn);
    }

    /** Degrees rounded to tenths; whole degrees print without a decimal, -0 as 0. */
    private static String angle(double radians) {
        // Example: 12.34° gives 12.3, and 44.96° gives 45.0, which prints as "45".
        double degrees = Math.round(Math.toDegrees(radians) * 10.0) / 10.0;
        // -0.0 compares equal to 0.0, so this assignment turns a negative zero into a positive
        // one.
        if (degrees == 0.0) degrees = 0.0;
        String text = degrees == Math.rint(degrees)
                ? String.valueOf((long) degrees)
                : String.format(Locale.ROOT, "%.1f", degrees);
        return text + "°";
    }

    /** The active part's movement off its home position, in the tool's frame. */
    private Component offsetLine() {
        SceneBody body = tool.activeBody();
        if (body == null) {
            return Component.empty();
        }
        Vector3d offset = body.position().sub(body.homePosition());
        return Component.translatable("gui.sable_drydock.manager.assemble.offset",
                triple(tool.frame().conjugate().transform(offset)));
    }

    /** The parts kept apart from the active one: named when two or fewer, else counted. */
    private Component apartLine() {
        UUID active = tool.context.active();
        List<UUID> apart = active == null ? List.of() : tool.context.apartFrom(active);
        if (apart.isEmpty()) {
            return Component.empty();
        }
        // Three or more parts are shown as a count rather than a list of names.
        String names = apart.size() > 2 ? String.valueOf(apart.size())
                : String.join(", ", apart.stream().map(tool.context::name).toList());
        return Component.translatable("gui.sable_drydock.manager.assemble.apart", names)
                .withColor(0xCBA8EC);
    }

    private Component loosenedLine() {
        return tool.loosened.isEmpty() ? Component.empty()
                : Component.translatable("gui.sable_drydock.manager.assemble.loosened", tool.loosened.size())
                    .withColor(0xE8CB8E);
    }

    private static String triple(Vector3d v) {
        return number(v.x) + ", " + number(v.y) + ", " + number(v.z);
    }

    /** Three decimals, trailing zeros dropped, -0 shown as 0. */
    private static String number(double value) {
        String text = String.format(Locale.ROOT, "%.3f", value);
        if (text.contains(".")) {
            // Example: "1.500" becomes "1.5" and "2.000" becomes "2". A value such as -0.0004
            // formats to "-0.000" and is trimmed to "-0", which the next line turns into "0".
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text.equals("-0") ? "0" : text;
    }

    /** Two decimals, -0.00 shown as 0.00. */
    private static String fixedTriple(Vector3d v) {
        // Example: -0.004 formats as "-0.00" and is shown as "0.00".
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f", v.x, v.y, v.z)
                .replace("-0.00", "0.00");
    }

    // Button gates: null when the button may run, else the reason it can't.

    /** The point tools' shared gate: any armed snapper will do. */
    @Nullable Component needsAnyPoint() {
        for (AssemblyTool.Point point : tool.points) {
            if (point != null) {
                return null;
            }
        }
        return Component.translatable("gui.sable_drydock.manager.assemble.need_point");
    }

    @Nullable Component needsPair() {
        // A pair means slots 0 and 2 both resolve to world positions. The hinge axis slots are not
        // checked here.
        return tool.world(tool.points[AssemblyTool.ONE]) != null && tool.world(tool.points[AssemblyTool.TWO]) != null ? null
                : Component.translatable("gui.sable_drydock.manager.assemble.need_points");
    }

    /**
     * The parts a collision toggle applies to, in priority order: the chosen parts, then
     * the selected weld's pair, then the two points' bodies. Staged parts are dropped;
     * null unless at least two distinct parts remain.
     */
    @Nullable List<UUID> collisionParts() {
        List<UUID> candidates = new ArrayList<>();
        List<UUID> chosen = tool.context.chosen();
        // A single chosen part is not enough. It falls through to the selected weld and then to
        // the point bodies.
        if (chosen.size() >= 2) {
            candidates.addAll(chosen);
        } else if (tool.selectedWeld != null) {
            candidates.add(tool.selectedWeld.a());
            candidates.add(tool.selectedWeld.b());
        } else if (tool.points[AssemblyTool.ONE] != null && tool.points[AssemblyTool.TWO] != null) {
            candidates.add(tool.points[AssemblyTool.ONE].body());
            candidates.add(tool.points[AssemblyTool.TWO].body());
        }
        // Staged parts are removed before de-duplication. The LinkedHashSet drops repeats but
        // keeps first-seen order, so two points on one body give null.
        candidates.removeIf(tool.context::isStaged);
        List<UUID> pair = new ArrayList<>(new LinkedHashSet<>(candidates));
        return pair.size() >= 2 ? pair : null;
    }

    @Nullable Component needsCollisionPair() {
        return collisionParts() == null
                ? Component.translatable("gui.sable_drydock.manager.assemble.need_pair") : null;
    }

    /** WELD: the addon, a point pair, an axis line for a hinge, then the dock's own verdict. */
    @Nullable Component needsWeldable() {
        // The addon check runs first, so its message wins over every other reason.
        if (!OptionalMods.SYNAXIS.loaded()) {
            return OptionalMods.SYNAXIS.requiredMessage();
        }
        Component pairBlocker = needsPair();
        if (pairBlocker != null) {
            return pairBlocker;
        }
        if (tool.joint == SynaxisWelds.Joint.HINGE && tool.axisWorld(AssemblyTool.ONE, AssemblyTool.ONE_B) == null) {
            return Component.translatable("gui.sable_drydock.manager.assemble.need_axis");
        }
        return tool.context.commitBlocker();
    }

    /** PLACE: some body must be placed or staged, then the dock's own verdict. */
    @Nullable Component needsPlaceable() {
        Scene scene = tool.context.view().scene();
        // A staged body counts as well as a placed one.
        boolean anyPinned = scene != null && scene.bodies().stream()
                .anyMatch(body -> body.isPlaced() || tool.context.isStaged(body.id()));
        return anyPinned ? tool.context.commitBlocker()
                : Component.translatable("gui.sable_drydock.manager.assemble.need_placeable");
    }

    /** TAKE OUT: a part must be active, then the dock's own verdict on removing it. */
    @Nullable Component needsRemovable() {
        UUID active = tool.context.active();
        return active == null ? Component.translatable("gui.sable_drydock.manager.assemble.status.select")
                : tool.context.removeBlocker(active);
    }

    /** PUT BACK: something must be moved for the putting-back to undo. */
    @Nullable Component needsMoved() {
        Scene scene = tool.context.view().scene();
        boolean moved = scene != null && scene.bodies().stream().anyMatch(SceneBody::isPlaced);
        // A loosened weld or any armed point also counts as something PUT BACK can undo.
        if (moved || !tool.loosened.isEmpty() || needsAnyPoint() == null) {
            return null;
        }
        return Component.translatable("gui.sable_drydock.manager.assemble.need_moved");
    }

    /** The weld LOOSEN targets: the selected weld, else the weld between the two chosen
     *  parts, else the first unloosened weld whose second side is the active part, else the
     *  active part's only weld. Null when none of these applies. */
    @Nullable Scene.Weld loosenTarget() {
        if (tool.selectedWeld != null) {
            return tool.selectedWeld;
        }
        UUID active = tool.context.active();
        Scene scene = tool.context.view().scene();
        if (active == null || scene == null) {
            return null;
        }
        List<UUID> chosen = tool.context.chosen();
        // This runs only for exactly two chosen parts. With any other count, the search goes
        // straight to the active part's welds.
        if (chosen.size() == 2) {
            for (Scene.Weld weld : scene.welds()) {
                if (weld.touches(chosen.get(0)) && weld.touches(chosen.get(1))) {
                    return weld;
                }
            }
        }
        Scene.Weld sole = null;
        int touching = 0;
        // This returns at the first unloosened weld whose b side is the active part. Loosened
        // welds still count toward the touching total, so the active part's only weld may be one
        // that is already loosened.
        for (Scene.Weld weld : scene.welds()) {
            if (weld.b().equals(active) && !tool.isLoosened(weld)) {
                return weld;
            }
            if (weld.touches(active)) {
                sole = weld;
                touching++;
            }
        }
        return touching == 1 ? sole : null;
    }

    /** LOOSEN's gate — everything that stands between the button and a loosened weld. */
    @Nullable Component needsLoosenable() {
        if (!OptionalMods.SYNAXIS.loaded()) {
            return OptionalMods.SYNAXIS.requiredMessage();
        }
        Scene.Weld weld = loosenTarget();
        if (weld == null) {
            UUID active = tool.context.active();
            Scene scene = tool.context.view().scene();
            // If the active part has welds but none could be picked, the message asks for a pick
            // instead of a weld.
            boolean welded = active != null && scene != null
                    && scene.welds().stream().anyMatch(link -> link.touches(active));
            return Component.translatable("gui.sable_drydock.manager.assemble."
                    + (welded ? "need_weld_pick" : "need_weld"));
        }
        if (tool.isLoosened(weld)) {
            return Component.translatable("gui.sable_drydock.manager.assemble.loosened_already");
        }
        return null;
    }

    /** Whether the selected weld is already loosened. */
    boolean pickedLoosened() {
        return tool.selectedWeld != null && tool.isLoosened(tool.selectedWeld);
    }

    /** UNWELD's gate: the selected weld's own verdict, else the active part's. */
    @Nullable Component unweldBlocker() {
        if (tool.selectedWeld != null) {
            // The selected weld's b side is passed as the removed part.
            return tool.context.unweldBlocker(tool.selectedWeld.a(), tool.selectedWeld.b());
        }
        UUID active = tool.context.active();
        return active == null ? Component.translatable("gui.sable_drydock.manager.assemble.status.select")
                : tool.context.unweldBlocker(active, null);
    }
}
