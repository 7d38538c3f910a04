// Stand-in for the installed Sable Schematic API's save frame: one saved sub-level and its blocks origin.
package com.photomancy.sableschematicapi.api.blueprint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;

public record SubLevelSaveFrame(int blueprintId, ServerSubLevel subLevel, BlockPos blocksOrigin) {
}
