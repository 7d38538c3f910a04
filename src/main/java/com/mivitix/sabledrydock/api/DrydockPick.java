package com.mivitix.sabledrydock.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What lies under a point on the projection: the sub-level, the cell, the face hit and the state sitting there.
 *
 * @param pos   the cell, in the sub-level's plot coordinates
 * @param state the block state sitting in that cell
 */
public record DrydockPick(UUID subLevel, BlockPos pos, Direction face, BlockState state) {}
