// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec, handler,
// direction and version into the registering event's list.
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * This stub keeps only playToServer and playToClient, so no registration ever gets BIDIRECTIONAL
 * and optional is always false; NeoForge's PayloadRegistrar also offers playBidirectional,
 * configuration-phase methods, and optional() and versioned() variants.
 */
public class PayloadRegistrar {
    /** Which way a payload may travel. */
    public enum Flow {
        TO_SERVER,
        TO_CLIENT,
        BIDIRECTIONAL;

        public boolean toServer() {
            return this != TO_CLIENT;
        }

        public boolean toClient() {
            return this != TO_SERVER;
        }
    }

    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            Flow flow,
            String version,
            boolean optional) {
    }

    private final String version;
    private final boolean optional;
    private final List<Registration<?>> sink;

    public PayloadRegistrar(String version, List<Registration<?>> sink) {
        this(version, false, sink);
    }

    private PayloadRegistrar(String version, boolean optional, List<Registration<?>> sink) {
        this.version = version;
        this.optional = optional;
        this.sink = sink;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Flow.TO_SERVER, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Flow.TO_CLIENT, version, optional));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        synchronized (sink) {
            for (Registration<?> existing : sink) {
                if (existing.type().id().equals(registration.type().id())) {
                    throw new IllegalArgumentException("Payload " + registration.type().id() + " is already registered");
                }
            }
            sink.add(registration);
        }
        return this;
    }
}
