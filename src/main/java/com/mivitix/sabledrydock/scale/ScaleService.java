package com.mivitix.sabledrydock.scale;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.manage.SubLevelGroups;
import com.mivitix.sabledrydock.patch.ScalePatches;
import com.mivitix.sabledrydock.pocket.scale.ScaleController;
import com.mivitix.sabledrydock.pocket.scale.ScaleLimits;
import com.mivitix.sabledrydock.pocket.scale.ScalePhysicsMode;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The one place that resizes sub-levels. Callers decide WHICH sub-levels to resize;
 * everything after that is this class: pre-validation across the whole
 * move set, one pivot for the whole move, and writing the new target through
 * ScaleController.forceScale(Together).
 */
public final class ScaleService {
	private ScaleService() {
	}

	/** All sub-levels of the level's container, or none when it has no container. */
	public static List<ServerSubLevel> all(final ServerLevel level) {
		final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		return container == null ? List.of() : container.getAllSubLevels();
	}

	/** The loaded sub-level with that id, or null when unknown, unloaded or about to be removed. */
	public static @Nullable ServerSubLevel byId(final ServerLevel level, final UUID id) {
		final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		// A removed sub-level that the container still returns counts as absent.
		return container != null && container.getSubLevel(id) instanceof final ServerSubLevel sub && !sub.isRemoved()
				? sub
				: null;
	}

	/** The loaded sub-level the player looks at (within the configured range), or null. */
	public static @Nullable ServerSubLevel viewed(final @Nullable Entity player) {
		if (player == null || !(player.level() instanceof final ServerLevel level)) {
			return null;
		}
		// The pick ignores fluids, so a ray through water can still reach a sub-level block.
		final HitResult hit = player.pick(ScaleConfig.lookDistance(), 1.0F, false);
		if (hit.getType() == HitResult.Type.BLOCK
				&& hit instanceof final BlockHitResult blockHit
				&& Sable.HELPER.getContaining(level, blockHit.getBlockPos()) instanceof final ServerSubLevel sub
				&& !sub.isRemoved()) {
			return sub;
		}
		return null;
	}

	/**
	 * What one resize moves.
	 *
	 * GROUP: the loaded sub-level group of {@code subLevel} (or just the sub-level
	 * when ungrouped). Members move together as rigid bodies.
	 *
	 * BRANCH: only the weld branch of {@code subLevel} pivots around the branch's
	 * base weld point - the rest of its group stays put.
	 */
	public enum Spread {
		BRANCH,
		GROUP
	}

	/**
	 * Resize ONE sub-level uniformly, moving its group with it. Returns the refusal
	 * sentence, or null on success.
	 */
	public static @Nullable Component setScale(final ServerSubLevel subLevel, final double target, final String requestedBy) {
		return setScale(subLevel, new Vector3d(target, target, target), requestedBy);
	}

	public static @Nullable Component setScale(final ServerSubLevel subLevel, final Vector3dc target, final String requestedBy) {
		return setScale(subLevel, target, requestedBy, Spread.GROUP);
	}

	/** Resize ONE sub-level; the other moved members follow by the same per-axis ratio. */
	public static @Nullable Component setScale(
			final ServerSubLevel subLevel,
			final Vector3dc target,
			final String requestedBy,
			final Spread spread) {
		final Component refusal = refusal(target);
		if (refusal != null) {
			return refusal;
		}
		// This is read before anything moves, and the ratio for every member is derived from it.
		final Vector3d old = SubLevelScale.targetAxes(subLevel);
		// A branch move here skips nothing. A group move takes the loaded group, with this
		// sub-level placed first.
		final Move move = spread == Spread.BRANCH
				? branchMove(subLevel, Set.of())
				: groupMove(subLevel, SubLevelGroups.loadedGroupOf(subLevel));
		// Every member is validated with the same ratio before anything is applied, so a refusal
		// leaves all members unchanged. For example, going from 2 to 4 gives a ratio of 2, so a
		// member at 3 would need 6. A zero old factor gives an infinite ratio, and the
		// finite-value test in inRange rejects it.
		final Component outOfRange = check(List.of(move), ratio(target, old));
		if (outOfRange != null) {
			return outOfRange;
		}

		apply(move, ratio(target, old), subLevel.getLevel().getGameTime());
		// The count excludes the edited sub-level itself.
		SableDrydock.LOGGER.info(
				"[sable_drydock] Sub-level {} ({}) scale {} -> {} by {}",
				SubLevelScale.describe(subLevel),
				subLevel.getUniqueId(),
				SubLevelScale.format(old),
				SubLevelScale.format(target),
				requestedBy + (move.members().size() > 1
						? ", with " + (move.members().size() - 1)
								+ (spread == Spread.BRANCH ? " of its weld branch" : " of its group")
						: ""));
		return null;
	}

