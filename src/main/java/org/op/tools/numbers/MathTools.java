package org.op.tools.numbers;

/**
 * Number help.
 */
public class MathTools {

	/** Tolerance of equals(double, double). */
	public static final double EPSILON = 1e-9;

	public static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	public static long clamp(long v, long min, long max) {
		return Math.max(min, Math.min(max, v));
	}

	public static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	public static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	/** True when a and b differ by at most EPSILON. */
	public static boolean equals(double a, double b) {
		return Math.abs(a - b) <= EPSILON;
	}
}
