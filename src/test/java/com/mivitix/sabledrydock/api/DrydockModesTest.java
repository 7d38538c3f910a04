/*
 * Starts one game for the whole class with two probe modes registered, one open to every player
 * and one for managers only, plus a planks vessel and the block the player looks at on it. The
 * probe records every host and group it is opened with and every key pressed with Control held, so
 * the tests judge what DrydockModes.open did by reading these shared lists. The manager and
 * non-manager paths are switched by op level between steps, with a tick after each change.
 */
package com.mivitix.sabledrydock.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.ManagerScreen;

import host.Console;
import host.Game;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** DrydockModes.open puts a manager into the manager with the mode, any other player into the mode's own screen, or refuses. */
class DrydockModesTest {

    static Game game;
    static Console console;
    static UUID boat;
    static BlockPos block;
    /**
     * These lists are static and only grow across both tests, so assertions read the last entry or
     * a total count.
     */
    static final List<DrydockModeHost> hosts = new ArrayList<>();
    static final List<DrydockGroupView> groups = new ArrayList<>();
    static final List<Integer> keys = new ArrayList<>();

    record Mode(String path, boolean forAll) implements DrydockMode {
        public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("probe", path); }
        public Component title() { return Component.literal(path); }
        public Workspace workspace() { return Workspace.PANEL; }
        public boolean allowedForNonManagers() { return forAll; }
        public Availability availability(DrydockGroupView group) { return Availability.SHOWN; }
        public DrydockModeSession open(DrydockModeHost host, DrydockGroupView group) {
            hosts.add(host);
            groups.add(group);
            return new DrydockModeSession() {
                public boolean keyPressed(int key, int scanCode, int modifiers) {
                    // The && short-circuits: without Control the key is neither recorded nor
                    // handled; with it, List.add returns true, so the key counts as handled.
                    return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keys.add(key);
                }
            };
        }
    }

    /**
     * OPEN may be opened by any player; MANAGERS is refused to non-managers.
     */
    static final Mode OPEN = new Mode("open", true), MANAGERS = new Mode("managers", false);

    @BeforeAll
    static void start(@TempDir Path dir) {
        // The world is placed in JUnit's temporary directory before the game starts.
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
        console = new Console(game);
        // Both modes are registered before any test calls open, since open looks a mode up by its
        // id.
        DrydockModes.register(OPEN);
        DrydockModes.register(MANAGERS);
        boat = console.vessel("boat", 2, 64, 2, 3, 2, 4, "oak_planks").getUniqueId();
        // The cast expects the look to hit a block; the position found is the block every open
        // call targets.
        block = ((BlockHitResult) console.look(3, 65, 3)).getBlockPos();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void modeOpensInTheManagerForManagersAndInItsOwnScreenForOthers() {
        permission(4);
        assertTrue(DrydockModes.open(OPEN.id(), block));
        // The screen only appears after ticks, so the check waits five of them.
        game.tick(5);
        assertInstanceOf(ManagerScreen.class, game.minecraft.screen);
        assertTrue(hosts.getLast().inManager());
        // The manager is handed the group whose anchor is the vessel built in start.
        assertEquals(boat, groups.getLast().anchor());

        game.minecraft.setScreen(null);
        permission(0);
        // At op level 0 the same open must still succeed, but only because OPEN allows
        // non-managers.
        assertTrue(DrydockModes.open(OPEN.id(), block));
        game.tick(5);
        assertEquals("ModeScreen", game.minecraft.screen.getClass().getSimpleName());
        // A second host proves the mode itself was opened again for the non-manager screen.
        assertEquals(2, hosts.size(), "the mode did not open in its own screen");
        assertTrue(hosts.getLast().restricted() && !hosts.getLast().inManager());
        assertEquals(List.of(boat), groups.getLast().subLevels());
        console.run("key ctrl+Z");
        // keys holds only Z because no earlier key was pressed with Control.
        assertEquals(List.of(GLFW.GLFW_KEY_Z), keys, "Ctrl+Z did not reach the mode");
        game.minecraft.setScreen(null);
    }

    @Test
    void modeForManagersOnlyAndUnknownIdsOpenNothing() {
        game.minecraft.setScreen(null);
        permission(0);
        // Earlier messages are drained so the refusal is the first one read below.
        game.localPlayer.drainMessages();
        assertFalse(DrydockModes.open(MANAGERS.id(), block));
        assertNull(game.minecraft.screen);
        assertEquals(Component.translatable("message.sable_drydock.mode_no_permission").getString(),
                game.localPlayer.drainMessages().getFirst().text().getString());
        // An id that was never registered also yields false.
        assertFalse(DrydockModes.open(ResourceLocation.fromNamespaceAndPath("probe", "none"), block));
    }

    static void permission(int level) {
        // Op level 4 makes the player a manager in these tests and level 0 takes that away; one
        // tick lets the change apply.
        game.server.getPlayerList().op(game.player.getGameProfile(), level);
        game.tick(1);
    }
}
