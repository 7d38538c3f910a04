/*
 * Carries a server-to-client snapshot through a hand-written write and read pair that must keep
 * one field order: token, blocks-omitted flag, bodies, welds, no-collision pairs, joined pairs.
 * Each body sends its block-state palette, then a count-prefixed run of packed block positions,
 * each paired with a palette index. A second count-prefixed run pairs entity longs with saved NBT
 * tags. The static pack and unpack helpers define the 21-bit-per-axis layout used for the packed
 * positions. A change to one side's order or types needs the same change on the other side.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Server → client: a sub-level group's bodies, welds and collision pairs for
 * the viewer (see {@link ViewerNetwork}).
 *
 * @param token         echoes the request
 * @param bodies        the group's physics bodies
 * @param welds         synaxis_welds constraints between the bodies
 * @param noCollision   pairs of bodies that do not collide
 * @param joined        pairs of bodies that are joined
 * @param blocksOmitted whether block data was left out
 */
public record SnapshotPayload(int token, List<Body> bodies, List<Weld> welds, List<Pair> noCollision,
                              List<Pair> joined, boolean blocksOmitted) implements CustomPacketPayload {

    public static final Type<SnapshotPayload> TYPE = new Type<>(SableDrydock.id("snapshot"));

    /**
     * ofMember uses the instance method write as the encoder and the static read as the decoder.
     */
    public static final StreamCodec<FriendlyByteBuf, SnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(SnapshotPayload::write, SnapshotPayload::read);

    /** Block coordinates are packed into one long, 21 bits per axis. */
    private static final int AXIS_BITS = 21;
    /**
     * Equals 2097151, the low 21 bits set.
     */
    private static final long AXIS_MASK = (1L << AXIS_BITS) - 1;

    /** Packs local block coordinates into one word. */
    public static long pack(int x, int y, int z) {
        // Keeps only the low 21 bits of each axis, so only inputs in 0..2097151 come back
        // unchanged. Three axes use 63 bits and leave the sign bit clear. For example, pack(1, 2,
        // 3) = 1 + (2 << 21) + (3 << 42) = 13194143727617.
        return (x & AXIS_MASK)
                | ((y & AXIS_MASK) << AXIS_BITS)
                | ((z & AXIS_MASK) << (2 * AXIS_BITS));
    }

    public static int unpackX(long packed) {
        return (int) (packed & AXIS_MASK);
    }

    public static int unpackY(long packed) {
        // The unsigned shift followed by the mask isolates bits 21 to 41. For 13194143727617 this
        // yields 2.
        return (int) ((packed >>> AXIS_BITS) & AXIS_MASK);
    }

    public static int unpackZ(long packed) {
        // Bits 42 to 62. For 13194143727617 this yields 3.
        return (int) ((packed >>> (2 * AXIS_BITS)) & AXIS_MASK);
    }

    /**
     * Reads the fields in exactly the order write emits them. readList reads a var-int count
     * first, then decodes that many elements with the given lambda.
     */
    private static SnapshotPayload read(FriendlyByteBuf buf) {
        int token = buf.readVarInt();
        boolean blocksOmitted = buf.readBoolean();
        List<Body> bodies = buf.readList(b -> {
            UUID id = b.readUUID();
            // A name longer than 256 characters fails to decode, matching the 256 limit used in
            // write.
            String name = b.readUtf(256);
            BlockPos origin = b.readBlockPos();
            int sizeX = b.readVarInt();
            int sizeY = b.readVarInt();
            int sizeZ = b.readVarInt();
            var pivot = EditorStatePayload.readVector(b);
            var position = EditorStatePayload.readVector(b);
            // The arguments are read as x, y, z, w, the same order write emits the orientation
            // components.
            var orientation = new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
            var scale = EditorStatePayload.readVector(b);
            int[] states = b.readVarIntArray();
            // One count covers both arrays, so positions[i] and indices[i] always describe the
            // same block.
            int blockCount = b.readVarInt();
            long[] positions = new long[blockCount];
            int[] indices = new int[blockCount];
            for (int i = 0; i < blockCount; i++) {
                positions[i] = b.readVarLong();
                indices[i] = b.readVarInt();
            }
            int entityCount = b.readVarInt();
            long[] entities = new long[entityCount];
            List<CompoundTag> entityTags = new ArrayList<>(entityCount);
            for (int i = 0; i < entityCount; i++) {
                entities[i] = b.readVarLong();
                CompoundTag saved = b.readNbt();
                // A missing tag becomes an empty CompoundTag, so entityTags keeps one entry per
                // entities slot.
                entityTags.add(saved == null ? new CompoundTag() : saved);
            }
            return new Body(id, name, origin, sizeX, sizeY, sizeZ, pivot, position, orientation, scale, states,
                    positions, indices, entities, entityTags);
        });
        // Java evaluates constructor arguments left to right, so this reads a, b, anchorA,
        // anchorB, joint, axisA in write's order. readEnum reads the constant's ordinal.
        List<Weld> welds = buf.readList(b -> new Weld(b.readUUID(), b.readUUID(),
                EditorStatePayload.readVector(b), EditorStatePayload.readVector(b),
                b.readEnum(SynaxisWelds.Joint.class), EditorStatePayload.readVector(b)));
        List<Pair> noCollision = buf.readList(b -> new Pair(b.readUUID(), b.readUUID()));
        List<Pair> joined = buf.readList(b -> new Pair(b.readUUID(), b.readUUID()));
        return new SnapshotPayload(token, bodies, welds, noCollision, joined, blocksOmitted);
    }

    /**
     * Writes the token and the flag first, then each list prefixed by its size through
     * writeCollection.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(token);
        buf.writeBoolean(blocksOmitted);
        buf.writeCollection(bodies, (b, body) -> {
            b.writeUUID(body.id);
            b.writeUtf(body.name, 256);
            b.writeBlockPos(body.origin);
            b.writeVarInt(body.sizeX);
            b.writeVarInt(body.sizeY);
            b.writeVarInt(body.sizeZ);
            EditorStatePayload.writeVector(b, body.pivot);
            EditorStatePayload.writeVector(b, body.position);
            b.writeDouble(body.orientation.x);
            b.writeDouble(body.orientation.y);
            b.writeDouble(body.orientation.z);
            b.writeDouble(body.orientation.w);
            EditorStatePayload.writeVector(b, body.scale);
            b.writeVarIntArray(body.states);
            // Only positions.length is written. Each indices[i] is sent beside positions[i], so
            // indices must be at least as long as positions.
            b.writeVarInt(body.positions.length);
            for (int i = 0; i < body.positions.length; i++) {
                b.writeVarLong(body.positions[i]);
                b.writeVarInt(body.indices[i]);
            }
            b.writeVarInt(body.entities.length);
            // entityTags.get(i) is written for every entity slot, so the list must hold at least
            // entities.length tags.
            for (int i = 0; i < body.entities.length; i++) {
                b.writeVarLong(body.entities[i]);
                b.writeNbt(body.entityTags.get(i));
            }
        });
        buf.writeCollection(welds, (b, weld) -> {
            b.writeUUID(weld.a);
            b.writeUUID(weld.b);
            EditorStatePayload.writeVector(b, weld.anchorA);
            EditorStatePayload.writeVector(b, weld.anchorB);
            b.writeEnum(weld.joint);
            EditorStatePayload.writeVector(b, weld.axisA);
        });
        buf.writeCollection(noCollision, (b, pair) -> {
            b.writeUUID(pair.a);
            b.writeUUID(pair.b);
        });
        buf.writeCollection(joined, (b, pair) -> {
            b.writeUUID(pair.a);
            b.writeUUID(pair.b);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * @param states     the body's block state palette
     * @param positions  packed block positions, paired with {@code indices}
     * @param entityTags one saved tag per entry of {@code entities}
     */
    public record Body(UUID id, String name, BlockPos origin, int sizeX, int sizeY, int sizeZ,
                       Vector3d pivot, Vector3d position, Quaterniond orientation,
                       Vector3d scale, int[] states, long[] positions, int[] indices, long[] entities,
                       List<CompoundTag> entityTags) {
    }

    /** A synaxis_welds constraint between two bodies, with its anchors. */
    public record Weld(UUID a, UUID b, Vector3d anchorA, Vector3d anchorB,
                       SynaxisWelds.Joint joint, Vector3d axisA) {
    }

    /**
     * Two body ids. Both the noCollision list and the joined list use this record.
     */
    public record Pair(UUID a, UUID b) {
    }
}
