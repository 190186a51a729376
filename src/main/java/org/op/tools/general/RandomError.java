package org.op.tools.general;

/**
 * Fault injection for testing error paths. Inert unless the system property
 * org.op.randomerror is true; then errors happen with the given probability.
 */
public class RandomError {

	private static final boolean ON = Boolean.getBoolean("org.op.randomerror");

	/** Probability of the calls without one. */
	private static final double DEFAULT_PROBABILITY = 0.01;

	public static void exception() {
		exception(DEFAULT_PROBABILITY);
	}

	/** Throws a RuntimeException with probability p when switched on. */
	public static void exception(double p) {
		if (ON && Math.random() < p) {
			throw new RuntimeException("RandomError");
		}
	}

	public static <T> T makeNull(T o) {
		return makeNull(o, DEFAULT_PROBABILITY);
	}

	/** Null with probability p when switched on, otherwise o. */
	public static <T> T makeNull(T o, double p) {
		if (ON && Math.random() < p) {
			return null;
		}
		return o;
	}
}
