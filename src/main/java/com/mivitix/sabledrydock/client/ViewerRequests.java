package com.mivitix.sabledrydock.client;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneSources;
import com.mivitix.sabledrydock.network.SnapshotPayload;
import com.mivitix.sabledrydock.network.ViewerSnapshotRequestPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Correlates viewer-initiated snapshot requests with the payloads that answer
 * them. A request carries a negative token; its answer is diverted from the
 * Manager screen and completed here instead.
 */
public final class ViewerRequests {

    /** Give-up timer so a lost packet does not leak the future. */
    public static final long TIMEOUT_SECONDS = 30L;

    /**
     * Not synchronised, so every read and write must run on the client thread, as the timeout
     * does.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    private static int lastToken;

    private ViewerRequests() {
    }

    /** The standing group overlapping {@code block}. */
    public static CompletableFuture<Scene> groupAt(BlockPos block) {
        // The position is sent as an immutable copy, so the caller may keep changing a mutable
        // BlockPos after the call.
        return send(Optional.of(block.immutable()), Optional.empty(), null);
    }

    /**
     * The standing group of a specific sub-level.
     *
     * @param subLevel the sub-level being operated on; also used as the scene's anchor
     */
    public static CompletableFuture<Scene> groupOf(UUID subLevel) {
        return send(Optional.empty(), Optional.of(subLevel), subLevel);
    }

    private static CompletableFuture<Scene> send(
            Optional<BlockPos> atBlock, Optional<UUID> ofSubLevel, @Nullable UUID anchor) {
        Minecraft minecraft = Minecraft.getInstance();
        CompletableFuture<Scene> future = new CompletableFuture<>();
        // Fails without taking a token or starting a timer.
        if (minecraft.getConnection() == null) {
            future.completeExceptionally(new IllegalStateException("Not connected to a server"));
            return future;
        }
        // Tokens count down -1, -2, … and wrap from Integer.MIN_VALUE + 1 back to -1, so they stay
        // negative and never overflow. Integer.MIN_VALUE itself is never used. A negative token is
        // what diverts the reply away from the Manager screen in accept.
        int token = lastToken <= Integer.MIN_VALUE + 1 ? -1 : lastToken - 1;
        lastToken = token;
        PENDING.put(token, new Pending(future, anchor));

        // Times the request out on the client thread so PENDING needs no
        // extra synchronisation. A reply that lands after the timeout finds
        // nothing in PENDING and is dropped.
        CompletableFuture.delayedExecutor(TIMEOUT_SECONDS, TimeUnit.SECONDS).execute(() ->
                minecraft.execute(() -> {
                    // Whichever of the timeout and the reply removes the entry first completes the
                    // future; the other finds nothing.
                    Pending stale = PENDING.remove(token);
                    if (stale != null) {
                        stale.future().completeExceptionally(new TimeoutException("No snapshot from the server"));
                    }
                }));

        PacketDistributor.sendToServer(new ViewerSnapshotRequestPayload(token, atBlock, ofSubLevel));
        return future;
    }

    /**
     * Completes the pending request when {@code payload} answers one. Returns
     * false only for a non-negative token, which is left for the Manager
     * screen; a negative token is always consumed, even when unknown.
     */
    static boolean accept(SnapshotPayload payload) {
        // Zero and positive tokens belong to the Manager screen.
        if (payload.token() >= 0) return false;
        Pending pending = PENDING.remove(payload.token());
        if (pending == null) return true; // already timed out
        try {
            pending.future().complete(SceneSources.fromSnapshot(payload, pending.anchor()));
        } catch (RuntimeException exception) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not build a viewer scene from a snapshot", exception);
            pending.future().completeExceptionally(exception);
        }
        return true;
    }

    /** @param anchor the operated-on sub-level, or {@code null} for a standing group */
    private record Pending(CompletableFuture<Scene> future, @Nullable UUID anchor) {
    }
}
