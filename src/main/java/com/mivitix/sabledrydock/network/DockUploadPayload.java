package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One part of an uploaded blueprint file. A file travels as a sequence of these, each carrying at most
 * {@link #PART_BYTES} bytes, and is put back together by {@link DockUploads}.
 */
public record DockUploadPayload(int upload, int part, int parts, byte[] data) implements CustomPacketPayload {
    /**
     * At 30,000 bytes a part, a full DockUploads file of 16 MiB needs 560 parts. The byte array
     * codec rejects data longer than this.
     */
    public static final int PART_BYTES = 30_000;

    public static final Type<DockUploadPayload> TYPE = new Type<>(SableDrydock.id("dock_upload"));
    /**
     * part is zero-based and parts is the total, so valid indexes run from 0 to parts - 1.
     */
    public static final StreamCodec<ByteBuf, DockUploadPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DockUploadPayload::upload,
            ByteBufCodecs.VAR_INT, DockUploadPayload::part,
            ByteBufCodecs.VAR_INT, DockUploadPayload::parts,
            ByteBufCodecs.byteArray(PART_BYTES), DockUploadPayload::data,
            DockUploadPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
