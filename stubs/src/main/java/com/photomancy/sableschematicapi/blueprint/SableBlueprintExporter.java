// Stand-in for the installed Sable Schematic API's exporter: chosen sub-levels into a blueprint.
package com.photomancy.sableschematicapi.blueprint;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class SableBlueprintExporter {
    private SableBlueprintExporter() {
    }

    public static SableBlueprint exportSelected(ServerLevel level, Vec3 minCorner, Collection<UUID> ids) {
        return new SableBlueprint(com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprintExporter.exportSelected(level, minCorner, ids));
    }
}
