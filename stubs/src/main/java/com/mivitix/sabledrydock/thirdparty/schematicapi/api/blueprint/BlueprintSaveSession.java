// Stand-in for the Sable Schematic API's save session (bundled copy): the level and the saved frames.
package com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record BlueprintSaveSession(ServerLevel level, List<SubLevelSaveFrame> frames, Vec3 minCorner) {
    public BlueprintSaveSession {
        frames = List.copyOf(frames);
    }
}
