package org;

import org.op.opencv.effects.ImageSegmentation;
import org.op.tools.numbers.MathTools;

/**
 * Blend mode screen. Both colors are inverted, multiplied and the product is
 * inverted again:
 *
 * ab = 1-(1-a)*(1-b)
 *
 */
public final class BlendScreen implements ImageSegmentation.BlendMode {

	@Override
	public final void blend(float[] cL, float[] cR, float[] result) {
		for(int i = 0; i < 3; i++) {
			// Example: 0.5 and 0.5 give 0.75. For inputs in [0,1] the result is never below either
			// input.
			result[i] = MathTools.clamp(1 - ((1-cL[i]) * (1-cR[i])), 0, 1);
		}
	}
}
