package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: request a snapshot of one sub-level's group for the hover
 * viewer. Addressed by block position when present — the server resolves the
 * containing sub-level itself — otherwise by sub-level id.
 */
public record ViewerSnapshotRequestPayload(int token, Optional<BlockPos> block, Optional<UUID> subLevel)
        implements CustomPacketPayload {

    /**
     * The id under which this payload is registered; both sides must use the same one.
     */
    public static final Type<ViewerSnapshotRequestPayload> TYPE =
            new Type<>(SableDrydock.id("viewer_snapshot_request"));

    /**
     * Each optional goes on the wire as a presence flag followed by the value. Both may be absent,
     * and the server then answers with an empty snapshot.
     */
    public static final StreamCodec<ByteBuf, ViewerSnapshotRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ViewerSnapshotRequestPayload::token,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), ViewerSnapshotRequestPayload::block,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), ViewerSnapshotRequestPayload::subLevel,
            ViewerSnapshotRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
