/*
 * Sends the client's working-set members, each a level id and a sub-level UUID, through a
 * hand-written write and read pair. Both sides cap the list at 64 entries, and each entry is
 * encoded as a resource location followed by a UUID.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the working set's current membership, at most 64 targets. */
public record WorkingSetPayload(List<ManagerBulkPayload.Target> targets) implements CustomPacketPayload {

    public static final Type<WorkingSetPayload> TYPE =
            new Type<>(SableDrydock.id("working_set"));

    public static final StreamCodec<FriendlyByteBuf, WorkingSetPayload> STREAM_CODEC =
            StreamCodec.ofMember(WorkingSetPayload::write, WorkingSetPayload::read);

    private static WorkingSetPayload read(FriendlyByteBuf buf) {
        // A declared count above 64 is read as 64, so a count of 100 makes only 64 targets get
        // read. The cap also bounds the list's initial capacity.
        int count = Math.min(buf.readVarInt(), 64);
        List<ManagerBulkPayload.Target> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            targets.add(new ManagerBulkPayload.Target(buf.readResourceLocation(), buf.readUUID()));
        }
        return new WorkingSetPayload(targets);
    }

    private void write(FriendlyByteBuf buf) {
        // Writes only the first 64 targets. With 70 in the list, the count sent is 64 and the last
        // six are dropped.
        int count = Math.min(targets.size(), 64);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeResourceLocation(targets.get(i).level());
            buf.writeUUID(targets.get(i).id());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
