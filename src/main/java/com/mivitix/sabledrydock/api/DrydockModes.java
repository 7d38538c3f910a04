/*
 * Registry of manager modes keyed by id, held in a ConcurrentHashMap. register() rejects duplicate
 * ids, and all() returns a snapshot sorted by order and then by id text. open() looks up a mode
 * and hands it to ModeLauncher, while refreshAvailability() delegates to DrydockTools.
 */
package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.manager.ModeLauncher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class DrydockModes {
    private static final Map<ResourceLocation, DrydockMode> MODES = new ConcurrentHashMap<>();

    private DrydockModes() {
    }

    public static void register(DrydockMode mode) {
        Objects.requireNonNull(mode, "mode");
        ResourceLocation id = Objects.requireNonNull(mode.id(), "mode id");
        // putIfAbsent is atomic, so when the same id is registered twice, even at once, one call
        // wins and the other throws.
        if (MODES.putIfAbsent(id, mode) != null) {
            throw new IllegalArgumentException("A Drydock mode with the id " + id + " is already registered");
        }
    }

    /**
     * Returns a new sorted list on each call: a mode with order -1 comes first, and two order-0
     * modes "a:x" and "b:y" sort by id text.
     */
    public static List<DrydockMode> all() {
        List<DrydockMode> modes = new ArrayList<>(MODES.values());
        modes.sort(Comparator
                .comparingInt(DrydockMode::order)
                .thenComparing(mode -> mode.id().toString()));
        return modes;
    }

    public static Optional<DrydockMode> get(ResourceLocation id) {
        return Optional.ofNullable(MODES.get(id));
    }

    public static void refreshAvailability() {
        DrydockTools.refreshAvailability();
    }

    /**
     * An unknown id returns false without calling the launcher; the position is passed on as an
     * immutable copy.
     */
    public static boolean open(ResourceLocation modeId, BlockPos pos) {
        DrydockMode mode = MODES.get(Objects.requireNonNull(modeId, "modeId"));
        return mode != null && ModeLauncher.open(mode, pos.immutable());
    }
}
