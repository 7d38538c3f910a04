package com.mivitix.sabledrydock.schematic;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.compat.photomancy.PhotomancySchematics;

import net.neoforged.fml.ModList;

/**
 * Picks the one {@link SchematicBackend} the whole mod uses, and remembers it.
 *
 * The bundled Sable Schematic API source is always registered; when the
 * `sable_schematic_api` mod is installed and its backend registers cleanly, that one is used
 * instead.
 */
public final class Schematics {

    private static final String INSTALLED_MOD = "sable_schematic_api";

    private static SchematicBackend backend;

    private Schematics() { }

    public static void init() {
        final SchematicBackend bundled = new BundledSchematics();
        // The bundled backend is registered before the installed mod is tried, so its hook is in
        // place even if that attempt fails partway.
        bundled.register();
        backend = bundled;

        // Prefer the installed mod; fall back to the bundled copy if it doesn't link.
        if (ModList.get().isLoaded(INSTALLED_MOD)) {
            try {
                final SchematicBackend photomancy = new PhotomancySchematics();
                photomancy.register();
                backend = photomancy;
            } catch (final LinkageError | RuntimeException e) {
                SableDrydock.LOGGER.warn("[sable_drydock] Installed Sable Schematic API did not match; using the built-in copy", e);
            }
        }
        SableDrydock.LOGGER.info("[sable_drydock] Schematics use the {}", backend.name());
    }

    /**
     * The selected backend, initialised here if {@link #init()} hasn't been called yet.
     */
    public static SchematicBackend backend() {
        // Backend selection happens lazily on first use when init was never called.
        if (backend == null) init();
        return backend;
    }
}
