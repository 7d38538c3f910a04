package com.mivitix.sabledrydock.client.manager;

import static host.GameTest.console;
import static host.GameTest.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The manager as the tests drive it: the open screen, the GUI scale, tool buttons found by their tooltips, and the notices shown. */
final class ManagerDriver {

    private ManagerDriver() {
    }

    static ManagerScreen screen() {
        return (ManagerScreen) game.minecraft.screen;
    }

    static double scale() {
        return game.minecraft.getWindow().getGuiScale();
    }

    /** The tool button named by the first line of its tooltip, as a player finds it by hovering. */
    static FlatButton button(String name) {
        for (var child : screen().children()) {
            if (child instanceof FlatButton button && button.tooltipText() != null
                    && button.tooltipText().getString().split("\n")[0].equals(name)) {
                return button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    static void press(String name) {
        FlatButton button = button(name);
        console.click((button.getX() + button.getWidth() / 2.0) * scale(), (button.getY() + button.getHeight() / 2.0) * scale(), 0);
        game.tick(5);
    }

    /** The texts of the notices the screen shows now. */
    static List<String> notices() {
        List<String> texts = new ArrayList<>();
        try {
            Field field = Notices.class.getDeclaredField("notices");
            field.setAccessible(true);
            for (Object notice : (List<?>) field.get(screen().notices)) {
                Method text = notice.getClass().getDeclaredMethod("text");
                text.setAccessible(true);
                texts.add(((Component) text.invoke(notice)).getString());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts;
    }
}
