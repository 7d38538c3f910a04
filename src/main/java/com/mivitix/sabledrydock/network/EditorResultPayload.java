/*
 * Pairs a success flag with a chat component in one custom payload. The codec sends the boolean
 * first and the component second, and rebuilds the record from them in that order.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The outcome of an editor action: whether it succeeded, and a message to show.
 */
public record EditorResultPayload(boolean success, Component message) implements CustomPacketPayload {
    public static final Type<EditorResultPayload> TYPE = new Type<>(SableDrydock.id("editor_result"));
    /**
     * The component codec is typed on RegistryFriendlyByteBuf, so this whole codec needs a
     * registry-aware buffer. A plain FriendlyByteBuf or ByteBuf codec, like the ones in the
     * sibling payloads, would not fit here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EditorResultPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, EditorResultPayload::success,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, EditorResultPayload::message,
                    EditorResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
