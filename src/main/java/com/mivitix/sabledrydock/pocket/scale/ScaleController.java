package com.mivitix.sabledrydock.pocket.scale;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds;
import com.mivitix.sabledrydock.pocket.network.ScaleNetwork;
import com.mivitix.sabledrydock.scale.Aspects;
import com.mivitix.sabledrydock.scale.ScaleService;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Sets resize targets and moves each sub-level's displayed scale (its pose's {@code scale()})
 * to the target over server ticks, keeping the pivot of the resize in place.
 *
 * <p>Everything here runs on the server thread: the requests come from commands and packet
 * handlers, the steps from the server tick.
 */
public final class ScaleController {
    /** Ticks one doubling or halving of size takes, so a resize looks alike at every size. */
    private static final double TICKS_PER_DOUBLING = 20.0;

    /** The longest a resize takes, however far it goes. */
    private static final int MAX_TICKS = 60;

    /** Resizes still moving, by sub-level id; insertion order keeps a group's steps in order. */
    private static final Map<UUID, Motion> MOVING = new LinkedHashMap<>();

    /** Sub-levels whose displayed scale changed since the last tick, to be told to the clients. */
    private static final Set<ServerSubLevel> UNSENT = new LinkedHashSet<>();

    private static boolean ticking;

    private ScaleController() {
    }

    /**
     * One moving resize.
     *
     * @param pivot the plot point that stays in place, or null to keep the pose's position
     * @param followers joined sub-levels that follow, each with its position as a plot point of
     *                  this sub-level
     */
    private record Motion(ServerSubLevel subLevel, Vector3dc from, Vector3dc to, long start, int ticks,
                          @Nullable Vector3dc pivot, Map<ServerSubLevel, Vector3dc> followers) {
    }

    /** Starts the server tick that moves displayed scales; later calls do nothing. */
    public static void startTicking() {
        if (!ticking) {
            ticking = true;
            NeoForge.EVENT_BUS.addListener(ScaleController::onServerTick);
        }
    }

    /**
     * Sets one sub-level's target and starts moving its displayed scale there.
     *
     * @param overall the overall size, the cube root of the per-axis volume
     * @param aspect the per-axis shape; renormalised to volume 1, an unusable one counts as uniform
     * @param tick the game time the resize is counted from
     * @param pivot the world point that stays in place, or null to keep the pose's position
     * @param followJoints whether sub-levels joined to this one move along with it
     * @param mode how physics is treated meanwhile; {@link ScalePhysicsMode#TRACKING} holds the
     *             pivot in the body's own frame
     * @param limits the range each per-axis factor is kept in
     */
    public static void forceScale(
            final ServerSubLevel subLevel,
            final double overall,
            final Vector3dc aspect,
            final long tick,
            final @Nullable Vector3dc pivot,
            final boolean followJoints,
            final ScalePhysicsMode mode,
            final ScaleLimits limits) {
        final Vector3d target = limits.clamp(Aspects.perAxis(overall, Aspects.sanitize(aspect)));
        start(subLevel, target, tick, pivot == null ? null : plotPoint(subLevel, pivot),
                followJoints ? followers(subLevel) : Map.of());
    }

    /**
     * Sets the targets of several sub-levels at once around one shared world pivot, so the members
     * keep their places relative to each other while they resize.
     *
     * @param axes each member's per-axis target, reference member first
     * @param pivot the world point that stays in place for every member
     * @param tick the game time the resize is counted from
     * @param limits the range each per-axis factor is kept in
     */
    public static void forceScaleTogether(
            final Map<ServerSubLevel, Vector3dc> axes,
            final Vector3d pivot,
            final long tick,
            final ScaleLimits limits) {
        for (final Map.Entry<ServerSubLevel, Vector3dc> entry : axes.entrySet()) {
            // Each member holds the pivot in its own frame, so a member that physics carries
            // away mid-resize still grows around the same spot of itself.
            start(entry.getKey(), limits.clamp(entry.getValue()), tick, plotPoint(entry.getKey(), pivot), Map.of());
        }
    }

    /** The world position, under the current pose, of a point given in the sub-level's plot coordinates. */
    public static Vector3d worldPoint(final ServerSubLevel subLevel, final Vector3dc plotPoint) {
        return subLevel.logicalPose().transformPosition(new Vector3d(plotPoint));
    }

    /**
     * Sets a placed schematic part straight to its saved scale: target and displayed scale
     * at once, with no motion, around the part's own position.
     */
    public static void adoptRestoredScale(final ServerSubLevel subLevel, final double overall, final Vector3d aspect) {
        final Vector3d clean = Aspects.sanitize(aspect);
        MOVING.remove(subLevel.getUniqueId());
        ScaleState.setTarget(subLevel, overall, clean, false);
        display(subLevel, Aspects.perAxis(overall, clean), null);
    }

