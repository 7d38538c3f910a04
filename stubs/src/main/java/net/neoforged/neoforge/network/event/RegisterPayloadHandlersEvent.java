// Stand-in for NeoForge's RegisterPayloadHandlersEvent: mods register their payload types (mod bus);
// every registration is kept so the host can route payloads and tests can list them.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final List<PayloadRegistrar.Registration<?>> registrations = new ArrayList<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, registrations);
    }

    /** Host and tests: everything registered through this event, in order. */
    public List<PayloadRegistrar.Registration<?>> getRegistrations() {
        return List.copyOf(registrations);
    }
}
