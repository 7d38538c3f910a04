/*
 * Drives one game through commands and direct record calls: boat frozen, raft guarded, collision
 * turned off for both, a favourite and a hidden mark set for the player. It then stops that game
 * and builds a bare server on the same world folder. The records are checked only after
 * LevelEvent.Load is posted there. The system property and the static temp folder are what tie the
 * two servers to one world, and the ids are kept from before the stop.
 */
package com.mivitix.sabledrydock.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.Console;
import host.Game;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drydock's world records (frozen, guarded, kept apart, favourites, hidden, known names) survive a restart, and a frozen vessel is pinned again when it loads. */
class DrydockWorldDataTest {

    /**
     * Static, so JUnit makes one folder for the class, and the method can read it without a
     * parameter.
     */
    @TempDir
    static Path dir;

    /**
     * Counts the vessel as pinned when any valid constraint on it has no first body, which this
     * test takes as its joint to the world.
     */
    private static boolean pinned(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        return container.physicsSystem().getPipeline().getConstraints(subLevel).stream()
                .anyMatch(handle -> handle.bodyA() == null && handle.isValid());
    }

    @Test
    void recordsAreReadBackAfterARestartAndFrozenVesselsArePinnedWhenTheyLoad() {
        // Set before Game.start so the first game writes its world under the temp folder that the
        // second server opens later.
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        Game game = Game.start();
        // Declared outside the try so the checks after game.stop can still use the ids.
        UUID boatId;
        UUID raftId;
        UUID player = game.player.getUUID();
        try {
            game.tick(1);
            Console console = new Console(game);
            ServerSubLevel boat = console.vessel("boat", 2, 64, 2, 2, 1, 2, "stone");
            ServerSubLevel raft = console.vessel("raft", 8, 64, 2, 2, 1, 2, "stone");
            boatId = boat.getUniqueId();
            raftId = raft.getUniqueId();
            game.command("/drydock freeze boat");
            game.command("/drydock guard raft");
            // Turning collision off for both vessels is what the test later reads back as
            // keptApart holding both ids.
            SubLevelManager.setCollision(game.overworld, List.of(boat, raft), false, "test");
            DrydockWorldData data = DrydockWorldData.get(game.overworld);
            data.toggleFavorite(player, boatId);
            data.setHidden(player, raftId, true);
            // Opening the manager on the boat records it in the registry of known vessels.
            console.look(3, 64.5, 3);
            console.key("K");
            game.tick(5);
            assertNotNull(SubLevelRegistry.get(game.overworld).get(boatId));

            // Unloading and loading the frozen boat pins it to the world again.
            ServerSubLevelContainer container = SubLevelContainer.getContainer(game.overworld);
            // The boat object is unloaded, and a fresh ServerSubLevel comes back by id, so the pin
            // has to be made again on load.
            container.unloadSubLevel(boat);
            ServerSubLevel back = container.getHoldingChunkMap().loadSubLevel(boatId);
            assertTrue(pinned(container, back));
        } finally {
            // In finally so the game is stopped even when an assertion above fails.
            game.stop();
        }

        // A new server on the same world folder reads the records back as the level loads.
        ServerLevel level = new MinecraftServer(dir.resolve("world")).overworld();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        DrydockWorldData data = DrydockWorldData.get(level);
        assertTrue(data.isFrozen(boatId) && data.isGuarded(raftId));
        assertEquals(Set.of(boatId, raftId), data.keptApart());
        assertEquals(Set.of(boatId), data.favorites(player));
        assertEquals(Set.of(raftId), data.hidden(player));
        // The raft's name is expected back, though only the boat was opened in the manager above.
        assertEquals("raft", SubLevelRegistry.get(level).get(raftId).name());
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        assertTrue(pinned(container, container.getSubLevel(boatId)));
    }
}
