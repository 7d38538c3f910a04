package com.mivitix.sabledrydock.pocket.client;

import com.mivitix.sabledrydock.pocket.network.ScaleHelloPayload;
import com.mivitix.sabledrydock.pocket.network.ScaleSyncPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * The client's side of the scale: the scale the server confirmed for each sub-level of the
 * current level. Everything here runs on the client thread.
 */
public final class ScaleHandshake {
    /** Confirmed per-axis scales by sub-level id; a sub-level missing here is unscaled. */
    private static final Map<UUID, Vector3d> CONFIRMED = new HashMap<>();

    /** Whether the server was asked for the scales of the current level. */
    private static boolean greeted;

    private ScaleHandshake() {
    }

    /** Once in a level, asks the server for every scale shown there; the changes follow by themselves. */
    public static void tick() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!greeted && minecraft.level != null && minecraft.player != null) {
            greeted = true;
            PacketDistributor.sendToServer(ScaleHelloPayload.INSTANCE);
        }
    }

    /** Forgets every confirmed scale; the next level asks again. */
    public static void clear() {
        CONFIRMED.clear();
        greeted = false;
    }

    /** Takes the scales the server confirmed; a full list replaces what was known. */
    public static void onSync(final ScaleSyncPayload payload) {
        if (payload.full()) {
            CONFIRMED.clear();
        }
        for (final ScaleSyncPayload.Entry entry : payload.scales()) {
            CONFIRMED.put(entry.subLevel(), new Vector3d(entry.scale()));
        }
    }

    /** The confirmed scales, read by the frame step. */
    static Map<UUID, Vector3d> confirmed() {
        return CONFIRMED;
    }
}