	/**
	 * Resize a selection to the same per-axis scale. A group whose loaded members are all
	 * selected moves as one group; otherwise each selected member moves with its weld branch.
	 * Returns the refusal sentence, or null on success.
	 */
	public static @Nullable Component scaleSelection(
			final ServerSubLevel edited,
			final List<ServerSubLevel> targets,
			final Vector3dc target,
			final String requestedBy) {
		final Component refusal = refusal(target);
		if (refusal != null) {
			return refusal;
		}
		final List<Set<UUID>> groups = SubLevelGroups.groups(edited.getLevel());
		final Set<UUID> chosen = new HashSet<>();
		for (final ServerSubLevel selected : targets) {
			chosen.add(selected.getUniqueId());
		}
		final List<Move> moves = new ArrayList<>();
		final List<Vector3d> ratios = new ArrayList<>();
		final Set<UUID> covered = new HashSet<>();
		for (final ServerSubLevel selected : targets) {
			// A member already moved by an earlier move is skipped, so the ratio is never applied
			// to it twice.
			if (covered.contains(selected.getUniqueId())) {
				continue;
			}
			// An ungrouped sub-level acts as a group of one.
			final Set<UUID> group = groups.stream()
					.filter(one -> one.contains(selected.getUniqueId()))
					.findFirst()
					.orElse(Set.of(selected.getUniqueId()));
			final List<ServerSubLevel> loaded = new ArrayList<>();
			// The selected sub-level goes first, so it is the reference member of a group move.
			loaded.add(selected);
			for (final UUID id : group) {
				final ServerSubLevel member = byId(selected.getLevel(), id);
				if (member != null && member != selected) {
					loaded.add(member);
				}
			}
			final Move move;
			// Only loaded members decide this, so an unloaded member of the group never blocks a
			// whole-group move.
			if (loaded.stream().allMatch(loadedMember -> chosen.contains(loadedMember.getUniqueId()))) {
				move = groupMove(selected, loaded);
			} else {
				// Climb to the selected member whose weld branch contains the current root.
				ServerSubLevel top = selected;
				// This is a single pass in list order. It moves to each uncovered selected member
				// of the same group whose weld branch holds the current top.
				for (final ServerSubLevel other : targets) {
					if (other != selected
							&& group.contains(other.getUniqueId())
							&& !covered.contains(other.getUniqueId())
							&& SubLevelGroups.weldBranch(other).contains(top.getUniqueId())) {
						top = other;
					}
				}
				// The covered set is passed as the skip set, so members taken by earlier moves
				// stay out of this branch.
				move = branchMove(top, covered);
			}
			for (final ServerSubLevel member : move.members()) {
				covered.add(member.getUniqueId());
			}
			moves.add(move);
			// Each move has its own ratio, taken from its first member. That member lands exactly
			// on the target and the rest keep their proportions to it.
			ratios.add(ratio(target, SubLevelScale.targetAxes(move.members().getFirst())));
		}
		// All moves are checked before any is applied, so the selection resizes entirely or not at
		// all.
		for (int i = 0; i < moves.size(); i++) {
			final Component outOfRange = check(List.of(moves.get(i)), ratios.get(i));
			if (outOfRange != null) {
				return outOfRange;
			}
		}
		// Every move is stamped with the same game tick.
		final long tick = edited.getLevel().getGameTime();
		for (int i = 0; i < moves.size(); i++) {
			apply(moves.get(i), ratios.get(i), tick);
		}
		// covered counts every moved member, including group and branch members that were not
		// selected.
		SableDrydock.LOGGER.info(
				"[sable_drydock] {} sub-levels resized together to {} (of {}) by {}",
				covered.size(),
				SubLevelScale.format(target),
				SubLevelScale.describe(edited),
				requestedBy);
		return null;
	}

	/**
	 * Move set of one resize: these members move as rigid bodies.
	 *
	 * point != null  pivot around that point (the weld branch's base)
	 * point == null  pivot around the first member's logical position
	 */
	private record Move(List<ServerSubLevel> members, @Nullable Vector3d point, boolean followJoints) {
	}

