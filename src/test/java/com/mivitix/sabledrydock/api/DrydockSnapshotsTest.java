/*
 * One game with two vessels: boat, under the block the player looks at, and far, placed well away
 * from it. The tests switch the op level between 4 and 0 and read server answers through answer,
 * which ticks twice and then requires the future to be done. The first test checks group requests
 * by block and by id for a manager, and for a non-manager grants only the nearby group. The second
 * opens DrydockPanelScreen with a probe tool and checks the panel host it receives.
 */
package com.mivitix.sabledrydock.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Console;
import host.Game;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Snapshots travel from the server (ViewerSnapshotRequestPayload), gated for non-managers; DrydockPanelScreen shows one beside a panel. */
class DrydockSnapshotsTest {

    static Game game;
    static Console console;
    static UUID boat, far;
    static BlockPos block;

    @BeforeAll
    static void start(@TempDir Path dir) {
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
        console = new Console(game);
        boat = console.vessel("boat", 2, 64, 2, 3, 2, 4, "oak_planks").getUniqueId();
        // Placed far from the player's spot by the boat, so the non-manager proximity rule refuses
        // its group.
        far = console.vessel("far", 200, 64, 200, 2, 1, 2, "stone").getUniqueId();
        block = ((BlockHitResult) console.look(3, 65, 3)).getBlockPos();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void groupSnapshotsComeFromTheServerAndAreGatedForNonManagers() {
        permission(4);
        assertTrue(DrydockPermissions.canUseManager(game.player));
        assertEquals(List.of(boat), answer(DrydockSnapshots.requestGroupAt(block)).subLevels());
        assertEquals(List.of(far), answer(DrydockSnapshots.requestGroupOf(far)).subLevels());

        permission(0);
        assertFalse(DrydockPermissions.canUseManager(game.player));
        assertTrue(DrydockPermissions.mayUseGroupAt(game.player, block), "a vessel near the player");
        // BlockPos.ZERO holds no vessel, so the gate refuses it even though a vessel stands near
        // the player.
        assertFalse(DrydockPermissions.mayUseGroupAt(game.player, BlockPos.ZERO), "no vessel there");
        game.tick(10);
        assertEquals(List.of(boat), answer(DrydockSnapshots.requestGroupAt(block)).subLevels());
        game.tick(10);
        // The refusal arrives as an empty scene, not as a failed future; join inside answer would
        // otherwise throw.
        assertTrue(answer(DrydockSnapshots.requestGroupOf(far)).isEmpty(), "a far group is refused to a non-manager");
    }

    @Test
    void panelScreenShowsTheGroupBesideTheToolPanel() {
        // A one-element array lets the anonymous tool store the host it was opened with.
        DrydockPanelHost[] opened = new DrydockPanelHost[1];
        DrydockTool tool = new DrydockTool() {
            public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("probe", "screen"); }
            public DrydockIcon icon() { return (g, x, y, argb) -> { }; }
            public Component name() { return Component.literal("Screen probe"); }
            public Availability availability(DrydockGroupView group) { return Availability.SHOWN; }
            public DrydockPanel openPanel(DrydockPanelHost host, DrydockGroupView group) {
                opened[0] = host;
                return new DrydockPanel() { };
            }
        };
        permission(4);
        DrydockPanelScreen screen = DrydockPanelScreen.open(Component.literal("Probe"), block, tool);
        game.tick(3);
        assertSame(screen, game.minecraft.screen);
        // The group stays null until the server's snapshot has arrived within the three ticks.
        assertNotNull(screen.group(), "the group did not arrive");
        assertEquals(boat, screen.group().anchor());
        // Outside the manager the host reports inManager false, unlike a mode or tool opened
        // inside it.
        assertFalse(opened[0].inManager());
        // A left edge past half the screen width places the panel in the right half, beside the
        // view.
        assertTrue(opened[0].x() > screen.width / 2, "the panel stands right of the view");
        game.minecraft.setScreen(null);
    }

    static DrydockScene answer(CompletableFuture<DrydockScene> request) {
        // Two ticks cover the request and its answer; checking isDone before join turns a missing
        // answer into a failure rather than a join that blocks.
        game.tick(2);
        assertTrue(request.isDone(), "no answer from the server");
        return request.join();
    }

    static void permission(int level) {
        game.server.getPlayerList().op(game.player.getGameProfile(), level);
        game.tick(1);
    }
}
