/*
 * Requests the sub-level list with an empty body; the unit codec writes no bytes and decodes every
 * packet to the shared INSTANCE.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Asks the server for the sub-level list: C->S. Carries no data. */
public record ManagerListRequestPayload() implements CustomPacketPayload {

    public static final ManagerListRequestPayload INSTANCE = new ManagerListRequestPayload();

    public static final CustomPacketPayload.Type<ManagerListRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(SableDrydock.id("manager_list_request"));

    /**
     * Since every instance of this component-less record equals INSTANCE, any one passes the unit
     * codec's equality check on encode.
     */
    public static final StreamCodec<ByteBuf, ManagerListRequestPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
