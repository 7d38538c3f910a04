package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.scale;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The manager's 3D preview of a vessel from the server's snapshot: camera, picking, selection and visibility tools. */
class ManagerPreviewTest extends GameTest {

    /** Presses the tool named by the first line of its tooltip. */
    private static void press(String name) {
        for (var child : screen().children()) {
            if (child instanceof FlatButton button && button.tooltipText() != null
                    && button.tooltipText().getString().split("\n")[0].equals(name)) {
                console.click((button.getX() + button.getWidth() / 2.0) * scale(), (button.getY() + button.getHeight() / 2.0) * scale(), 0);
                game.tick(1);
                return;
            }
        }
        throw new AssertionError("no tool " + name);
    }

    /** Clicks a top corner block of a scene body, clear of the move gizmo at its middle, with modifier keys held. */
    private static void click(SceneView view, UUID id, String modifiers) {
        SceneBody body = view.body(id);
        Vector3f at = view.project(body.toScene(new Vector3d(0.5, body.sizeY(), body.sizeZ() - 0.5)));
        console.run("click " + at.x * scale() + " " + at.y * scale() + " 0 " + modifiers);
    }

    @Test
    void previewPicksSelectsHidesAndMovesTheCamera() {
        ServerSubLevel boat = console.vessel("cutter", 2, 64, 2, 3, 2, 4, "oak_planks");
        ServerSubLevel skiff = console.vessel("skiff", -4, 64, 3, 3, 1, 3, "stone");
        game.tick(1);
        console.look(3, 65, 3);
        console.key("K");
        game.tick(5);
        SceneView view = screen().view;
        UUID id = boat.getUniqueId();
        // SnapshotRequestPayload -> SnapshotPayload: the scene holds the vessel, 3 x 2 x 4 blocks.
        assertEquals(List.of(id), view.scene().bodies().stream().map(SceneBody::id).toList());
        assertEquals(4, view.body(id).sizeZ());
        // The skiff's row dragged into the view joins the scene as a guest.
        int row = screen().rows.list.rowTop(skiff.getUniqueId());
        console.drag(40, (row + 5) * scale(), 700, 400);
        game.tick(5);
        press("Reset view");
        game.tick(1);
        UUID other = skiff.getUniqueId();
        assertEquals(Set.of(id, other), Set.copyOf(view.scene().bodies().stream().map(SceneBody::id).toList()));

        // A click on a vessel picks it through the view's ray, Shift adds the other, a click beside both clears.
        click(view, id, "");
        assertEquals(Set.of(id), view.selected());
        click(view, other, "shift");
        assertEquals(Set.of(id, other), view.selected());
        console.click((view.x() + 4) * scale(), (view.y() + 4) * scale(), 0);
        assertEquals(Set.of(), view.selected());
        // Ctrl + drag boxes both in.
        console.run("drag " + (view.x() + 2) * scale() + " " + (view.y() + 2) * scale() + " "
                + (view.x() + view.width() - 2) * scale() + " " + (view.y() + view.height() - 2) * scale() + " 0 ctrl");
        assertEquals(Set.of(id, other), view.selected());
        // A plain click on the part that is not the active one (its move gizmo takes presses) keeps only it.
        UUID one = id.equals(view.highlighted()) ? other : id;
        click(view, one, "");
        assertEquals(Set.of(one), view.selected());
        press("Show only selected");
        assertEquals(Set.of(one.equals(id) ? other : id), view.hidden());
        press("Show all");
        press("Hide selected");
        assertEquals(Set.of(one), view.hidden());
        press("Show all");
        assertEquals(Set.of(), view.hidden());
        boolean boxes = ManagerScreen.showBoxes;
        press("Boxes");
        assertNotEquals(boxes, ManagerScreen.showBoxes);

        // Orbit (left drag), pan (right drag), zoom (wheel), and reset view back to the fit.
        double fitted = view.camera().distance();
        Vector3d eye = view.camera().eye();
        console.drag(400, 150, 460, 180, 0);
        assertNotEquals(eye, view.camera().eye());
        eye = view.camera().eye();
        console.drag(400, 150, 460, 180, 1);
        assertNotEquals(eye, view.camera().eye());
        console.run("scroll 700 300 3");
        assertTrue(view.camera().distance() < fitted);
        press("Reset view");
        assertEquals(fitted, view.camera().distance(), 1e-9);
        console.key("escape");
    }
}
