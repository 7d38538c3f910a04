/*
 * Shares one raft of four oak planks between both tests and calls MassService directly. Each
 * result is either null, meaning the call was accepted, or a translatable message whose key names
 * the refusal. The clamping test reads the physics pipeline's mass data only after a tick, and
 * ends by clearing the override with nulls, after which physics is back at the natural 4 kg.
 */
package com.mivitix.sabledrydock.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import net.minecraft.network.chat.contents.TranslatableContents;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the mass editing rests on: what MassService refuses or clamps, and what the tracker's mixin hands to physics. */
class MassServiceTest extends GameTest {

    /**
     * Built once in putRaft and shared by both tests, so a test that changes its mass must undo
     * it.
     */
    static ServerSubLevel raft;

    @BeforeAll
    static void putRaft() {
        raft = console.vessel("raft", 2, 64, 2, 2, 1, 2, "oak_planks");
        game.tick(2);
    }

    /**
     * Casts to TranslatableContents, so it suits only refusal messages; an accepted call returns
     * null and is never passed here.
     */
    private static String key(net.minecraft.network.chat.Component message) {
        return ((TranslatableContents) message.getContents()).getKey();
    }

    @Test
    void outOfRangeMassAndNonFiniteCentreAreRefusedAndNothingIsStored() {
        // Both a tiny mass (0.01) and a huge one (2.0e9) give the same key, so the allowed range
        // lies between them.
        assertEquals("message.sable_drydock.mass_out_of_range", key(MassService.set(raft, 0.01, null, "test")));
        assertEquals("message.sable_drydock.mass_out_of_range", key(MassService.set(raft, 2.0e9, null, "test")));
        // A NaN coordinate is refused outright, whereas a finite centre far outside, as in the
        // next test, is clamped and accepted.
        assertEquals("message.sable_drydock.com_outside", key(MassService.set(raft, 5.0, new Vector3d(Double.NaN, 0, 0), "test")));
        assertEquals(MassOverride.NONE, MassOverrides.get(raft));
    }

    @Test
    void centreOutsideIsClampedToThePlotAndTheTrackerAppliesTheOverride() {
        Vector3d natural = new Vector3d(MassOverrides.naturalCenterOfMass(raft));
        assertNull(MassService.set(raft, 8.0, new Vector3d(natural).add(100, 0, 0), "test"));
        // The clamp lands on maxX + 1, the outer face of the last block column, not on maxX
        // itself; for example, a plot with maxX 3 clamps to x = 4.
        double farFace = raft.getPlot().getBoundingBox().maxX() + 1.0;
        assertEquals(farFace, MassOverrides.get(raft).centerOfMass().x(), 1e-9);
        // One tick lets the tracker hand the stored override to physics before the pipeline is
        // read.
        game.tick(1);
        var data = SubLevelContainer.getContainer(game.overworld).physicsSystem().getPipeline().getMassData(raft);
        assertEquals(8.0, data.mass(), 1e-9);
        assertEquals(farFace, data.centerOfMass().x(), 1e-9);
        // Natural values stay recorded from the blocks: 4 blocks of 1 kg.
        assertEquals(4.0, MassService.naturalMass(raft), 1e-9);
        // Null mass and null centre clear the override.
        assertNull(MassService.set(raft, null, null, "test"));
        game.tick(1);
        assertEquals(4.0, SubLevelContainer.getContainer(game.overworld).physicsSystem().getPipeline().getMassData(raft).mass(), 1e-9);
    }
}
