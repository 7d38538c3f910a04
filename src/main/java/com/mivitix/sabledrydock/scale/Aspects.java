package com.mivitix.sabledrydock.scale;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Pure per-axis scale maths: the overall size S = cbrt(Sx*Sy*Sz) and the aspect vector
 * that together make up a per-axis scale.
 *
 * No Minecraft or Sable dependencies: everything here is plain joml, so the
 * interpolation and decomposition rules can be reasoned about without
 * a running game. Vectors handed to a method are never mutated.
 */
public final class Aspects {
	/** The neutral aspect: no per-axis distortion. */
	public static final Vector3dc UNIT = new Vector3d(1, 1, 1);

	/** Per-axis factors within this distance of each other count as equal. */
	private static final double EPSILON = 1.0e-6;

	private Aspects() {
	}

	/** The overall size of a per-axis scale: the cube root of its volume. */
	public static double overall(final Vector3dc perAxis) {
		// The cube root of the volume, so (2, 4, 1) with volume 8 gives 2. A zero factor gives 0,
		// and a negative volume gives a negative size.
		return Math.cbrt(perAxis.x() * perAxis.y() * perAxis.z());
	}

	/**
	 * The aspect vector for a per-axis scale: the per-axis scale with its volume removed.
	 * Multiplying this by the overall size rebuilds the per-axis scale.
	 */
	public static Vector3d aspect(final Vector3dc perAxis) {
		final double overall = overall(perAxis);
		// The result always has volume 1: (2, 4, 1) divided by 2 is (1, 2, 0.5).
		return new Vector3d(perAxis).div(overall);
	}

	/**
	 * The per-axis scale for an overall size S and an aspect vector: S * aspect,
	 * computed in double precision.
	 */
	public static Vector3d perAxis(final double overall, final Vector3dc aspect) {
		return new Vector3d(aspect).mul(overall);
	}

	/** True when every component is finite and above zero. */
	public static boolean isValid(final Vector3dc vector) {
		return vector != null
				&& vector.isFinite()
				&& vector.x() > 0.0
				&& vector.y() > 0.0
				&& vector.z() > 0.0;
	}

	/** True when the aspect is the neutral one, treating a missing aspect as neutral. */
	public static boolean isUnit(final Vector3dc aspect) {
		return aspect == null || same(aspect, UNIT);
	}

	/**
	 * This is an absolute tolerance on each component, inclusive of EPSILON. Neither argument may
	 * be null; isUnit handles a null aspect before calling this.
	 */
	public static boolean same(final Vector3dc a, final Vector3dc b) {
		return Math.abs(a.x() - b.x()) <= EPSILON
				&& Math.abs(a.y() - b.y()) <= EPSILON
				&& Math.abs(a.z() - b.z()) <= EPSILON;
	}

	/** True when all three factors are equal to each other: the scale keeps its proportions. */
	public static boolean isUniform(final Vector3dc perAxis) {
		// Both y and z are compared with x, so y and z may differ from each other by up to twice
		// EPSILON.
		return Math.abs(perAxis.x() - perAxis.y()) <= EPSILON && Math.abs(perAxis.x() - perAxis.z()) <= EPSILON;
	}

	/**
	 * Per-axis interpolation along the logarithmic scale ladder: a geometric mean, so a
	 * doubling takes the same progress section whatever the starting size.
	 * With a uniform pair this equals the uniform ladder exactly.
	 * Writes the result into {@code dest} and returns it; {@code from} and {@code to} are untouched.
	 */
	public static Vector3d interpolate(final Vector3dc from, final Vector3dc to, double progress, final Vector3d dest) {
		// Clamping prevents extrapolation past either end, while a NaN progress stays NaN. Each
		// component must be positive, because log of zero is negative infinity. Going from 1 to 4
		// at 0.5 gives 2, not 2.5.
		progress = Math.clamp(progress, 0.0, 1.0);
		return dest.set(
				Math.exp(Math.log(from.x()) + (Math.log(to.x()) - Math.log(from.x())) * progress),
				Math.exp(Math.log(from.y()) + (Math.log(to.y()) - Math.log(from.y())) * progress),
				Math.exp(Math.log(from.z()) + (Math.log(to.z()) - Math.log(from.z())) * progress));
	}

	/**
	 * Normalized aspect vector: an unusable aspect (NaN, infinity, non-positive component)
	 * degrades to the neutral aspect instead of being propagated into NaN scales downstream.
	 */
	public static Vector3d sanitize(final Vector3dc aspect) {
		if (!isValid(aspect)) {
			return new Vector3d(UNIT);
		}
		// The aspect is renormalised to volume 1, so (2, 2, 2) becomes UNIT.
		return aspect(aspect);
	}

	/** Largest per-axis factor. */
	public static double max(final Vector3dc perAxis) {
		return Math.max(perAxis.x(), Math.max(perAxis.y(), perAxis.z()));
	}

	/** Smallest per-axis factor. */
	public static double min(final Vector3dc perAxis) {
		return Math.min(perAxis.x(), Math.min(perAxis.y(), perAxis.z()));
	}
}
