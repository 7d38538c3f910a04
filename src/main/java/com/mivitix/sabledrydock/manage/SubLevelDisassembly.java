package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Turns a sub-level back into world blocks: each block of its plot goes to the world cell it
 * covers, the plot is emptied and the sub-level removed.
 */
public final class SubLevelDisassembly {

    /** How far, in radians, a vessel may lean off the nearest upright quarter turn (3 degrees). */
    private static final double TILT_TOLERANCE = Math.toRadians(3.0);

    private SubLevelDisassembly() {
    }

    /** One block to move: its plot state and block entity data, and where it lands. */
    private record Move(BlockPos from, BlockPos to, BlockState state, @Nullable CompoundTag entity) {
    }

    /**
     * Disassembles the vessel. Blocks snap to the nearest quarter turn about the vertical; a vessel
     * leaning further than a few degrees is refused unless {@code force}. Refused too when a world
     * cell it would fill is taken; then nothing changes.
     */
    public static SubLevelManager.Result disassemble(ServerPlayer player, ServerSubLevel subLevel, boolean force) {
        final ServerLevel level = subLevel.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return SubLevelManager.Result.fail("message.sable_drydock.no_container");
        }
        final Pose3dc pose = subLevel.logicalPose();
        final int turns = nearestTurns(pose.orientation());
        final Quaterniond upright = new Quaterniond().rotateY(-turns * Math.PI / 2.0);
        if (!force && angle(pose.orientation(), upright) > TILT_TOLERANCE) {
            return SubLevelManager.Result.fail("message.sable_drydock.disassemble_tilted", SubLevelScale.describe(subLevel));
        }
        final Rotation rotation = Rotation.values()[turns];

        // Everything is read and checked before the first block changes.
        final Map<BlockPos, Move> moves = new LinkedHashMap<>();
        final BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
        for (int x = plot.minX(); x <= plot.maxX(); x++) {
            for (int y = plot.minY(); y <= plot.maxY(); y++) {
                for (int z = plot.minZ(); z <= plot.maxZ(); z++) {
                    final BlockPos from = new BlockPos(x, y, z);
                    final BlockState state = level.getBlockState(from);
                    if (state.isAir()) {
                        continue;
                    }
                    // The block's centre is carried through the pose, so rounding picks the cell
                    // it mostly covers.
                    final Vector3d centre = upright.transform(new Vector3d(x + 0.5, y + 0.5, z + 0.5)
                            .sub(pose.rotationPoint())).add(pose.position());
                    final BlockPos to = BlockPos.containing(centre.x, centre.y, centre.z);
                    if (level.isOutsideBuildHeight(to.getY()) || !level.getBlockState(to).isAir()
                            || moves.containsKey(to)) {
                        return SubLevelManager.Result.fail("message.sable_drydock.disassemble_blocked",
                                SubLevelScale.describe(subLevel), to.toShortString());
                    }
                    final BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(from) : null;
                    moves.put(to, new Move(from, to, state.rotate(rotation),
                            blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess())));
                }
            }
        }

        final String name = SubLevelScale.describe(subLevel);
        SynaxisWelds.clear(level, subLevel);
        for (final Move move : moves.values()) {
            level.setBlock(move.to(), move.state(), Block.UPDATE_ALL);
            if (move.entity() != null) {
                final BlockEntity restored = BlockEntity.loadStatic(move.to(), move.state(), move.entity(),
                        level.registryAccess());
                if (restored != null) {
                    level.setBlockEntity(restored);
                }
            }
        }
        // The plot is emptied without neighbour updates: it is about to go with the sub-level.
        for (final Move move : moves.values()) {
            level.setBlock(move.from(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        SableDrydock.LOGGER.info("[sable_drydock] Sub-level {} ({}) disassembled into {} blocks by {}",
                name, subLevel.getUniqueId(), moves.size(), player.getGameProfile().getName());
        return SubLevelManager.Result.ok("message.sable_drydock.disassembled", name, moves.size());
    }

    /** The number of clockwise quarter turns (0 to 3) about the vertical nearest to {@code q}. */
    private static int nearestTurns(final Quaterniondc q) {
        int best = 0;
        double bestAngle = Double.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            final double angle = angle(q, new Quaterniond().rotateY(-k * Math.PI / 2.0));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = k;
            }
        }
        return best;
    }

    /** The rotation angle between two orientations, in radians. */
    private static double angle(final Quaterniondc a, final Quaterniondc b) {
        // q and -q are the same turn, hence the absolute dot product.
        final double dot = Math.abs(a.x() * b.x() + a.y() * b.y() + a.z() * b.z() + a.w() * b.w());
        return 2.0 * Math.acos(Math.min(1.0, dot));
    }
}
