package org.op.opencv.effects;

import org.opencv.core.Mat;

/**
 * Warm, sandy look: slightly faded colours, reds lifted, blues lowered, blacks raised.
 */
public class EffectDesert extends Effect {

	private static final double[] MATRIX = toneMatrix(0.4, new double[] { 0.85, 1.02, 1.12 },
			new double[] { 10, 12, 14 });

	@Override
	public void applyFilter(Mat mat) {
		colorMatrix(mat, MATRIX);
	}
}
