/*
 * Exercises the manager's schematic files in the game directory's Sable-Schematics folder: saving
 * vessels, placing a file as new vessels, making one part the origin, deleting files, and refusing
 * a file that is not a schematic. Files are either written by the manager or produced directly
 * with Schematics.backend().save. They are then opened or placed through ManagerScreen.dock and
 * read back with NbtIo. Most fixtures are a welded boat and raft with a mass override on the raft
 * and scale 2 on the group, so a round trip can compare blocks, scale, mass and relative
 * placement.
 */
package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.mass.MassOverrides;
import com.mivitix.sabledrydock.mass.MassService;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.scale.SubLevelScale;
import com.mivitix.sabledrydock.schematic.SchematicData;
import com.mivitix.sabledrydock.schematic.Schematics;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Schematic files in the manager: saving vessels to a file, placing, re-rooting, deleting and refusing files. */
class SchematicDockTest extends GameTest {

    /**
     * Runs the game with synaxis, which pair() needs for its weld.
     */
    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "synaxis");

    static Path folder;

    @BeforeAll
    static void findFolder() {
        // Resolved once the game is up, because the path hangs off the client's game directory.
        folder = game.minecraft.gameDirectory.toPath().resolve("Sable-Schematics");
    }

    /** Opens the manager with K while looking at a point, on the given tab. */
    private static ManagerScreen open(double x, double z, ManagerScreen.Tab tab) {
        // Closing first makes each call open a fresh manager; looking at (x, 64.5, z) aims the
        // view before K, and the tab is switched in code rather than clicked.
        game.minecraft.setScreen(null);
        console.look(x, 64.5, z);
        console.key("k");
        game.tick(5);
        screen().switchTab(tab);
        return screen();
    }

    /** A boat with a raft welded to it, the raft weighing 10 and the group set to scale 2. */
    private static List<ServerSubLevel> pair(String name, double z) {
        ServerSubLevel boat = console.vessel(name + "_boat", 2, 64, z, 3, 2, 4, "oak_planks");
        ServerSubLevel raft = console.vessel(name + "_raft", 6, 64, z, 2, 1, 2, "stone");
        game.tick(1);
        // A null return from the weld and from MassService.set means each was accepted, so the
        // raft carries a mass of 10.
        assertNull(SynaxisWelds.weld(game.overworld, boat, raft));
        assertNull(MassService.set(raft, 10.0, null, "test"));
        // The scale command names the boat, and 40 ticks let scale 2 take hold before the pair is
        // used; the placing test expects both copies to read 2.
        game.command("/drydock set 2 " + name + "_boat");
        game.tick(40);
        return List.of(boat, raft);
    }

    private static CompoundTag read(Path file) throws Exception {
        // The files are compressed NBT; unlimitedHeap sets no size cap on the read.
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    /** The world position of a vessel's lowest plot corner. */
    private static Vector3d corner(ServerSubLevel subLevel) {
        // The plot's minimum corner is a fixed local point on each vessel, so the difference of
        // two such world positions shows how the vessels sit relative to each other, wherever the
        // pair lands.
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        return subLevel.logicalPose().transformPosition(new Vector3d(box.minX(), box.minY(), box.minZ()));
    }

    @Test
    void twoVesselsSavedAsOneSchematicGiveAFile() throws Exception {
        List<ServerSubLevel> pair = pair("saved", 2);
        ManagerScreen screen = open(3, 3, ManagerScreen.Tab.WORLD);
        ManagerListPayload.Entry entry = screen.find(pair.getFirst().getUniqueId());
        // Selecting the boat's entry as a GROUP covers both welded vessels, which is why the file
        // must hold two sub-levels.
        screen.scenes.select(new ManagerScreen.Selection(ManagerScreen.Kind.GROUP, entry.level(), entry.id(), entry.group(), null), false);
        screen.rowActions.openSaveSchematic();
        // The name field offers the boat's name: Enter saves under it.
        console.key("enter");
        game.tick(5);

        // The file is named after the boat, the name Enter accepted in the prompt.
        CompoundTag file = read(folder.resolve("saved_boat.nbt"));
        assertEquals(2, file.getList("sub_levels", Tag.TAG_COMPOUND).size());
        // The drydock's own section lives under global_extra_data, keyed by SchematicData.ID, and
        // lists the same two sub-levels.
        CompoundTag section = file.getCompound("global_extra_data").getCompound(SchematicData.ID.toString());
        assertEquals(2, section.getList("sub_levels", Tag.TAG_COMPOUND).size());
        screen.switchTab(ManagerScreen.Tab.SCHEMATICS);
        assertTrue(screen.files.stream().anyMatch(f -> f.name().equals("saved_boat")));
    }

    @Test
    void theSavePromptOpensShowingTheVesselsName() throws Exception {
        ServerSubLevel hull = console.vessel("hull", -5, 64, -4, 3, 1, 3, "oak_planks");
        game.tick(1);
        ManagerScreen screen = open(0, 0, ManagerScreen.Tab.WORLD);
        ManagerListPayload.Entry entry = screen.find(hull.getUniqueId());
        screen.scenes.select(new ManagerScreen.Selection(ManagerScreen.Kind.GROUP, entry.level(), entry.id(), entry.group(), null), false);
        // Pressing the button opens the prompt; its private field is reached by reflection to read
        // both its value and its on-screen bounds.
        ManagerDriver.press("Save schematic");
        Field declared = TextPrompt.class.getDeclaredField("field");
        declared.setAccessible(true);
        FlatField field = (FlatField) declared.get(screen.prompt);
        // The field's text colour reaches past the cursor's width from its left edge: the name is
        // drawn, not the cursor alone.
        BufferedImage frame = game.lastFrame().image();
        // Scans the field's first 8 UI rows, in window pixels, for the field's text colour and
        // keeps the rightmost column where it appears; end stays -1 if the colour is never found.
        int scale = (int) ManagerDriver.scale(), end = -1;
        for (int x = field.getX() * scale; x < (field.getX() + field.getWidth()) * scale; x++) {
            for (int y = field.getY() * scale; y < (field.getY() + 8) * scale; y++) {
                if (frame.getRGB(x, y) == 0xFFE3E6EA) end = x;
            }
        }
        assertEquals("hull", field.getValue());
        // The text must reach past the width of "_" from the field's left edge, so more than a
        // cursor was drawn.
        assertTrue(end >= (field.getX() + screen.uiFont().width("_")) * scale, "text drawn up to x " + end);
    }

    @Test
    void placingAFileGivesNewVesselsWithTheSameBlocksPoseScaleAndMass() throws Exception {
        List<ServerSubLevel> pair = pair("source", 12);
        Vec3 at = new Vec3(0, 64, 0);
        // Saves the pair with the backend around (0, 64, 0), without the UI, and writes the bytes
        // into the folder for the Schematics tab to list.
        byte[] data = Schematics.backend().save(game.overworld, at, pair.stream().map(ServerSubLevel::getUniqueId).toList());
        Files.createDirectories(folder);
        Files.write(folder.resolve("copy.nbt"), data);
        // The originals' ids are kept so copies with the same names can be told apart from them.
        Set<UUID> before = Set.of(pair.get(0).getUniqueId(), pair.get(1).getUniqueId());

        ManagerScreen screen = open(3, 13, ManagerScreen.Tab.SCHEMATICS);
        LocalFiles.Entry file = screen.files.stream().filter(f -> f.name().equals("copy")).findFirst().orElseThrow();
        screen.dock.placeFile(file);
        game.tick(10);

        List<ServerSubLevel> made = new ArrayList<>();
        // Names are looked up in boat-then-raft order, so made lines up index for index with pair;
        // the size check catches a missing or extra copy.
        for (String name : List.of("source_boat", "source_raft")) {
            SubLevelContainer.getContainer(game.overworld).getAllSubLevels().stream()
                    .filter(s -> name.equals(s.getName()) && !before.contains(s.getUniqueId())).forEach(made::add);
        }
        assertEquals(2, made.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(pair.get(i).getPlot().blocks().length, made.get(i).getPlot().blocks().length);
            assertTrue(SubLevelScale.targetAxes(made.get(i)).distance(2, 2, 2) < 1e-9);
        }
        assertEquals(10.0, MassOverrides.get(made.get(1)).mass(), 1e-9);
        // The raft sits where it sat beside the boat.
        Vector3d was = corner(pair.get(1)).sub(corner(pair.get(0)));
        Vector3d now = corner(made.get(1)).sub(corner(made.get(0)));
        assertTrue(was.distance(now) < 1e-6, () -> was + " vs " + now);
    }

    @Test
    void makeOriginRewritesTheFileAndStagesThatPartFirst() throws Exception {
        List<ServerSubLevel> pair = pair("origin", 22);
        byte[] data = Schematics.backend().save(game.overworld, new Vec3(0, 64, 0),
                pair.stream().map(ServerSubLevel::getUniqueId).toList());
        Files.createDirectories(folder);
        Files.write(folder.resolve("origin.nbt"), data);
        ManagerScreen screen = open(3, 23, ManagerScreen.Tab.SCHEMATICS);
        screen.dock.openFile(screen.files.stream().filter(f -> f.name().equals("origin")).findFirst().orElseThrow());
        game.tick(5);
        // The raft (blueprint 1) is highlighted and made the origin.
        ManagerScreen.Staged staged = screen.dock.staged.getFirst();
        // The staged ids follow file order, boat as 0 and raft as 1; the raft's body is
        // highlighted so makeOrigin acts on it.
        assertEquals(List.of(0, 1), staged.blueprintIds());
        screen.view.setHighlighted(staged.bodies().get(1).id());
        screen.dock.makeOrigin();
        game.tick(5);

        // The rewritten file records 1 as its origin, and the staged order now puts that part
        // first.
        assertEquals(1, SchematicData.origin(read(folder.resolve("origin.nbt")).getCompound("global_extra_data")));
        assertEquals(List.of(1, 0), screen.dock.staged.getFirst().blueprintIds());
    }

    @Test
    void deletingFilesRemovesThem() throws Exception {
        Files.createDirectories(folder);
        for (String name : List.of("one", "two", "three")) {
            // Each file holds one byte: deletion works on paths and does not need the file to
            // parse.
            Files.write(folder.resolve(name + ".nbt"), new byte[] {1});
        }
        ManagerScreen screen = open(0, 0, ManagerScreen.Tab.SCHEMATICS);
        // deleteFile removes the file set as markedFile.
        screen.markedFile = screen.files.stream().filter(f -> f.name().equals("one")).findFirst().orElseThrow();
        screen.rowActions.deleteFile();
        assertFalse(Files.exists(folder.resolve("one.nbt")));
        // CHECKED is a static set of paths, so the paths added here are what deleteCheckedFiles
        // removes.
        ManagerScreen.CHECKED.add(folder.resolve("two.nbt"));
        ManagerScreen.CHECKED.add(folder.resolve("three.nbt"));
        screen.rowActions.deleteCheckedFiles();
        assertFalse(Files.exists(folder.resolve("two.nbt")) || Files.exists(folder.resolve("three.nbt")));
        // The screen's file list is expected to drop all three names after the deletions.
        assertTrue(screen.files.stream().noneMatch(f -> Set.of("one", "two", "three").contains(f.name())));
    }

    @Test
    void aFileThatIsNotASchematicIsNotStaged() throws Exception {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("junk.nbt"), "not nbt");
        ManagerScreen screen = open(0, 0, ManagerScreen.Tab.SCHEMATICS);
        screen.dock.placeFile(screen.files.stream().filter(f -> f.name().equals("junk")).findFirst().orElseThrow());
        game.tick(5);
        // Placing a file of plain text stages nothing and leaves no commit pending.
        assertTrue(screen.dock.staged.isEmpty());
        assertFalse(screen.dock.awaitingCommit);
    }
}
