/*
 * Drives the Drydock manager's World tab with simulated keys and clicks in a running game, then
 * checks the results in the world and on disk: sub-level loading, DrydockWorldData flags, names,
 * chunk tickets and the client config file. Helpers turn the manager's UI units into window
 * pixels, find rows by their list key, and reach row-menu entries by where their label sits in the
 * action list. The tests share one game, so several put back what they change (permission level,
 * player position, search text). The class ordering runs the prefs test first and the Nether test
 * last.
 */
package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.notices;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.manage.DrydockWorldData;
import com.mivitix.sabledrydock.manage.SubLevelManager;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The manager's World tab as a player uses it: the list, the row menu, undo, and the kept prefs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagerWorldTabTest extends GameTest {

    /**
     * Sets the drydock.mods property before any test, so the game runs with synaxis, which the
     * weld calls in these tests go through.
     */
    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "synaxis");

    // Left by an earlier start: the list was folded.
    @RegisterExtension
    static final BeforeAllCallback FOLDED = context -> {
        // Writes the client config before the tests, so the first open finds the list folded;
        // prefsAreReadBackAndWritten, ordered first, depends on that value.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/sable_drydock-client.json"), "{\"listCollapsed\":true}");
    };

    /**
     * Starts from no screen, so each call opens the manager afresh with K; the five ticks let it
     * appear before screen() is read.
     */
    private static void open() {
        game.minecraft.setScreen(null);
        console.key("k");
        game.tick(5);
    }

    /** A click at a point in the manager's own (UI) units. */
    private static void click(double x, double y, int button) {
        // UiScale.DRYDOCK turns manager units into the window pixels that console.click takes; the
        // three ticks let the click take effect before the caller asserts.
        console.click(x * UiScale.DRYDOCK, y * UiScale.DRYDOCK, button);
        game.tick(3);
    }

    /**
     * Aims six units below the row's top so the click lands inside the row; a missing row fails
     * here with its key in the message.
     */
    private static int rowY(Object key) {
        Integer top = screen().rows.list.rowTop(key);
        assertNotNull(top, () -> "no row " + key);
        return top + 6;
    }

    /** Right-clicks the row and clicks the menu entry with that label. */
    private static void menu(Object key, String label) {
        int y = rowY(key);
        // Button 1 (right-click) at x 30 opens the row menu; the labels are read from rowActions
        // in display order, so a label's index gives its place in the menu.
        click(30, y, 1);
        List<String> labels = screen().rowActions.rowActions().stream()
                .map(action -> screen().rowActions.label(action).getString()).toList();
        int index = labels.indexOf(label);
        assertTrue(index >= 0, () -> label + " not in " + labels);
        // Entry i is hit at the row point plus 3, plus 12 for each earlier entry, plus 6 into the
        // entry: for index 2 that is y + 33.
        click(40, y + 3 + 12 * index + 6, 0);
    }

    /** The second, confirming click on the open menu's entry. */
    private static void confirm(Object key, int index) {
        // Uses the same geometry as menu; the caller passes the entry's index in that row's action
        // list. The second click on the still-open entry is what carries out a destructive action.
        click(40, rowY(key) + 3 + 12 * index + 6, 0);
    }

    private static void press(String tooltip) {
        // Clicks the centre of the FlatButton whose tooltip text matches exactly.
        FlatButton button = button(tooltip);
        click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
    }

    /**
     * Scans the screen's children in order and returns the first match; buttons without a tooltip
     * are skipped, and no match fails with the tooltip named.
     */
    private static FlatButton button(String tooltip) {
        for (var child : screen().children()) {
            if (child instanceof FlatButton button && button.tooltipText() != null
                    && button.tooltipText().getString().equals(tooltip)) return button;
        }
        throw new AssertionError("no button " + tooltip);
    }

    private static ServerSubLevel vessel(String name, double x, double z) {
        // Every helper vessel is a 2 by 1 by 2 block of oak planks placed at height 64.
        return console.vessel(name, x, 64, z, 2, 1, 2, "oak_planks");
    }

    private static UUID idOf(String name) {
        // Searches the screen's entries by name; the first match wins, and orElseThrow fails the
        // test when no entry has that name.
        return screen().entries.stream().filter(e -> e.name().equals(name)).findFirst().orElseThrow().id();
    }

    private static boolean loaded(ServerSubLevel sub) {
        // A vessel counts as loaded while SubLevelManager can resolve its id in the overworld, so
        // an unloaded vessel and a deleted one both read false.
        return SubLevelManager.byId(game.overworld, sub.getUniqueId()) != null;
    }

    @Test
    @Order(1)
    void prefsAreReadBackAndWritten() throws Exception {
        // Order 1 runs this before any other test can change the folded flag that FOLDED wrote.
        open();
        assertTrue(ManagerLayout.collapsed());
        // The rail's chevron unfolds the list, and the choice is written for the next start.
        click(6, 25, 0);
        assertFalse(ManagerLayout.collapsed());
        // The file is read right after the click, so the write must happen within the click's
        // three ticks.
        assertTrue(Files.readString(dir.resolve("config/sable_drydock-client.json")).contains("\"listCollapsed\":false"));
    }

    @Test
    void openingNeedsTheManagerPermissionLevel() {
        game.minecraft.setScreen(null);
        // Op level 0 should block the key; System.out is swapped for a buffer because the refusal
        // is checked as a printed actionbar line.
        game.server.getPlayerList().op(game.player.getGameProfile(), 0);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            console.key("k");
            game.tick(2);
        } finally {
            // Putting stdout and op level 4 back in finally keeps later tests able to open the
            // manager, even if the key press throws.
            System.setOut(out);
            game.server.getPlayerList().op(game.player.getGameProfile(), 4);
        }
        assertNull(game.minecraft.screen);
        assertTrue(seen.toString().contains("[actionbar] You are not allowed to open the Drydock manager"), seen::toString);
    }

    @Test
    void listShowsGroupsAndUnloadedVesselsThatArriveWhenChosen() {
        ServerSubLevel keel = vessel("keel", 20, 20);
        ServerSubLevel mast = vessel("mast", 22, 20);
        ServerSubLevel hulk = vessel("hulk", -20, -20);
        // The weld call returns null when it succeeds, so assertNull checks that keel and mast
        // were joined.
        assertNull(SynaxisWelds.weld(game.overworld, keel, mast));
        // Unloading hulk takes it out of the world, so the list must show it as an unloaded entry.
        SubLevelContainer.getContainer(game.overworld).unloadSubLevel(hulk);
        open();
        // The welded pair is one group row; its chevron opens the tree below it.
        ManagerScreen.GroupKey group = new ManagerScreen.GroupKey(screen().find(keel.getUniqueId()).group());
        assertEquals(2, screen().rows.rowMembers(group).size());
        assertTrue(screen().rows.rowMembers(group).contains(mast.getUniqueId()));
        click(20, rowY(group), 0);
        assertNotNull(screen().rows.list.rowTop(mast.getUniqueId()));
        // The saved vessel is listed in its own section, and choosing it brings it in.
        assertTrue(screen().find(hulk.getUniqueId()).has(128));
        // unloadedExpanded is static and may already be open from an earlier test, so the section
        // header is clicked only when it is folded; clicking an open section would fold it.
        if (!ManagerScreen.unloadedExpanded) click(40, screen().rows.list.rowTop(new ManagerScreen.SectionKey("unloaded")) + 6, 0);
        click(40, rowY(hulk.getUniqueId()), 0);
        // Twenty ticks give the server time to bring hulk back before loaded() is checked.
        game.tick(20);
        assertTrue(loaded(hulk));
        assertFalse(screen().find(hulk.getUniqueId()).has(128));
        // The working set keeps chunks loaded until the manager closes.
        assertFalse(TicketController.forcedByAny(game.overworld).isEmpty());
        game.minecraft.setScreen(null);
        // Two ticks after closing let the manager give up its forced chunks before the ticket set
        // is checked.
        game.tick(2);
        assertTrue(TicketController.forcedByAny(game.overworld).isEmpty());
        // A group row's menu deletes the whole group.
        open();
        menu(group, "Delete group");
        // Index 9 is where Delete group sits in the group row's menu; the confirming click removes
        // both welded members.
        confirm(group, 9);
        assertFalse(loaded(keel) || loaded(mast));
    }

    /**
     * Ordered last because it makes a Nether level holding a vessel and ticks past the 200-tick
     * grace, and neither is undone afterwards.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void anUnweldedPartLeavesItsTreeOnceItsGraceEndsWhileAnotherDimensionHoldsVessels() {
        ServerSubLevel hull = console.vessel("hull", 20, 64, -20, 3, 1, 3, "oak_planks");
        ServerSubLevel boom = vessel("boom", 23, -20);
        // A hinge keeps the boom a node of its own, one joint below the hull.
        Vector3d anchor = new Vector3d(boom.logicalPose().rotationPoint());
        // The anchor is the boom's rotation point. It is mapped to world space through the boom's
        // pose and then into the hull's local frame through the hull's inverse pose, and the hinge
        // axis is local Z.
        assertNull(SynaxisWelds.weld(game.overworld, hull, boom, hull.logicalPose().transformPositionInverse(
                boom.logicalPose().transformPosition(new Vector3d(anchor))), anchor, new Quaterniond(), SynaxisWelds.Joint.HINGE, new Vector3d(0, 0, 1)));
        // One stone block on a new Nether sub-level means a second dimension holds a vessel while
        // the overworld list is built.
        SubLevelContainer.getContainer(game.server.createLevel(Level.NETHER))
                .createSubLevel(Map.of(BlockPos.ZERO, Blocks.STONE.defaultBlockState()), new Vector3d(0, 64, 0));
        open();
        assertEquals(hull.getUniqueId(), screen().find(boom.getUniqueId()).parent());
        // Unwelded, the boom keeps its recorded place for the grace of 200 ticks, then is placed anew.
        SynaxisWelds.clear(game.overworld, boom);
        // 201 ticks is one past the 200-tick grace, so the boom's recorded parent has lapsed by
        // the time the manager reopens.
        game.tick(201);
        open();
        assertNull(screen().find(boom.getUniqueId()).parent());
    }

    @Test
    void sortSearchAndCheckAll() {
        vessel("zebra", 1, 3);
        vessel("aardvark", 1, 12);
        open();
        // The sort button's menu: Distance, Name, Mass, Size.
        press("Sort: Distance");
        FlatButton sort = button("Sort: Distance");
        // The sort menu starts 14 units below the button's top, and Name, entry 1, is hit 3 + 12 +
        // 6 further down, the same spacing as the row menu. The button is then expected to be the
        // short Name label's width plus 10.
        click(sort.getX() + 4, sort.getY() + 14 + 3 + 12 + 6, 0);
        assertEquals(ManagerScreen.Sort.NAME, screen().sort);
        // The button now shows the choice: it is sized to the new short label.
        assertEquals(screen().uiFont().width(Component.translatable("gui.sable_drydock.manager.sort.short.name")) + 10,
                button("Sort: Name").getWidth());
        assertTrue(rowY(idOf("aardvark")) < rowY(idOf("zebra")));
        click(screen().search.getX() + 2, screen().search.getY() + 2, 0);
        // The search field is focused by clicking near its corner, then "zeb" is typed through the
        // console, which hides aardvark's row.
        console.run("type zeb");
        assertNull(screen().rows.list.rowTop(idOf("aardvark")));
        // With the filter on, the toggle checks only the visible row, so zebra alone is in
        // checkedHere; a second press unchecks it.
        press("Check or uncheck every row");
        assertEquals(List.of(idOf("zebra")), screen().rows.checkedHere());
        press("Check or uncheck every row");
        assertTrue(screen().rows.checkedHere().isEmpty());
        // Empties the search so the filter does not narrow any later lookup.
        screen().search.setValue("");
    }

    @Test
    void freezeAndRenameAreUndoneAndRedone() {
        ServerSubLevel skiff = vessel("skiff", 3, -3);
        open();
        DrydockWorldData data = DrydockWorldData.get(game.overworld);
        // Each menu action becomes its own undo step: the two ctrl+z presses undo the rename
        // first, then the freeze, and ctrl+y reapplies only the freeze.
        menu(skiff.getUniqueId(), "Freeze");
        assertTrue(data.isFrozen(skiff.getUniqueId()));
        menu(skiff.getUniqueId(), "Rename");
        // ctrl+a selects the field's current text, so the typed name replaces it.
        console.key("ctrl+a");
        console.run("type Dory");
        console.key("enter");
        game.tick(3);
        assertEquals("Dory", skiff.getName());
        console.key("ctrl+z");
        game.tick(3);
        assertEquals("skiff", skiff.getName());
        console.key("ctrl+z");
        game.tick(3);
        assertFalse(data.isFrozen(skiff.getUniqueId()));
        console.key("ctrl+y");
        game.tick(3);
        assertTrue(data.isFrozen(skiff.getUniqueId()));
        // An empty name is no error: the code clears the name and says so.
        menu(skiff.getUniqueId(), "Rename");
        console.key("ctrl+a");
        // Backspace on the selection leaves the field empty, and Enter submits that empty name.
        console.key("backspace");
        console.key("enter");
        game.tick(3);
        assertNull(skiff.getName());
        assertTrue(notices().contains("Name cleared"), () -> "notices " + notices());
    }

    @Test
    void favouriteAndHideFillTheirSections() {
        ServerSubLevel sloop = vessel("sloop", -3, 3);
        open();
        // Favorite is expected to set bit 4 on the entry and make a Favorites section header
        // appear; Hide is expected to set bit 8.
        menu(sloop.getUniqueId(), "Favorite");
        assertTrue(screen().find(sloop.getUniqueId()).has(4));
        assertNotNull(screen().rows.list.rowTop(new ManagerScreen.SectionKey("Favorites")));
        menu(sloop.getUniqueId(), "Hide");
        assertTrue(screen().find(sloop.getUniqueId()).has(8));
        // hiddenExpanded is static, so its value before the click decides whether the click opens
        // or folds the section; sloop's row should be visible only when the section ends up open.
        boolean wasOpen = ManagerScreen.hiddenExpanded;
        click(40, screen().rows.list.rowTop(new ManagerScreen.SectionKey("hidden")) + 6, 0);
        assertEquals(!wasOpen, screen().rows.list.rowTop(sloop.getUniqueId()) != null);
    }

    @Test
    void destructiveStepsAskTwiceAndSpareGuardedVessels() {
        ServerSubLevel tug = vessel("tug", -3, -3);
        ServerSubLevel scow = vessel("scow", 4, 4);
        open();
        menu(tug.getUniqueId(), "Guard");
        // Guard comes first, so the confirmed disassemble is refused with a notice and tug stays
        // loaded.
        menu(tug.getUniqueId(), "Disassemble");
        // The first click on a destructive entry only arms it: the menu stays open for a
        // confirming click at the same index.
        assertTrue(screen().rowMenu.isOpen());
        confirm(tug.getUniqueId(), 8);
        assertTrue(notices().contains("tug is guarded"), () -> "notices " + notices());
        assertTrue(loaded(tug));
        // Undoing the guard lets the delete through, on its second click.
        console.key("ctrl+z");
        game.tick(3);
        // The first Delete click only arms the entry, so tug is still loaded until the confirm at
        // index 9.
        menu(tug.getUniqueId(), "Delete");
        assertTrue(loaded(tug));
        confirm(tug.getUniqueId(), 9);
        assertFalse(loaded(tug));
        // Hard delete sits at index 11; scow was never guarded, so one confirm removes it.
        menu(scow.getUniqueId(), "Hard delete");
        confirm(scow.getUniqueId(), 11);
        assertFalse(loaded(scow));
    }

    @Test
    void checkedRowsTakeBulkActions() {
        ServerSubLevel punt = vessel("punt", 5, -5);
        ServerSubLevel dinghy = vessel("dinghy", -5, 5);
        open();
        // The punt is frozen on its own first; the bulk freeze then sets the dinghy's flag.
        menu(punt.getUniqueId(), "Freeze");
        // x 9 hits each row's checkbox. With both rows checked, the menu opened on punt acts on
        // both vessels.
        click(9, rowY(punt.getUniqueId()), 0);
        click(9, rowY(dinghy.getUniqueId()), 0);
        // The bulk freeze is one undo step that records each vessel's earlier flag, so ctrl+z
        // clears dinghy's flag and leaves punt's as it was.
        menu(punt.getUniqueId(), "Freeze");
        DrydockWorldData data = DrydockWorldData.get(game.overworld);
        assertTrue(data.isFrozen(punt.getUniqueId()) && data.isFrozen(dinghy.getUniqueId()));
        console.key("ctrl+z");
        game.tick(3);
        assertTrue(data.isFrozen(punt.getUniqueId()), "undo keeps the flag set before the bulk freeze");
        assertFalse(data.isFrozen(dinghy.getUniqueId()));
        menu(punt.getUniqueId(), "Delete");
        // With rows checked, Delete is at index 4 of the menu, and its confirm removes both
        // checked vessels.
        confirm(punt.getUniqueId(), 4);
        assertFalse(loaded(punt) || loaded(dinghy));
    }

    @Test
    void goToBringAndToPlotMoveThePlayerOrTheVessel() {
        ServerSubLevel ketch = vessel("ketch", 9, 0);
        open();
        menu(ketch.getUniqueId(), "Go to");
        // Go to is expected to put the player within 2 blocks of (10, 65, 1), just above the 2 by
        // 2 ketch placed at x 9, z 0.
        assertTrue(game.player.position().distanceTo(new Vec3(10, 65, 1)) < 2, game.player.position()::toString);
        // Moves the player back to a fixed point so Bring here has a known target; the same reset
        // ends the test for later tests.
        game.player.teleportTo(0.5, 64, 0.5);
        menu(ketch.getUniqueId(), "Bring here");
        assertTrue(ketch.logicalPose().position().distance(0.5, 64, 0.5) < 4, () -> ketch.logicalPose().position().toString());
        menu(ketch.getUniqueId(), "Go to plot");
        // Go to plot should put the player within a block of the centre of the ketch's plot.
        assertTrue(game.player.position().distanceTo(Vec3.atCenterOf(ketch.getPlot().getCenterBlock())) < 1);
        game.player.teleportTo(0.5, 64, 0.5);
    }

    @Test
    void disassembleAnywayArmsForTheMenusVesselNotTheSelection() {
        ServerSubLevel barge = vessel("barge", 0, -9);
        ServerSubLevel yawl = vessel("yawl", -9, 0);
        // A 0.3 radian turn about X tilts yawl, which makes plain Disassemble refuse it.
        SubLevelContainer.getContainer(game.overworld).physicsSystem().getPipeline()
                .teleport(yawl, yawl.logicalPose().position(), new Quaterniond().rotateX(0.3));
        open();
        // Clicking barge's row selects it, and twenty ticks let it come into the scene before the
        // selection is checked.
        click(40, rowY(barge.getUniqueId()), 0);
        game.tick(20);
        assertEquals(barge.getUniqueId(), screen().selection.id());
        // yawl is not in the scene, so its menu targets it without selecting it.
        menu(yawl.getUniqueId(), "Disassemble");
        // Index 8 is Disassemble; the refusal leaves yawl loaded and reports the tilt.
        confirm(yawl.getUniqueId(), 8);
        assertTrue(notices().contains("yawl is tilted; use Disassemble anyway to straighten it"), () -> "notices " + notices());
        assertTrue(loaded(yawl));
        menu(yawl.getUniqueId(), "Disassemble anyway");
        // Disassemble anyway is also at index 8; it straightens yawl and turns it into world
        // blocks, so oak planks appear at (-9, 64, 0).
        confirm(yawl.getUniqueId(), 8);
        assertFalse(loaded(yawl));
        assertEquals(Blocks.OAK_PLANKS, game.overworld.getBlockState(new BlockPos(-9, 64, 0)).getBlock());
        assertTrue(loaded(barge));
        // The selection is still barge, showing that the menu acted on yawl through its row alone.
        assertEquals(barge.getUniqueId(), screen().selection.id());
    }
}
