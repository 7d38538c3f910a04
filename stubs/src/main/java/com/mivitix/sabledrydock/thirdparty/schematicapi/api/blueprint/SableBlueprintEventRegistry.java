// Stand-in for the Sable Schematic API's event registry (bundled copy): the hooks called on every save
// and place. A second registration under the same id replaces the first.
package com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SableBlueprintEventRegistry {
    private static final List<SableBlueprintEvent> EVENTS = new CopyOnWriteArrayList<>();

    private SableBlueprintEventRegistry() {
    }

    public static synchronized void register(SableBlueprintEvent event) {
        EVENTS.removeIf(existing -> existing.id().equals(event.id()));
        EVENTS.add(event);
    }

    public static List<SableBlueprintEvent> events() {
        return List.copyOf(EVENTS);
    }
}
