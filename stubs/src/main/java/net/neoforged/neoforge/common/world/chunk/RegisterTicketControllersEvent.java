// Stand-in for NeoForge's RegisterTicketControllersEvent: mods register chunk ticket controllers (mod bus).
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * This stub only collects controllers in a list for the host to read, while NeoForge's event
 * passes them straight into the game's chunk ticket system.
 */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        if (controllers.stream().anyMatch(c -> c.id().equals(controller.id()))) {
            throw new IllegalArgumentException("Ticket controller " + controller.id() + " is already registered");
        }
        controllers.add(controller);
    }

    /** Host: the registered controllers. */
    public List<TicketController> getControllers() {
        return List.copyOf(controllers);
    }
}
