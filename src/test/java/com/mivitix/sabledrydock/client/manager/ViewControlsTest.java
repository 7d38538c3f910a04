package com.mivitix.sabledrydock.client.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The manager's flight camera: Alt held over the view looks around, WASDQE held flies. */
class ViewControlsTest extends GameTest {

    @Test
    void altLooksAroundAndHeldKeysFly() {
        ServerSubLevel boat = console.vessel("cutter", 2, 64, 2, 3, 2, 4, "oak_planks");
        game.tick(1);
        console.look(3, 65, 3);
        console.key("K");
        game.tick(5);
        ManagerScreen screen = (ManagerScreen) game.minecraft.screen;
        SceneView view = screen.view;
        SceneBody body = view.body(boat.getUniqueId());
        Vector3d middle = body.toScene(new Vector3d(1.5, 1, 2));
        double scale = game.minecraft.getWindow().getGuiScale();
        int x = (int) ((view.x() + view.width() / 2) * scale), y = (int) ((view.y() + view.height() / 2) * scale);

        // Alt held while the mouse moves: the grabbed cursor's travel turns the camera about its eye,
        // and on release the cursor is back where Alt found it, free again.
        Vector3d eye = view.camera().eye();
        Vector3f before = view.project(middle);
        console.run("drag " + x + " " + y + " " + (x + 60) + " " + (y + 30) + " 0 alt");
        assertTrue(view.camera().eye().distance(eye) < 1e-6, () -> "eye " + view.camera().eye());
        assertTrue(view.project(middle).distance(before) > 50, () -> before + " -> " + view.project(middle));
        assertFalse(screen.controls.looking());
        assertEquals(x, game.minecraft.mouseHandler.xpos());
        long window = game.minecraft.getWindow().getWindow();
        assertEquals(GLFW.GLFW_CURSOR_NORMAL, GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR));

        // W held for half a second over the view flies the eye forward, toward what it looks at.
        Vector3d from = view.camera().eye();
        double far = from.distance(middle);
        console.run("key w 10");
        Vector3d flown = view.camera().eye();
        assertTrue(flown.distance(from) > 0.5, () -> "flew " + flown.distance(from));
        assertTrue(flown.distance(middle) < far, () -> "from " + far + " to " + flown.distance(middle));
        console.key("escape");
    }
}
