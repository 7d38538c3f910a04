// Stand-in for the installed Sable Schematic API's place session: what a placement created, by blueprint id.
package com.photomancy.sableschematicapi.api.blueprint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public record BlueprintPlaceSession(ServerLevel level, Map<Integer, ServerSubLevel> placed, Map<Integer, BlockPos> origins) {
    public @Nullable ServerSubLevel placedSubLevel(int blueprintId) {
        return placed.get(blueprintId);
    }

    public @Nullable BlockPos placedBlockOrigin(int blueprintId) {
        return origins.get(blueprintId);
    }
}
