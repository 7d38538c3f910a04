/*
 * Carries a level id and a sub-level UUID as one custom payload. The composite codec writes the
 * level first and the UUID second, then reads them back in that order straight into the record
 * constructor.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks to open the editor on the named sub-level.
 */
public record EditorOpenPayload(ResourceLocation level, UUID subLevel) implements CustomPacketPayload {
    public static final Type<EditorOpenPayload> TYPE = new Type<>(SableDrydock.id("editor_open"));
    /**
     * The pair order here is the wire order. A new field needs its own codec and getter pair
     * placed before the constructor reference, and sender and receiver must share that layout.
     */
    public static final StreamCodec<ByteBuf, EditorOpenPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, EditorOpenPayload::level,
            UUIDUtil.STREAM_CODEC, EditorOpenPayload::subLevel,
            EditorOpenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
