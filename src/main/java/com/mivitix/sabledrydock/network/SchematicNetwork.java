/*
 * Handles schematic saves on the server: a save request is checked for permission, its dimension
 * and listed sub-levels are resolved, the backend serialises the loaded ones anchored at the
 * largest, and the bytes go back to the player as numbered file parts sharing one transfer id.
 * Only a refusal is answered with a ManagerResultPayload; a successful save is answered by the
 * file parts alone.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.ClientPayloads;
import com.mivitix.sabledrydock.manage.SubLevelManager;
import com.mivitix.sabledrydock.schematic.Schematics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Vector3dc;

/**
 * Stores the schematics: saving a selection on the server, and sending the
 * finished file back to the player in parts.
 */
final class SchematicNetwork {

    /** Upper bound for a saved file. */
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    /** Distinguishes the open downloads from one another. */
    private static int nextTransfer;

    private SchematicNetwork() {
    }

    /**
     * The save request travels client to server and the file parts server to client, where each
     * part is passed to ClientPayloads.
     */
    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(SchematicSavePayload.TYPE, SchematicSavePayload.STREAM_CODEC, SchematicNetwork::handleSave);
        registrar.playToClient(SchematicFilePayload.TYPE, SchematicFilePayload.STREAM_CODEC,
                (payload, context) -> ClientPayloads.onSchematicFile(payload));
    }

    private static void handleSave(SchematicSavePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        Component refused = save(player, payload);
        // The file travels on its own packets; only a refusal is answered here.
        if (refused != null) {
            PacketDistributor.sendToPlayer(player, new ManagerResultPayload(false, refused));
        }
    }

    /** Serialises and sends the selection, or says why the save never ran. */
    @org.jetbrains.annotations.Nullable
    private static Component save(ServerPlayer player, SchematicSavePayload payload) {
        if (!ManagerNetwork.allowed(player)) return Component.translatable("message.sable_drydock.no_permission");

        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, payload.level()));
        if (level == null) return Component.translatable("message.sable_drydock.not_loaded");

        // Sub-levels that are no longer loaded are skipped.
        List<UUID> loaded = new ArrayList<>();
        ServerSubLevel largest = null;
        // Starting at -1 lets even a zero-volume sub-level become the anchor; the strict
        // greater-than keeps the earlier of two equal volumes.
        long largestVolume = -1;
        for (UUID id : payload.subLevels()) {
            ServerSubLevel subLevel = SubLevelManager.byId(level, id);
            if (subLevel == null) continue;
            loaded.add(id);
            long volume = subLevel.getPlot().getBoundingBox().volume();
            if (volume > largestVolume) {
                largest = subLevel;
                largestVolume = volume;
            }
        }
        // Null here means no listed id resolved, including an empty list.
        if (largest == null) return Component.translatable("message.sable_drydock.not_loaded");

        // Anchored at the position of the largest loaded sub-level.
        Vector3dc at = largest.logicalPose().position();
        byte[] data;
        try {
            data = Schematics.backend().save(level, new Vec3(at.x(), at.y(), at.z()), loaded);
        } catch (IOException | RuntimeException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Saving a schematic for {} failed",
                    player.getGameProfile().getName(), e);
            return Component.translatable("message.sable_drydock.schematic_failed");
        }
        if (data == null) return Component.translatable("message.sable_drydock.not_loaded");
        // 16 MiB is at most 32 parts of PART_BYTES each.
        if (data.length > MAX_BYTES) return Component.translatable("message.sable_drydock.schematic_too_big");

        // Post-increment hands out 0, 1, 2 and so on per save across all players, so two downloads
        // in flight carry different transfer ids.
        int transfer = nextTransfer++;
        // Ceiling division: 1,200,000 bytes over 524,288-byte parts gives 3 parts, the last
        // holding 151,424 bytes; the max keeps an empty array to one empty part.
        int parts = Math.max(1, (data.length + SchematicFilePayload.PART_BYTES - 1) / SchematicFilePayload.PART_BYTES);
        // Counts listed ids that did not resolve, sent in every part alongside the saved count.
        int skipped = payload.subLevels().size() - loaded.size();
        for (int part = 0; part < parts; part++) {
            int from = part * SchematicFilePayload.PART_BYTES;
            // The last part ends at data.length rather than at a full part's end.
            int to = Math.min(data.length, from + SchematicFilePayload.PART_BYTES);
            PacketDistributor.sendToPlayer(player, new SchematicFilePayload(transfer, part, parts,
                    payload.name(), loaded.size(), skipped, Arrays.copyOfRange(data, from, to)));
        }
        // Logged only after every part has been queued.
        SableDrydock.LOGGER.info("[sable_drydock] {} saved {} sub-levels to schematic \"{}\" ({} bytes)",
                player.getGameProfile().getName(), loaded.size(), payload.name(), data.length);
        return null;
    }
}
