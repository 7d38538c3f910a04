package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;

import host.GameTest;

import java.lang.reflect.Field;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The projections window (X): a weld point dragged by its grip and typed, a view flipped and sliced. */
class ProjectionPanelTest extends GameTest {

    // Three 220 px views need a window wider than the default's manager view.
    @RegisterExtension
    static final BeforeAllCallback WINDOW = context -> {
        System.setProperty("drydock.width", "1920");
        System.setProperty("drydock.height", "1080");
    };

    @Test
    void pointDraggedTypedAndUndoneViewsFlippedAndSliced() throws ReflectiveOperationException {
        console.vessel("hulk", 2, 64, 2, 3, 2, 4, "oak_planks");
        game.tick(1);
        console.look(3, 65, 3);
        console.key("K");
        game.tick(5);
        ManagerScreen screen = screen();
        // A face point on the vessel's east face (local x = 3).
        for (var child : screen.children()) {
            if (child instanceof FlatButton button && button.tooltipText() != null && button.tooltipText().getString().startsWith("Face point")) {
                console.click((button.getX() + 8) * 2, (button.getY() + 8) * 2, 0);
            }
        }
        SceneBody body = screen.view.body(screen.sceneRoot);
        Vector3f face = screen.view.project(body.toScene(new Vector3d(3, 1.5, 0.5)));
        console.click(face.x * 2, face.y * 2, 0);
        assertEquals(new Vector3d(3, 1.5, 0.5), screen.assembly.points[0].local());

        console.key("X");
        game.tick(1);
        assertTrue(screen.projections.isOpen());
        // The views centre on the selected point: front view 0 spans x 158..378, y 35..255 (UI pixels).
        console.drag(268 * 2, 145 * 2, 228 * 2, 145 * 2);
        assertEquals(2.5, screen.assembly.points[0].local().x, 1e-9, "the grip snaps to half blocks");

        // The readout strip opens the typed-point prompt; Enter moves the point, Ctrl+Z puts it back.
        console.click(300 * 2, 262 * 2, 0);
        console.key("ctrl+a");
        console.run("type 1 1 1");
        console.key("enter");
        assertEquals(new Vector3d(1, 1, 1), screen.assembly.points[0].local());
        console.key("ctrl+z");
        assertEquals(new Vector3d(2.5, 1.5, 0.5), screen.assembly.points[0].local());

        Field field = ProjectionPanel.class.getDeclaredField("depth");
        field.setAccessible(true);
        ProjectionDepth depth = (ProjectionDepth) field.get(screen.projections);
        console.click(370 * 2, 248 * 2, 0);
        assertTrue(depth.flipped(0), "Flip turns the front view into the back view");
        // The slider beside the side view, dragged up, cuts the slab from the near side.
        console.drag((386 + 223) * 2, 250 * 2, (386 + 223) * 2, 100 * 2);
        Field cut = ProjectionDepth.class.getDeclaredField("cut");
        cut.setAccessible(true);
        assertTrue(((double[]) cut.get(depth))[1] > 0);
        console.key("escape");
    }
}
