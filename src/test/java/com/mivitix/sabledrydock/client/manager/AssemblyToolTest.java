package com.mivitix.sabledrydock.client.manager;

import static com.mivitix.sabledrydock.client.manager.ManagerDriver.button;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.press;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.scale;
import static com.mivitix.sabledrydock.client.manager.ManagerDriver.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.compat.OptionalMods;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import com.mivitix.sabledrydock.manage.DrydockWorldData;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The manager's assembly tool as a player uses it: welds and joints (with Synaxis and without) and no-collision pairs. */
class AssemblyToolTest extends GameTest {

    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "synaxis");

    /** Clicks a body in the view at a point of its own (block) space. */
    private static void clickAt(ServerSubLevel subLevel, double x, double y, double z) {
        SceneBody body = screen().view.body(subLevel.getUniqueId());
        Vector3f at = screen().view.project(body.toScene(new Vector3d(x, y, z)));
        console.click(at.x * scale(), at.y * scale(), 0);
        game.tick(1);
    }

    /** Opens the manager on the first vessel and drags the second's row into the view. */
    private static void dock(ServerSubLevel base, ServerSubLevel part) {
        game.minecraft.setScreen(null);
        console.look(base.logicalPose().position().x() + 1, 64.5, base.logicalPose().position().z() + 1);
        console.key("k");
        game.tick(5);
        // A click on the base's row opens its scene (the manager may resume an older one).
        console.click(57, (screen().rows.list.rowTop(base.getUniqueId()) + 6) * scale(), 0);
        game.tick(5);
        console.drag(57, (screen().rows.list.rowTop(part.getUniqueId()) + 6) * scale(), 700, 350);
        game.tick(10);
    }

    private static SynaxisWelds.Link linkOf(ServerSubLevel part) {
        return SynaxisWelds.links(game.overworld).stream().filter(l -> l.touches(part.getUniqueId())).findFirst().orElseThrow();
    }

    private static int groupSize(String name) {
        return Integer.parseInt(game.command("/drydock group " + name).getFirst().replaceAll(".*: (\\d+) .*", "$1"));
    }

    @Test
    void weldHingeUnweldInTheAssemblyTool() {
        ServerSubLevel boat = console.vessel("boat", 2, 64, 2, 3, 1, 3, "oak_planks");
        ServerSubLevel raft = console.vessel("raft", 6, 64, 2, 3, 1, 3, "oak_planks");
        game.tick(1);
        dock(boat, raft);
        // Grip 1 on the boat, grip 2 on the raft, snapped together and welded rigidly.
        press("Face point");
        clickAt(boat, 2.5, 1, 1.5);
        clickAt(raft, 0.5, 1, 1.5);
        press("Snap");
        press("Weld");
        game.tick(5);
        assertEquals(2, groupSize("boat"));
        // The manager's list puts them in one group too.
        assertEquals(1, screen().entries.stream().filter(e -> e.id().equals(boat.getUniqueId()) || e.id().equals(raft.getUniqueId()))
                .mapToInt(e -> e.group()).filter(group -> group >= 0).distinct().count());
        SynaxisWelds.Link link = linkOf(raft);
        assertEquals(SynaxisWelds.Joint.FIXED, link.joint());
        // The welded raft's anchor sits on the boat's.
        assertTrue(boat.logicalPose().transformPosition(new Vector3d(link.anchorA()))
                .distance(raft.logicalPose().transformPosition(new Vector3d(link.anchorB()))) < 1e-6);

        // Unweld (the active raft's welds) splits them again.
        press("Unweld");
        game.tick(5);
        assertEquals(1, groupSize("boat"));

        // A hinge: grips 1 and 1b on the boat, 2 and 2b on the raft, along Z.
        press("Hinge joint");
        press("Face point");
        clickAt(boat, 2.5, 1, 0.5);
        clickAt(boat, 2.5, 1, 2.5);
        clickAt(raft, 2.5, 1, 2.5);
        clickAt(raft, 2.5, 1, 0.5);
        press("Snap");
        press("Weld");
        game.tick(5);
        assertEquals(2, groupSize("raft"));
        assertEquals(SynaxisWelds.Joint.HINGE, linkOf(raft).joint());
        // The dock shows it as a hinge joint.
        assertEquals(SynaxisWelds.Joint.HINGE, screen().view.scene().welds().getFirst().joint());

        // Loosen frees the raft's weld in the dock; put back undoes it.
        press("Loosen");
        assertEquals(1, screen().assembly.loosened().size());
        press("Put back");
        assertTrue(screen().assembly.loosened().isEmpty());

        // Without Synaxis the weld and unweld buttons refuse with its message, and so does the server.
        ModList.get().setLoaded("synaxis", false);
        try {
            Component needed = OptionalMods.SYNAXIS.requiredMessage();
            assertEquals(needed.getString(), button("Weld").blockedReason().getString());
            assertEquals(needed.getString(), button("Unweld").blockedReason().getString());
            assertEquals(needed.getString(), button("Loosen").blockedReason().getString());
            screen().dock.unweld(raft.getUniqueId(), null);
            game.tick(5);
        } finally {
            ModList.get().setLoaded("synaxis", true);
        }
        assertEquals(2, groupSize("raft"));
        // Deleting the raft clears its weld first.
        game.command("/drydock delete raft");
        assertTrue(SynaxisWelds.links(game.overworld).stream().noneMatch(l -> l.touches(raft.getUniqueId())));
    }

    @Test
    void aScaledVesselWeldsAtTheScaledAnchor() {
        ServerSubLevel hull = console.vessel("hull", -4, 64, -4, 3, 1, 3, "oak_planks");
        ServerSubLevel mast = console.vessel("mast", -8, 64, -4, 2, 1, 2, "oak_planks");
        game.tick(1);
        game.command("/drydock set 2 mast");
        game.tick(100);
        assertEquals(2.0, mast.logicalPose().scale().x(), 1e-9);
        dock(hull, mast);
        // The mast was set beside the hull, past the fitted view: zoom out to reach it.
        press("Reset view");
        console.run("scroll 700 350 -3");
        press("Fixed joint");
        press("Face point");
        clickAt(hull, 0.5, 1, 1.5);
        clickAt(mast, 1.5, 1, 0.5);
        press("Snap");
        press("Weld");
        game.tick(5);
        SynaxisWelds.Link link = linkOf(mast);
        Vector3d a = hull.logicalPose().transformPosition(new Vector3d(link.anchorA()));
        Vector3d b = mast.logicalPose().transformPosition(new Vector3d(link.anchorB()));
        // Synaxis alone would place the mast's anchor at half the distance from its centre.
        assertTrue(a.distance(b) < 1e-6, a + " vs " + b);
    }

    @Test
    void noCollisionToggleTakesEffectUndoesAndReturnsWithTheVessel() {
        ServerSubLevel dinghy = console.vessel("dinghy", 2, 64, -6, 3, 1, 3, "oak_planks");
        ServerSubLevel skiff = console.vessel("skiff", 6, 64, -6, 3, 1, 3, "oak_planks");
        game.tick(1);
        dock(dinghy, skiff);
        press("Face point");
        clickAt(dinghy, 2.5, 1, 1.5);
        clickAt(skiff, 0.5, 1, 1.5);
        var pipeline = SubLevelContainer.getContainer(game.overworld).physicsSystem().getPipeline();
        press("No collision");
        assertFalse(pipeline.isCollisionEnabled(dinghy, skiff));
        assertTrue(DrydockWorldData.get(game.overworld).keptApart().contains(skiff.getUniqueId()));
        console.key("ctrl+z");
        game.tick(5);
        assertTrue(pipeline.isCollisionEnabled(dinghy, skiff));
        console.key("ctrl+y");
        game.tick(5);
        assertFalse(pipeline.isCollisionEnabled(dinghy, skiff));

        // Unloaded, the skiff's physics body goes; loaded again, the pair applies again.
        console.run("unload skiff");
        ServerSubLevel back = SubLevelContainer.getContainer(game.overworld).getHoldingChunkMap().loadSubLevel(skiff.getUniqueId());
        assertFalse(pipeline.isCollisionEnabled(dinghy, back));
    }
}
