package com.mivitix.sabledrydock.schematic;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The part that differs between the Sable Schematic API sources this mod can use:
 * turning a live set of sub-levels into schematic bytes, and those bytes back into live
 * sub-levels.
 */
public interface SchematicBackend {

    /** Registers this backend's schematic event hook. */
    void register();

    /**
     * Exports {@code subLevelIds} into schematic bytes, positioned relative to {@code minCorner}.
     * {@code null} when there is nothing to save.
     */
    byte[] save(
            ServerLevel level,
            Vec3 minCorner,
            Collection<UUID> subLevelIds) throws IOException;

    /**
     * Loads schematic bytes and places them, offset by {@code translation}. The map is keyed by
     * each part's blueprint id.
     */
    Map<Integer, SchematicBackend.Placed> place(
            ServerLevel level,
            byte[] file,
            Vec3 translation) throws IOException;

    /** A readable name of this backend, for the log. */
    String name();

    /** One re-created part, its blueprint id the key of {@link #place}'s map. */
    record Placed(ServerSubLevel subLevel, BlockPos localOrigin) { }
}
