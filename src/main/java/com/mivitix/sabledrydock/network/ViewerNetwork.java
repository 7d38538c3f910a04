package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.manage.SubLevelGroups;
import com.mivitix.sabledrydock.manage.SubLevelManager;
import com.mivitix.sabledrydock.manage.SubLevelSnapshots;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Gates and answers the hover viewer's snapshot requests. Players allowed by
 * {@link ManagerNetwork#allowed} may request any group; anyone else only a
 * group near them, at most once per {@link #COOLDOWN_TICKS}.
 */
public final class ViewerNetwork {

    /** Extra distance beyond the player's block interaction range within
     * which a group counts as near. */
    static final double EXTRA_RANGE = 16.0;

    /** Minimum ticks between requests for a player not allowed by the manager. */
    static final int COOLDOWN_TICKS = 10;

    // Weak keys, so entries for departed players can be collected.
    private static final Map<ServerPlayer, Integer> LAST_REQUEST = new WeakHashMap<>();

    private ViewerNetwork() {}

    static void register(PayloadRegistrar registrar) {
        // Registered client-to-server only; the reply travels as a SnapshotPayload.
        registrar.playToServer(ViewerSnapshotRequestPayload.TYPE, ViewerSnapshotRequestPayload.STREAM_CODEC,
                ViewerNetwork::handle);
    }

    /** May this player use the group of {@code block}'s sub-level? Always for
     * players allowed by the manager, otherwise only for a live sub-level
     * whose group is near the player. */
    public static boolean mayUseGroupAt(ServerPlayer player, BlockPos block) {
        if (ManagerNetwork.allowed(player)) {
            return true;
        }
        // A null, non-server or removed sub-level fails this check.
        return Sable.HELPER.getContaining(player.serverLevel(), block) instanceof ServerSubLevel subLevel
                && !subLevel.isRemoved() && nearGroup(player, subLevel);
    }

    private static void handle(ViewerSnapshotRequestPayload payload, IPayloadContext context) {
        // A request without a server player gets no reply at all.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        boolean privileged = ManagerNetwork.allowed(player);
        // Short-circuiting means privileged players never use up a turn. A rate-limited request
        // skips target lookup and falls through to the empty reply. A turn is spent even if the
        // target turns out missing or far.
        ServerSubLevel target = privileged || takeTurn(player) ? target(player, payload) : null;
        // Denied requests still receive a reply carrying their token, so the client can match it.
        if (target == null || (!privileged && !nearGroup(player, target))) {
            PacketDistributor.sendToPlayer(player, empty(payload.token()));
            return;
        }
        PacketDistributor.sendToPlayer(player,
                SubLevelSnapshots.build(payload.token(), SubLevelGroups.loadedGroupOf(target)));
    }

    /** The loaded target from either addressing form, or null. */
    private static @Nullable ServerSubLevel target(ServerPlayer player, ViewerSnapshotRequestPayload payload) {
        ServerLevel level = player.serverLevel();
        // A block position takes precedence. If nothing is found there, the result is null even
        // when an id is also present.
        if (payload.block().isPresent()) {
            return Sable.HELPER.getContaining(level, payload.block().get()) instanceof ServerSubLevel subLevel
                    && !subLevel.isRemoved() ? subLevel : null;
        }
        // With neither field present, the result is null.
        return payload.subLevel()
                .map(id -> SubLevelManager.byId(level, id))
                .orElse(null);
    }

    /** Whether any loaded member's bounds lie within the player's block
     * interaction range plus {@link #EXTRA_RANGE} of the eye. */
    private static boolean nearGroup(ServerPlayer player, ServerSubLevel target) {
        Vec3 eye = player.getEyePosition();
        double range = player.blockInteractionRange() + EXTRA_RANGE;
        for (ServerSubLevel member : SubLevelGroups.loadedGroupOf(target)) {
            BoundingBox3dc b = member.boundingBox();
            // Per-axis gap from the eye to the box, 0 when the eye lies within that axis span. For
            // example, eye x 10 and box x 30..40 give dx 20.
            double dx = Math.max(0, Math.max(b.minX() - eye.x, eye.x - b.maxX()));
            double dy = Math.max(0, Math.max(b.minY() - eye.y, eye.y - b.maxY()));
            double dz = Math.max(0, Math.max(b.minZ() - eye.z, eye.z - b.maxZ()));
            // Squared distances are compared, so no square root is needed. An empty group is never
            // near.
            if (dx * dx + dy * dy + dz * dz <= range * range) {
                return true;
            }
        }
        return false;
    }

    /** One request per {@link #COOLDOWN_TICKS} per player. */
    private static boolean takeTurn(ServerPlayer player) {
        int now = player.server.getTickCount();
        Integer last = LAST_REQUEST.get(player);
        // A tick count below the stored one is treated as expired rather than blocking. For
        // example, with last 100, tick 105 is refused and tick 110 is allowed.
        if (last != null && now - last >= 0 && now - last < COOLDOWN_TICKS) {
            return false;
        }
        // Only granted turns are recorded, so refused requests do not extend the cooldown.
        LAST_REQUEST.put(player, now);
        return true;
    }

    private static SnapshotPayload empty(int token) {
        // blocksOmitted is false and all lists are empty.
        return new SnapshotPayload(token, List.of(), List.of(), List.of(), List.of(), false);
    }
}
