package com.mivitix.sabledrydock.pocket.network;

import com.mivitix.sabledrydock.pocket.client.ScaleHandshake;
import com.mivitix.sabledrydock.pocket.scale.ScaleController;
import com.mivitix.sabledrydock.pocket.scale.ScaleState;
import com.mivitix.sabledrydock.scale.Aspects;
import com.mivitix.sabledrydock.scale.ScaleService;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The scaling core's traffic: the client says hello once it is in a level, and the server answers
 * with every scale shown there, then sends each tick's changes to the players of that level.
 */
public final class ScaleNetwork {

    private ScaleNetwork() {
    }

    /**
     * Registers the scale payloads, and starts the server tick that moves displayed scales:
     * both belong to the scaling core and are set up once, when the mod's traffic is.
     */
    public static void register(final PayloadRegistrar registrar) {
        registrar.playToServer(ScaleHelloPayload.TYPE, ScaleHelloPayload.STREAM_CODEC, ScaleNetwork::handleHello);
        registrar.playToClient(ScaleSyncPayload.TYPE, ScaleSyncPayload.STREAM_CODEC,
                (payload, context) -> ScaleHandshake.onSync(payload));
        ScaleController.startTicking();
    }

    /** Tells every player in the level the displayed scales of the given sub-levels. */
    public static void sendScales(final ServerLevel level, final List<ServerSubLevel> subLevels) {
        final ScaleSyncPayload payload = new ScaleSyncPayload(false, entries(subLevels));
        for (final ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Answers a hello with every sub-level of the player's level that is shown scaled. */
    private static void handleHello(final ScaleHelloPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof final ServerPlayer player)) {
            return;
        }
        // Sub-levels at scale 1 are left out: the client takes an unknown sub-level as unscaled.
        final List<ServerSubLevel> scaled = new ArrayList<>();
        for (final ServerSubLevel subLevel : ScaleService.all(player.serverLevel())) {
            if (!Aspects.same(ScaleState.getScaleVector(subLevel), Aspects.UNIT)) {
                scaled.add(subLevel);
            }
        }
        PacketDistributor.sendToPlayer(player, new ScaleSyncPayload(true, entries(scaled)));
    }

    private static List<ScaleSyncPayload.Entry> entries(final List<ServerSubLevel> subLevels) {
        final List<ScaleSyncPayload.Entry> entries = new ArrayList<>();
        for (final ServerSubLevel subLevel : subLevels) {
            entries.add(new ScaleSyncPayload.Entry(subLevel.getUniqueId(), ScaleState.getScaleVector(subLevel)));
        }
        return entries;
    }
}
