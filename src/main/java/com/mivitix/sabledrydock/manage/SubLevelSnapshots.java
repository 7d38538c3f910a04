package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.network.SnapshotPayload;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Builds the snapshot payload describing a set of selected sub-levels: their poses
 * relative to the first one, their blocks and block entities, and the welds,
 * joins and no-collision pairs between them.
 */
public final class SubLevelSnapshots {
    /** Blocks scanned across a whole request before models are dropped. */
    private static final int MAX_BLOCKS = 600_000;
    /** Cells a selection may span before its models are dropped without scanning. */
    private static final long MAX_VOLUME = 8_000_000L;

    private SubLevelSnapshots() {}

    /**
     * Builds the payload for the given sub-levels. The first is the anchor. If the
     * selection spans more than {@link #MAX_VOLUME} cells or holds more than
     * {@link #MAX_BLOCKS} blocks, every body's models are dropped and the payload
     * is marked as omitted.
     */
    public static SnapshotPayload build(int token, List<ServerSubLevel> bodies) {
        // The list must not be empty. The anchor's pose is the frame for every other body, so the
        // anchor itself ends at position zero with identity orientation.
        final ServerSubLevel anchor = bodies.getFirst();
        final Pose3dc anchorPose = anchor.logicalPose();
        // For a unit quaternion the conjugate is its inverse. Applying it turns world-space
        // offsets and rotations into the anchor's frame.
        final Quaterniond toAnchor = new Quaterniond(anchorPose.orientation()).conjugate();
        final Vector3d anchorPosition = new Vector3d(anchorPose.position());

        long total = 0;
        for (final ServerSubLevel body : bodies) {
            final BoundingBox3ic plot = body.getPlot().getBoundingBox();
            total += volume(plot);
        }
        // The whole selection is sized before any block is read. For example, two 200x200x200
        // plots make 16,000,000 cells, which is over 8,000,000, so nothing is scanned.
        final boolean scan = total <= MAX_VOLUME;

        List<SnapshotPayload.Body> out = new ArrayList<>();
        int blocks = 0;
        boolean omitted = !scan;
        for (final ServerSubLevel body : bodies) {
            final BoundingBox3ic plot = body.getPlot().getBoundingBox();
            final Pose3dc pose = body.logicalPose();

            // Position and orientation are expressed in the anchor's space; the pivot
            // is relative to the plot's minimum corner.
            final Vector3d pivot = new Vector3d(pose.rotationPoint())
                    .sub(plot.minX(), plot.minY(), plot.minZ());
            // The world offset from the anchor is rotated into the anchor's frame. Scale is not
            // applied here.
            final Vector3d position =
                    toAnchor.transform(new Vector3d(pose.position()).sub(anchorPosition));
            // Anchor-inverse times the body's orientation gives the body's rotation relative to
            // the anchor.
            final Quaterniond orientation = new Quaterniond(toAnchor).mul(pose.orientation());
            final Vector3d scale = new Vector3d(pose.scale());

            final IntArrayList states = new IntArrayList();
            final LongArrayList positions = new LongArrayList();
            final IntArrayList indices = new IntArrayList();
            final LongArrayList entities = new LongArrayList();
            final List<CompoundTag> entityTags = new ArrayList<>();
            // Once the block limit trips, later bodies skip the scan entirely.
            if (scan && !omitted) {
                final Object2IntOpenHashMap<BlockState> palette = new Object2IntOpenHashMap<>();
                // -1 marks a state not yet in this body's palette. Palette indices are per body
                // and point into this body's states array.
                palette.defaultReturnValue(-1);
                final ServerLevel level = body.getLevel();
                final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // The block limit is tested after each full x slice. The count can pass MAX_BLOCKS
                // by up to one slice before scanning stops.
                for (int x = plot.minX(); x <= plot.maxX() && !omitted; x++) {
                    for (int y = plot.minY(); y <= plot.maxY(); y++) {
                        for (int z = plot.minZ(); z <= plot.maxZ(); z++) {
                            final BlockState state = level.getBlockState(pos.set(x, y, z));
                            if (state.isAir()) continue;
                            int index = palette.getInt(state);
                            if (index < 0) {
                                index = states.size();
                                states.add(Block.getId(state));
                                palette.put(state, index);
                            }
                            // Positions are relative to the plot's minimum corner, the same base
                            // as the pivot and the weld anchors.
                            final long packed = SnapshotPayload.pack(
                                    x - plot.minX(), y - plot.minY(), z - plot.minZ());
                            positions.add(packed);
                            indices.add(index);
                            blocks++;

                            // Blocks with a block entity also carry its saved data.
                            if (state.hasBlockEntity()) {
                                final CompoundTag tag = blockEntityTag(level, pos);
                                // A block whose entity is missing or fails to save is still sent,
                                // just without entity data.
                                if (tag != null) {
                                    entities.add(packed);
                                    entityTags.add(tag);
                                }
                            }
                        }
                    }
                    // blocks counts across every body in the request, not per body.
                    if (blocks > MAX_BLOCKS) omitted = true;
                }
            }

            out.add(new SnapshotPayload.Body(
                    body.getUniqueId(),
                    SubLevelScale.describe(body),
                    new BlockPos(plot.minX(), plot.minY(), plot.minZ()),
                    Math.max(0, plot.maxX() - plot.minX() + 1),
                    Math.max(0, plot.maxY() - plot.minY() + 1),
                    Math.max(0, plot.maxZ() - plot.minZ() + 1),
                    pivot, position, orientation, scale,
                    states.toIntArray(), positions.toLongArray(), indices.toIntArray(),
                    entities.toLongArray(), entityTags));
        }
        // Over a limit, no body keeps its models; only bounds and poses are sent.
        if (omitted) {
            // Bodies scanned before the limit tripped are stripped too, so models are sent for
            // every body or for none.
            List<SnapshotPayload.Body> bare = new ArrayList<>();
            for (final SnapshotPayload.Body body : out) {
                bare.add(new SnapshotPayload.Body(body.id(), body.name(), body.origin(),
                        body.sizeX(), body.sizeY(), body.sizeZ(), body.pivot(), body.position(),
                        body.orientation(), body.scale(), new int[0], new long[0], new int[0],
                        new long[0], List.of()));
            }
            out = bare;
        }
        // Welds, no-collision pairs and joins are sent even when models are omitted.
        return new SnapshotPayload(token, out, welds(bodies), noCollision(bodies), joined(bodies), omitted);
    }

