package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.notices;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.joml.Vector3d;
import org.joml.Vector3f;

import org.junit.jupiter.api.Test;

/** The manager's Scale & Mass panel, typed into and applied as a player does, read back on the server. */
class ScaleMassPanelTest extends GameTest {

    /** Clicks the middle of a widget, in window pixels. */
    private static void click(AbstractWidget widget) {
        double scale = game.minecraft.getWindow().getGuiScale();
        console.click((widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale, 0);
        game.tick(3);
    }

    /** The button showing this label, as a player finds it on screen. */
    private static FlatButton button(String label) throws ReflectiveOperationException {
        Field text = FlatButton.class.getDeclaredField("label");
        text.setAccessible(true);
        for (var child : screen().children()) {
            if (child instanceof FlatButton button && text.get(button) instanceof java.util.function.Supplier<?> shown
                    && shown.get() instanceof net.minecraft.network.chat.Component component && component.getString().equals(label)) return button;
        }
        throw new AssertionError("no button " + label);
    }

    private static void typeInto(AbstractWidget field, String text) {
        click(field);
        console.key("ctrl+a");
        console.run("type " + text);
    }

    private static ServerSubLevel openOn(String name, double x, double z) throws ReflectiveOperationException {
        ServerSubLevel boat = console.vessel(name, x, 64, z, 3, 2, 4, "oak_planks");
        game.tick(1);
        console.look(x + 1, 65, z + 1);
        console.key("K");
        game.tick(5);
        // The Scale & Mass tab asks the server for the vessel's state (EditorOpenPayload -> EditorStatePayload);
        // a reopened manager resumes in the mode it was left in.
        if (!screen().edit.mode().editsValues()) click(button("Scale & Mass"));
        game.tick(3);
        return boat;
    }

    @Test
    void scaleAppliedOnTheServerUndoneAndAZeroScaleRefused() throws ReflectiveOperationException {
        openOn("sloop", 2, 2);
        EditPanel edit = screen().edit;
        assertTrue(edit.ready(), "state arrived");
        // The camera hint sits under the panel: the press must reach the field, not the hint.
        typeInto(edit.scaleFields[0], "2");
        assertEquals(List.of("2", "2", "2"), List.of(edit.scaleText), "the uniform lock mirrors X");
        click(button("Apply"));
        game.tick(40);
        assertEquals(List.of("sloop: scale ×2"), game.command("/drydock get sloop"));
        assertEquals(2.0, edit.state.targetAxes().x(), 1e-9, "the server's new state came back");

        console.key("ctrl+z");
        game.tick(40);
        assertEquals(List.of("sloop: scale ×1"), game.command("/drydock get sloop"));

        typeInto(edit.scaleFields[0], "0");
        click(button("Apply"));
        assertTrue(notices().contains("Type a valid scale"), () -> "notices " + notices());
        assertEquals(List.of("sloop: scale ×1"), game.command("/drydock get sloop"));
        console.key("escape");
    }

    @Test
    void massSetThroughTheTrackerUndoneAndAnOutOfRangeMassRefused() throws ReflectiveOperationException {
        ServerSubLevel boat = openOn("barge", -3, -3);
        click(button("Mass"));
        EditPanel edit = screen().edit;
        assertEquals(EditPanel.Mode.MASS, edit.mode());
        typeInto(edit.massField, "50");
        typeInto(edit.offsetFields[0], "0.5");
        click(button("Apply"));
        game.tick(5);
        assertEquals(50.0, edit.state.massOverride(), 1e-9, "the server's state reads the mass back");
        var pipeline = SubLevelContainer.getContainer(game.overworld).physicsSystem().getPipeline();
        // The mass tracker's mixin hands the override to physics.
        assertEquals(50.0, pipeline.getMassData(boat).mass(), 1e-9);
        assertEquals(edit.state.naturalCom().x() + 0.5, pipeline.getMassData(boat).centerOfMass().x(), 1e-9);

        console.key("ctrl+z");
        game.tick(5);
        assertEquals(24.0, pipeline.getMassData(boat).mass(), 1e-9);

        typeInto(edit.massField, "0.01");
        click(button("Apply"));
        assertTrue(notices().contains("Mass must be between 0.05 and 1000000000 kg"), () -> "notices " + notices());
        console.key("escape");
    }

    /** Drags from a vessel's local point by a share of the screen vector between two of its local points. */
    private static void drag(SceneView view, SceneBody body, Vector3d at, Vector3d from, Vector3d to, double share) {
        double scale = game.minecraft.getWindow().getGuiScale();
        Vector3f a = view.project(body.toScene(at));
        Vector3f by = view.project(body.toScene(to)).sub(view.project(body.toScene(from))).mul((float) share);
        console.drag(a.x * scale, a.y * scale, (a.x + by.x) * scale, (a.y + by.y) * scale);
    }

    @Test
    void cornerAndCenterOfMassHandlesDraggedInTheViewAppliedAndUndone() throws ReflectiveOperationException {
        ServerSubLevel boat = openOn("yawl", 2, -4);
        if (screen().edit.mode() != EditPanel.Mode.SCALE) click(button("Scale"));
        EditPanel edit = screen().edit;
        SceneView view = screen().view;
        SceneBody body = view.body(boat.getUniqueId());
        // The leftmost box corner (clear of the panel), dragged away from the box centre by half its
        // screen distance: the uniform lock scales by that distance ratio, 1.5.
        Vector3d center = new Vector3d(body.sizeX(), body.sizeY(), body.sizeZ()).mul(0.5);
        Vector3d corner = null;
        for (int i = 0; i < 8; i++) {
            Vector3d c = EditHandles.corner(body, i);
            if (corner == null || view.project(body.toScene(c)).x < view.project(body.toScene(corner)).x) corner = c;
        }
        drag(view, body, corner, center, corner, 0.5);
        assertEquals(List.of("1.5", "1.5", "1.5"), List.of(edit.scaleText));
        click(button("Apply"));
        game.tick(40);
        assertEquals(List.of("yawl: scale ×1.5"), game.command("/drydock get yawl"));

        // The X arrow's shaft one block from the centre of mass, dragged by the screen length of
        // that block: the centre moves one block along X.
        click(button("Mass"));
        body = view.body(boat.getUniqueId());
        Vector3d com = new Vector3d(edit.state.naturalCom()).sub(edit.state.boundsMin());
        Vector3d shaft = new Vector3d(com).add(1, 0, 0);
        drag(view, body, shaft, com, shaft, 1);
        assertEquals("1", edit.offsetFields[0].getValue());
        click(button("Apply"));
        game.tick(5);
        assertEquals(new Vector3d(edit.state.naturalCom()).add(1, 0, 0), edit.state.comOverride(), "the server's state reads it back");

        // Ctrl+Z takes back the centre of mass, then the scale.
        console.key("ctrl+z");
        game.tick(5);
        assertEquals(null, edit.state.comOverride());
        console.key("ctrl+z");
        game.tick(40);
        assertEquals(List.of("yawl: scale ×1"), game.command("/drydock get yawl"));
        console.key("escape");
    }

    @Test
    void aScaleOnTwoPickedVesselsIsUndoneToEachOnesOwnScale() throws ReflectiveOperationException {
        ServerSubLevel ketch = console.vessel("ketch", -9, 64, 8, 2, 1, 2, "oak_planks");
        game.command("/drydock set 2 ketch");
        game.tick(100);
        console.vessel("junk", -3, 64, 4, 3, 2, 4, "oak_planks");
        console.look(-2, 65, 5);
        console.key("K");
        game.tick(5);
        if (screen().edit.mode().editsValues()) click(button("Scale & Mass"));
        double scale = game.minecraft.getWindow().getGuiScale();
        SceneView view = screen().view;
        // The ketch's row dragged into the view joins the scene; Ctrl + drag boxes both in.
        console.drag(40, (screen().rows.list.rowTop(ketch.getUniqueId()) + 5) * scale, 700, 400);
        game.tick(5);
        ManagerDriver.press("Reset view");
        console.run("drag " + (view.x() + 2) * scale + " " + (view.y() + 2) * scale + " "
                + (view.x() + view.width() - 2) * scale + " " + (view.y() + view.height() - 2) * scale + " 0 ctrl");
        click(button("Scale & Mass"));
        assertEquals(1, screen().edit.others.size(), "one vessel edited alongside the other");
        typeInto(screen().edit.scaleFields[0], "0.5");
        click(button("Apply"));
        game.tick(100);
        assertEquals(List.of("ketch: scale ×0.5"), game.command("/drydock get ketch"), () -> "notices " + notices());
        console.key("ctrl+z");
        game.tick(100);
        assertEquals(List.of("junk: scale ×1"), game.command("/drydock get junk"));
        assertEquals(List.of("ketch: scale ×2"), game.command("/drydock get ketch"));
        console.key("escape");
    }
}
