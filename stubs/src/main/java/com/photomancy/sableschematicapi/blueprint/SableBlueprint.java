// Stand-in for the installed Sable Schematic API's blueprint: the parts of a schematic file. Same file
// format as the bundled copy, whose stand-in does the reading and writing.
package com.photomancy.sableschematicapi.blueprint;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class SableBlueprint {
    /** One part: its id in the file and its blocks' inclusive bounds relative to its blocks origin. */
    public record SubLevelData(int id, BoundingBox3i localBounds) {
    }

    final com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprint copy;

    SableBlueprint(com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprint copy) {
        this.copy = copy;
    }

    public static SableBlueprint load(CompoundTag root) {
        return new SableBlueprint(com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprint.load(root));
    }

    public CompoundTag save() {
        return copy.save();
    }

    public List<SubLevelData> subLevels() {
        return copy.subLevels().stream().map(p -> new SubLevelData(p.id(), p.localBounds())).toList();
    }
}
