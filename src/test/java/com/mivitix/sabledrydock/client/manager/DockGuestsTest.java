package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.button;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.notices;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.press;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.scale;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** World vessels dragged into the manager's view as guests, moved with the gizmo and placed. */
class DockGuestsTest extends GameTest {

    /** Drags a scene point's screen spot to another scene point's, in window pixels. */
    private static void drag(Vector3d from, Vector3d to) {
        Vector3f a = screen().view.project(from), b = screen().view.project(to);
        console.drag(a.x * scale(), a.y * scale(), b.x * scale(), b.y * scale());
        game.tick(1);
    }

    /** The gizmo's scale at a scene point: screen pixels per block, over the three axes. */
    private static double pixelsPerBlock(Vector3d at) {
        Vector3f center = screen().view.project(at);
        double sum = 0;
        for (int axis = 0; axis < 3; axis++) {
            Vector3f end = screen().view.project(new Vector3d(at).add(AssemblyTool.unit(axis)));
            sum += Math.hypot(end.x - center.x, end.y - center.y);
        }
        return sum / 3;
    }

    /** Opens the manager on the base looked at and drags the row of another vessel into the view. */
    private static void dragIn(ServerSubLevel base, Object row) {
        game.minecraft.setScreen(null);
        console.look(base.logicalPose().position().x() - 0.5, 64.5, base.logicalPose().position().z() - 0.5);
        console.key("k");
        game.tick(5);
        // A click on the base's row opens its scene (the manager resumes a session with guests).
        console.click(57, (screen().rows.list.rowTop(base.getUniqueId()) + 6) * scale(), 0);
        game.tick(5);
        console.drag(57, (screen().rows.list.rowTop(row) + 6) * scale(), 700, 350);
        game.tick(10);
    }

    @Test
    void aDraggedInVesselIsMovedAndTurnedWithTheGizmoAndPlaced() {
        ServerSubLevel boat = console.vessel("boat", 2, 64, 2, 3, 1, 3, "oak_planks");
        ServerSubLevel raft = console.vessel("raft", 8, 64, 2, 3, 1, 3, "oak_planks");
        game.tick(1);
        dragIn(boat, raft.getUniqueId());
        assertTrue(screen().guests.contains(raft.getUniqueId()));
        SceneBody body = screen().view.body(raft.getUniqueId());
        assertEquals(raft.getUniqueId(), screen().assembly.context.active());
        // Set beside the boat, past the kept camera's view: Reset view frames it.
        Vector3d beside = body.position();
        press("Reset view");
        // The move gizmo's Z arrow, grabbed halfway out and pulled two blocks along.
        Vector3d center = AssemblyTool.boxCenter(body);
        Vector3d grab = new Vector3d(center).add(0, 0, 28 / pixelsPerBlock(center));
        drag(grab, new Vector3d(grab).add(0, 0, 2));
        assertTrue(new Vector3d(beside).add(0, 0, 2).distance(body.position()) < 1e-9, body.position()::toString);
        // The Y ring (46 px across the Z and X axes) turned a quarter, from between +Z and +X to between -Z and +X.
        press("Rotate");
        Vector3d pivot = AssemblyTool.boxCenter(body);
        double radius = 46 / pixelsPerBlock(pivot) / Math.sqrt(2);
        drag(new Vector3d(pivot).add(radius, 0, radius), new Vector3d(pivot).add(radius, 0, -radius));
        press("Place");
        game.tick(5);
        // The server set the raft where the gizmo left it, relative to the boat.
        Quaterniond boatTurn = new Quaterniond(boat.logicalPose().orientation());
        Vector3d offset = boatTurn.conjugate().transform(new Vector3d(raft.logicalPose().position()).sub(boat.logicalPose().position()));
        assertTrue(offset.distance(new Vector3d(beside).add(0, 0, 2)) < 1e-6, offset::toString);
        Quaterniond turn = boatTurn.conjugate().mul(new Quaterniond(raft.logicalPose().orientation()));
        assertEquals(1, Math.abs(turn.dot(new Quaterniond().rotateY(Math.PI / 2))), 1e-6, turn::toString);
    }

    @Test
    void theDockRefusesNothingToPlaceAnotherDimensionItsOwnVesselAndAFrozenOne() throws ReflectiveOperationException {
        ServerSubLevel base = console.vessel("base", -4, 64, -4, 3, 1, 3, "oak_planks");
        ServerSubLevel ice = console.vessel("ice", -8, 64, -4, 1, 1, 1, "oak_planks");
        ServerLevel nether = game.server.createLevel(Level.NETHER);
        ServerSubLevel ghast = SubLevelContainer.getContainer(nether)
                .createSubLevel(Map.of(BlockPos.ZERO, Blocks.byName("oak_planks").defaultBlockState()), new Vector3d(0, 64, 0));
        game.command("/drydock freeze ice");
        game.tick(1);
        dragIn(base, ghast.getUniqueId());
        assertEquals("That sub-level is in another dimension", notices().getLast());
        // Nothing moved yet.
        assertEquals("Nothing to place", button("Place").blockedReason().getString());
        press("Place");
        assertEquals("Nothing to place", notices().getLast());
        console.drag(57, (screen().rows.list.rowTop(base.getUniqueId()) + 6) * scale(), 700, 350);
        game.tick(10);
        assertEquals("That sub-level is already in the dock", notices().getLast());
        // A frozen vessel comes in and is set beside, but the server will not move it.
        Vector3d before = new Vector3d(ice.logicalPose().position());
        console.drag(57, (screen().rows.list.rowTop(ice.getUniqueId()) + 6) * scale(), 700, 350);
        game.tick(10);
        press("Place");
        game.tick(5);
        assertEquals("ice is frozen and cannot be moved", notices().getLast());
        assertEquals(before, new Vector3d(ice.logicalPose().position()));
    }
}
