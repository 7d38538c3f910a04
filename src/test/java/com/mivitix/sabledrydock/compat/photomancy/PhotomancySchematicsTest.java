/*
 * With the property naming sable_schematic_api set before setup, checks that the schematic backend
 * is the Photomancy one and that a vessel scaled by 2 survives a save and place through it. A
 * 1×2×1 stone tower is scaled, saved to bytes and placed ten blocks along x. The copy must keep
 * its two blocks and a scale of 2. The test then marks the mod unloaded and runs init again, after
 * which the backend must be the built-in one.
 */
package com.mivitix.sabledrydock.compat.photomancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mivitix.sabledrydock.schematic.SchematicBackend;
import com.mivitix.sabledrydock.schematic.Schematics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** With the Sable Schematic API installed, schematics are saved and placed through it. */
class PhotomancySchematicsTest extends GameTest {

    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "sable_schematic_api");

    @Test
    void aScaledVesselRoundTripsThroughTheInstalledApi() throws Exception {
        // assertInstanceOf returns the backend cast, so it can be used as a SchematicBackend.
        SchematicBackend backend = assertInstanceOf(PhotomancySchematics.class, Schematics.backend());
        ServerSubLevel tower = console.vessel("tower", 2, 64, 2, 1, 2, 1, "stone");
        game.tick(1);
        game.command("/drydock set 2 tower");
        // A hundred ticks pass so the scale change has time to apply before saving.
        game.tick(100);

        byte[] file = backend.save(game.overworld, new Vec3(2, 64, 2), List.of(tower.getUniqueId()));
        Map<Integer, SchematicBackend.Placed> placed = backend.place(game.overworld, file, new Vec3(10, 64, 2));
        game.tick(100);
        // The placed map has one entry for this single-vessel file, so its first value is the
        // copy.
        ServerSubLevel copy = placed.values().iterator().next().subLevel();
        assertEquals(2, copy.getPlot().blocks().length);
        assertEquals(Blocks.STONE, game.overworld.getBlockState(BlockPos.of(copy.getPlot().blocks()[0])).getBlock());
        // This mod's section of the file, carried by the installed API's events, scales the copy.
        assertEquals(2.0, copy.logicalPose().scale().x(), 1e-9);

        // Without the installed mod the bundled copy is the backend.
        ModList.get().setLoaded("sable_schematic_api", false);
        // The backend choice only changes once init runs again after the mod list changes.
        Schematics.init();
        assertEquals("built-in Sable Schematic API", Schematics.backend().name());
    }
}
