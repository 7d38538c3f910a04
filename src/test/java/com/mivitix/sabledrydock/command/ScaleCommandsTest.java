/*
 * Exercises the drydock command tree end to end with the synaxis property set: each test builds
 * small stone vessels through the console helper, runs commands through the server's command
 * manager, and checks both the chat lines the source was sent and the resulting world state. All
 * tests share one overworld container handle, found once before any test runs. The per-test reset
 * empties that container and returns the player to the spawn, so sub-level counts and
 * nearest-first orders only ever see the current test's vessels.
 */
package com.mivitix.sabledrydock.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mojang.brigadier.suggestion.Suggestion;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import host.GameTest;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The /drydock commands, run through the registered command tree with Synaxis switched on. */
class ScaleCommandsTest extends GameTest {

    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "synaxis");

    static ServerSubLevelContainer container;

    @BeforeAll
    static void findContainer() {
        container = SubLevelContainer.getContainer(game.overworld);
    }

    // Each test starts from an empty world with the player back at the spawn.
    @BeforeEach
    void reset() {
        // Removes every sub-level an earlier test left behind, so headers such as "2 sub-level(s)"
        // count only this test's vessels.
        container.getAllSubLevels().forEach(sub -> container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED));
        // With no relative flags and zero yaw and pitch, the player stands at (0.5, 64, 0.5)
        // facing +Z, the point that distances and "in front of the player" are measured from.
        game.player.teleportTo(game.overworld, 0.5, 64, 0.5, Set.of(), 0, 0);
        game.tick(1);
    }

    /**
     * A 2×1×2 stone vessel at height 64 holds four blocks, which is why the disassembly messages
     * report "into 4 blocks".
     */
    private static ServerSubLevel vessel(String name, double x, double z) {
        return console.vessel(name, x, 64, z, 2, 1, 2, "stone");
    }

    // Runs the command as the source would type it, lets a tick pass, and returns what the source was told.
    private static List<CommandSourceStack.Sent> run(CommandSourceStack source, String command) {
        game.commands.performPrefixedCommand(source, command);
        game.tick(1);
        return source.sent();
    }

    /**
     * Takes the permission level the server currently grants the player's profile, so the op
     * change in the permission test takes effect on the next call.
     */
    private static List<CommandSourceStack.Sent> run(String command) {
        return run(CommandSourceStack.forPlayer(game.player,
                game.server.getProfilePermissions(game.player.getGameProfile()), (m, f) -> { }), command);
    }

    /**
     * Gives one line per message, prefixing "[failed] " to failures; tests compare the whole
     * string, so any extra message breaks the match.
     */
    private static String text(String command) {
        return String.join("\n", run(command).stream()
                .map(sent -> (sent.failure() ? "[failed] " : "") + sent.message().getString()).toList());
    }

    @Test
    void listIsNearestFirstAndEachLineFillsInAnAxesCommand() {
        // The far vessel is made first yet listed second, which shows the list is ordered by
        // distance from the player rather than by creation.
        ServerSubLevel far = vessel("far_one", 30, 0);
        vessel("near_one", 4, 0);
        List<CommandSourceStack.Sent> list = run("/drydock list");
        assertEquals("2 sub-level(s):", list.get(0).message().getString());
        assertTrue(list.get(1).message().getString().startsWith("• near_one  ×1  "), list.get(1).message().getString());
        assertTrue(list.get(2).message().getString().startsWith("• far_one"));
        // Each list line carries a click event that fills in an axes command for that vessel's
        // unique id.
        assertEquals("/drydock axes 1 1 1 " + far.getUniqueId(),
                list.get(2).message().getStyle().getClickEvent().getValue());
        // Without an argument, get falls back to the viewed sub-level, and after the reset the
        // player is looking at none.
        assertEquals("[failed] You are not looking at a sub-level", text("/drydock get"));
        assertEquals("far_one: scale ×1", text("/drydock get far_one"));
    }

    @Test
    void subLevelIsNamedByIdOrUniqueNameAndCompletedNearestFirst() throws Exception {
        ServerSubLevel near = vessel("Twin", 4, 0);
        vessel("twin", 20, 0);
        ServerSubLevel solo = vessel("Solo", 10, 0);
        // Names match regardless of case: "SOLO" finds the vessel named "Solo".
        assertEquals("Solo: scale ×1", text("/drydock get SOLO"));
        assertEquals("Twin: scale ×1", text("/drydock get " + near.getUniqueId()));
        // "twin" matches both "Twin" and "twin", so the name is refused as ambiguous and the user
        // is told to give the id.
        assertEquals("[failed] Several sub-levels are named \"twin\"; use the id", text("/drydock get twin"));
        assertEquals("[failed] No sub-level found for \"nothing\"", text("/drydock get nothing"));
        // A well-formed id that matches no sub-level gets the same not-found message as an unknown
        // name.
        String unknown = "00000000-0000-0000-0000-000000000001";
        assertEquals("[failed] No sub-level found for \"" + unknown + "\"", text("/drydock get " + unknown));

        CommandSourceStack source = CommandSourceStack.forPlayer(game.player, 4, null);
        List<Suggestion> all = game.dispatcher().getCompletionSuggestions(game.dispatcher().parse("drydock get ", source)).get().getList();
        // Suggestions are ids ordered by distance: near at x 4 comes before solo at x 10, and the
        // vessel at x 20 only follows them.
        assertEquals(List.of(near.getUniqueId().toString(), solo.getUniqueId().toString()),
                all.stream().map(s -> s.getText()).toList().subList(0, 2));
        // The tooltip shows the name, the scale and a whole-metre distance.
        assertTrue(all.get(0).getTooltip().getString().matches("Twin  ×1  \\d+m"), all.get(0).getTooltip().getString());
        List<Suggestion> typed = game.dispatcher().getCompletionSuggestions(game.dispatcher().parse("drydock get so", source)).get().getList();
        // Typing "so" keeps only Solo, so completion filters on the name even though the suggested
        // text is the id.
        assertEquals(List.of(solo.getUniqueId().toString()), typed.stream().map(s -> s.getText()).toList());
    }

    @Test
    void groupDimsUnloadedMembersAndDeleteGroupSkipsGuardedOnesAfterClearingWelds() {
        ServerSubLevel hull = vessel("hull", 4, 0);
        ServerSubLevel mast = vessel("mast", 4, 3);
        ServerSubLevel sail = vessel("sail", 7, 0);
        ServerSubLevel boom = vessel("boom", 7, 3);
        for (ServerSubLevel part : List.of(mast, sail, boom)) {
            // Each weld from hull to another part is expected to return null.
            assertNull(SynaxisWelds.weld(game.overworld, hull, part));
        }
        // Unloading boom keeps it in hull's group, but it is listed only by its id.
        container.unloadSubLevel(boom);
        List<CommandSourceStack.Sent> group = run("/drydock group hull");
        assertEquals("Group of hull: 4 sub-level(s)", group.get(0).message().getString());
        CommandSourceStack.Sent dimmed = group.stream()
                .filter(sent -> sent.message().getString().equals("• " + boom.getUniqueId())).findFirst().orElseThrow();
        // An unloaded member's line is dimmed to dark gray.
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.DARK_GRAY), dimmed.message().getStyle().getColor());

        run("/drydock guard sail");
        // Of the four members, hull and mast are deleted (2), guarded sail is skipped (1) and
        // unloaded boom is skipped (1).
        assertEquals("Deleted 2 sub-level(s) 1 guarded skipped 1 not loaded skipped", text("/drydock delete_group hull"));
        assertTrue(hull.isRemoved() && mast.isRemoved() && !sail.isRemoved());
        // Sail survives the delete, yet no weld link touches it any more, so welds are cleared
        // before guarded members are skipped.
        assertTrue(SynaxisWelds.links(game.overworld).stream().noneMatch(link -> link.touches(sail.getUniqueId())));
    }

    @Test
    void deleteAndGuard() {
        ServerSubLevel raft = vessel("raft", 4, 0);
        assertEquals("Guarded raft", text("/drydock guard raft"));
        // With every target guarded, nothing is deleted and the reply is reported as a failure.
        assertEquals("[failed] Deleted 0 sub-level(s) 1 guarded skipped", text("/drydock delete raft"));
        assertEquals("Unguarded raft", text("/drydock unguard raft"));
        assertEquals("Deleted 1 sub-level(s)", text("/drydock delete raft"));
        assertTrue(raft.isRemoved());
    }

    @Test
    void freezePinsToTheWorldAndBringMovesTheUnfrozenGroupInFrontOfThePlayer() {
        ServerSubLevel barge = vessel("barge", 30, 10);
        ServerSubLevel tug = vessel("tug", 33, 10);
        assertNull(SynaxisWelds.weld(game.overworld, barge, tug));
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        // Records tug's position before the freeze, to compare with the pin's anchor point.
        Vector3d at = new Vector3d(tug.logicalPose().position());

        assertEquals("Frozen tug", text("/drydock freeze tug"));
        // Freezing adds a fixed constraint whose first body is null; its point A equals tug's
        // position at freeze time.
        PhysicsConstraintHandle pin = pipeline.getConstraints(tug).stream()
                .filter(handle -> handle.bodyA() == null).findFirst().orElseThrow();
        assertEquals(at, ((FixedConstraintConfiguration) pin.configuration()).pointA());
        // Bringing barge is refused because its welded group contains the frozen tug, and the
        // message names tug.
        assertEquals("[failed] tug is frozen and cannot be moved", text("/drydock bring barge"));
        assertEquals("Unfrozen tug", text("/drydock unfreeze tug"));
        // Unfreezing invalidates the pin's handle.
        assertFalse(pin.isValid());

        // Gives barge some motion so the bring can be seen to zero its linear velocity.
        pipeline.setVelocity(barge, new Vector3d(1, 0, 0), new Vector3d(0, 1, 0));
        // The tug-to-barge offset before the bring must match afterwards exactly, so the group
        // moves as one rigid piece.
        Vector3d apart = new Vector3d(tug.logicalPose().position()).sub(barge.logicalPose().position());
        assertEquals("Brought 2 sub-level(s) to you", text("/drydock bring barge"));
        assertEquals(64.0, barge.boundingBox().minY(), 1e-9);
        // The barge lands on y 64 with z strictly between 1 and 10, in front of a player at z 0.5
        // who faces +Z.
        assertTrue(barge.boundingBox().minZ() > 1 && barge.boundingBox().maxZ() < 10, barge.boundingBox().toString());
        assertEquals(apart, new Vector3d(tug.logicalPose().position()).sub(barge.logicalPose().position()));
        assertEquals(new Vector3d(), barge.getLinearVelocity());
    }

    @Test
    void tpAndPlotMoveThePlayerAndBringIsRefusedFromAnotherDimension() throws Exception {
        ServerSubLevel ship = vessel("ship", 40, 40);
        assertEquals("Teleported to ship", text("/drydock tp ship"));
        // The tp puts the player at (41, 65.5, 41) for a vessel built at x 40, z 40.
        assertEquals(new Vec3(41, 65.5, 41), game.player.position());
        BlockPos plot = ship.getPlot().getCenterBlock();
        assertEquals("Teleported to the plot at " + plot.toShortString(), text("/drydock plot " + ship.getUniqueId()));
        // The plot command puts the player at the centre of the plot's centre block.
        assertEquals(Vec3.atCenterOf(plot), game.player.position());

        // From the nether the ship is not found; an overworld source finds it, but its player is elsewhere.
        ServerLevel nether = game.server.createLevel(Level.NETHER);
        game.player.teleportTo(nether, 0.5, 64, 0.5, Set.of(), 0, 0);
        // The player's own source now searches the nether, where ship does not exist.
        assertEquals("[failed] No sub-level found for \"ship\"", text("/drydock bring ship"));
        CommandSourceStack inOverworld = new CommandSourceStack(game.player, game.overworld, game.player.position(), 4, "Dev", (m, f) -> { });
        // This source is set in the overworld, so ship is found, but its player entity is in the
        // nether and the bring is refused.
        assertEquals("You are in another dimension", run(inOverworld, "drydock bring ship").getFirst().message().getString());
    }

    @Test
    void disassemblePutsTheBlocksBackUnlessGuardedScaledOrTilted() {
        ServerSubLevel block = vessel("block", 10, 10);
        ServerSubLevel tilted = vessel("tilted", 20, 10);
        ServerSubLevel big = vessel("big", 30, 30);
        run("/drydock guard block");
        assertEquals("[failed] block is guarded", text("/drydock disassemble block"));
        run("/drydock unguard block");
        assertEquals("Disassembled block into 4 blocks", text("/drydock disassemble block"));
        assertTrue(block.isRemoved());
        // Stone at (11, 64, 11) lies inside the footprint of the vessel built at x 10, z 10,
        // showing the blocks went back into the world.
        assertEquals(Blocks.STONE, game.overworld.getBlockState(new BlockPos(11, 64, 11)).getBlock());

        run("/drydock set 2 big");
        // Twenty ticks pass after the scale command before disassembly is tried.
        game.tick(20);
        assertEquals("[failed] Cannot disassemble big while it is scaled", text("/drydock disassemble big"));

        // Rotates tilted 0.3 radians about X while keeping its position, which plain disassemble
        // refuses.
        container.physicsSystem().getPipeline().teleport(tilted, tilted.logicalPose().position(), new Quaterniond().rotateX(0.3));
        assertEquals("[failed] tilted is tilted; use Disassemble anyway to straighten it", text("/drydock disassemble tilted"));
        assertEquals("Disassembled tilted into 4 blocks", text("/drydock disassemble_anyway tilted"));
        // disassemble_anyway straightens the vessel and places its blocks starting at its build
        // corner.
        assertEquals(Blocks.STONE, game.overworld.getBlockState(new BlockPos(20, 64, 10)).getBlock());
    }

    @Test
    void renameActsOnTheViewedVesselTrimmedAndCut() {
        ServerSubLevel boat = vessel("boat", 2, 2);
        // rename acts only on the viewed vessel, and the player is looking at none yet.
        assertEquals("[failed] You are not looking at a sub-level", text("/drydock rename x"));
        console.look(3, 64.5, 3);
        // Leading and trailing spaces are trimmed while the inner space is kept.
        assertEquals("Renamed to Sea Cow", text("/drydock rename   Sea Cow  "));
        assertEquals("Sea Cow", boat.getName());
        run("/drydock rename " + "n".repeat(70));
        // A 70-character name is cut to 64 characters.
        assertEquals(64, boat.getName().length());
        assertEquals("Name cleared", text("/drydock rename"));
        // rename with no name clears it, leaving getName() null.
        assertNull(boat.getName());
    }

    @Test
    void aPlayerBelowThePermissionLevelCannotRunIt() {
        vessel("raft", 4, 0);
        // At op level 1 the command's requirement fails, so the tree reports the command as
        // unknown rather than refusing it.
        game.server.getPlayerList().op(game.player.getGameProfile(), 1);
        try {
            assertTrue(text("/drydock list").startsWith("[failed] Unknown or incomplete command"));
        } finally {
            // Restoring level 4 in finally keeps later tests runnable even if the assertion above
            // fails.
            game.server.getPlayerList().op(game.player.getGameProfile(), 4);
        }
        assertTrue(text("/drydock list").startsWith("1 sub-level(s):"));
    }
}
