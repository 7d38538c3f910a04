package com.mivitix.sabledrydock.pocket.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client is in a level and asks for every scale shown there: C->S. Carries no data. */
public record ScaleHelloPayload() implements CustomPacketPayload {
    /** The one shared instance; the unit codec decodes every packet to it. */
    public static final ScaleHelloPayload INSTANCE = new ScaleHelloPayload();

    /** The payload's id on the wire. */
    public static final Type<ScaleHelloPayload> TYPE = new Type<>(SableDrydock.id("pocket_scale_hello"));

    /** Writes no bytes. */
    public static final StreamCodec<ByteBuf, ScaleHelloPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
