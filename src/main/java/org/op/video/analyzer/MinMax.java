package org.op.video.analyzer;

import java.io.Serializable;

/**
 * Levels of a histogram as fractions 0..1: black point, middle grey point and white point.
 * Persisted with the job's analysis data.
 */
public class MinMax implements Serializable {

	private static final long serialVersionUID = 1L;

	public double min = 0;
	public double mid = 0.5;
	public double max = 1;

	public MinMax(double min, double mid, double max) {
		this.min = min;
		this.mid = mid;
		this.max = max;
	}

	@Override
	public String toString() {
		return "MinMax[" + min + ", " + mid + ", " + max + "]";
	}
}
