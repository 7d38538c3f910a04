/*
 * Describes one sub-level's editable values (scale range, mass and center of mass with their
 * overrides, bounds and two sizes) through a hand-written codec. write and read walk the fields in
 * one fixed order. Only the center-of-mass override is optional, sent behind a presence flag;
 * every other field is always sent. notFound builds a state with found false around just a level,
 * id and message. readVector and writeVector are package-visible and also carry the vectors of the
 * assemble and editor-apply payloads.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The editable state of a sub-level. Carries the natural values as well as the stored overrides, so the
 * editor can both display them and offer a reset.
 */
public record EditorStatePayload(
        boolean found,
        String message,
        ResourceLocation level,
        UUID subLevel,
        String name,
        Vector3d targetAxes,
        double minScale,
        double maxScale,
        double naturalMass,
        double massOverride,
        Vector3d naturalCom,
        @Nullable Vector3d comOverride,
        Vector3d boundsMin,
        Vector3d boundsMax,
        int groupSize,
        int branchSize
) implements CustomPacketPayload {
    public static final Type<EditorStatePayload> TYPE = new Type<>(SableDrydock.id("editor_state"));
    public static final StreamCodec<FriendlyByteBuf, EditorStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(EditorStatePayload::write, EditorStatePayload::read);

    /**
     * Fills every value field with a fixed default: axes (1, 1, 1), min and max scale 1, mass and
     * mass override NaN, zero vectors for the center of mass and bounds, no override, and sizes 1.
     * Only the level, id and message come from the caller.
     */
    public static EditorStatePayload notFound(ResourceLocation level, UUID subLevel, String message) {
        return new EditorStatePayload(false, message, level, subLevel, "", new Vector3d(1.0),
                1.0, 1.0, Double.NaN, Double.NaN, new Vector3d(), null,
                new Vector3d(), new Vector3d(), 1, 1);
    }

    /**
     * Must read exactly in the order write writes. A field added to one side but not the other, or
     * placed differently, shifts every later field and misreads them all.
     */
    private static EditorStatePayload read(FriendlyByteBuf buf) {
        var found = buf.readBoolean();
        // The 1024 limit matches write. writeUtf throws on a longer string instead of truncating
        // it, and readUtf rejects one that is too long; the name uses 256 the same way.
        var message = buf.readUtf(1024);
        var level = buf.readResourceLocation();
        var subLevel = buf.readUUID();
        var name = buf.readUtf(256);
        var targetAxes = readVector(buf);
        var minScale = buf.readDouble();
        var maxScale = buf.readDouble();
        var naturalMass = buf.readDouble();
        var massOverride = buf.readDouble();
        var naturalCom = readVector(buf);
        // A false flag means no override and nothing more is read for it, so the next three
        // doubles belong to boundsMin.
        var comOverride = buf.readBoolean() ? readVector(buf) : null;
        var boundsMin = readVector(buf);
        var boundsMax = readVector(buf);
        var groupSize = buf.readVarInt();
        var branchSize = buf.readVarInt();
        return new EditorStatePayload(found, message, level, subLevel, name, targetAxes, minScale,
                maxScale, naturalMass, massOverride, naturalCom, comOverride, boundsMin, boundsMax,
                groupSize, branchSize);
    }

    /**
     * massOverride is always sent as a plain double; the NaN that notFound puts in it survives the
     * round trip unchanged.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(this.found);
        buf.writeUtf(this.message, 1024);
        buf.writeResourceLocation(this.level);
        buf.writeUUID(this.subLevel);
        buf.writeUtf(this.name, 256);
        writeVector(buf, this.targetAxes);
        buf.writeDouble(this.minScale);
        buf.writeDouble(this.maxScale);
        buf.writeDouble(this.naturalMass);
        buf.writeDouble(this.massOverride);
        writeVector(buf, this.naturalCom);
        // The flag goes first so read knows whether three more doubles follow before the bounds.
        buf.writeBoolean(this.comOverride != null);
        if (this.comOverride != null) writeVector(buf, this.comOverride);
        writeVector(buf, this.boundsMin);
        writeVector(buf, this.boundsMax);
        buf.writeVarInt(this.groupSize);
        buf.writeVarInt(this.branchSize);
    }

    /** Vectors travel as three raw doubles, x, y, z. */
    static Vector3d readVector(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so x, y and z are read in the order
        // writeVector wrote them.
        return new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Writes 24 bytes, three doubles, and pairs with readVector.
     */
    static void writeVector(FriendlyByteBuf buf, Vector3d vector) {
        buf.writeDouble(vector.x);
        buf.writeDouble(vector.y);
        buf.writeDouble(vector.z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
