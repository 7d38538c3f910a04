package com.mivitix.sabledrydock.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.manage.UnloadedSubLevels;
import com.mivitix.sabledrydock.mass.MassService;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Resizing vessels: /drydock set, axes and reset, welded groups, storage, and the speed guards of a scaled vessel. */
class ScaleServiceTest extends GameTest {

    // Synaxis is loaded so that vessels can be welded into a group.
    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "synaxis");

    static ServerSubLevelContainer container;

    @BeforeAll
    static void findContainer() {
        container = SubLevelContainer.getContainer(game.overworld);
    }

    private static void assertAxes(double x, double y, double z, Vector3dc actual) {
        assertTrue(actual.equals(new Vector3d(x, y, z), 1e-6), () -> "axes " + actual);
    }

    @Test
    void setMovesTheShownScaleToTheTargetAndTheMassFollows() {
        ServerSubLevel boat = console.vessel("boat", 3, 64, 3, 3, 2, 4, "oak_planks");
        game.tick(1);
        double natural = MassService.naturalMass(boat);
        assertEquals(24.0, natural, 1e-9);

        // Without a name the command takes the vessel under the crosshair.
        console.look(4.5, 65, 5);
        assertEquals(List.of("Scale of boat set to ×2"), game.command("/drydock set 2"));
        game.tick(1);
        String moving = game.command("/drydock get").getFirst();
        assertTrue(moving.startsWith("boat: scale ×1.") && moving.endsWith(", resizing to ×2"),
                moving);
        game.tick(40);
        assertEquals(List.of("boat: scale ×2"), game.command("/drydock get boat"));
        assertAxes(2, 2, 2, boat.logicalPose().scale());
        // Mass grows with the volume.
        assertEquals(8 * natural, MassService.effectiveMass(boat), 1e-9);
    }

    @Test
    void axesThenResetGoBackToTheNaturalSize() {
        ServerSubLevel cart = console.vessel("cart", 3, 64, -6, 2, 1, 2, "oak_planks");
        assertEquals(List.of("Scale of cart set to X×1 Y×2 Z×1"), game.command("/drydock axes 1 2 1 cart"));
        game.tick(40);
        assertEquals(List.of("cart: scale X×1 Y×2 Z×1"), game.command("/drydock get cart"));
        assertAxes(1, 2, 1, cart.logicalPose().scale());

        assertEquals(List.of("Scale of cart set to ×1"), game.command("/drydock reset cart"));
        game.tick(40);
        assertEquals(List.of("cart: scale ×1"), game.command("/drydock get cart"));
        assertAxes(1, 1, 1, cart.logicalPose().scale());
        // Back at its natural size the vessel keeps no scale in its data.
        CompoundTag userData = cart.getUserDataTag();
        assertTrue(userData == null || !userData.contains("pocket_scale"));
    }

    @Test
    void aWeldedGroupGrowsAroundItsFirstMemberAndIsCheckedAsAWhole() {
        ServerSubLevel hull = console.vessel("hull", 10, 64, 3, 2, 1, 2, "oak_planks");
        ServerSubLevel mast = console.vessel("mast", 10, 64, 6, 1, 1, 1, "oak_planks");
        game.command("/drydock set 0.5 mast");
        game.tick(40);
        assertNull(SynaxisWelds.weld(game.overworld, hull, mast));
        Vector3d pivot = new Vector3d(hull.logicalPose().position());
        Vector3d offset = new Vector3d(mast.logicalPose().position()).sub(pivot);

        // The whole group doubles: the mast goes from ×0.5 to ×1 and moves out from the hull.
        game.command("/drydock set 2 hull");
        game.tick(40);
        assertAxes(1, 1, 1, mast.logicalPose().scale());
        assertAxes(pivot.x, pivot.y, pivot.z, hull.logicalPose().position());
        assertAxes(2 * offset.x, 2 * offset.y, 2 * offset.z, new Vector3d(mast.logicalPose().position()).sub(pivot));

        // A step that would take any member out of range is refused for the whole group.
        assertEquals(List.of("[failed] Scale must be between 0.0625 and 2"), game.command("/drydock set 0.0625 hull"));
        assertEquals(List.of("[failed] Scale must be between 0.0625 and 2"), game.command("/drydock axes 1 2.5 1 hull"));
        game.tick(40);
        assertEquals(List.of("hull: scale ×2"), game.command("/drydock get hull"));
        assertEquals(List.of("mast: scale ×1"), game.command("/drydock get mast"));
    }

    @Test
    void aScaleIsKeptWhileItsVesselIsInStorageAndWhenItComesBack() {
        ServerSubLevel crate = console.vessel("crate", -8, 64, 3, 1, 1, 1, "oak_planks");
        UUID id = crate.getUniqueId();
        game.command("/drydock axes 2 1 1 crate");
        game.tick(40);

        console.run("unload crate");
        console.run("save");
        // Read back from the saved world, not from the cache.
        UnloadedSubLevels.clear();
        UnloadedSubLevels.Saved saved = UnloadedSubLevels.of(game.overworld).get(id);
        assertNotNull(saved);
        assertAxes(2, 1, 1, saved.scale());

        ServerSubLevel back = container.getHoldingChunkMap().loadSubLevel(id);
        game.tick(1);
        assertAxes(2, 1, 1, back.logicalPose().scale());
        assertEquals(List.of("crate: scale X×2 Y×1 Z×1"), game.command("/drydock get crate"));
    }

    @Test
    void aScaledVesselGainsSpeedOnlyWithinTheStepGuards() {
        ServerSubLevel kite = console.vessel("kite", -8, 64, -6, 1, 1, 1, "oak_planks");
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        game.command("/drydock set 2 kite");
        game.tick(1);

        // While resizing, speeds above the step guards are brought down to them.
        pipeline.setVelocity(kite, new Vector3d(100, 0, 0), new Vector3d(0, 50, 0));
        game.tick(1);
        assertAxes(12, 0, 0, pipeline.getLinearVelocity(kite));
        assertAxes(0, 8, 0, pipeline.getAngularVelocity(kite));

        // Once the scale is reached, what the scale added is taken off again.
        game.tick(40);
        pipeline.setVelocity(kite, new Vector3d(200, 0, 0), new Vector3d(0, 100, 0));
        game.tick(1);
        assertAxes(92, 0, 0, pipeline.getLinearVelocity(kite));
        assertAxes(0, 48, 0, pipeline.getAngularVelocity(kite));

        // At the natural size nothing is touched.
        game.command("/drydock reset kite");
        game.tick(40);
        pipeline.setVelocity(kite, new Vector3d(500, 0, 0), new Vector3d());
        game.tick(1);
        assertAxes(500, 0, 0, pipeline.getLinearVelocity(kite));
    }
}
