package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A layout to assemble: the placed bodies, the uploaded blueprint files with the bodies staged from
 * them, the collision bounds, an optional weld and the frame welds to release. Every list is capped
 * when written and when read.
 *
 * @param frame        the frame the pieces belonged to, or {@code null} when there is none
 * @param placements   which id sits where
 * @param files        uploaded blueprint files and the bodies staged from each, see {@link StagedFile}
 * @param boundsMin    collision volume min
 * @param boundsMax    collision volume max
 * @param weld         how the part joins its base, or {@code null} for no weld
 * @param released     pairs of welded ids to release
 */
public record AssemblePayload(
        ResourceLocation level,
        @Nullable UUID frame,
        List<Placement> placements,
        List<StagedFile> files,
        Vector3d boundsMin,
        Vector3d boundsMax,
        @Nullable Weld weld,
        List<Released> released
) implements CustomPacketPayload {
    /**
     * Read caps. A count on the wire above one of these is cut down to the cap, so no more than
     * this many entries are ever read.
     */
    public static final int MAX_PLACEMENTS = 128;
    public static final int MAX_RELEASED = 64;
    public static final int MAX_FILES = 16;
    public static final int MAX_STAGED_BODIES = 64;
    public static final Type<AssemblePayload> TYPE = new Type<>(SableDrydock.id("assemble"));
    public static final StreamCodec<FriendlyByteBuf, AssemblePayload> STREAM_CODEC =
            StreamCodec.ofMember(AssemblePayload::write, AssemblePayload::read);

    /** One placed body: its id, position and orientation. */
    public record Placement(UUID id, Vector3d position, Quaterniond orientation) {
    }

    /** An uploaded blueprint file, referenced by upload id, and every body staged from it. */
    public record StagedFile(int upload, List<StagedBody> bodies) {
    }

    /** One body to assemble from a {@link StagedFile}, by its blueprint id within that file. */
    public record StagedBody(UUID id, int blueprintId, Vector3d origin, Quaterniond orientation) {
    }

    /** How the part joins its base: both anchors, their relative orientation, the joint kind and the
     *  base's axis. */
    public record Weld(UUID base, UUID part, Vector3d anchorBase, Vector3d anchorPart, Quaterniond relative, SynaxisWelds.Joint joint, Vector3d axisBase) {
    }

    /** A pair of welded ids to release. */
    public record Released(UUID a, UUID b) {
    }

    /** Counts are clamped to the caps above, so a hostile length cannot force a huge allocation. */
    private static AssemblePayload read(FriendlyByteBuf buf) {
        var level = buf.readResourceLocation();
        // A presence flag comes before each nullable field. The frame UUID is read only when the
        // flag is true, and write emits it only when the frame is non-null.
        var frame = buf.readBoolean() ? buf.readUUID() : null;
        var count = Math.min(buf.readVarInt(), MAX_PLACEMENTS);
        var placements = new ArrayList<Placement>(count);
        for (int i = 0; i < count; i++) {
            // Each placement takes 72 bytes: 16 for the UUID, 24 for the position and 32 for the
            // orientation.
            placements.add(new Placement(buf.readUUID(), EditorStatePayload.readVector(buf), readQuaternion(buf)));
        }
        var fileCount = Math.min(buf.readVarInt(), MAX_FILES);
        var files = new ArrayList<StagedFile>(fileCount);
        for (int i = 0; i < fileCount; i++) {
            var upload = buf.readVarInt();
            // Each file has its own body cap, so one payload carries at most 16 × 64 = 1,024
            // staged bodies.
            var bodyCount = Math.min(buf.readVarInt(), MAX_STAGED_BODIES);
            var bodies = new ArrayList<StagedBody>(bodyCount);
            for (int j = 0; j < bodyCount; j++) {
                bodies.add(new StagedBody(buf.readUUID(), buf.readVarInt(), EditorStatePayload.readVector(buf), readQuaternion(buf)));
            }
            files.add(new StagedFile(upload, bodies));
        }
        var boundsMin = EditorStatePayload.readVector(buf);
        var boundsMax = EditorStatePayload.readVector(buf);
        // Java evaluates arguments left to right. The weld is therefore read as base, part, the
        // two anchors, relative, joint and axis, and write must keep that sequence.
        var weld = buf.readBoolean() ? new Weld(buf.readUUID(), buf.readUUID(), EditorStatePayload.readVector(buf), EditorStatePayload.readVector(buf), readQuaternion(buf), buf.readEnum(SynaxisWelds.Joint.class), EditorStatePayload.readVector(buf)) : null;
        var releasedCount = Math.min(buf.readVarInt(), MAX_RELEASED);
        var frameWelds = new ArrayList<Released>(releasedCount);
        for (int i = 0; i < releasedCount; i++) {
            frameWelds.add(new Released(buf.readUUID(), buf.readUUID()));
        }
        return new AssemblePayload(level, frame, placements, files, boundsMin, boundsMax, weld, frameWelds);
    }

    /**
     * Field order here must mirror read exactly, because nothing on the wire marks where one field
     * ends.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(this.level);
        buf.writeBoolean(this.frame != null);
        if (this.frame != null) buf.writeUUID(this.frame);
        // Each list is sent cut to its read cap, so read takes every entry sent and the fields
        // after it line up. Entries past a cap are dropped.
        var placements = this.placements.subList(0, Math.min(this.placements.size(), MAX_PLACEMENTS));
        buf.writeVarInt(placements.size());
        for (var placement : placements) {
            buf.writeUUID(placement.id());
            EditorStatePayload.writeVector(buf, placement.position());
            writeQuaternion(buf, placement.orientation());
        }
        var files = this.files.subList(0, Math.min(this.files.size(), MAX_FILES));
        buf.writeVarInt(files.size());
        for (var file : files) {
            buf.writeVarInt(file.upload());
            var bodies = file.bodies().subList(0, Math.min(file.bodies().size(), MAX_STAGED_BODIES));
            buf.writeVarInt(bodies.size());
            for (var body : bodies) {
                buf.writeUUID(body.id());
                buf.writeVarInt(body.blueprintId());
                EditorStatePayload.writeVector(buf, body.origin());
                writeQuaternion(buf, body.orientation());
            }
        }
        EditorStatePayload.writeVector(buf, this.boundsMin);
        EditorStatePayload.writeVector(buf, this.boundsMax);
        buf.writeBoolean(this.weld != null);
        if (this.weld != null) {
            buf.writeUUID(this.weld.base());
            buf.writeUUID(this.weld.part());
            EditorStatePayload.writeVector(buf, this.weld.anchorBase());
            EditorStatePayload.writeVector(buf, this.weld.anchorPart());
            writeQuaternion(buf, this.weld.relative());
            // writeEnum sends the ordinal, so reordering SynaxisWelds.Joint changes what a joint
            // means on the wire.
            buf.writeEnum(this.weld.joint());
            EditorStatePayload.writeVector(buf, this.weld.axisBase());
        }
        // Only the first MAX_RELEASED pairs are sent, the same cut as the lists above.
        var frameWelds = this.released.subList(0, Math.min(this.released.size(), MAX_RELEASED));
        buf.writeVarInt(frameWelds.size());
        for (var frameWeld : frameWelds) {
            buf.writeUUID(frameWeld.a());
            buf.writeUUID(frameWeld.b());
        }
    }

    /** Orientations travel as four raw doubles, x, y, z, w. */
    private static Quaterniond readQuaternion(FriendlyByteBuf buf) {
        // JOML's constructor takes x, y, z, w, the same order writeQuaternion uses. No
        // normalisation happens here.
        return new Quaterniond(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeQuaternion(FriendlyByteBuf buf, Quaterniond q) {
        buf.writeDouble(q.x);
        buf.writeDouble(q.y);
        buf.writeDouble(q.z);
        buf.writeDouble(q.w);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
