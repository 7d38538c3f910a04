package com.mivitix.sabledrydock.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * picking 필터 — {@code (subLevel, pos, state)}로 피킹 대상 여부를 정한다.
 */
@FunctionalInterface
public interface PickFilter {

    /** {@code true}면 피킹 대상. */
    boolean isPickable(UUID subLevel, BlockPos pos, BlockState state);
}
