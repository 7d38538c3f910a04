/*
 * Carries a client request to save chosen sub-levels of one level as a named schematic. The codec
 * reads and writes the level id, then the sub-level id list, then the name, in the record's
 * component order.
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
 * Client → server: capture the given sub-levels of the named level into a
 * schematic with the given name.
 */
public record SchematicSavePayload(ResourceLocation level, List<UUID> subLevels, String name)
        implements CustomPacketPayload {

    /** Most sub-level ids one request may carry. */
    public static final int MAX_SUB_LEVELS = 512;

    public static final Type<SchematicSavePayload> TYPE =
            new Type<>(SableDrydock.id("schematic_save"));

    /**
     * ByteBufCodecs.list(MAX_SUB_LEVELS) rejects a list longer than 512 ids while decoding.
     * stringUtf8(128) caps the name at 128 characters, so both limits hold before any handler sees
     * the record.
     */
    public static final StreamCodec<ByteBuf, SchematicSavePayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, SchematicSavePayload::level,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SUB_LEVELS)),
                    SchematicSavePayload::subLevels,
            ByteBufCodecs.stringUtf8(128), SchematicSavePayload::name,
            SchematicSavePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE constant, which ties this record to its registered
        // "schematic_save" id.
        return TYPE;
    }
}
