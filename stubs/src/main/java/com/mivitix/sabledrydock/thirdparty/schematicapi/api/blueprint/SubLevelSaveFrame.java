// Stand-in for the Sable Schematic API's save frame (bundled copy): one saved sub-level, its id in the
// blueprint and the plot position its block coordinates are relative to.
package com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;

public record SubLevelSaveFrame(int blueprintId, ServerSubLevel subLevel, BlockPos blocksOrigin) {
}
