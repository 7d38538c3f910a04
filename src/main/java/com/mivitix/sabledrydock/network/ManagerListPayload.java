/*
 * Carries a permission flag and one row per sub-level, each row packing position, size, scale,
 * mass, node and optional parent, with bit flags for its state. The write and read methods encode
 * the fields in the same fixed order, so a field added or moved must change both together, and the
 * scale vector goes through EditorStatePayload's paired helpers.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** The server's full sub-level list. */
public record ManagerListPayload(boolean allowed, List<Entry> entries) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ManagerListPayload> TYPE =
            new CustomPacketPayload.Type<>(SableDrydock.id("manager_list"));

    public static final StreamCodec<FriendlyByteBuf, ManagerListPayload> STREAM_CODEC =
            StreamCodec.ofMember(ManagerListPayload::write, ManagerListPayload::read);

    /** One sub-level row. */
    public record Entry(ResourceLocation level, UUID id, String name, int flags, int group,
                        double x, double y, double z, int sizeX, int sizeY, int sizeZ,
                        Vector3d scale, double mass, UUID node, @Nullable UUID parent) {
        /**
         * True when any bit of the given mask is set in flags; e.g. flags 5 (FROZEN | FAVORITE)
         * gives has(FAVORITE) true and has(GUARDED) false.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * Each flag is a distinct power of two, so they combine with | into one int; a new flag needs
     * the next unused bit, 512.
     */
    public static final int FROZEN = 1;
    public static final int GUARDED = 2;
    public static final int FAVORITE = 4;
    public static final int HIDDEN = 8;
    public static final int MASS_SET = 16;
    public static final int NAMED = 32;
    public static final int NO_COLLISION = 64;

    /** The sub-level is not loaded. */
    public static final int NOT_LOADED = 128;

    /** Its group is a favourite. */
    public static final int GROUP_FAVORITE = 256;

    private static ManagerListPayload read(FriendlyByteBuf buf) {
        boolean allowed = buf.readBoolean();
        // The name is read with a 256-character cap matching the write side; the parent UUID is
        // preceded by a presence flag, so a null parent round-trips as null.
        List<Entry> entries = buf.readList(b -> new Entry(
                b.readResourceLocation(), b.readUUID(), b.readUtf(256), b.readVarInt(),
                b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readVarInt(), b.readVarInt(), b.readVarInt(),
                EditorStatePayload.readVector(b), b.readDouble(), b.readUUID(),
                b.readNullable(UUIDUtil.STREAM_CODEC)));
        return new ManagerListPayload(allowed, entries);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(allowed);
        // writeCollection writes the entry count before the rows, which readList reads to know how
        // many rows to decode.
        buf.writeCollection(entries, (b, e) -> {
            b.writeResourceLocation(e.level());
            b.writeUUID(e.id());
            b.writeUtf(e.name(), 256);
            b.writeVarInt(e.flags());
            b.writeVarInt(e.group());
            b.writeDouble(e.x());
            b.writeDouble(e.y());
            b.writeDouble(e.z());
            b.writeVarInt(e.sizeX());
            b.writeVarInt(e.sizeY());
            b.writeVarInt(e.sizeZ());
            EditorStatePayload.writeVector(b, e.scale());
            b.writeDouble(e.mass());
            b.writeUUID(e.node());
            b.writeNullable(e.parent(), UUIDUtil.STREAM_CODEC);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
