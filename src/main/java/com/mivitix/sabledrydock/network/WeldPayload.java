/*
 * Carries a client request to weld a set of sub-levels in one level, or to release that weld,
 * chosen by the boolean. The codec handles the flag, the level id and the part list in that order.
 */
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
 * Client → server: whether to weld the given sub-levels (all in the named
 * level), or release that weld.
 */
public record WeldPayload(boolean weld, ResourceLocation level, List<UUID> parts) implements CustomPacketPayload {

    /**
     * The most part ids one request may carry.
     */
    public static final int MAX_PARTS = 64;

    public static final Type<WeldPayload> TYPE = new Type<>(SableDrydock.id("weld"));

    /**
     * list(MAX_PARTS) makes decoding fail when more than 64 part ids arrive. Field order on the
     * wire follows the record's components.
     */
    public static final StreamCodec<ByteBuf, WeldPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, WeldPayload::weld,
            ResourceLocation.STREAM_CODEC, WeldPayload::level,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PARTS)), WeldPayload::parts,
            WeldPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
