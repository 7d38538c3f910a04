package com.mivitix.sabledrydock.pocket.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector3d;

/**
 * Confirmed displayed scales of sub-levels in the player's level: S->C.
 *
 * @param full true when this lists every scaled sub-level of the level, replacing what the
 *             client knew; false for the changes of one tick
 * @param scales the sub-levels and their per-axis scales
 */
public record ScaleSyncPayload(boolean full, List<Entry> scales) implements CustomPacketPayload {
    /** The payload's id on the wire. */
    public static final Type<ScaleSyncPayload> TYPE = new Type<>(SableDrydock.id("pocket_scale_sync"));

    /** A flag, a VarInt count, then per entry the id and three doubles. */
    public static final StreamCodec<FriendlyByteBuf, ScaleSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(ScaleSyncPayload::write, ScaleSyncPayload::read);

    /** One sub-level's confirmed per-axis scale. */
    public record Entry(UUID subLevel, Vector3d scale) {
    }

    private static ScaleSyncPayload read(final FriendlyByteBuf buf) {
        final boolean full = buf.readBoolean();
        return new ScaleSyncPayload(full, buf.readList(b -> new Entry(b.readUUID(),
                new Vector3d(b.readDouble(), b.readDouble(), b.readDouble()))));
    }

    private void write(final FriendlyByteBuf buf) {
        buf.writeBoolean(this.full);
        buf.writeCollection(this.scales, (b, entry) -> {
            b.writeUUID(entry.subLevel());
            b.writeDouble(entry.scale().x);
            b.writeDouble(entry.scale().y);
            b.writeDouble(entry.scale().z);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
