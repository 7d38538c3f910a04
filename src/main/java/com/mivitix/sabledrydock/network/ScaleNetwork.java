package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.client.ClientPayloads;
import com.mivitix.sabledrydock.manage.SubLevelGroups;
import com.mivitix.sabledrydock.mass.MassOverride;
import com.mivitix.sabledrydock.mass.MassOverrides;
import com.mivitix.sabledrydock.mass.MassService;
import com.mivitix.sabledrydock.scale.Aspects;
import com.mivitix.sabledrydock.scale.ScaleService;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The networking hub of the mod.
 *
 * <p>Registers the payloads of every module and handles the sub-level editor's
 * traffic itself.
 *
 * <p>The server re-checks {@link #allowed(ServerPlayer)} and re-resolves the
 * sub-level id on every packet — a stale id simply fails to resolve.
 */
public final class ScaleNetwork {

    private ScaleNetwork() {
    }

    /**
     * Registers every payload of the mod — this hub's editor traffic for both
     * directions, and the payloads of the other modules.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string. Change it whenever any
        // payload's wire format changes.
        PayloadRegistrar registrar = event.registrar("15");

        // The pocket module registers its own traffic.
        com.mivitix.sabledrydock.pocket.network.ScaleNetwork.register(registrar);
        ManagerNetwork.register(registrar);
        ViewerNetwork.register(registrar);
        SchematicNetwork.register(registrar);

        registrar.playToServer(EditorOpenPayload.TYPE, EditorOpenPayload.STREAM_CODEC, ScaleNetwork::handleOpen);
        registrar.playToServer(EditorApplyPayload.TYPE, EditorApplyPayload.STREAM_CODEC, ScaleNetwork::handleApply);

        registrar.playToClient(EditorStatePayload.TYPE, EditorStatePayload.STREAM_CODEC,
                (payload, context) -> ClientPayloads.onEditorState(payload));
        registrar.playToClient(EditorResultPayload.TYPE, EditorResultPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloads.onEditorResult(payload));
    }

    /** Whether a player may drive the editor and the manager — see {@code ManagerNetwork}. */
    private static boolean allowed(ServerPlayer player) {
        return ManagerNetwork.allowed(player);
    }

    /** Answers one open with the chosen sub-level's snapshot. */
    private static void handleOpen(EditorOpenPayload payload, IPayloadContext context) {
        // Only a server-side player is handled; anything else is dropped with no reply.
        if (!(context.player() instanceof ServerPlayer player)) return;
        PacketDistributor.sendToPlayer(player, state(player, payload.level(), payload.subLevel()));
    }

    /**
     * Applies every change the payload names, answers with the outcome and the
     * sub-level's fresh snapshot.
     */
    private static void handleApply(EditorApplyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        ServerSubLevel subLevel = find(player, payload.level(), payload.subLevel());

        // The chosen sub-level leads; any others the payload names follow.
        List<ServerSubLevel> targets = new ArrayList<>();
        // If the chosen sub-level does not resolve, targets stays empty and the others are
        // ignored, so apply answers not_loaded.
        if (subLevel != null) {
            targets.add(subLevel);
            for (UUID other : payload.others()) {
                ServerSubLevel found = find(player, payload.level(), other);
                // A sub-level named twice, or the chosen one named again, is added only once.
                if (found != null && !targets.contains(found)) targets.add(found);
            }
        }

        Component failure = apply(player, targets, payload);
        boolean success = failure == null;
        // Success implies a non-empty targets list, so subLevel is non-null on the single-target
        // branch.
        Component message = !success ? failure
                : targets.size() > 1
                ? Component.translatable("message.sable_drydock.applied_many", targets.size())
                : Component.translatable("message.sable_drydock.applied", SubLevelScale.describe(subLevel));

        PacketDistributor.sendToPlayer(player, new EditorResultPayload(success, message));
        // The fresh snapshot is sent after the result and on failure too, so the client's view
        // always reflects the server.
        PacketDistributor.sendToPlayer(player, state(player, payload.level(), payload.subLevel()));
    }

    /**
     * Applies the scale/mass payload to every target. Scale runs the whole
     * selection as one; mass is set per sub-level; the centre of mass goes to
     * the edited point on the chosen one and is shifted by the same offset on
     * the others. {@code null} on success, otherwise the failure to tell the
     * player.
     */
    @Nullable
    private static Component apply(ServerPlayer player, List<ServerSubLevel> targets, EditorApplyPayload payload) {
        // Permission is checked before anything else, so a refused player gets no_permission even
        // when nothing resolved.
        if (!allowed(player)) return Component.translatable("message.sable_drydock.no_permission");
        if (targets.isEmpty()) return Component.translatable("message.sable_drydock.not_loaded");

        // Audit label, e.g. "<player> (editor)" for one target or "<player> (editor, 3 selected)"
        // for three.
        String by = player.getGameProfile().getName() + " (editor"
                + (targets.size() > 1 ? ", " + targets.size() + " selected)" : ")");
        ServerSubLevel edited = targets.getFirst();

        // Change bits: 1 scale, 2 mass, 4 centre of mass.
        if (payload.changes(EditorApplyPayload.SCALE)
                && (targets.size() > 1 || !Aspects.same(payload.axes(), SubLevelScale.targetAxes(edited)))) {
            // Scaling always runs for a multi-selection. For a single sub-level it is skipped when
            // the requested axes already equal its target axes.
            Component failure = ScaleService.scaleSelection(edited, targets, payload.axes(), by);
            // A scale failure returns before any mass change is attempted.
            if (failure != null) return failure;
        }

        if (payload.changes(EditorApplyPayload.MASS) || payload.changes(EditorApplyPayload.CENTER_OF_MASS)) {
            // The others' points move by the change made to the chosen one's natural point.
            Vector3dc editedNatural = naturalCenterOfMass(edited);
            // Example: natural point (2, 3, 4) edited to (2.5, 3, 4) gives offset (0.5, 0, 0).
            // With no edited point or no natural point, offset is null.
            Vector3d offset = payload.centerOfMass() != null && editedNatural != null
                    ? new Vector3d(payload.centerOfMass()).sub(editedNatural) : null;

            for (ServerSubLevel target : targets) {
                MassOverride kept = MassOverrides.get(target);
                // Without the mass bit the stored override is kept; with it, NaN in the payload
                // means no override (null).
                Double mass = !payload.changes(EditorApplyPayload.MASS) ? kept.mass()
                        : Double.isNaN(payload.mass()) ? null : payload.mass();

                Vector3dc com = kept.centerOfMass();
                if (payload.changes(EditorApplyPayload.CENTER_OF_MASS)) {
                    // The others receive null from shifted when offset is null.
                    com = target == edited ? payload.centerOfMass() : shifted(target, offset);
                }

                Component failure = MassService.set(target, mass, com, by);
                // The first failure stops the loop; targets already handled keep their new values.
                if (failure != null) return failure;
            }
        }
        return null;
    }

    /** A sub-level's centre of mass, moved by {@code offset} and clamped to its bounds. */
    @Nullable
    private static Vector3d shifted(ServerSubLevel subLevel, @Nullable Vector3d offset) {
        Vector3dc natural = naturalCenterOfMass(subLevel);
        BoundingBox3ic bounds = MassService.bounds(subLevel);
        // Null when there is no offset, natural point or bounds.
        if (offset == null || natural == null || bounds == null) return null;
        // Example: bounds min 0 and max 9 give a far face at 10, so natural 5 plus offset 7 = 12
        // is clamped to 10.
        Vector3d com = new Vector3d(natural).add(offset);
        // The bounds' max is the last cell, one short of the far face.
        return new Vector3d(Math.clamp(com.x, bounds.minX(), bounds.maxX() + 1),
                Math.clamp(com.y, bounds.minY(), bounds.maxY() + 1),
                Math.clamp(com.z, bounds.minZ(), bounds.maxZ() + 1));
    }

    /** A sub-level's centre of mass at the natural mass, wherever it is stored. */
    @Nullable
    private static Vector3dc naturalCenterOfMass(ServerSubLevel subLevel) {
        // Lookup order: the stored natural point, then the mass tracker's centre of mass, then the
        // middle of the bounds.
        Vector3dc natural = MassOverrides.naturalCenterOfMass(subLevel);
        if (natural != null) return natural;
        if (subLevel.getMassTracker() != null && subLevel.getMassTracker().getCenterOfMass() != null) {
            return subLevel.getMassTracker().getCenterOfMass();
        }
        BoundingBox3ic bounds = MassService.bounds(subLevel);   // falls back to the middle of the bounds
        // Example: min 0 and max 9 span 10 blocks, so (0 + 9 + 1) / 2.0 = 5.0, the true midpoint.
        return bounds == null ? null : new Vector3d(
                (bounds.minX() + bounds.maxX() + 1) / 2.0,
                (bounds.minY() + bounds.maxY() + 1) / 2.0,
                (bounds.minZ() + bounds.maxZ() + 1) / 2.0);
    }

    /** The editor snapshot of one sub-level of the named level, or a non-ok one. */
    private static EditorStatePayload state(ServerPlayer player, ResourceLocation levelId, UUID id) {
        // The reason travels as text resolved on the server with getString, not as a translatable
        // component.
        if (!allowed(player)) {
            return EditorStatePayload.notFound(levelId, id,
                    Component.translatable("message.sable_drydock.no_permission").getString());
        }

        ServerSubLevel subLevel = find(player, levelId, id);
        BoundingBox3ic bounds = subLevel == null ? null : MassService.bounds(subLevel);
        if (subLevel == null || bounds == null) {
            return EditorStatePayload.notFound(levelId, id,
                    Component.translatable("message.sable_drydock.not_loaded").getString());
        }

        MassOverride override = MassOverrides.get(subLevel);
        // Bounds were found non-null just above, so the bounds fallback in naturalCenterOfMass
        // yields a point.
        Vector3dc natural = Objects.requireNonNull(naturalCenterOfMass(subLevel));
        // An absent mass override is sent as NaN, the same value apply reads as "no override".
        return new EditorStatePayload(true, "", levelId, id,
                SubLevelScale.describe(subLevel),
                SubLevelScale.targetAxes(subLevel),
                ScaleConfig.minScale(), ScaleConfig.maxScale(),
                MassService.naturalMass(subLevel),
                override.mass() == null ? Double.NaN : override.mass(),
                new Vector3d(natural),
                override.centerOfMass() == null ? null : new Vector3d(override.centerOfMass()),
                // The max is the last cell; the far face is one block out.
                new Vector3d(bounds.minX(), bounds.minY(), bounds.minZ()),
                new Vector3d(bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1),
                SubLevelGroups.groupOf(subLevel).size(),
                SubLevelGroups.weldBranch(subLevel).size());
    }

    /** The sub-level with the id, in the named dimension, among those loaded. */
    @Nullable
    private static ServerSubLevel find(ServerPlayer player, ResourceLocation levelId, UUID id) {
        // An unknown dimension id resolves to null rather than throwing.
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, levelId));
        return level == null ? null : ScaleService.byId(level, id);
    }
}
