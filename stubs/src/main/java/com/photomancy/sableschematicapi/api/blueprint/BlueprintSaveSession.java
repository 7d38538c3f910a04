// Stand-in for the installed Sable Schematic API's save session: the level and the saved frames.
package com.photomancy.sableschematicapi.api.blueprint;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

public record BlueprintSaveSession(ServerLevel level, List<SubLevelSaveFrame> frames) {
}
