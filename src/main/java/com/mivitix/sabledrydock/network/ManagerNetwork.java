/*
 * Registers the drydock manager's packets in both directions and serves the serverbound ones.
 * Handlers check that the sender is a server player with manager access and resolve dimension and
 * sub-level ids. They then call SubLevelManager or the per-world DrydockWorldData store, and most
 * answer with a result payload followed by a fresh list. sendList builds one list covering loaded
 * and parked sub-levels in every level, and uses places() to put each one in a tree. That step
 * also writes placements into the SubLevelRegistry and keeps per-level first-seen times in a
 * static map that persists between calls. handleAssemble builds only from data already delivered
 * through DockUploadPayload, taking those uploads by id.
 */
package com.mivitix.sabledrydock.network;

import com.mivitix.sabledrydock.api.DrydockPermissions;
import com.mivitix.sabledrydock.client.ClientPayloads;
import com.mivitix.sabledrydock.manage.DrydockWorldData;
import com.mivitix.sabledrydock.manage.SubLevelGroups;
import com.mivitix.sabledrydock.manage.SubLevelLoading;
import com.mivitix.sabledrydock.manage.SubLevelManager;
import com.mivitix.sabledrydock.manage.SubLevelRegistry;
import com.mivitix.sabledrydock.manage.SubLevelSnapshots;
import com.mivitix.sabledrydock.manage.SubLevelTree;
import com.mivitix.sabledrydock.manage.UnloadedSubLevels;
import com.mivitix.sabledrydock.mass.MassOverrides;
import com.mivitix.sabledrydock.mass.MassService;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the sub-level manager: answers list requests and applies manager actions.
 * {@code ManagerResultPayload}, {@code ManagerListPayload}, and {@code SnapshotPayload} flow the
 * other way and are handled by {@link ClientPayloads}.
 *
 * <p>Every server-side action requires {@link DrydockPermissions#canUseManager}.
 */
final class ManagerNetwork {
    /**
     * Holds only static members and is never instantiated.
     */
    private ManagerNetwork() {
    }

    /**
     * Binds each payload type to its codec and handler. The serverbound handlers run on the server
     * for the sending player, and the clientbound ones only forward to ClientPayloads. The same
     * call also hooks sendList into SubLevelLoading's ready callback.
     */
    static void register(PayloadRegistrar registrar) {
        // serverbound
        registrar.playToServer(ManagerListRequestPayload.TYPE, ManagerListRequestPayload.STREAM_CODEC,
                (payload, context) -> {
                    // The request carries nothing, and it is not gated here because sendList
                    // answers a player without access with a denied, empty list.
                    if (context.player() instanceof ServerPlayer player) {
                        ManagerNetwork.sendList(player);
                    }
                });
        registrar.playToServer(ManagerActionPayload.TYPE, ManagerActionPayload.STREAM_CODEC,
                ManagerNetwork::handleAction);
        registrar.playToServer(WeldPayload.TYPE, WeldPayload.STREAM_CODEC, ManagerNetwork::handleWeld);
        registrar.playToServer(CollisionPayload.TYPE, CollisionPayload.STREAM_CODEC,
                ManagerNetwork::handleCollision);
        registrar.playToServer(AssemblePayload.TYPE, AssemblePayload.STREAM_CODEC,
                ManagerNetwork::handleAssemble);
        registrar.playToServer(DockUploadPayload.TYPE, DockUploadPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Upload pieces are stored under the sender's UUID. Pieces from players
                    // without access are dropped with no reply.
                    if (context.player() instanceof ServerPlayer player && ManagerNetwork.allowed(player)) {
                        DockUploads.accept(player.getUUID(), payload);
                    }
                });
        registrar.playToServer(ManagerBulkPayload.TYPE, ManagerBulkPayload.STREAM_CODEC, ManagerNetwork::handleBulk);
        registrar.playToServer(WorkingSetPayload.TYPE, WorkingSetPayload.STREAM_CODEC,
                ManagerNetwork::handleWorkingSet);
        // resend the list once a player's loading reports ready
        SubLevelLoading.onReady(ManagerNetwork::sendList);
        registrar.playToServer(SnapshotRequestPayload.TYPE, SnapshotRequestPayload.STREAM_CODEC,
                ManagerNetwork::handleSnapshot);
        // clientbound
        registrar.playToClient(ManagerListPayload.TYPE, ManagerListPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloads.onManagerList(payload));
        registrar.playToClient(ManagerResultPayload.TYPE, ManagerResultPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloads.onManagerResult(payload));
        registrar.playToClient(SnapshotPayload.TYPE, SnapshotPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloads.onSnapshot(payload));
    }

    /**
     * This is the single access gate used by every serverbound path in this class, so changing it
     * changes who can list, act, weld, upload, assemble and snapshot.
     */
    static boolean allowed(ServerPlayer player) {
        return DrydockPermissions.canUseManager(player);
    }

    /**
     * Ticks after a sub-level is first seen loaded during which its remembered parent is still
     * waited for before a new placement is recorded.
     */
    private static final long JOIN_GRACE_TICKS = 200L;
    // game time at which each sub-level was first seen loaded, per level, as each level prunes its own
    private static final Map<ResourceLocation, Map<UUID, Long>> LOADED_SINCE =
            new HashMap<>();

    /**
     * Without access the player gets a list flagged false with no entries. Otherwise the list
     * walks every level and adds loaded entries first, then parked ones. A group number is given
     * only to trees with more than one member. For example, a 3-member tree and a lone body in the
     * first level, plus a 2-member tree in the second, get groups 0, -1 and 1.
     */
    static void sendList(ServerPlayer player) {
        if (!allowed(player)) {
            PacketDistributor.sendToPlayer(player, new ManagerListPayload(false, List.of()));
            return;
        }
        List<ManagerListPayload.Entry> entries = new ArrayList<>();
        // group numbers run across all levels, not per level
        int nextGroup = 0;
        for (ServerLevel level : player.server.getAllLevels()) {
            List<ServerSubLevel> loaded = SubLevelManager.loaded(level);
            var parked = UnloadedSubLevels.of(level);
            Map<UUID, SubLevelTree.Place> places =
                    places(level, loaded, parked);
            // Inverts the placement map so each tree id maps to its member ids. This covers loaded
            // and parked members alike.
            Map<UUID, List<UUID>> trees = new HashMap<>();
            places.forEach((id, place) ->
                    trees.computeIfAbsent(place.tree(), t -> new ArrayList<>()).add(id));
            Map<UUID, Integer> groupOf = new HashMap<>();
            for (List<UUID> members : trees.values()) {
                // A tree with a single member is not a group, so its sub-level keeps the default
                // -1 below.
                if (members.size() > 1) {
                    int g = nextGroup++;
                    for (UUID id : members) {
                        groupOf.put(id, g);
                    }
                }
            }
            var data = DrydockWorldData.get(level);
            // per-player marks and kept-apart trees; a favorite group marks every member of its tree
            Set<UUID> keptApart = data.keptApart();
            var favs = data.favorites(player.getUUID());
            var hiddenMine = data.hidden(player.getUUID());
            Set<UUID> favGroup = new HashSet<>();
            var favGroups = data.favoriteGroups(player.getUUID());
            // A multi-member tree counts as group-favorited when any member is stored in the
            // player's favorite groups. This matches TOGGLE_GROUP_FAVORITE, which stores either
            // the tree root or the picked sub-level.
            for (var members : trees.values()) {
                if (members.size() > 1 && members.stream().anyMatch(favGroups::contains)) {
                    favGroup.addAll(members);
                }
            }
            // Loaded entries take their label from SubLevelScale.describe and their mass from
            // MassService, and their position is the logical pose.
            for (ServerSubLevel sub : loaded) {
                var id = sub.getUniqueId();
                int flags = 0;
                flags |= data.isFrozen(id) ? ManagerListPayload.FROZEN : 0;
                flags |= data.isGuarded(id) ? ManagerListPayload.GUARDED : 0;
                flags |= favs.contains(id) ? ManagerListPayload.FAVORITE : 0;
                flags |= favGroup.contains(id) ? ManagerListPayload.GROUP_FAVORITE : 0;
                flags |= hiddenMine.contains(id) ? ManagerListPayload.HIDDEN : 0;
                // MASS_SET is raised when the body has any mass override at all.
                flags |= MassOverrides.get(sub).isEmpty()
                        ? 0 : ManagerListPayload.MASS_SET;
                flags |= sub.getName() != null ? ManagerListPayload.NAMED : 0;
                flags |= keptApart.contains(id) ? ManagerListPayload.NO_COLLISION : 0;
                // extents from the plot's bounding box
                var bb = sub.getPlot().getBoundingBox();
                var p = sub.logicalPose().position();
                SubLevelTree.Place pl = places.get(id);
                // Loaded extents are inclusive block counts, so a plot from x=0 to x=4 reports 5.
                // An inverted box reports 0 instead of a negative size.
                entries.add(new ManagerListPayload.Entry(level.dimension().location(), id,
                        SubLevelScale.describe(sub), flags, groupOf.getOrDefault(id, -1),
                        p.x(), p.y(), p.z(),
                        Math.max(0, bb.maxX() - bb.minX() + 1),
                        Math.max(0, bb.maxY() - bb.minY() + 1),
                        Math.max(0, bb.maxZ() - bb.minZ() + 1),
                        SubLevelScale.targetAxes(sub),
                        MassService.effectiveMass(sub), pl.node(), pl.parent()));
            }
            // Parked entries are built from saved records. They never get MASS_SET, their mass is
            // sent as NaN because there is no live body to measure, and their scale comes from the
            // record.
            for (var saved : parked.values()) {
                var id = saved.id();
                // 128 marks a parked (unloaded) sub-level
                int flags = ManagerListPayload.NOT_LOADED;
                flags |= data.isFrozen(id) ? ManagerListPayload.FROZEN : 0;
                flags |= data.isGuarded(id) ? ManagerListPayload.GUARDED : 0;
                flags |= favs.contains(id) ? ManagerListPayload.FAVORITE : 0;
                flags |= favGroup.contains(id) ? ManagerListPayload.GROUP_FAVORITE : 0;
                flags |= hiddenMine.contains(id) ? ManagerListPayload.HIDDEN : 0;
                flags |= saved.name() != null ? ManagerListPayload.NAMED : 0;
                flags |= keptApart.contains(id) ? ManagerListPayload.NO_COLLISION : 0;
                // unnamed entries show the first 8 characters of their id; bounds are rounded up
                var bb = saved.bounds();
                SubLevelTree.Place pl = places.get(id);
                // Parked bounds are real-valued spans, so a span of 2.3 reports 3 and a span of
                // exactly 4.0 reports 4, with no +1 as in the loaded case.
                entries.add(new ManagerListPayload.Entry(level.dimension().location(), id,
                        saved.name() != null && !saved.name().isBlank() ? saved.name()
                                : id.toString().substring(0, 8),
                        flags, groupOf.getOrDefault(id, -1), saved.position().x, saved.position().y,
                        saved.position().z,
                        (int) Math.ceil(bb.maxX() - bb.minX()),
                        (int) Math.ceil(bb.maxY() - bb.minY()),
                        (int) Math.ceil(bb.maxZ() - bb.minZ()),
                        saved.scale(), Double.NaN, pl.node(), pl.parent()));
            }
        }
        // A single payload carries the entries of every level together.
        PacketDistributor.sendToPlayer(player, new ManagerListPayload(true, entries));
    }

    /**
     * Places one level's loaded and parked sub-levels in their trees, from the live links and the
     * parked dependencies. Loaded placements are recorded in the {@link SubLevelRegistry}; sub-levels
     * without links are placed from their registry records where those still resolve.
     */
    private static Map<UUID, SubLevelTree.Place> places(
            ServerLevel level, List<ServerSubLevel> loaded,
            Map<UUID, UnloadedSubLevels.Saved> parked) {
        // Volumes feed SubLevelTree.build. The long cast on the first factor makes the whole
        // product long, so a 2000×2000×2000 plot (8e9) does not overflow int.
        List<UUID> ids = new ArrayList<>();
        Map<UUID, Long> volumes = new HashMap<>();
        for (ServerSubLevel s : loaded) {
            var bb = s.getPlot().getBoundingBox();
            ids.add(s.getUniqueId());
            volumes.put(s.getUniqueId(), (long) Math.max(0, bb.maxX() - bb.minX() + 1)
                    * Math.max(0, bb.maxY() - bb.minY() + 1)
                    * Math.max(0, bb.maxZ() - bb.minZ() + 1));
        }
        // Copied into a mutable list because parked dependency links are appended below and stale
        // links are removed afterwards.
        List<SubLevelTree.Link> links = new ArrayList<>(
                SubLevelGroups.treeLinks(level, loaded));
        for (var saved : parked.values()) {
            ids.add(saved.id());
            var bb = saved.bounds();
            volumes.put(saved.id(), (long) Math.ceil(bb.maxX() - bb.minX())
                    * (long) Math.ceil(bb.maxY() - bb.minY())
                    * (long) Math.ceil(bb.maxZ() - bb.minZ()));
            // Each saved dependency of a parked sub-level becomes one link from that sub-level to
            // the named parent.
            for (UUID parent : saved.dependencies()) {
                links.add(new SubLevelTree.Link(saved.id(), parent, false, saved.id()));
            }
        }
        // drop links to sub-levels that are not in this level's list
        Set<UUID> present = new HashSet<>(ids);
        // Without this filter, a dependency on a sub-level in another level, or one that no longer
        // exists, would hand build an id it was not given.
        links.removeIf(l -> !present.contains(l.a()) || !present.contains(l.b()));
        Map<UUID, SubLevelTree.Place> places = new HashMap<>(
                SubLevelTree.build(ids, links, volumes));
        var registry = SubLevelRegistry.get(level);
        // The current game time both stamps registry records and measures the join grace.
        long now = level.getGameTime();
        // A sub-level touching any surviving link is placed by build alone. The deferred pass
        // below skips it.
        Set<UUID> linked = new HashSet<>();
        for (var l : links) {
            linked.add(l.a());
            linked.add(l.b());
        }
        List<UUID> deferred = new ArrayList<>();
        Set<UUID> loadedIds = new HashSet<>();
        // The per-dimension map is created on first use and stays in the static field across calls
        // and players.
        var loadedSince = LOADED_SINCE.computeIfAbsent(level.dimension().location(), key -> new HashMap<>());
        for (ServerSubLevel s : loaded) {
            loadedIds.add(s.getUniqueId());
            // putIfAbsent keeps the first time a sub-level was seen loaded, so listing again does
            // not restart its grace period.
            loadedSince.putIfAbsent(s.getUniqueId(), now);
        }
        // forget sub-levels that are neither loaded nor parked
        loadedSince.keySet().removeIf(id -> !loadedIds.contains(id) && !parked.containsKey(id));
        // Each loaded sub-level either records its build placement or is deferred so the
        // registry's remembered placement can be used instead.
        for (ServerSubLevel s : loaded) {
            var id = s.getUniqueId();
            SubLevelRegistry.Known known = registry.get(id);
            // a remembered parent that is not loaded, or a body that only just loaded, keeps the
            // recorded placement instead of overwriting it
            boolean freshRecordMayArrive = known != null && known.parent() != null
                    && (!loadedIds.contains(known.parent())
                            || now - loadedSince.getOrDefault(id, now) < JOIN_GRACE_TICKS);
            // Only unlinked sub-levels with a remembered parent can be deferred. Example: parent
            // loaded and body first seen at tick 1000; at tick 1150, 150 < 200 defers, and at tick
            // 1200 the placement is recorded. If the parent is not loaded, the body defers at any
            // age.
            if (!linked.contains(id) && freshRecordMayArrive) {
                deferred.add(id);
                continue;
            }
            // Stores the label, the placement and the tick, which later lets the registry place it
            // when links are missing.
            registry.record(id, SubLevelScale.describe(s), places.get(id), now);
        }
        // Parked sub-levels are never recorded here. They are always placed from their registry
        // record when one resolves, and otherwise keep the placement build gave them.
        for (var saved : parked.values()) {
            deferred.add(saved.id());
        }
        // place deferred sub-levels from their records, repeating so chains of them settle
        for (int pass = 0; pass < 8; pass++) {
            boolean moved = false;
            for (UUID id : deferred) {
                SubLevelRegistry.Known known = registry.get(id);
                // Linked sub-levels keep build's placement, and a sub-level with no registry
                // record keeps whatever build gave it.
                if (linked.contains(id) || known == null) {
                    continue;
                }
                // A remembered node other than the sub-level itself wins, but only if that node is
                // placed in this level.
                SubLevelTree.Place remembered = known.node().equals(id)
                        ? null : places.get(known.node());
                SubLevelTree.Place parent = known.parent() == null
                        ? null : places.get(known.parent());
                // Without a usable remembered node, the sub-level hangs under its parent's node in
                // the parent's tree, one level deeper; a parent at depth 2 gives depth 3.
                SubLevelTree.Place next = remembered != null ? remembered
                        : parent == null ? null : new SubLevelTree.Place(id,
                                parent.node(), parent.tree(), parent.depth() + 1);
                // Only real changes set moved, which is what lets the pass loop end once
                // placements are stable.
                if (next != null && !next.equals(places.get(id))) {
                    places.put(id, next);
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        // The returned map includes the deferred placements, which were never written to the
        // registry during this call.
        return places;
    }

    /**
     * Sets the sub-levels the player wants kept loaded.
     */
    private static void handleWorkingSet(WorkingSetPayload payload, IPayloadContext context) {
        // A sender without access is ignored with no reply and no list.
        if (!(context.player() instanceof ServerPlayer player) || !allowed(player)) {
            return;
        }
        List<SubLevelLoading.Target> targets = new ArrayList<>();
        for (var t : payload.targets()) {
            // Each target's level id is turned into a dimension key for SubLevelLoading.
            targets.add(new SubLevelLoading.Target(ResourceKey.create(
                    Registries.DIMENSION, t.level()), t.id()));
        }
        // No reply or list is sent from here.
        SubLevelLoading.setWanted(player, targets);
    }

    /**
     * Non-server senders get nothing. Any other sender, even one without access, gets a list after
     * the optional result.
     */
    private static void handleAction(ManagerActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        SubLevelManager.Result result = run(player, payload);
        // no result or an empty message means there is nothing to report
        if (result != null && !result.message().getString().isEmpty()) {
            PacketDistributor.sendToPlayer(player, new ManagerResultPayload(result.success(), result.message()));
        }
        // every action answers with a fresh list
        sendList(player);
    }

    /** @return the outcome, or {@code null} for per-player marks that need no reply. */
    @Nullable
    private static SubLevelManager.Result run(ServerPlayer player, ManagerActionPayload payload) {
        // Access is checked before the target is looked up, so a player without access learns
        // nothing about whether the target exists.
        if (!allowed(player)) {
            return new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.no_permission"));
        }
        // Only loaded sub-levels can be acted on one at a time. A parked target gets not_loaded.
        ServerSubLevel target = find(player, payload.level(), payload.subLevel());
        if (target == null) {
            return new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.not_loaded"));
        }
        // The attribution string is passed only to the delete actions.
        String by = player.getGameProfile().getName() + " (manager)";
        // The switch expression has no default, so every Action constant must have a case here,
        // including bulk-only ones such as HIDE and UNHIDE.
        return switch (payload.action()) {
            case TELEPORT -> SubLevelManager.teleportTo(player, target);
            case TO_PLOT -> SubLevelManager.teleportToPlot(player, target);
            case BRING -> SubLevelManager.bringGroup(player, target);
            case FREEZE -> SubLevelManager.setFrozen(target, true);
            case UNFREEZE -> SubLevelManager.setFrozen(target, false);
            case GUARD -> SubLevelManager.setGuarded(target, true);
            case UNGUARD -> SubLevelManager.setGuarded(target, false);
            case RENAME -> SubLevelManager.rename(target, payload.text());
            case DISASSEMBLE -> SubLevelManager.disassemble(player, target, false);
            case DISASSEMBLE_ANYWAY -> SubLevelManager.disassemble(player, target, true);
            case DELETE -> SubLevelManager.delete(target, by);
            case DELETE_GROUP -> SubLevelManager.deleteGroup(target, by);
            // Hard delete uses the list form with this single target.
            case HARD_DELETE -> SubLevelManager.hardDelete(target.getLevel(), List.of(target), by);
            case TOGGLE_FAVORITE -> {
                // favourite the picked sub-level itself, not its group
                var data = DrydockWorldData.get(target.getLevel());
                data.toggleFavorite(player.getUUID(), target.getUniqueId());
                yield null;
            }
            // a group favorite is stored under the recorded tree root when it belongs to the group,
            // otherwise under the picked sub-level
            case TOGGLE_GROUP_FAVORITE -> {
                // The whole group is read so an existing group favorite can be found through any
                // of its members.
                var members = SubLevelGroups.groupOf(target);
                var data = DrydockWorldData.get(target.getLevel());
                // If any member is already stored, the toggle turns the whole group off.
                boolean faved = data.favoriteGroups(player.getUUID()).stream()
                        .anyMatch(members::contains);
                var known = SubLevelRegistry.get(target.getLevel())
                        .get(target.getUniqueId());
                // Example: if the registry's tree for the target is a member of the group, that
                // root is stored, so picking different members marks the same group; otherwise the
                // picked id is used.
                UUID tree = known != null && members.contains(known.tree()) ? known.tree()
                        : target.getUniqueId();
                data.setFavoriteGroup(player.getUUID(), tree, members, !faved);
                yield null;
            }
            // hiding is per player and needs no reply
            case TOGGLE_HIDDEN -> {
                var data = DrydockWorldData.get(target.getLevel());
                data.toggleHidden(player.getUUID(), target.getUniqueId());
                yield null;
            }
            // set by absolute flag, not toggled
            case HIDE, UNHIDE -> {
                DrydockWorldData.get(target.getLevel()).setHidden(
                        player.getUUID(), target.getUniqueId(),
                        payload.action() == ManagerActionPayload.Action.HIDE);
                yield null;
            }
        };
    }

    /**
     * Applies one action to many sub-levels; targets that are not loaded are counted as missing
     * rather than failing the batch.
     */
    private static void handleBulk(ManagerBulkPayload payload, IPayloadContext context) {
        // Always replies with a result, even when access is denied, then resends the list.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        SubLevelManager.Result result = runBulk(player, payload);
        PacketDistributor.sendToPlayer(player, new ManagerResultPayload(result.success(), result.message()));
        sendList(player);
    }

    private static SubLevelManager.Result runBulk(ServerPlayer player, ManagerBulkPayload payload) {
        if (!allowed(player)) {
            return new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.no_permission"));
        }
        // Deletes in bulk carry this attribution, which differs from the single-action one.
        String by = player.getGameProfile().getName() + " (manager, checked)";
        // Insertion order keeps levels in the order their first target appeared, so joined delete
        // messages follow the request.
        Map<ServerLevel, List<ServerSubLevel>> byLevel = new LinkedHashMap<>();
        int missing = 0;
        for (ManagerBulkPayload.Target target : payload.targets()) {
            ServerLevel level = player.server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, target.level()));
            // An unknown dimension and an unloaded sub-level both count as missing.
            ServerSubLevel sub = level == null ? null : SubLevelManager.byId(level, target.id());
            if (sub == null) {
                missing++;
            } else {
                byLevel.computeIfAbsent(level, l -> new ArrayList<>()).add(sub);
            }
        }
        ManagerActionPayload.Action action = payload.action();
        // Each level's deletes go to SubLevelManager in one call.
        if (action == ManagerActionPayload.Action.DELETE
                || action == ManagerActionPayload.Action.HARD_DELETE) {
            // deletes run per level; their messages are joined
            boolean success = false;
            var message = Component.empty();
            for (var entry : byLevel.entrySet()) {
                var one = action == ManagerActionPayload.Action.HARD_DELETE
                        ? SubLevelManager.hardDelete(entry.getKey(), entry.getValue(), by)
                        : SubLevelManager.delete(entry.getKey(), entry.getValue(), by, 0);
                // The batch succeeds if any level's delete succeeded.
                success |= one.success();
                // The message starts with no siblings, so a space is added only between the
                // messages of different levels.
                if (!message.getSiblings().isEmpty()) {
                    message.append(" ");
                }
                message.append(one.message());
            }
            if (missing > 0) {
                message.append(" ").append(Component.translatable(
                        "message.sable_drydock.bulk_missing", missing));
            }
            // not_loaded is used only when nothing was appended, meaning no targets were loaded
            // and none were missing, i.e. the request named no targets. If all targets were
            // missing, the message is just the missing count.
            return new SubLevelManager.Result(success, message.getSiblings().isEmpty()
                    ? Component.translatable("message.sable_drydock.not_loaded") : message);
        }
        // The remaining actions run one sub-level at a time and only their counts are reported.
        int done = 0;
        int failed = 0;
        for (List<ServerSubLevel> subs : byLevel.values()) {
            for (ServerSubLevel sub : subs) {
                SubLevelManager.Result one = switch (action) {
                    case FREEZE -> SubLevelManager.setFrozen(sub, true);
                    case UNFREEZE -> SubLevelManager.setFrozen(sub, false);
                    case GUARD -> SubLevelManager.setGuarded(sub, true);
                    case UNGUARD -> SubLevelManager.setGuarded(sub, false);
                    case HIDE, UNHIDE -> {
                        DrydockWorldData.get(sub.getLevel()).setHidden(
                                player.getUUID(), sub.getUniqueId(),
                                action == ManagerActionPayload.Action.HIDE);
                        // Hiding is a per-player mark and always counts as done.
                        yield new SubLevelManager.Result(true, Component.empty());
                    }
                    // other actions are not supported in bulk and count as failed
                    default -> new SubLevelManager.Result(false, Component.empty());
                };
                if (one.success()) {
                    done++;
                } else {
                    failed++;
                }
            }
        }
        // The action's label key comes from its enum name in lower case, so FREEZE reads
        // gui.sable_drydock.manager.bulk.freeze.
        var message = Component.translatable("message.sable_drydock.bulk_done",
                Component.translatable("gui.sable_drydock.manager.bulk."
                        + action.name().toLowerCase(Locale.ROOT)), done);
        if (failed > 0) {
            message = message.copy().append(" ").append(Component.translatable(
                    "message.sable_drydock.bulk_failed", failed));
        }
        if (missing > 0) {
            message = message.copy().append(" ").append(Component.translatable(
                    "message.sable_drydock.bulk_missing", missing));
        }
        // Example: 3 done, 2 failed and 1 missing reports success with all three counts. 0 done
        // reports failure even if nothing failed.
        return new SubLevelManager.Result(done > 0, message);
    }

    /**
     * Always replies and resends the list. Access is checked after the dimension lookup but before
     * any part is resolved.
     */
    private static void handleWeld(WeldPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, payload.level()));
        SubLevelManager.Result result;
        if (!allowed(player)) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.no_permission"));
        } else if (level == null) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.not_loaded"));
        } else {
            List<ServerSubLevel> parts = new ArrayList<>();
            // Repeated ids are kept once, so a request naming a part twice is shorter than the
            // payload and is answered not_loaded, the same as a part that is not loaded.
            for (var id : payload.parts()) {
                var p = SubLevelManager.byId(level, id);
                if (p != null && !parts.contains(p)) {
                    parts.add(p);
                }
            }
            String by = player.getGameProfile().getName() + " (manager)";
            result = parts.size() < payload.parts().size()
                    ? new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.not_loaded"))
                    : payload.weld() ? SubLevelManager.weld(level, parts, by)
                    : SubLevelManager.unweld(level, parts, by);
        }
        PacketDistributor.sendToPlayer(player, new ManagerResultPayload(result.success(), result.message()));
        sendList(player);
    }

    /**
     * Turns collision between the given parts on or off; every part must be loaded. See
     * {@link SubLevelManager#setCollision}.
     */
    private static void handleCollision(CollisionPayload payload, IPayloadContext context) {
        // Parts are resolved before the access check here, and resolving only reads. Any part
        // missing or repeated refuses the whole request.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, payload.level()));
        SubLevelManager.Result result;
        List<ServerSubLevel> parts = new ArrayList<>();
        for (var id : payload.parts()) {
            var p = level == null ? null : SubLevelManager.byId(level, id);
            if (p != null && !parts.contains(p)) {
                parts.add(p);
            }
        }
        if (!allowed(player)) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.no_permission"));
        } else if (level == null || parts.size() < payload.parts().size()) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.not_loaded"));
        } else {
            result = SubLevelManager.setCollision(level, parts, payload.collides(),
                    player.getGameProfile().getName() + " (manager)");
        }
        PacketDistributor.sendToPlayer(player, new ManagerResultPayload(result.success(), result.message()));
        sendList(player);
    }

    /**
     * Builds sub-levels from the player's uploaded data at the client's placements through
     * {@link SubLevelManager#assemble}, optionally onto a frame sub-level.
     */
    private static void handleAssemble(AssemblePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, payload.level()));
        // A request with no frame id builds free-standing. A named frame must be loaded in the
        // same level.
        ServerSubLevel frame = level == null || payload.frame() == null
                ? null : SubLevelManager.byId(level, payload.frame());
        // take every upload the request names; uploads are consumed even when the checks below refuse
        List<SubLevelManager.Staged> staged = new ArrayList<>();
        boolean uploaded = true;
        for (AssemblePayload.StagedFile file : payload.files()) {
            // The upload is taken from DockUploads by its id, and a null means that upload never
            // arrived.
            byte[] bytes = DockUploads.take(player.getUUID(), file.upload());
            // A single missing upload marks the whole request as refused with upload_missing.
            uploaded &= bytes != null;
            if (bytes != null) {
                staged.add(new SubLevelManager.Staged(bytes, file.bodies()));
            }
        }
        // drop whatever else the player had uploaded
        DockUploads.clear(player.getUUID());
        SubLevelManager.Result result;
        if (!allowed(player)) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.no_permission"));
        } else if (level == null || (payload.frame() != null && frame == null)) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.not_loaded"));
        } else if (!uploaded) {
            result = new SubLevelManager.Result(false, Component.translatable("message.sable_drydock.upload_missing"));
        } else {
            // The bounds, weld and released flags are passed through unchanged to
            // SubLevelManager.assemble.
            result = SubLevelManager.assemble(player, level, frame, payload.placements(), staged,
                    payload.boundsMin(), payload.boundsMax(), payload.weld(), payload.released(),
                    player.getGameProfile().getName() + " (manager)");
        }
        // the reply carries at most 256 of the placed ids
        List<UUID> placed = result.placed().subList(0, Math.min(result.placed().size(), ManagerResultPayload.MAX_PLACED));
        PacketDistributor.sendToPlayer(player, new ManagerResultPayload(result.success(), result.message(), placed));
        sendList(player);
    }

    /**
     * Sends a snapshot of a sub-level, or of its loaded group, together with any extra sub-levels
     * asked for; an empty snapshot if the sub-level is not loaded.
     */
    private static void handleSnapshot(SnapshotRequestPayload payload, IPayloadContext context) {
        // A sender without access gets no snapshot at all. A missing sub-level instead gets an
        // empty snapshot below.
        if (!(context.player() instanceof ServerPlayer player) || !allowed(player)) {
            return;
        }
        ServerSubLevel sub = find(player, payload.level(), payload.subLevel());
        if (sub == null) {
            // The empty reply still echoes the request's token, and the four lists are empty.
            PacketDistributor.sendToPlayer(player,
                    new SnapshotPayload(payload.token(), List.of(), List.of(), List.of(), List.of(), false));
            return;
        }
        boolean group = payload.scope() == SnapshotRequestPayload.Scope.GROUP;
        // GROUP scope uses only the loaded members of the group.
        List<ServerSubLevel> bodies = new ArrayList<>(group
                ? SubLevelGroups.loadedGroupOf(sub) : List.of(sub));
        // add the extra sub-levels, with their loaded groups when the scope is GROUP
        if (!payload.extra().isEmpty()) {
            for (var id : payload.extra()) {
                // Extra ids are looked up in the main sub-level's level only, and ids that are not
                // loaded there are skipped.
                ServerSubLevel piece = SubLevelManager.byId(sub.getLevel(), id);
                if (piece != null) {
                    for (ServerSubLevel member : group ? SubLevelGroups.loadedGroupOf(piece) : List.of(piece)) {
                        // The duplicate check keeps each body once, in first-seen order, even when
                        // extras overlap the main group.
                        if (!bodies.contains(member)) {
                            bodies.add(member);
                        }
                    }
                }
            }
        }
        PacketDistributor.sendToPlayer(player, SubLevelSnapshots.build(payload.token(), bodies));
    }

    /**
     * Returns null for an unknown dimension or a sub-level that is not loaded in it.
     */
    private static @Nullable ServerSubLevel find(ServerPlayer player, ResourceLocation levelId, UUID id) {
        ServerLevel level = player.server.getLevel(ResourceKey.create(
                Registries.DIMENSION, levelId));
        return level == null ? null : SubLevelManager.byId(level, id);
    }
}
