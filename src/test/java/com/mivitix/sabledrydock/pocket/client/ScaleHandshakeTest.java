/*
 * Resizes one of two one-block vessels and follows ScaleHandshake's confirmed map as client events
 * are posted. The map reference is taken once, and later checks see it emptied and refilled, so
 * the handshake clears and refills that same map in place. Refilling needs only game ticks, with
 * no new command.
 */
package com.mivitix.sabledrydock.pocket.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The client learns each vessel's scale from the server, forgets it when leaving, and asks again. */
class ScaleHandshakeTest extends GameTest {

    @Test
    void theClientLearnsEachResizeForgetsItWhenLeavingAndAsksAgain() {
        ServerSubLevel buoy = console.vessel("buoy", 3, 64, 3, 1, 1, 1, "oak_planks");
        UUID raft = console.vessel("raft", 3, 64, -3, 1, 1, 1, "oak_planks").getUniqueId();
        Map<UUID, Vector3d> confirmed = ScaleHandshake.confirmed();

        game.command("/drydock set 2 buoy");
        // Forty ticks let the resize to ×2 finish before the confirmed scale is checked.
        game.tick(40);
        assertEquals(new Vector3d(2, 2, 2), confirmed.get(buoy.getUniqueId()));

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // The log-out event empties the map at once, with no tick in between.
        assertTrue(confirmed.isEmpty());

        // Two ticks are enough for the client to ask again and get the buoy's ×2 back.
        game.tick(2);
        assertEquals(new Vector3d(2, 2, 2), confirmed.get(buoy.getUniqueId()));
        // The raft was never resized, and after the re-ask it still has no entry.
        assertFalse(confirmed.containsKey(raft));

        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(game.clientLevel));
        // Unloading the client level clears the map the same way as logging out.
        assertTrue(confirmed.isEmpty());
    }
}