	/** The weld branch of the root pivots around the branch's base weld point. */
	private static Move branchMove(final ServerSubLevel root, final Set<UUID> skip) {
		final Set<UUID> branch = SubLevelGroups.weldBranch(root);
		final List<ServerSubLevel> members = new ArrayList<>();
		members.add(root);
		for (final UUID id : branch) {
			final ServerSubLevel member = byId(root.getLevel(), id);
			if (member != null && member != root && !skip.contains(id)) {
				members.add(member);
			}
		}
		// A branch pivots on its base weld point and does not pull jointed sub-levels along.
		return new Move(members, SubLevelGroups.baseWeldPoint(root, branch), false);
	}

	/** The whole group moves together, with the given sub-level first. */
	private static Move groupMove(final ServerSubLevel subLevel, final List<ServerSubLevel> groupMembers) {
		final List<ServerSubLevel> members = new ArrayList<>();
		members.add(subLevel);
		for (final ServerSubLevel member : groupMembers) {
			if (member != subLevel) {
				members.add(member);
			}
		}
		// A group pivots on its first member and lets joints follow.
		return new Move(members, null, true);
	}

	private static Vector3d ratio(final Vector3dc target, final Vector3dc old) {
		// The ratio is taken component by component: target (4, 2, 2) over old (2, 2, 1) gives (2,
		// 1, 2).
		return new Vector3d(target.x() / old.x(), target.y() / old.y(), target.z() / old.z());
	}

	/**
	 * The refusal while the scaling core patches are missing (naming them) or while the
	 * target is outside the configured range, or null when scaling may proceed.
	 */
	private static @Nullable Component refusal(final Vector3dc target) {
		// Missing patches are reported ahead of the range, so that message appears even when the
		// target is also out of range.
		final List<String> missing = ScalePatches.missingCritical();
		if (!missing.isEmpty()) {
			SableDrydock.LOGGER.error(
					"[sable_drydock] Scaling refused: scaling core patches not applied: {}", missing);
			return Component.translatable(
					"message.sable_drydock.core_missing", String.join(", ", missing));
		}
		return SubLevelScale.inRange(target) ? null : outOfRange();
	}

	/** The sentence for a resize stepping outside the configured range. */
	private static Component outOfRange() {
		return Component.translatable(
				"message.sable_drydock.out_of_range",
				SubLevelScale.format(ScaleConfig.minScale()),
				SubLevelScale.format(ScaleConfig.maxScale()));
	}

	/** Pre-validate every move's per-member result so nothing is applied when it would leave the range. */
	private static @Nullable Component check(final List<Move> moves, final Vector3dc ratio) {
		for (final Move move : moves) {
			for (final ServerSubLevel member : move.members()) {
				// The copy keeps the vector returned by targetAxes from being changed by mul.
				if (!SubLevelScale.inRange(new Vector3d(SubLevelScale.targetAxes(member)).mul(ratio))) {
					return outOfRange();
				}
			}
		}
		return null;
	}

	private static void apply(final Move move, final Vector3dc ratio, final long tick) {
		final ScaleLimits limits = new ScaleLimits(ScaleConfig.minScale(), ScaleConfig.maxScale());
		// A lone member without a pivot point goes through the single-sub-level call.
		final ServerSubLevel first = move.members().getFirst();
		if (move.members().size() == 1 && move.point() == null) {
			// The result is split into size and aspect. For example, (2, 8, 4) has volume 64, so
			// its size is 4 and its aspect is (0.5, 2, 1).
			final Vector3d target = new Vector3d(SubLevelScale.targetAxes(first)).mul(ratio);
			ScaleController.forceScale(
					first,
					Aspects.overall(target),
					Aspects.aspect(target),
					tick,
					null,
					move.followJoints(),
					ScalePhysicsMode.TRACKING,
					limits);
			return;
		}

		// One shared pivot for every member.
		final Vector3d point = move.point() != null
				? ScaleController.worldPoint(first, move.point())
				: new Vector3d(first.logicalPose().position());
		// Insertion order keeps the reference member first.
		final Map<ServerSubLevel, Vector3dc> axes = new LinkedHashMap<>();
		for (final ServerSubLevel member : move.members()) {
			axes.put(member, new Vector3d(SubLevelScale.targetAxes(member)).mul(ratio));
		}
		ScaleController.forceScaleTogether(axes, point, tick, limits);
	}
}