    /**
     * Pairs of selected bodies held together, either by a block chain from
     * {@link SubLevelGroups#blockChain} or by a synaxis joint. Each pair appears once.
     */
    private static List<SnapshotPayload.Pair> joined(List<ServerSubLevel> bodies) {
        final Set<UUID> ids = new HashSet<>();
        for (final ServerSubLevel body : bodies) {
            ids.add(body.getUniqueId());
        }
        final Set<List<UUID>> seen = new HashSet<>();
        final List<SnapshotPayload.Pair> pairs = new ArrayList<>();
        for (final ServerSubLevel body : bodies) {
            final UUID id = body.getUniqueId();
            for (final SubLevel connected : SubLevelGroups.blockChain(body)) {
                final UUID other = connected.getUniqueId();
                if (!ids.contains(other) || other.equals(id)) continue;
                // Sorted, so each pair appears once whichever way round its two ends get visited
                if (seen.add(id.compareTo(other) < 0 ? List.of(id, other) : List.of(other, id))) {
                    // The pair keeps the order it was visited in; only the dedup key is sorted.
                    pairs.add(new SnapshotPayload.Pair(id, other));
                }
            }
        }
        // Joints share the seen set with block chains, so a pair already found through a block
        // chain is not added again.
        for (final SynaxisWelds.Joined joint : SynaxisWelds.joined(bodies.getFirst().getLevel(), bodies)) {
            final UUID a = joint.a();
            final UUID b = joint.b();
            if (!ids.contains(b)) continue;
            if (seen.add(a.compareTo(b) < 0 ? List.of(a, b) : List.of(b, a))) {
                pairs.add(new SnapshotPayload.Pair(a, b));
            }
        }
        return pairs;
    }

    /**
     * The no-collision pairs recorded in {@link DrydockWorldData} whose two ends are
     * both in the selection.
     */
    private static List<SnapshotPayload.Pair> noCollision(List<ServerSubLevel> bodies) {
        final Set<UUID> ids = new HashSet<>();
        for (final ServerSubLevel body : bodies) {
            ids.add(body.getUniqueId());
        }
        final List<SnapshotPayload.Pair> pairs = new ArrayList<>();
        final DrydockWorldData data = DrydockWorldData.get(bodies.getFirst().getLevel());
        for (final List<UUID> pair : data.noCollisionPairs()) {
            if (ids.contains(pair.get(0)) && ids.contains(pair.get(1))) {
                pairs.add(new SnapshotPayload.Pair(pair.get(0), pair.get(1)));
            }
        }
        return pairs;
    }

    /**
     * The synaxis welds running between the selected bodies, with their anchor points
     * re-based to each body's own plot corner.
     */
    private static List<SnapshotPayload.Weld> welds(List<ServerSubLevel> bodies) {
        // Each selected body's plot bounds; welds with an end outside the selection are skipped.
        final Map<UUID, BoundingBox3ic> boundsOf = new HashMap<>();
        for (final ServerSubLevel body : bodies) {
            boundsOf.put(body.getUniqueId(), body.getPlot().getBoundingBox());
        }

        final List<SnapshotPayload.Weld> welds = new ArrayList<>();
        for (final SynaxisWelds.Link link : SynaxisWelds.links(bodies.getFirst().getLevel())) {
            final BoundingBox3ic a = boundsOf.get(link.a());
            final BoundingBox3ic b = boundsOf.get(link.b());
            if (a == null || b == null) continue;
            welds.add(new SnapshotPayload.Weld(
                    link.a(), link.b(),
                    new Vector3d(link.anchorA()).sub(a.minX(), a.minY(), a.minZ()),
                    new Vector3d(link.anchorB()).sub(b.minX(), b.minY(), b.minZ()),
                    link.joint(),
                    new Vector3d(link.axisA())));
        }
        return welds;
    }


    /**
     * The saved form of the block entity sitting at {@code pos}, or null when there
     * is none or it could not be saved.
     */
    @Nullable
    private static CompoundTag blockEntityTag(ServerLevel level, BlockPos pos) {
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        try {
            return blockEntity.saveWithFullMetadata(level.registryAccess());
        } catch (RuntimeException e) {
            SableDrydock.LOGGER.warn(
                    "[sable_drydock] Could not save block entity {} at {} for a preview",
                    blockEntity.getType(), pos, e);
            return null;
        }
    }

    private static long volume(BoundingBox3ic plot) {
        // Casting the first factor makes the product long. A 2000-wide cube is 8,000,000,000
        // cells, past the int range.
        return (long) Math.max(0, plot.maxX() - plot.minX() + 1)
                * Math.max(0, plot.maxY() - plot.minY() + 1)
                * Math.max(0, plot.maxZ() - plot.minZ() + 1);
    }
}
