// Stand-in for the installed Sable Schematic API's placer: a blueprint's parts as new sub-levels.
package com.photomancy.sableschematicapi.blueprint;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SableBlueprintPlacer {
    private SableBlueprintPlacer() {
    }

    public static void place(ServerLevel level, SableBlueprint blueprint, Vec3 translation) {
        com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprintPlacer.place(level, blueprint.copy, translation);
    }
}
