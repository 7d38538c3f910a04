package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.ViewerRequests;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;

/**
 * Asks the server for a fresh snapshot of a group of sub-levels.
 */
public final class DrydockSnapshots {
    private DrydockSnapshots() {}

    /** Requests the snapshot of the group standing at {@code pos}. */
    public static CompletableFuture<DrydockScene> requestGroupAt(BlockPos pos) {
        // A failed request passes through thenApply untouched and reaches the caller as an
        // exceptional completion.
        return ViewerRequests.groupAt(pos).thenApply(DrydockScene::new);
    }

    /** Requests the snapshot of the group {@code subLevel} belongs to. */
    public static CompletableFuture<DrydockScene> requestGroupOf(UUID subLevel) {
        return ViewerRequests.groupOf(subLevel).thenApply(DrydockScene::new);
    }
}
