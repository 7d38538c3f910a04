/*
 * Drives SubLevelManager.assemble directly as the player: a guest is placed at an offset from the
 * frame, and the checked refusals are frozen members, a partial welded group, a level in another
 * dimension, and a staged file that is no schematic. Every move goes through one helper that sets
 * each vessel 3 blocks above the frame with identity rotation. Refusals are checked by comparing
 * translated message text. A last test round-trips an AssemblePayload whose lists exceed the
 * decoder's caps and checks that the fields after them still read back.
 */
package com.mivitix.sabledrydock.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.network.AssemblePayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.GameTest;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The server side of the assembly dock: guests placed relative to the frame, and the assemblies it refuses. */
class DockAssembleTest extends GameTest {

    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "synaxis");

    /** Assembles with each moved vessel set 3 blocks above the frame, no weld, as the player. */
    private static SubLevelManager.Result assemble(ServerLevel level, ServerSubLevel frame, List<ServerSubLevel> moved, List<SubLevelManager.Staged> staged) {
        List<AssemblePayload.Placement> placements = moved.stream()
                .map(s -> new AssemblePayload.Placement(s.getUniqueId(), new Vector3d(0, 3, 0), new Quaterniond())).toList();
        return SubLevelManager.assemble(game.player, level, frame, placements, staged, new Vector3d(), new Vector3d(),
                null, List.of(), "test");
    }

    private static void assertMessage(String key, SubLevelManager.Result result, Object... args) {
        // Comparing resolved strings means both the translation key and its arguments must match.
        assertEquals(Component.translatable(key, args).getString(), result.message().getString());
    }

    @Test
    void aGuestIsPlacedRelativeToTheFrame() {
        ServerSubLevel frame = console.vessel("frame", 2, 64, 2, 2, 1, 2, "stone");
        ServerSubLevel guest = console.vessel("guest", 8, 64, 2, 1, 1, 1, "stone");
        game.tick(1);
        SubLevelManager.Result result = assemble(game.overworld, frame, List.of(guest), List.of());
        assertTrue(result.success(), result.message()::getString);
        // The guest ends within 1e-9 of the frame's position plus (0, 3, 0), the offset the helper
        // passes.
        assertTrue(new Vector3d(frame.logicalPose().position()).add(0, 3, 0).distance(guest.logicalPose().position()) < 1e-9);
    }

    @Test
    void refusedForFrozenMembersAnUnfinishedGroupAnotherDimensionAndAFileThatIsNoSchematic() throws Exception {
        ServerSubLevel frame = console.vessel("base", 2, 64, 20, 2, 1, 2, "stone");
        ServerSubLevel ice = console.vessel("ice", 8, 64, 20, 1, 1, 1, "stone");
        ServerSubLevel hull = console.vessel("hull", 12, 64, 20, 1, 1, 1, "stone");
        ServerSubLevel mast = console.vessel("mast", 14, 64, 20, 1, 1, 1, "stone");
        game.tick(1);
        // The freeze goes through the command, the same path players use.
        game.command("/drydock freeze ice");
        assertMessage("message.sable_drydock.move_frozen",
                assemble(game.overworld, frame, List.of(ice), List.of()), "ice");
        // Moving the hull alone would tear it from the mast welded to it.
        assertNull(SynaxisWelds.weld(game.overworld, hull, mast));
        assertMessage("message.sable_drydock.move_whole_group",
                assemble(game.overworld, frame, List.of(hull), List.of()), "hull");
        ServerLevel nether = game.server.createLevel(Level.NETHER);
        SubLevelContainer.getContainer(nether);
        // Assembling in a nether level is refused as another dimension even with no frame and
        // nothing to move.
        assertMessage("message.sable_drydock.other_dimension",
                assemble(nether, null, List.of(), List.of()));
        // Records the sub-level count so the refused placement can be shown to add nothing.
        int count = SubLevelContainer.getContainer(game.overworld).getAllSubLevels().size();
        // An empty compound is no schematic: nothing is placed.
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        NbtIo.writeCompressed(new CompoundTag(), nbt);
        List<SubLevelManager.Staged> junk = List.of(new SubLevelManager.Staged(nbt.toByteArray(),
                List.of(new AssemblePayload.StagedBody(UUID.randomUUID(), 0, new Vector3d(), new Quaterniond()))));
        assertMessage("message.sable_drydock.dock_place_failed",
                assemble(game.overworld, frame, List.of(), junk), "Not a schematic");
        assertEquals(count, SubLevelContainer.getContainer(game.overworld).getAllSubLevels().size());
    }

    @Test
    void aLayoutPastTheReadCapsIsSentCutSoTheFieldsAfterItReadBack() {
        // Each count is one past its cap: 65 bodies, 17 files and 129 placements.
        List<AssemblePayload.StagedBody> bodies = Collections.nCopies(65, new AssemblePayload.StagedBody(UUID.randomUUID(), 0, new Vector3d(), new Quaterniond()));
        List<AssemblePayload.StagedFile> files = new ArrayList<>(Collections.nCopies(16, new AssemblePayload.StagedFile(2, List.of())));
        // The oversized body list goes in the first file, so it survives the 16-file cut while its
        // own bodies are cut to 64.
        files.addFirst(new AssemblePayload.StagedFile(1, bodies));
        AssemblePayload sent = new AssemblePayload(Level.OVERWORLD.location(), null,
                Collections.nCopies(129, new AssemblePayload.Placement(UUID.randomUUID(), new Vector3d(), new Quaterniond())),
                files, new Vector3d(1, 2, 3), new Vector3d(4, 5, 6), null, List.of(new AssemblePayload.Released(UUID.randomUUID(), UUID.randomUUID())));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        AssemblePayload.STREAM_CODEC.encode(buf, sent);
        AssemblePayload read = AssemblePayload.STREAM_CODEC.decode(buf);
        // The decoded sizes are 128, 16 and 64, one below each count sent.
        assertEquals(List.of(128, 16, 64), List.of(read.placements().size(), read.files().size(), read.files().getFirst().bodies().size()));
        // Bounds and released entries come after the cut lists, so matching them shows every list
        // was read exactly as written.
        assertEquals(List.of(sent.boundsMin(), sent.boundsMax(), sent.released()), List.of(read.boundsMin(), read.boundsMax(), read.released()));
        // No bytes are left, so the decoder consumed exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
    }
}
