/*
 * Reports whether a manager action worked, a chat message to show, and the UUIDs of any placed
 * sub-levels; the composite codec writes the three in that order and rebuilds them through the
 * canonical constructor.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The outcome of a manager action: S->C. */
public record ManagerResultPayload(boolean success, Component message, List<UUID> placed)
        implements CustomPacketPayload {

    /** Upper bound on ids in a placement result, guarding the payload against a corrupt count. */
    public static final int MAX_PLACED = 256;

    /**
     * For results with no placements: the list is empty, which encodes as a zero count.
     */
    public ManagerResultPayload(boolean success, Component message) {
        this(success, message, List.of());
    }

    public static final CustomPacketPayload.Type<ManagerResultPayload> TYPE =
            new CustomPacketPayload.Type<>(SableDrydock.id("manager_result"));

    /**
     * ByteBufCodecs.list(MAX_PLACED) rejects a count above 256 on both encode and decode, so a
     * sender must keep placed to 256 ids or fewer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManagerResultPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, ManagerResultPayload::success,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, ManagerResultPayload::message,
                    UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PLACED)), ManagerResultPayload::placed,
                    ManagerResultPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
