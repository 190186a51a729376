package org.op.opencv.effects;

import org.opencv.core.Mat;

/**
 * The named effects a job can use (JobPartEffect's effect name).
 */
public class EffectsLibrary {

	public static final String DESERT = "desert";
	public static final String SEPIA = "sepia";
	public static final String BLACK_WHITE = "blackwhite";
	public static final String COLD = "cold";

	/**
	 * @return the effect of that name, null for none or an unknown name
	 */
	public Effect getEffect(String name) {
		if (name == null) {
			return null;
		}
		switch (name) {
		case DESERT:
			return new EffectDesert();
		case SEPIA:
			return new MatrixEffect(new double[] { 0.131, 0.534, 0.272, 0, 0.168, 0.686, 0.349, 0, 0.189, 0.769,
					0.393, 0 });
		case BLACK_WHITE:
			return new MatrixEffect(Effect.toneMatrix(1, new double[] { 1, 1, 1 }, new double[] { 0, 0, 0 }));
		case COLD:
			return new MatrixEffect(Effect.toneMatrix(0.2, new double[] { 1.12, 1.0, 0.86 },
					new double[] { 6, 0, -4 }));
		default:
			return null;
		}
	}

	/**
	 * An effect that is just a colour matrix.
	 */
	private static class MatrixEffect extends Effect {
		private final double[] matrix;

		MatrixEffect(double[] matrix) {
			this.matrix = matrix;
		}

		@Override
		public void applyFilter(Mat mat) {
			colorMatrix(mat, matrix);
		}
	}
}
