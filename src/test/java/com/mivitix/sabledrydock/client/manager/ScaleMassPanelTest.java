package com.mivitix.sabledrydock.client.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.Console;
import host.Game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The manager's Scale & Mass panel, typed into and applied as a player does, read back on the server. */
class ScaleMassPanelTest {

    @TempDir
    static Path dir;
    static Game game;
    static Console console;

    @BeforeAll
    static void start() {
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
        game.tick(1);
        console = new Console(game);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static ManagerScreen screen() {
        return (ManagerScreen) game.minecraft.screen;
    }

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

    /** The texts of the notices the screen shows now. */
    private static List<String> notices() {
        List<String> texts = new ArrayList<>();
        try {
            Field field = Notices.class.getDeclaredField("notices");
            field.setAccessible(true);
            for (Object notice : (List<?>) field.get(screen().notices)) {
                Method text = notice.getClass().getDeclaredMethod("text");
                text.setAccessible(true);
                texts.add(((net.minecraft.network.chat.Component) text.invoke(notice)).getString());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts;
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
}
