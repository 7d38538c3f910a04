package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.api.DrydockMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The one place that puts a player into a mode, checking the manager permission first.
 */
public final class ModeLauncher {
    private ModeLauncher() {
    }

    /**
     * Opens the mode for the block at the given position.
     *
     * <p>A manager opens the full manager with the same mode on top; any other player gets the mode's
     * own screen if the mode allows it, and is told otherwise. Returns whether a screen was opened.
     */
    public static boolean open(DrydockMode mode, BlockPos block) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // With no local player nothing is opened.
        if (player == null) return false;

        // Permission is checked first, so a manager gets the manager screen even for a mode closed
        // to non-managers.
        if (player.hasPermissions(ScaleConfig.managerPermissionLevel())) {
            minecraft.setScreen(ManagerScreen.inMode(mode, block));
            return true;
        }
        if (!mode.allowedForNonManagers()) {
            // Passing true shows the message above the hotbar rather than in chat.
            player.displayClientMessage(Component.translatable("message.sable_drydock.mode_no_permission"), true);
            return false;
        }
        minecraft.setScreen(new ModeScreen(mode, block));
        return true;
    }
}