    /** Stores the target and records the motion from the scale displayed now. */
    private static void start(final ServerSubLevel subLevel, final Vector3dc target, final long tick,
                              final @Nullable Vector3dc pivot, final Map<ServerSubLevel, Vector3dc> followers) {
        ScaleState.setTarget(subLevel, Aspects.overall(target), Aspects.aspect(target), true);
        final Vector3d from = ScaleState.getScaleVector(subLevel);
        // The axis that changes most (on the logarithmic ladder) sets the duration.
        final double doublings = Math.max(Math.abs(Math.log(target.x() / from.x())),
                Math.max(Math.abs(Math.log(target.y() / from.y())), Math.abs(Math.log(target.z() / from.z()))))
                / Math.log(2.0);
        final int ticks = (int) Math.clamp(Math.ceil(doublings * TICKS_PER_DOUBLING), 1, MAX_TICKS);
        MOVING.put(subLevel.getUniqueId(), new Motion(subLevel, from, new Vector3d(target), tick, ticks, pivot, followers));
    }

    /** Joined sub-levels that are not resizing themselves, each with its place in this sub-level's frame. */
    private static Map<ServerSubLevel, Vector3dc> followers(final ServerSubLevel subLevel) {
        final ServerLevel level = subLevel.getLevel();
        final Map<ServerSubLevel, Vector3dc> followers = new HashMap<>();
        for (final SynaxisWelds.Joined joint : SynaxisWelds.joined(level, ScaleService.all(level))) {
            final UUID other = joint.a().equals(subLevel.getUniqueId()) ? joint.b()
                    : joint.b().equals(subLevel.getUniqueId()) ? joint.a() : null;
            final ServerSubLevel follower = other == null ? null : ScaleService.byId(level, other);
            if (follower != null && follower != subLevel && !MOVING.containsKey(other)) {
                followers.put(follower, plotPoint(subLevel, follower.logicalPose().position()));
            }
        }
        return followers;
    }

    /** The inverse of {@link #worldPoint}: where a world point sits in the sub-level's plot. */
    private static Vector3d plotPoint(final ServerSubLevel subLevel, final Vector3dc world) {
        return subLevel.logicalPose().transformPositionInverse(new Vector3d(world));
    }

    /** Shows a scale; with a pivot, the body is moved so that the pivot's plot point stays put. */
    private static void display(final ServerSubLevel subLevel, final Vector3dc axes, final @Nullable Vector3dc pivot) {
        final Vector3d before = pivot == null ? null : worldPoint(subLevel, pivot);
        subLevel.logicalPose().scale().set(axes);
        if (before != null) {
            moveTo(subLevel, new Vector3d(subLevel.logicalPose().position()).add(before).sub(worldPoint(subLevel, pivot)));
        }
        UNSENT.add(subLevel);
    }

    /** Moves a body through the physics pipeline, which owns its pose, keeping its orientation. */
    private static void moveTo(final ServerSubLevel subLevel, final Vector3dc position) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        if (container != null) {
            // A fresh quaternion: the live orientation is never handed over to be mutated.
            container.physicsSystem().getPipeline().teleport(
                    subLevel, new Vector3d(position), new Quaterniond(subLevel.logicalPose().orientation()));
        }
    }

    private static void onServerTick(final ServerTickEvent.Post event) {
        for (final Iterator<Motion> it = MOVING.values().iterator(); it.hasNext(); ) {
            final Motion motion = it.next();
            final ServerSubLevel subLevel = motion.subLevel();
            if (subLevel.isRemoved()) {
                it.remove();
                ScaleState.settle(subLevel.getUniqueId());
                continue;
            }
            final double progress = (subLevel.getLevel().getGameTime() - motion.start()) / (double) motion.ticks();
            // The logarithmic ladder makes a doubling take the same time whatever the start size.
            display(subLevel, Aspects.interpolate(motion.from(), motion.to(), progress, new Vector3d()), motion.pivot());
            for (final Map.Entry<ServerSubLevel, Vector3dc> follower : motion.followers().entrySet()) {
                if (!follower.getKey().isRemoved()) {
                    moveTo(follower.getKey(), worldPoint(subLevel, follower.getValue()));
                }
            }
            if (progress >= 1.0) {
                it.remove();
                ScaleState.settle(subLevel.getUniqueId());
            }
        }

        final Map<ServerLevel, List<ServerSubLevel>> changed = new LinkedHashMap<>();
        for (final ServerLevel level : event.getServer().getAllLevels()) {
            for (final ServerSubLevel subLevel : ScaleService.all(level)) {
                // A sub-level loaded from disk carries its stored target but may show another
                // scale; it takes the target at once, around its own position.
                if (!MOVING.containsKey(subLevel.getUniqueId())
                        && !Aspects.same(ScaleState.getScaleVector(subLevel), ScaleState.getServerScaleVector(subLevel))) {
                    display(subLevel, ScaleState.getServerScaleVector(subLevel), null);
                }
                ScalePhysicsGuard.step(subLevel, MOVING.containsKey(subLevel.getUniqueId()));
            }
        }
        for (final ServerSubLevel subLevel : UNSENT) {
            if (!subLevel.isRemoved()) {
                changed.computeIfAbsent(subLevel.getLevel(), ignored -> new ArrayList<>()).add(subLevel);
            }
        }
        UNSENT.clear();
        changed.forEach(ScaleNetwork::sendScales);
    }
}
