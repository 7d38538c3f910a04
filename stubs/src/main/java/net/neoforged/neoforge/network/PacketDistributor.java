// Stand-in for NeoForge's PacketDistributor: sends payloads through a transport the host plugs in.
// Until one is set, payloads wait in a bounded queue (the oldest are dropped), never throwing.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * This stub has only sendToServer and sendToPlayer, while NeoForge's PacketDistributor can also
 * send to all players, to one dimension, or to players tracking an entity or chunk, and writes
 * straight to the network connection rather than to a host-supplied transport or a queue.
 */
public final class PacketDistributor {
    /** Carries payloads to the other side. */
    public interface Transport {
        void toServer(CustomPacketPayload payload);

        void toPlayer(ServerPlayer player, CustomPacketPayload payload);
    }

    private record Pending(@Nullable ServerPlayer player, CustomPacketPayload payload) {
    }

    private static final int MAX_PENDING = 4096;
    private static final Deque<Pending> PENDING = new ArrayDeque<>();
    private static @Nullable Transport transport;

    private PacketDistributor() {
    }

    /** Host: plugs in the transport and hands it what was queued meanwhile (null unplugs). */
    public static void setTransport(@Nullable Transport newTransport) {
        Pending[] queued;
        synchronized (PENDING) {
            transport = newTransport;
            if (newTransport == null) return;
            queued = PENDING.toArray(new Pending[0]);
            PENDING.clear();
        }
        for (Pending pending : queued) deliver(newTransport, pending);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(null, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload, payloads);
    }

    private static void send(@Nullable ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload[] more) {
        Transport current;
        synchronized (PENDING) {
            current = transport;
            if (current == null) {
                queue(new Pending(player, payload));
                for (CustomPacketPayload next : more) queue(new Pending(player, next));
                return;
            }
        }
        deliver(current, new Pending(player, payload));
        for (CustomPacketPayload next : more) deliver(current, new Pending(player, next));
    }

    private static void queue(Pending pending) {
        if (PENDING.size() >= MAX_PENDING) PENDING.removeFirst();
        PENDING.addLast(pending);
    }

    private static void deliver(Transport transport, Pending pending) {
        if (pending.player() == null) transport.toServer(pending.payload());
        else transport.toPlayer(pending.player(), pending.payload());
    }
}
