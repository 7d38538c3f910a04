/*
 * Lists only the raft in Sable Cleanup Tools' screen, then clicks its row and the Edit button at
 * GUI-scaled window pixels. The test expects a ManagerScreen whose selection, read by reflection,
 * has the raft's id. The boat is built too but left out of the list.
 */
package com.mivitix.sabledrydock.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mivitix.sabledrydock.client.manager.ManagerScreen;
import com.swigbox.sablecleanup.client.SableListScreen;
import com.swigbox.sablecleanup.network.SubLevelEntry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Sable Cleanup Tools' list gets an Edit button that opens the manager on the selected entry. */
class CleanupEditTest extends GameTest {

    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "sablecleanup");

    @Test
    void editOpensTheManagerOnTheSelectedEntry() throws ReflectiveOperationException {
        console.vessel("boat", 2, 64, 2, 3, 1, 3, "oak_planks");
        ServerSubLevel raft = console.vessel("raft", 6, 64, 2, 3, 1, 3, "oak_planks");
        game.tick(1);
        // The overworld's dimension id is used to build the list entry.
        var level = game.overworld.dimension().location();
        game.minecraft.setScreen(new SableListScreen(List.of(
                new SubLevelEntry(raft.getUniqueId(), level, "raft"))));
        // console.click takes window pixels, so GUI coordinates are multiplied by the GUI scale.
        double scale = game.minecraft.getWindow().getGuiScale();
        // The entry's row, then Edit, as a player clicks them.
        console.click(20 * scale, 25 * scale, 0);
        Button edit = game.minecraft.screen.children().stream()
                .filter(child -> child instanceof Button button && button.getMessage().getString().equals("Edit"))
                .map(Button.class::cast).findFirst().orElseThrow();
        // The click lands 2 GUI pixels inside the button's top-left corner.
        console.click((edit.getX() + 2) * scale, (edit.getY() + 2) * scale, 0);
        game.tick(5);
        ManagerScreen manager = assertInstanceOf(ManagerScreen.class, game.minecraft.screen);
        // The manager's selection (package-private) is the entry's vessel.
        Field selection = ManagerScreen.class.getDeclaredField("selection");
        selection.setAccessible(true);
        Object selected = selection.get(manager);
        // getMethod finds only public methods, and setAccessible is still needed when the
        // selection's class itself is not public.
        Method id = selected.getClass().getMethod("id");
        id.setAccessible(true);
        assertEquals(raft.getUniqueId(), id.invoke(selected));
    }
}
