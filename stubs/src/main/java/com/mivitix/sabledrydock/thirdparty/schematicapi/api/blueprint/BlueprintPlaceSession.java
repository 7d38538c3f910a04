// Stand-in for the Sable Schematic API's place session (bundled copy): the sub-levels a placement
// created, by blueprint id, and where each one's block coordinates start in its plot.
package com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record BlueprintPlaceSession(ServerLevel level, Map<Integer, ServerSubLevel> placed, Map<Integer, BlockPos> origins,
                                    Vec3 translation) {
    public BlueprintPlaceSession {
        placed = Map.copyOf(placed);
        origins = Map.copyOf(origins);
    }

    public @Nullable ServerSubLevel placedSubLevel(int blueprintId) {
        return placed.get(blueprintId);
    }

    public @Nullable BlockPos placedBlockOrigin(int blueprintId) {
        return origins.get(blueprintId);
    }
}
