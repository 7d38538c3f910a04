/*
 * Starts one Game for the whole class, with its world in a per-class temporary directory, then
 * drives api/ui widgets through a DrydockUi the way a panel does: mouse clicks, typed characters
 * and GLFW key codes. Each widget's callbacks append to events, and the tests compare that list in
 * order. JUnit creates a new instance for each test by default, so events and ui start empty every
 * time while game is shared and stopped once at the end.
 */
package com.mivitix.sabledrydock.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The api/ui widgets answer clicks, typing and keys routed through a DrydockUi, as a panel routes them. */
class DrydockWidgetsTest {

    static Game game;
    final List<String> events = new ArrayList<>();
    /**
     * The tooltip consumer ignores every tooltip, since no test checks tooltips.
     */
    final DrydockUi ui = new DrydockUi(tip -> { });

    @BeforeAll
    static void start(@TempDir Path dir) {
        // Set before Game.start so the property is already in place when the game starts.
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void textFieldTakesTypingEnterConfirmsEscapeLeaves() {
        DrydockTextField field = ui.add(new DrydockTextField(Component.literal("hint")));
        field.onEnter(() -> events.add("enter " + field.value())).onBlur(() -> events.add("blur"));
        field.setBounds(10, 10, 100, 14);
        // The point (15, 15) lies inside the bounds 10..110 by 10..24, so the click lands on the
        // field and focuses it.
        assertTrue(ui.mouseClicked(15, 15, 0));
        "ab".chars().forEach(c -> ui.charTyped((char) c, 0));
        assertTrue(ui.hasTextFocus());
        // Enter is handled: it first runs onEnter with the typed "ab" and then the blur callback,
        // in that order.
        assertTrue(ui.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertEquals(List.of("enter ab", "blur"), events);
        // After Enter the field no longer has focus, so the ui does not consume the typed
        // character.
        assertFalse(ui.charTyped('c', 0), "typing reaches an unfocused field");
        ui.mouseClicked(15, 15, 0);
        // Escape also blurs the field, but the value stays "ab" rather than being cleared.
        assertTrue(ui.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertEquals(List.of("enter ab", "blur", "blur"), events);
        assertEquals("ab", field.value());
    }

    @Test
    void undoStackStepsWithCtrlZAndCtrlY() {
        // The undo history keeps at most two entries.
        DrydockUndoStack<String> undo = new DrydockUndoStack<>(2);
        // The state lives in a one-element array because the setter lambdas can only capture
        // effectively final locals.
        String[] state = {"c"};
        undo.push("a");
        undo.push("b");
        // With "c" as the current state, Ctrl+Z brings back "b", the last push, and Ctrl+Y then
        // returns to "c".
        assertTrue(undo.handleKey(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL, state[0], s -> state[0] = s));
        assertEquals("b", state[0]);
        assertTrue(undo.handleKey(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL, state[0], s -> state[0] = s));
        assertEquals("c", state[0]);
        // Without GLFW_MOD_CONTROL the key is not consumed.
        assertFalse(undo.handleKey(GLFW.GLFW_KEY_Z, 0, state[0], s -> state[0] = s), "Z without Ctrl");
        // After the redo, three more Ctrl+Z presses end on "a", the oldest push, and the last
        // press still reports that it was handled.
        undo.handleKey(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL, state[0], s -> state[0] = s);
        undo.handleKey(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL, state[0], s -> state[0] = s);
        assertTrue(undo.handleKey(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL, state[0], s -> state[0] = s));
        assertEquals("a", state[0], "the limit of 2 keeps the oldest out");
    }

    @Test
    void menuRunsTheClickedItemAndEscapeClosesIt() {
        DrydockMenu menu = ui.add(new DrydockMenu().item(Component.literal("First"), () -> events.add("first")));
        menu.openAt(20, 20);
        // An open menu is modal, so the ui sends input to it first.
        assertTrue(menu.isModal());
        ui.render(game.render(), 0, 0, 0);
        // The point (26, 24) is just inside the menu opened at (20, 20), on its only item. Running
        // the item also closes the menu.
        ui.mouseClicked(26, 24, 0);
        assertEquals(List.of("first"), events);
        assertFalse(menu.isOpen());
        menu.openAt(20, 20);
        assertTrue(ui.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(menu.isOpen());
    }

    @Test
    void colourPickerTakesATypedHexValue() {
        // With alpha turned off, onChange records each colour with Integer.toHexString, which
        // gives lowercase digits with no leading zeros.
        DrydockColorPicker picker = ui.add(new DrydockColorPicker().alpha(false).onChange(c -> events.add(Integer.toHexString(c))));
        picker.setBounds(10, 10, 14, 14);
        picker.setColor(0xFFE0A030);
        // The click falls inside the 14 by 14 swatch at (10, 10) and opens the popup.
        assertTrue(ui.mouseClicked(15, 15, 0));
        assertTrue(picker.isModal(), "the popup did not open");
        // The hex field sits at the popup's bottom: 4 in from its left, 18 up from its bottom (84 high without alpha).
        ui.mouseClicked(10 + 8, 10 + 14 + 2 + 84 - 10, 0);
        assertTrue(ui.hasTextFocus());
        // End and then nine Backspaces clear the text already in the field before the new digits
        // are typed.
        ui.keyPressed(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = 0; i < 9; i++) ui.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        "3080ff".chars().forEach(c -> ui.charTyped((char) c, 0));
        ui.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        // The six typed digits keep the opaque alpha, so the result is 0xFF3080FF.
        assertEquals(0xFF3080FF, picker.color());
        assertEquals("ff3080ff", events.getLast());
        // Formatting without alpha and parsing the text back gives the same opaque value. parse
        // returns an OptionalInt.
        assertEquals(0xFF3080FF, DrydockColor.parse(DrydockColor.format(picker.color(), false)).getAsInt());
        assertTrue(ui.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(picker.isModal());
    }
}
