package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: request a snapshot of one selected sub-level, or of its
 * group, plus further sub-levels.
 *
 * @param token    echoed back in the reply
 * @param level    the level of the selected sub-level
 * @param subLevel the selected sub-level
 * @param scope    {@link Scope#SINGLE} for just the selected sub-level,
 *                 {@link Scope#GROUP} for its group
 * @param extra    further sub-levels to include (at most {@link #MAX_EXTRA})
 */
public record SnapshotRequestPayload(int token, ResourceLocation level, UUID subLevel, Scope scope,
                                     List<UUID> extra) implements CustomPacketPayload {

    /**
     * Decoding a request with more extra ids than this fails rather than truncating.
     */
    public static final int MAX_EXTRA = 64;

    /**
     * Sent by ordinal, so reordering constants changes what a sent value means. The decoder
     * clamps, so -3 reads as SINGLE and 7 as GROUP.
     */
    public enum Scope { SINGLE, GROUP }

    public static final Type<SnapshotRequestPayload> TYPE = new Type<>(SableDrydock.id("snapshot_request"));

    // Out-of-range scope ordinals are clamped rather than rejected.
    public static final StreamCodec<ByteBuf, SnapshotRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SnapshotRequestPayload::token,
            ResourceLocation.STREAM_CODEC, SnapshotRequestPayload::level,
            UUIDUtil.STREAM_CODEC, SnapshotRequestPayload::subLevel,
            ByteBufCodecs.idMapper(i -> Scope.values()[Math.clamp(i, 0, Scope.values().length - 1)], Enum::ordinal),
                    SnapshotRequestPayload::scope,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_EXTRA)),
                    SnapshotRequestPayload::extra,
            SnapshotRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
