package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One chunk of a saved schematic: S->C. A schematic can outgrow a single packet,
 * so its bytes travel in {@link #PART_BYTES}-sized parts tagged by
 * {@code transfer}; a one-piece schematic is simply a transfer of one part.
 */
public record SchematicFilePayload(int transfer, int part, int parts, String name,
                                   int saved, int skipped, byte[] data)
        implements CustomPacketPayload {

    /** The most data bytes one part carries. */
    public static final int PART_BYTES = 512 * 1024;

    public static final CustomPacketPayload.Type<SchematicFilePayload> TYPE =
            new CustomPacketPayload.Type<>(SableDrydock.id("schematic_file"));

    public static final StreamCodec<FriendlyByteBuf, SchematicFilePayload> STREAM_CODEC =
            StreamCodec.ofMember(SchematicFilePayload::write, SchematicFilePayload::read);

    /**
     * Fields are read in write's order. readByteArray(PART_BYTES) refuses a part longer than
     * PART_BYTES (524,288 bytes).
     */
    private static SchematicFilePayload read(FriendlyByteBuf buf) {
        return new SchematicFilePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readUtf(128), buf.readVarInt(), buf.readVarInt(),
                buf.readByteArray(PART_BYTES));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(transfer);
        buf.writeVarInt(part);
        buf.writeVarInt(parts);
        // The 128-character name limit must match readUtf(128) in read.
        buf.writeUtf(name, 128);
        buf.writeVarInt(saved);
        buf.writeVarInt(skipped);
        buf.writeByteArray(data);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
