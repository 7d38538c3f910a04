package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.network.ViewerNetwork;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server-side permission checks a server tool runs before trusting a request from a client: the gates Drydock applies to its own
 * panel traffic.
 */
public final class DrydockPermissions {
    private DrydockPermissions() {}

    /**
     * Whether the player has the permission level configured for using the Drydock manager.
     */
    public static boolean canUseManager(ServerPlayer player) {
        // The required level is read from the config on each call, so a config change applies to
        // the next check.
        return Objects.requireNonNull(player, "player").hasPermissions(ScaleConfig.managerPermissionLevel());
    }

    /**
     * Whether the player may use the group standing at {@code block}.
     */
    public static boolean mayUseGroupAt(ServerPlayer player, BlockPos block) {
        // Both arguments are checked for null here, before the network-side check runs.
        return ViewerNetwork.mayUseGroupAt(Objects.requireNonNull(player, "player"), Objects.requireNonNull(block, "block"));
    }
}
