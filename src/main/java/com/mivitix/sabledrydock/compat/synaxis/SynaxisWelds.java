package com.mivitix.sabledrydock.compat.synaxis;

import com.mivitix.sabledrydock.compat.OptionalMods;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldAxisFrame;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Drydock's view of Synaxis welds and joints between sub-levels. Listing and clearing answer
 * empty when Synaxis is absent, so callers need no guard; only {@link Bridge} touches Synaxis
 * classes, so this class links without the mod.
 */
public final class SynaxisWelds {

    /** The kinds of weld; the ordinal goes on the wire, so new kinds go at the end. */
    public enum Joint {
        /** Rigid: the two bodies move as one. */
        FIXED,
        /** Turns about one axis. */
        HINGE,
        /** Turns freely about the anchor. */
        BALL,
        /** Slides along one axis. */
        SLIDER
    }

    /**
     * One Synaxis weld: body {@code a} holds body {@code b}, anchors in plot coordinates of each,
     * the joint kind and its axis in {@code a}'s plot space.
     */
    public record Link(UUID weld, UUID a, UUID b, Vector3d anchorA, Vector3d anchorB, Joint joint, Vector3d axisA) {

        /** Whether the sub-level is one of the two ends. */
        public boolean touches(UUID subLevel) {
            return a.equals(subLevel) || b.equals(subLevel);
        }
    }

    /** Two sub-levels held by a physics joint that is not a weld of this service; {@code kind} names it. */
    public record Joined(UUID a, UUID b, String kind) {
    }

    private SynaxisWelds() {
    }

    /** Whether Synaxis is installed, so welds can be made. */
    public static boolean available() {
        return OptionalMods.SYNAXIS.loaded();
    }

    /** Every weld in the level; empty without Synaxis. */
    public static List<Link> links(ServerLevel level) {
        return available() ? Bridge.links(level) : List.of();
    }

    /**
     * The joints between the given bodies and any other sub-level, each once; empty without
     * Synaxis. Pins to the world (frozen sub-levels) and the welds' own constraints are left out.
     */
    public static List<Joined> joined(ServerLevel level, List<ServerSubLevel> bodies) {
        return available() ? Bridge.joined(level, bodies) : List.of();
    }

    /** Removes every weld touching the sub-level; nothing without Synaxis. */
    public static void clear(ServerLevel level, ServerSubLevel subLevel) {
        if (available()) {
            Bridge.clear(level, subLevel.getUniqueId());
        }
    }

    /** Removes one weld; false when it was not there. */
    public static boolean unweld(ServerLevel level, UUID weld) {
        return available() && Bridge.unweld(level, weld);
    }

    /** Welds {@code part} rigidly to {@code base} where both are now; null on success, else why not. */
    public static @Nullable String weld(ServerLevel level, ServerSubLevel base, ServerSubLevel part) {
        // The part's rotation point is the anchor: it is where the part already is, so the weld
        // moves nothing, whatever the two bodies' scales.
        final Vector3d anchorPart = new Vector3d(part.logicalPose().rotationPoint());
        final Vector3d anchorBase = base.logicalPose().transformPositionInverse(
                part.logicalPose().transformPosition(new Vector3d(anchorPart)));
        final Quaterniond relative = new Quaterniond(base.logicalPose().orientation()).conjugate()
                .mul(part.logicalPose().orientation()).normalize();
        return weld(level, base, part, anchorBase, anchorPart, relative, Joint.FIXED, new Vector3d(0, 1, 0));
    }

    /**
     * Welds {@code part} to {@code base} so the anchors (plot coordinates of each) meet with the
     * part turned by {@code relative} from the base; the joint turns or slides along
     * {@code axisBase}, given in the base's plot space. Null on success, else why not.
     */
    public static @Nullable String weld(ServerLevel level, ServerSubLevel base, ServerSubLevel part,
            Vector3d anchorBase, Vector3d anchorPart, Quaterniond relative, Joint joint, Vector3d axisBase) {
        if (!available()) {
            return OptionalMods.SYNAXIS.requiredMessage().getString();
        }
        try {
            Bridge.weld(level, base.getUniqueId(), part.getUniqueId(), anchorBase, anchorPart, relative, joint, axisBase);
            return null;
        } catch (RuntimeException e) {
            // Synaxis refuses with an exception; its text is the reason shown to the player.
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    /** The calls into Synaxis, loaded only once Synaxis is known to be there. */
    private static final class Bridge {

        static List<Link> links(ServerLevel level) {
            final List<Link> links = new ArrayList<>();
            for (final WeldConstraintService.Weld weld : WeldConstraintService.welds(level)) {
                final WeldConstraintService.Definition d = weld.definition();
                links.add(new Link(weld.id(), d.bodyA(), d.bodyB(), new Vector3d(d.anchorA()),
                        new Vector3d(d.anchorB()), Joint.valueOf(d.kind().name()), new Vector3d(d.axisA())));
            }
            return links;
        }

        static List<Joined> joined(ServerLevel level, List<ServerSubLevel> bodies) {
            final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return List.of();
            }
            final Set<PhysicsConstraintHandle> welds = new LinkedHashSet<>();
            for (final WeldConstraintService.Weld weld : WeldConstraintService.welds(level)) {
                if (weld.handle() != null) {
                    welds.add(weld.handle());
                }
            }
            // A joint between two listed bodies is met from both; the set keeps it once.
            final Set<PhysicsConstraintHandle> seen = new LinkedHashSet<>();
            final List<Joined> joined = new ArrayList<>();
            for (final ServerSubLevel body : bodies) {
                for (final PhysicsConstraintHandle handle : container.physicsSystem().getPipeline().getConstraints(body)) {
                    if (handle.bodyA() == null || welds.contains(handle) || !handle.isValid() || !seen.add(handle)) {
                        continue;
                    }
                    joined.add(new Joined(handle.bodyA().getUniqueId(), handle.bodyB().getUniqueId(),
                            kind(handle)));
                }
            }
            return joined;
        }

        static void clear(ServerLevel level, UUID subLevel) {
            WeldConstraintService.clear(level, subLevel);
        }

        static boolean unweld(ServerLevel level, UUID weld) {
            return WeldConstraintService.unweld(level, weld);
        }

        static void weld(ServerLevel level, UUID base, UUID part, Vector3d anchorBase, Vector3d anchorPart,
                Quaterniond relative, Joint joint, Vector3d axisBase) {
            // The picked faces' normals only matter to Synaxis's own gizmo, which is not used here.
            final Vector3d up = new Vector3d(0, 1, 0);
            WeldConstraintService.weld(level,
                    new WeldSelectionPoint(base, anchorBase, up),
                    new WeldSelectionPoint(part, anchorPart, up),
                    relative, WeldAxisFrame.fromBase(axisBase, relative), new Vector3d(),
                    WeldConstraintService.JointKind.valueOf(joint.name()));
        }

        /** "fixed" for a FixedConstraintConfiguration, and so on. */
        private static String kind(PhysicsConstraintHandle handle) {
            return handle.configuration().getClass().getSimpleName()
                    .replace("ConstraintConfiguration", "").toLowerCase(Locale.ROOT);
        }
    }
}
