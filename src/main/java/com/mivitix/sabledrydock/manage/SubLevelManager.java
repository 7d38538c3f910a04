package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.compat.OptionalMods;
import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.network.AssemblePayload;
import com.mivitix.sabledrydock.pocket.scale.ScaleState;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sub-level management against the Sable API: deletion, freezing, welding,
 * unwelding, guarding, moving and placing. The GUI and the commands delegate
 * here.
 *
 * <p>Every mutating operation returns a {@link Result} with a translatable
 * message for the caller to show. Mutating operations are logged with
 * {@code by}, the actor that requested them.</p>
 */
public final class SubLevelManager {

    /** Entity types of Create contraptions. */
    private static final TagKey<EntityType<?>> CREATE_CONTRAPTION = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("sable", "create_contraption"));

    /** Maximum length of a sub-level name. */
    private static final int MAX_NAME_LENGTH = 64;

    /** Maximum distance a body may be moved or placed in one dock operation. */
    private static final double MAX_PLACE_DISTANCE = 512.0;

    private SubLevelManager() {
    }

    /** Outcome of a mutating operation: a message for the caller and an overall status. */
    public record Result(boolean success, Component message, List<UUID> placed) {

        /** Without a list of new sub-levels - for operations that create none. */
        public Result(boolean success, Component message) {
            this(success, message, List.of());
        }

        Result withPlaced(List<UUID> ids) {
            // The placed ids are copied into an immutable list, so later changes to the caller's
            // list do not show through.
            return new Result(success, message, List.copyOf(ids));
        }

        static Result ok(String key, Object... args) {
            return new Result(true, Component.translatable(key, args));
        }

        static Result fail(String key, Object... args) {
            return new Result(false, Component.translatable(key, args));
        }
    }

    /** All loaded sub-levels of the level (a snapshot; callers re-resolve by id). */
    public static List<ServerSubLevel> loaded(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return List.of();
        }
        List<ServerSubLevel> loaded = new ArrayList<>();
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            // Null and already-removed entries are left out, so callers only get live sub-levels.
            if (subLevel != null && !subLevel.isRemoved()) {
                loaded.add(subLevel);
            }
        }
        return loaded;
    }

    /** A sub-level by id, or {@code null} if it was deleted/unloaded in the meantime. */
    @Nullable
    public static ServerSubLevel byId(ServerLevel level, UUID id) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The instanceof pattern also rejects a null lookup result.
        if (container != null && container.getSubLevel(id) instanceof ServerSubLevel subLevel && !subLevel.isRemoved()) {
            return subLevel;
        }
        return null;
    }

    /** Deletes a single sub-level. */
    public static Result delete(ServerSubLevel subLevel, String by) {
        return delete(subLevel.getLevel(), List.of(subLevel), by, 0);
    }

    /**
     * Deletes the whole weld-group of a sub-level. Group members that are not
     * loaded are reported as "skipped".
     */
    public static Result deleteGroup(ServerSubLevel subLevel, String by) {
        Set<UUID> group = SubLevelGroups.groupOf(subLevel);
        List<ServerSubLevel> members = SubLevelGroups.loadedGroupOf(subLevel);
        // The whole group is counted by id, but only the loaded members are deleted. The
        // difference is reported as skipped.
        return delete(subLevel.getLevel(), members, by, group.size() - members.size());
    }

    /**
     * Deletes sub-levels: clears their welds first, then removes them.
     * Guarded sub-levels are excluded from deletion. {@code notLoaded} -
     * group members that are not loaded, reported as "skipped".
     */
    public static Result delete(ServerLevel level, Collection<ServerSubLevel> targets, String by, int notLoaded) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Result.fail("message.sable_drydock.no_container");
        }
        DrydockWorldData data = DrydockWorldData.get(level);

        // First everything that gets deleted is collected - we unweld only it,
        // not guarded welded neighbors.
        Set<ServerSubLevel> toDelete = new LinkedHashSet<>();
        int guarded = 0;
        for (ServerSubLevel subLevel : targets) {
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }
            if (data.isGuarded(subLevel.getUniqueId())) {
                guarded++;
            } else {
                toDelete.add(subLevel);
            }
        }
        // Every body to be deleted is unwelded before the first one is removed.
        for (ServerSubLevel subLevel : toDelete) {
            SynaxisWelds.clear(level, subLevel);
        }

        int deleted = 0;
        int failed = 0;
        for (ServerSubLevel subLevel : toDelete) {
            String name = SubLevelScale.describe(subLevel);
            UUID id = subLevel.getUniqueId();
            try {
                // Create contraptions on the plot are discarded before the sub-level goes.
                discardContraptions(level, subLevel);
                container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
                deleted++;
                SableDrydock.LOGGER.info("[sable_drydock] Sub-level {} ({}) deleted by {}", name, id, by);
            } catch (RuntimeException e) {
                // One failing sub-level isn't a reason to skip the rest.
                failed++;
                SableDrydock.LOGGER.error("[sable_drydock] Could not delete sub-level {} ({})", name, id, e);
            }
        }
        Component message = Component.translatable("message.sable_drydock.deleted", deleted);
        if (guarded > 0) {
            // message is typed as Component, so copy() gives a mutable component to append to.
            message = message.copy().append(" ")
                    .append(Component.translatable("message.sable_drydock.skipped_guarded", guarded));
        }
        if (notLoaded > 0) {
            message = message.copy().append(" ")
                    .append(Component.translatable("message.sable_drydock.skipped_unloaded", notLoaded));
        }
        if (failed > 0) {
            message = message.copy().append(" ")
                    .append(Component.translatable("message.sable_drydock.delete_failed", failed));
        }
        // The result is successful only if something was deleted and nothing failed. An empty
        // target list or one that was all guarded gives false with "0 deleted".
        return new Result(deleted > 0 && failed == 0, message);
    }

    /**
     * Discards the Create contraption entities inside the sub-level's plot
     * bounding box.
     */
    private static void discardContraptions(ServerLevel level, ServerSubLevel subLevel) {
        BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
        // The plot box holds inclusive block coordinates, but an AABB's max corner is exclusive,
        // so each max gets +1 to cover the last block. For example, blocks 0..15 on X become the
        // AABB range 0.0..16.0.
        AABB box = new AABB(plot.minX(), plot.minY(), plot.minZ(), plot.maxX() + 1, plot.maxY() + 1, plot.maxZ() + 1);
        for (Entity entity : level.getEntities((Entity) null, box, entity -> entity.getType().is(CREATE_CONTRAPTION))) {
            entity.discard();
        }
    }

    /** Sets or clears the guard that protects a sub-level from deletion and disassembly. */
    public static Result setGuarded(ServerSubLevel subLevel, boolean guarded) {
        DrydockWorldData.get(subLevel.getLevel()).setGuarded(subLevel.getUniqueId(), guarded);
        return Result.ok(guarded ? "message.sable_drydock.guarded" : "message.sable_drydock.unguarded",
                SubLevelScale.describe(subLevel));
    }

    /**
     * Sets the collision between the given parts: every pair of parts is
     * recorded in the drydock data as colliding or not, and the collision
     * state is reconciled at once (see {@link GroupCollision}).
     */
    public static Result setCollision(ServerLevel level, List<ServerSubLevel> parts, boolean collides, String by) {
        if (parts.size() < 2) {
            return Result.fail("message.sable_drydock.weld_needs_two");
        }
        DrydockWorldData data = DrydockWorldData.get(level);
        // Each unordered pair is recorded once: n parts give n(n-1)/2 pairs, for example 4 parts
        // give 6 pairs.
        for (int i = 0; i < parts.size(); i++) {
            for (int j = i + 1; j < parts.size(); j++) {
                data.setPairCollides(parts.get(i).getUniqueId(), parts.get(j).getUniqueId(), collides);
            }
        }
        // Reconciling runs once, after all pairs are recorded, not once per pair.
        GroupCollision.reconcile(level);
        SableDrydock.LOGGER.info("[sable_drydock] Collisions between {} turned {} by {}",
                parts.stream().map(SubLevel::getUniqueId).toList(), collides ? "on" : "off", by);
        if (parts.size() == 2) {
            return Result.ok(collides
                            ? "message.sable_drydock.pair_collides"
                            : "message.sable_drydock.pair_no_collision",
                    SubLevelScale.describe(parts.get(0)), SubLevelScale.describe(parts.get(1)));
        } else {
            return Result.ok(collides
                            ? "message.sable_drydock.parts_collide"
                            : "message.sable_drydock.parts_no_collision",
                    parts.size());
        }
    }

    /** Records each of the listed pairs as non-colliding again. */
    public static void restoreNoCollision(ServerLevel level, Collection<List<ServerSubLevel>> pairs, String by) {
        DrydockWorldData data = DrydockWorldData.get(level);
        for (List<ServerSubLevel> pair : pairs) {
            // Only the first two entries of each pair list are used, so every list needs at least
            // two.
            data.setPairCollides(pair.get(0).getUniqueId(), pair.get(1).getUniqueId(), false);
        }
        if (!pairs.isEmpty()) {
            SableDrydock.LOGGER.info("[sable_drydock] {} no-collision pairs restored by {}", pairs.size(), by);
        }
    }

    /** Freezes/unfreezes a sub-level. */
    public static Result setFrozen(ServerSubLevel subLevel, boolean frozen) {
        boolean now = SubLevelFreeze.setFrozen(subLevel, frozen);
        // The message reports the state SubLevelFreeze actually returned, not the requested one.
        // Only a freeze that did not take hold counts as a failure.
        if (frozen && !now) {
            // Freezing was requested but did not take hold.
            return Result.fail("message.sable_drydock.freeze_failed", SubLevelScale.describe(subLevel));
        }
        return Result.ok(now ? "message.sable_drydock.frozen" : "message.sable_drydock.unfrozen",
                SubLevelScale.describe(subLevel));
    }

    /**
     * Sets the name of a sub-level; {@code null}/blank string clears the
     * name. The name is trimmed and cut to the length limit on the server,
     * independent of the GUI.
     */
    public static Result rename(ServerSubLevel subLevel, String requested) {
        String trimmed = requested == null ? "" : requested.trim();
        // Trimming happens before the blank check, so whitespace alone clears the name. Longer
        // names keep their first 64 characters; for example, a 70-character name loses its last 6.
        String name = trimmed.isEmpty() ? null : trimmed.substring(0, Math.min(trimmed.length(), MAX_NAME_LENGTH));
        subLevel.setName(name);
        return name == null
                ? Result.ok("message.sable_drydock.name_cleared")
                : Result.ok("message.sable_drydock.renamed", name);
    }

    /** Teleports the player above the center of the sub-level's bounding box. */
    public static Result teleportTo(ServerPlayer player, ServerSubLevel subLevel) {
        BoundingBox3dc box = subLevel.boundingBox();
        double x = (box.minX() + box.maxX()) / 2.0;
        double z = (box.minZ() + box.maxZ()) / 2.0;
        // An empty relative-flag set makes the coordinates absolute. The player keeps their
        // current rotation and lands half a block above the top of the box.
        player.teleportTo(subLevel.getLevel(), x, box.maxY() + 0.5, z, Set.of(),
                player.getYRot(), player.getXRot());
        return Result.ok("message.sable_drydock.teleported", SubLevelScale.describe(subLevel));
    }

    /** Teleports the player to the center of the sub-level's plot - where the real blocks are. */
    public static Result teleportToPlot(ServerPlayer player, ServerSubLevel subLevel) {
        BlockPos plot = subLevel.getPlot().getCenterBlock();
        // The +0.5 puts the player in the middle of the center block rather than on its corner.
        player.teleportTo(subLevel.getLevel(), plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot());
        return Result.ok("message.sable_drydock.teleported_plot", plot.toShortString());
    }

    /**
     * Pulls the whole loaded weld-group of a sub-level in front of the player.
     * The group is shifted as a rigid whole, so the welds keep their relative
     * poses. A group with a frozen member is not moved.
     */
    public static Result bringGroup(ServerPlayer player, ServerSubLevel subLevel) {
        if (!(player.level() instanceof ServerLevel playerLevel) || playerLevel != subLevel.getLevel()) {
            return Result.fail("message.sable_drydock.other_dimension");
        }
        List<ServerSubLevel> members = SubLevelGroups.loadedGroupOf(subLevel);
        for (ServerSubLevel member : members) {
            if (SubLevelFreeze.isFrozen(member)) {
                return Result.fail("message.sable_drydock.move_frozen", SubLevelScale.describe(member));
            }
        }

        // Bounding box of the whole group.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (ServerSubLevel member : members) {
            BoundingBox3dc box = member.boundingBox();
            minX = Math.min(minX, box.minX());
            minY = Math.min(minY, box.minY());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxY = Math.max(maxY, box.maxY());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        // Half-extents in plan for the distance from the player - half of the
        // group plus clearance, so it doesn't land on the player.
        double halfX = (maxX - minX) / 2.0;
        double halfZ = (maxZ - minZ) / 2.0;
        // Forward in the horizontal plane, with the group's bottom on the
        // player's level.
        Vec3 look = player.getLookAngle();
        Vec3 forward = look.multiply(1.0, 0.0, 1.0);
        // Looking straight up or down leaves almost no horizontal component, so the direction
        // falls back to +Z instead of normalizing a near-zero vector.
        forward = forward.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : forward.normalize();
        // Half the diagonal of the footprint plus 2 blocks of clearance. For example, a 10 x 6
        // group gives sqrt(5² + 3²) + 2 ≈ 7.83.
        double distance = Math.sqrt(halfX * halfX + halfZ * halfZ) + 2.0;
        // This offset moves the group's horizontal center to the point ahead of the player and its
        // lowest Y onto the player's feet. It is applied to every member, so the relative poses
        // stay unchanged.
        Vector3d offset = new Vector3d(
                player.getX() + forward.x * distance - (minX + maxX) / 2.0,
                player.getY() - minY,
                player.getZ() + forward.z * distance - (minZ + maxZ) / 2.0);

        // The container is fetched only after all checks pass, and nothing has been changed before
        // this point.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        if (container == null) {
            return Result.fail("message.sable_drydock.no_container");
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        for (ServerSubLevel member : members) {
            Vector3d position = new Vector3d(member.logicalPose().position()).add(offset);
            // A fresh quaternion - never mutate the live logicalPose().orientation() in place.
            pipeline.teleport(member, position, new Quaterniond(member.logicalPose().orientation()));
            // Velocity is cleared after the teleport so the body does not keep drifting with its
            // previous momentum.
            pipeline.resetVelocity(member);
        }
        return Result.ok("message.sable_drydock.brought", members.size());
    }

    /**
     * Disassembles a sub-level back into world blocks via
     * {@link SubLevelDisassembly}. Guarded and scaled sub-levels are refused.
     */
    public static Result disassemble(ServerPlayer player, ServerSubLevel subLevel, boolean force) {
        if (DrydockWorldData.get(subLevel.getLevel()).isGuarded(subLevel.getUniqueId())) {
            return Result.fail("message.sable_drydock.is_guarded", SubLevelScale.describe(subLevel));
        }
        if (ScaleState.isScaled(subLevel)) {
            return Result.fail("message.sable_drydock.disassemble_scaled", SubLevelScale.describe(subLevel));
        }
        return SubLevelDisassembly.disassemble(player, subLevel, force);
    }

    /**
     * Welds the sub-levels in their current poses: the first is the base,
     * the rest are welded to it. Parts already welded to the base are skipped.
     */
    public static Result weld(ServerLevel level, List<ServerSubLevel> parts, String by) {
        if (!SynaxisWelds.available()) {
            return new Result(false, OptionalMods.SYNAXIS.requiredMessage());
        }
        if (parts.size() < 2) {
            return Result.fail("message.sable_drydock.weld_needs_two");
        }
        ServerSubLevel base = parts.getFirst();
        List<SynaxisWelds.Link> links = SynaxisWelds.links(level);
        int welded = 0;
        int already = 0;
        for (ServerSubLevel part : parts.subList(1, parts.size())) {
            // Further copies of the base in the list are skipped so a body is never welded to
            // itself.
            if (part == base) {
                continue;
            }
            // Existing welds are checked against the link list read once before the loop.
            boolean exists = links.stream().anyMatch(link -> link.touches(base.getUniqueId())
                    && link.touches(part.getUniqueId()));
            if (exists) {
                already++;
                continue;
            }
            String failure = SynaxisWelds.weld(level, base, part);
            // The first failing weld stops the loop. Parts welded earlier in this call stay
            // welded, and the result is false.
            if (failure != null) {
                SableDrydock.LOGGER.warn("[sable_drydock] Could not weld {} to {}: {}",
                        SubLevelScale.describe(part), SubLevelScale.describe(base), failure);
                return new Result(false,
                        Component.translatable("message.sable_drydock.weld_failed", SubLevelScale.describe(part), failure));
            }
            welded++;
            SableDrydock.LOGGER.info("[sable_drydock] {} ({}) welded to {} ({}) by {}",
                    SubLevelScale.describe(part), part.getUniqueId(),
                    SubLevelScale.describe(base), base.getUniqueId(), by);
        }
        return already > 0
                ? Result.ok("message.sable_drydock.welded_some", welded, SubLevelScale.describe(base), already)
                : Result.ok("message.sable_drydock.welded", welded, SubLevelScale.describe(base));
    }

    /** A staged file to be placed into the dock: its data and the bodies it contains. */
    public record Staged(byte[] data, List<AssemblePayload.StagedBody> bodies) {
    }

    /**
     * Assembles the dock: moves the listed sub-levels to the poses given
     * relative to the placement frame, places the {@code staged} files as new
     * sub-levels, releases the released welds and optionally welds two bodies.
     *
     * <p>{@code frame} - the sub-level whose pose is the placement frame; without
     * one the assembly is placed in front of the player. A moved body's loaded
     * group must be moved as a whole, apart from released welds.</p>
     */
    public static Result assemble(ServerPlayer player, ServerLevel level, @Nullable ServerSubLevel frame,
            List<AssemblePayload.Placement> placements, List<Staged> staged,
            Vector3d boundsMin, Vector3d boundsMax, @Nullable AssemblePayload.Weld weld,
            List<AssemblePayload.Released> released, String by) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Result.fail("message.sable_drydock.no_container");
        }
        Set<UUID> moved = new HashSet<>();
        List<ServerSubLevel> bodies = new ArrayList<>();
        for (AssemblePayload.Placement placement : placements) {
            // All placements are resolved and checked before anything changes. One unloaded or
            // frozen body refuses the whole operation.
            ServerSubLevel body = byId(level, placement.id());
            if (body == null) {
                return Result.fail("message.sable_drydock.not_loaded");
            }
            if (SubLevelFreeze.isFrozen(body)) {
                return Result.fail("message.sable_drydock.move_frozen", SubLevelScale.describe(body));
            }
            moved.add(body.getUniqueId());
            bodies.add(body);
        }
        // The pair about to be welded is included, so an existing weld between those two bodies is
        // cut and replaced rather than blocking the move.
        Set<UUID> releasedWelds = releasedWelds(level, released, weld);
        // Every loaded member still joined to a moved body (ignoring the
        // released welds) must be moved as well.
        for (ServerSubLevel body : bodies) {
            for (ServerSubLevel member : SubLevelGroups.loadedGroupOf(body, releasedWelds)) {
                if (!moved.contains(member.getUniqueId())) {
                    // With no released welds, a member left behind just means the whole group was
                    // not listed. Otherwise the message names the member and the link that still
                    // holds it.
                    if (releasedWelds.isEmpty()) {
                        return Result.fail("message.sable_drydock.move_whole_group", SubLevelScale.describe(body));
                    }
                    // Log which link still joins the member left behind.
                    String link = SubLevelGroups.linkOut(level, moved, releasedWelds);
                    SableDrydock.LOGGER.info("[sable_drydock] Dock move refused for {}: {} stays behind, joined by {}",
                            by, member.getUniqueId(), link);
                    return Result.fail("message.sable_drydock.move_still_joined",
                            SubLevelScale.describe(body), SubLevelScale.describe(member), link == null ? "?" : link);
                }
            }
        }
        // The frame pose: the frame sub-level's pose, or without a frame a
        // position in front of the player with the bounds' bottom on his level.
        Vector3d framePosition;
        Quaterniond frameOrientation;
        if (frame != null) {
            framePosition = new Vector3d(frame.logicalPose().position());
            frameOrientation = new Quaterniond(frame.logicalPose().orientation());
        } else {
            // Without a frame the position comes from the player, so the player must be in the
            // target level.
            if (player.level() != level) {
                return Result.fail("message.sable_drydock.other_dimension");
            }
            // Non-finite bounds would make the frame position non-finite, and they are reported as
            // out of range.
            if (!boundsMin.isFinite() || !boundsMax.isFinite()) {
                return Result.fail("message.sable_drydock.place_too_far");
            }
            double halfX = (boundsMax.x - boundsMin.x) / 2.0;
            double halfZ = (boundsMax.z - boundsMin.z) / 2.0;
            Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
            look = look.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
            double distance = Math.sqrt(halfX * halfX + halfZ * halfZ) + 2.0;
            framePosition = new Vector3d(
                    player.getX() + look.x * distance - (boundsMin.x + boundsMax.x) / 2.0,
                    player.getY() - boundsMin.y,
                    player.getZ() + look.z * distance - (boundsMin.z + boundsMax.z) / 2.0);
            // Without a frame, placement orientations are used unrotated (identity).
            frameOrientation = new Quaterniond();
        }
        // Staged bodies are range-checked against the frame, or against the
        // player when there is none.
        Vector3d near = frame != null
                ? framePosition
                : new Vector3d(player.getX(), player.getY(), player.getZ());
        List<Vector3d> positions = new ArrayList<>();
        List<Quaterniond> orientations = new ArrayList<>();
        // bodies was filled in placement order, one entry per placement, and any miss returned
        // early, so index i refers to the same placement in both lists.
        for (int i = 0; i < bodies.size(); i++) {
            AssemblePayload.Placement placement = placements.get(i);
            // Placement poses are relative to the frame: rotate by the frame orientation, then
            // translate. For example, a frame at (100, 64, 0) with identity rotation and a
            // placement at (3, 0, 0) gives (103, 64, 0).
            Vector3d position = frameOrientation.transform(new Vector3d(placement.position())).add(framePosition);
            // Normalizing keeps the combined rotation unit-length after the multiplication.
            Quaterniond orientation = new Quaterniond(frameOrientation).mul(placement.orientation()).normalize();
            if (!position.isFinite() || !orientation.isFinite()
                    || position.distance(bodies.get(i).logicalPose().position()) > MAX_PLACE_DISTANCE) {
                return Result.fail("message.sable_drydock.place_too_far");
            }
            positions.add(position);
            orientations.add(orientation);
        }
        // Every staged body must land within range.
        int stagedCount = 0;
        for (Staged file : staged) {
            for (AssemblePayload.StagedBody body : file.bodies()) {
                Vector3d origin = frameOrientation.transform(new Vector3d(body.origin())).add(framePosition);
                if (!origin.isFinite() || !body.orientation().isFinite()
                        || origin.distance(near) > MAX_PLACE_DISTANCE) {
                    return Result.fail("message.sable_drydock.place_too_far");
                }
                stagedCount++;
            }
        }
        // This is checked before anything is placed, unwelded or teleported, so a missing weld mod
        // refuses the whole dock operation with no partial change.
        if (weld != null && !SynaxisWelds.available()) {
            return new Result(false, OptionalMods.SYNAXIS.requiredMessage());
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        Map<UUID, ServerSubLevel> created = new HashMap<>();
        Map<UUID, BlockPos> createdOrigins = new HashMap<>();
        // On a placing failure, the sub-levels already created in this call are removed again. The
        // created map may be only partly filled at that point.
        if (stagedCount > 0) {
            String failure = DockPlacing.place(level, staged, framePosition, frameOrientation, pipeline,
                    created, createdOrigins);
            if (failure != null) {
                for (ServerSubLevel subLevel : created.values()) {
                    if (!subLevel.isRemoved()) {
                        container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
                    }
                }
                SableDrydock.LOGGER.warn("[sable_drydock] Could not place staged files for {}: {}", by, failure);
                return Result.fail("message.sable_drydock.dock_place_failed", failure);
            }
        }
        // Released welds are removed before the bodies are teleported.
        int unwelded = 0;
        // Only welds that unweld actually removed are counted.
        for (UUID id : releasedWelds) {
            if (SynaxisWelds.unweld(level, id)) {
                unwelded++;
            }
        }
        if (unwelded > 0) {
            SableDrydock.LOGGER.info("[sable_drydock] {} welds released in the dock removed by {}", unwelded, by);
        }
        for (int i = 0; i < bodies.size(); i++) {
            pipeline.teleport(bodies.get(i), positions.get(i), orientations.get(i));
            pipeline.resetVelocity(bodies.get(i));
        }
        // total counts moved bodies plus newly created ones.
        int total = bodies.size() + created.size();
        List<UUID> made = created.values().stream().map(SubLevel::getUniqueId).toList();
        if (total > 0) {
            SableDrydock.LOGGER.info("[sable_drydock] {} sub-levels placed ({} new from files) {} by {}",
                    total, created.size(),
                    frame == null ? "in front of the player" : "next to " + frame.getUniqueId(), by);
        }
        // No weld operation - simply moved into the dock.
        if (weld == null) {
            if (unwelded > 0) {
                return Result.ok("message.sable_drydock.placed_released", total, unwelded).withPlaced(made);
            }
            return (created.isEmpty()
                    ? Result.ok("message.sable_drydock.placed", total)
                    : Result.ok("message.sable_drydock.placed_new", total, created.size()))
                    .withPlaced(made);
        }
        // Weld ids resolve to newly created sub-levels first, then to loaded ones.
        ServerSubLevel base = created.containsKey(weld.base()) ? created.get(weld.base()) : byId(level, weld.base());
        ServerSubLevel part = created.containsKey(weld.part()) ? created.get(weld.part()) : byId(level, weld.part());
        // By now staged files are placed, released welds are removed and bodies are moved. A weld
        // that cannot be resolved does not undo that, and the new ids are still returned with the
        // failure.
        if (base == null || part == null || base == part) {
            return Result.fail("message.sable_drydock.weld_needs_two").withPlaced(made);
        }
        // Anchors of newly created bodies are shifted by their plot origin.
        Vector3d anchorBase = plotAnchor(weld.anchorBase(), createdOrigins.get(weld.base()));
        Vector3d anchorPart = plotAnchor(weld.anchorPart(), createdOrigins.get(weld.part()));
        String failure = SynaxisWelds.weld(level, base, part, anchorBase, anchorPart,
                weld.relative(), weld.joint(), weld.axisBase());
        if (failure != null) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not weld {} to {}: {}",
                    SubLevelScale.describe(part), SubLevelScale.describe(base), failure);
            return new Result(false,
                    Component.translatable("message.sable_drydock.weld_failed", SubLevelScale.describe(part), failure),
                    made);
        }
        SableDrydock.LOGGER.info("[sable_drydock] {} ({}) welded to {} ({}) at {} by {}",
                SubLevelScale.describe(part), part.getUniqueId(),
                SubLevelScale.describe(base), base.getUniqueId(), anchorBase, by);
        if (weld.joint() != SynaxisWelds.Joint.FIXED) {
            return Result.ok("message.sable_drydock.placed_jointed", total,
                    SubLevelScale.describe(part), SubLevelScale.describe(base),
                    Component.translatable("gui.sable_drydock.manager.joint." + weld.joint().name().toLowerCase(Locale.ROOT)))
                    .withPlaced(made);
        }
        return Result.ok("message.sable_drydock.placed_welded", total,
                SubLevelScale.describe(part), SubLevelScale.describe(base)).withPlaced(made);
    }

    /**
     * Ids of the welds that join any of the {@code released} pairs, plus the
     * pair about to be welded. Empty when there are no pairs.
     */
    private static Set<UUID> releasedWelds(ServerLevel level, List<AssemblePayload.Released> released,
            @Nullable AssemblePayload.Weld weld) {
        // The incoming list is copied so the weld pair can be added without changing the caller's
        // list.
        List<AssemblePayload.Released> pairs = new ArrayList<>(released);
        if (weld != null) {
            pairs.add(new AssemblePayload.Released(weld.base(), weld.part()));
        }
        Set<UUID> welds = new HashSet<>();
        if (pairs.isEmpty()) {
            return welds;
        }
        for (SynaxisWelds.Link link : SynaxisWelds.links(level)) {
            for (AssemblePayload.Released pair : pairs) {
                // A pair whose two ids are equal is skipped. Otherwise every weld touching that
                // one body would count as joining the pair.
                if (!pair.a().equals(pair.b()) && link.touches(pair.a()) && link.touches(pair.b())) {
                    welds.add(link.weld());
                }
            }
        }
        return welds;
    }

    /**
     * Shifts {@code anchor} by the plot origin of a newly created body;
     * without an origin the anchor is copied unchanged.
     */
    private static Vector3d plotAnchor(Vector3d anchor, @Nullable BlockPos localOrigin) {
        return localOrigin == null ? new Vector3d(anchor)
                : new Vector3d(anchor).add(localOrigin.getX(), localOrigin.getY(), localOrigin.getZ());
    }

    /**
     * {@link #delete} followed by an immediate level save, so a successful hard
     * delete is on disk right away - not only at the next autosave or shutdown.
     */
    public static Result hardDelete(ServerLevel level, Collection<ServerSubLevel> targets, String by) {
        Result result = delete(level, targets, by, 0);
        if (result.success()) {
            // The level is saved right away, passing the level's own noSave flag through. The save
            // happens only after a successful delete.
            level.save(null, false, level.noSave);
            SableDrydock.LOGGER.info("[sable_drydock] Sub-level files of {} saved after a hard delete by {}",
                    level.dimension().location(), by);
            // The delete summary becomes an argument of the hard-delete message.
            return new Result(true, Component.translatable("message.sable_drydock.hard_deleted", result.message()));
        }
        return result;
    }

    /**
     * Removes welds of the listed sub-levels: for a single part every weld
     * touching it, for several parts every weld between two of them.
     */
    public static Result unweld(ServerLevel level, List<ServerSubLevel> parts, String by) {
        if (!SynaxisWelds.available()) {
            return new Result(false, OptionalMods.SYNAXIS.requiredMessage());
        }
        if (parts.isEmpty()) {
            return Result.fail("message.sable_drydock.weld_needs_two");
        }
        Set<UUID> ids = new HashSet<>();
        for (ServerSubLevel part : parts) {
            ids.add(part.getUniqueId());
        }
        // For a single part we also cut the welds to sub-levels outside the selection;
        // for a selection - only the internal ones.
        UUID only = parts.size() == 1 ? parts.getFirst().getUniqueId() : null;
        int removed = 0;
        for (SynaxisWelds.Link link : SynaxisWelds.links(level)) {
            boolean match = only != null
                    ? link.touches(only)
                    : ids.contains(link.a()) && ids.contains(link.b());
            if (match && SynaxisWelds.unweld(level, link.weld())) {
                removed++;
            }
        }
        // Nothing removed counts as a failure, including a selection that has no welds between its
        // members.
        if (removed == 0) {
            return Result.fail("message.sable_drydock.no_welds");
        }
        SableDrydock.LOGGER.info("[sable_drydock] {} welds removed between {} by {}", removed, ids, by);
        return Result.ok("message.sable_drydock.unwelded", removed);
    }
}
