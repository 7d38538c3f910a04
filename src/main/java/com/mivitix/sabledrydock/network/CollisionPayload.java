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
 * The result of a collision test: whether anything collides, the level it was computed for, and the ids
 * of the colliding parts (at most {@link #MAX_PARTS}).
 */
public record CollisionPayload(boolean collides, ResourceLocation level, List<UUID> parts) implements CustomPacketPayload {
    public static final int MAX_PARTS = 32;
    public static final Type<CollisionPayload> TYPE = new Type<>(SableDrydock.id("collision"));
    /**
     * Composite order is wire order: the flag, then the level, then the parts. ByteBufCodecs.list
     * rejects a list longer than MAX_PARTS on both encode and decode, so senders must trim to 32
     * ids.
     */
    public static final StreamCodec<ByteBuf, CollisionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CollisionPayload::collides,
            ResourceLocation.STREAM_CODEC, CollisionPayload::level,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PARTS)), CollisionPayload::parts,
            CollisionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
