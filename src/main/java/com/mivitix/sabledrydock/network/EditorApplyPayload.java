package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Applied editor values for a sub-level, plus the other selected sub-levels to apply them to.
 * {@link #changes} says which of the values are meant to be applied.
 *
 * @param subLevel     the sub-level the edit was made on
 * @param axes         the per-axis scale
 * @param mass         the mass; only meaningful when {@code changes} includes {@link #MASS}
 * @param centerOfMass the center of mass, or {@code null}; only meaningful when {@code changes} includes
 *                     {@link #CENTER_OF_MASS}
 * @param others       the other sub-levels to apply to, at most {@link #MAX_OTHERS}
 * @param changes      bit set of {@link #SCALE}, {@link #MASS} and {@link #CENTER_OF_MASS}
 */
public record EditorApplyPayload(
        ResourceLocation level,
        UUID subLevel,
        Vector3d axes,
        double mass,
        @Nullable Vector3d centerOfMass,
        List<UUID> others,
        int changes
) implements CustomPacketPayload {
    /**
     * The flags are distinct bits so they can be combined. For example, SCALE | CENTER_OF_MASS is
     * 5, and changes(MASS) on 5 is false.
     */
    public static final int SCALE = 1;
    public static final int MASS = 2;
    public static final int CENTER_OF_MASS = 4;

    public static final int MAX_OTHERS = 64;

    public static final Type<EditorApplyPayload> TYPE = new Type<>(SableDrydock.id("editor_apply"));
    public static final StreamCodec<FriendlyByteBuf, EditorApplyPayload> STREAM_CODEC =
            StreamCodec.ofMember(EditorApplyPayload::write, EditorApplyPayload::read);

    /**
     * Returns true if any bit of what is set, so passing several flags tests for any of them, not
     * all.
     */
    public boolean changes(int what) {
        return (this.changes & what) != 0;
    }

    private static EditorApplyPayload read(FriendlyByteBuf buf) {
        var level = buf.readResourceLocation();
        var id = buf.readUUID();
        var axes = EditorStatePayload.readVector(buf);
        var mass = buf.readDouble();
        // Only the center of mass sits behind a presence flag. Mass is always sent, even when MASS
        // is not set.
        var centerOfMass = buf.readBoolean() ? EditorStatePayload.readVector(buf) : null;
        var count = Math.min(buf.readVarInt(), MAX_OTHERS);
        var others = new ArrayList<UUID>(count);
        for (int i = 0; i < count; i++) {
            others.add(buf.readUUID());
        }
        // changes is the last field on the wire and is read after the list.
        return new EditorApplyPayload(level, id, axes, mass, centerOfMass, others, buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(this.level);
        buf.writeUUID(this.subLevel);
        EditorStatePayload.writeVector(buf, this.axes);
        buf.writeDouble(this.mass);
        buf.writeBoolean(this.centerOfMass != null);
        if (this.centerOfMass != null) EditorStatePayload.writeVector(buf, this.centerOfMass);
        // Only the first MAX_OTHERS ids are sent, which matches the cap on read. Extras are
        // dropped.
        var count = Math.min(this.others.size(), MAX_OTHERS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeUUID(this.others.get(i));
        }
        buf.writeVarInt(this.changes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
