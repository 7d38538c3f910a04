/*
 * Sends one chosen action on a sub-level in a level, with a text field, as a custom payload. The
 * action goes on the wire as its ordinal through a var-int id mapping, followed by the level, the
 * sub-level UUID and the text in that order.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One manager action against a sub-level, with an optional text argument (at most 256 characters).
 * An out-of-range action index is clamped to a valid one.
 */
public record ManagerActionPayload(Action action, ResourceLocation level, UUID subLevel, String text)
        implements CustomPacketPayload {
    public static final Type<ManagerActionPayload> TYPE = new Type<>(SableDrydock.id("manager_action"));
    /**
     * Decoding forces the index into range. With 18 constants, a received 25 becomes 17
     * (TOGGLE_GROUP_FAVORITE) and -3 becomes 0 (TELEPORT). A string longer than 256 characters
     * makes encoding fail rather than being cut.
     */
    public static final StreamCodec<ByteBuf, ManagerActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> Action.values()[Math.clamp(i, 0, Action.values().length - 1)], Action::ordinal),
            ManagerActionPayload::action,
            ResourceLocation.STREAM_CODEC, ManagerActionPayload::level,
            UUIDUtil.STREAM_CODEC, ManagerActionPayload::subLevel,
            ByteBufCodecs.stringUtf8(256), ManagerActionPayload::text,
            ManagerActionPayload::new);

    /**
     * The wire value is the ordinal, so inserting or reordering constants changes the meaning of
     * later indexes. Appending at the end keeps the existing indexes, and both sides must share
     * the same order.
     */
    public enum Action {
        TELEPORT,
        TO_PLOT,
        BRING,
        FREEZE,
        UNFREEZE,
        GUARD,
        UNGUARD,
        RENAME,
        DISASSEMBLE,
        DISASSEMBLE_ANYWAY,
        DELETE,
        DELETE_GROUP,
        TOGGLE_FAVORITE,
        TOGGLE_HIDDEN,
        HARD_DELETE,
        HIDE,
        UNHIDE,
        TOGGLE_GROUP_FAVORITE
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
