package com.mivitix.sabledrydock.scale;

import com.mivitix.sabledrydock.ScaleConfig;
import com.mivitix.sabledrydock.pocket.scale.ScaleState;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Locale;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Shared scale helpers so every caller agrees on what a "unit" scale is, the comparison
 * epsilon, range membership and clamping: the server's target scale, the displayed
 * current scale, and player-facing formatting.
 */
public final class SubLevelScale {
	private static final double EPSILON = 1.0e-6;

	private SubLevelScale() {
	}

	// ---- scale queries ---------------------------------------------------------------------

	/** The authoritative target scale the server is currently moving towards. */
	public static double target(final ServerSubLevel subLevel) {
		// A live server state takes precedence over the stored scale, so a resize already in
		// progress reports its requested size.
		if (ScaleState.hasServerState(subLevel.getUniqueId())) {
			return ScaleState.serverState(subLevel).requestedScale();
		}
		return ScaleState.getServerScale(subLevel);
	}

	/**
	 * The authoritative per-axis target: overall target times the target aspect when a
	 * server state exists, else the stored per-axis server scale.
	 */
	public static Vector3d targetAxes(final ServerSubLevel subLevel) {
		if (ScaleState.hasServerState(subLevel.getUniqueId())) {
			final ScaleState.ServerState state = ScaleState.serverState(subLevel);
			return Aspects.perAxis(state.requestedScale(), state.targetAspect());
		}
		return ScaleState.getServerScaleVector(subLevel);
	}

	/** The displayed scale of a sub-level. */
	public static double current(final SubLevel mirror) {
		return ScaleState.getScale(mirror);
	}

	/** The displayed per-axis scale of a sub-level. */
	public static Vector3d currentAxes(final SubLevel mirror) {
		return ScaleState.getScaleVector(mirror);
	}

	// ---- classification --------------------------------------------------------------------

	/** True when the scale matches the neutral scale within the comparison epsilon. */
	public static boolean isUnit(final double scale) {
		// This uses a strict comparison, whereas Aspects.same is inclusive, so a difference of
		// exactly EPSILON counts as unequal here but as equal there.
		return Math.abs(scale - 1.0) < EPSILON;
	}

	/** True when every per-axis factor matches the neutral scale within the comparison epsilon. */
	public static boolean isUnit(final Vector3dc axes) {
		return Aspects.same(axes, Aspects.UNIT);
	}

	/** True when two scales are equal within the comparison epsilon. */
	public static boolean same(final double a, final double b) {
		return Math.abs(a - b) < EPSILON;
	}

	// ---- validation / range ----------------------------------------------------------------

	/** True when the scale is a finite positive value (scaling with it would be meaningful). */
	public static boolean isValid(final double scale) {
		return Double.isFinite(scale) && scale > 0.0;
	}

	public static boolean inRange(final double scale) {
		// Both bounds are widened by EPSILON, so a product such as 0.4999999 still passes a
		// minimum of 0.5. A NaN fails both comparisons.
		return scale >= ScaleConfig.minScale() - EPSILON && scale <= ScaleConfig.maxScale() + EPSILON;
	}

	/** Every per-axis factor must be valid and lie inside the configured scale range. */
	public static boolean inRange(final Vector3dc axes) {
		// isValid runs first, so NaN, infinite and non-positive factors are refused even when the
		// configured minimum is zero or below.
		return Aspects.isValid(axes)
				&& inRange(axes.x()) && inRange(axes.y()) && inRange(axes.z());
	}

	// ---- clamping --------------------------------------------------------------------------

	public static double clampToRange(final double scale) {
		// Math.clamp throws when the configured minimum exceeds the maximum, and it returns NaN
		// for a NaN scale.
		return Math.clamp(scale, ScaleConfig.minScale(), ScaleConfig.maxScale());
	}

	/** Each per-axis factor clamped into the configured scale range. */
	public static Vector3d clampToRange(final Vector3dc axes) {
		return new Vector3d(clampToRange(axes.x()), clampToRange(axes.y()), clampToRange(axes.z()));
	}

	// ---- formatting (player-facing numbers) ------------------------------------------------

	/** A scale for display with trailing zeros trimmed ("2", "0.5", "1.25" - never "2.0000"). */
	public static String format(final double scale) {
		// The value is rounded to four places first, so 1.23456 becomes "1.2346". The regex then
		// trims "2.0000" to "2.", and the dot is removed next. Zeros before the dot are kept, so
		// 10 stays "10".
		String text = String.format(Locale.ROOT, "%.4f", scale);
		text = text.replaceAll("0+$", "");
		return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
	}

	/** A per-axis scale for display: one number while uniform ("×2"), else each axis. */
	public static String format(final Vector3dc axes) {
		// Within the tolerance only x is shown, so tiny differences on y and z are hidden.
		if (Aspects.isUniform(axes)) {
			return "×" + format(axes.x());
		}
		return "X×" + format(axes.x()) + " Y×" + format(axes.y()) + " Z×" + format(axes.z());
	}

	/** A sub-level's player-facing name: the Sable name when it has one, else its id prefix. */
	public static String describe(final SubLevel subLevel) {
		final String name = subLevel.getName();
		// A blank name falls back to the first eight characters of the id.
		return name != null && !name.isBlank() ? name : subLevel.getUniqueId().toString().substring(0, 8);
	}
}
