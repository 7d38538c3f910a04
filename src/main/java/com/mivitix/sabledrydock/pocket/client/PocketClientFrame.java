package com.mivitix.sabledrydock.pocket.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.joml.Vector3d;

/** The scaling core's step at the start of every rendered frame. */
public final class PocketClientFrame {

    private PocketClientFrame() {
    }

    /**
     * Shows each confirmed scale on the client's copy of its sub-level, so the frame is drawn
     * at the size the server settled on.
     */
    public static void beginFrame() {
        final Minecraft minecraft = Minecraft.getInstance();
        final SubLevelContainer container = minecraft.level == null ? null : SubLevelContainer.getContainer(minecraft.level);
        if (container == null) {
            return;
        }
        for (final Map.Entry<UUID, Vector3d> entry : ScaleHandshake.confirmed().entrySet()) {
            // A sub-level not loaded on the client yet takes its scale once it is.
            final SubLevel subLevel = container.getSubLevel(entry.getKey());
            if (subLevel != null) {
                subLevel.logicalPose().scale().set(entry.getValue());
            }
        }
    }
}
