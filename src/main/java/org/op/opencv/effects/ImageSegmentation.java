package org.op.opencv.effects;

/**
 * Per-pixel colour functions.
 */
public interface ImageSegmentation {

	/**
	 * A blend mode: combines colour cL (base) with colour cR into result. Colours are RGB 0..1;
	 * channels 0..2 are written.
	 */
	interface BlendMode {
		void blend(float[] cL, float[] cR, float[] result);
	}
}
