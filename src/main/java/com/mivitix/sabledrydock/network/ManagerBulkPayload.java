package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A bulk sub-level operation: an action and the sub-levels it applies to, named
 * by id and dimension. Targets may span several dimensions.
 */
public record ManagerBulkPayload(ManagerActionPayload.Action action, List<Target> targets)
        implements CustomPacketPayload {

    /** Upper bound on one batch; guards the payload against a corrupt count. */
    public static final int MAX_TARGETS = 4096;

    public static final CustomPacketPayload.Type<ManagerBulkPayload> TYPE =
            new CustomPacketPayload.Type<>(SableDrydock.id("manager_bulk"));

    public static final StreamCodec<FriendlyByteBuf, ManagerBulkPayload> STREAM_CODEC =
            StreamCodec.ofMember(ManagerBulkPayload::write, ManagerBulkPayload::read);

    /** One sub-level, named by its dimension and id. */
    public record Target(ResourceLocation level, UUID id) {
    }

    private static ManagerBulkPayload read(FriendlyByteBuf buf) {
        ManagerActionPayload.Action action = buf.readEnum(ManagerActionPayload.Action.class);
        // A count above MAX_TARGETS is clamped to it rather than rejected, so the list's initial
        // capacity stays bounded whatever count arrives.
        int count = Math.min(buf.readVarInt(), MAX_TARGETS);
        List<Target> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each target is read as level, then id, the same order write uses; swapping either
            // side alone misreads every following target.
            targets.add(new Target(buf.readResourceLocation(), buf.readUUID()));
        }
        return new ManagerBulkPayload(action, targets);
    }

    /**
     * Must mirror read exactly: the action, the count, then each target's level before its id.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeEnum(action);
        // Cut to MAX_TARGETS, the count read takes, so no target is left unread on the wire.
        List<Target> sent = targets.subList(0, Math.min(targets.size(), MAX_TARGETS));
        buf.writeVarInt(sent.size());
        for (Target target : sent) {
            buf.writeResourceLocation(target.level());
            buf.writeUUID(target.id());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
