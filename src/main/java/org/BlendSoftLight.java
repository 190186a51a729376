package org;

import org.op.opencv.effects.ImageSegmentation;
import org.op.tools.numbers.MathTools;

/**
 * Blend mode soft light:
 *
 * ab = (1-2*b)*a*a + 2*b*a
 *
 * clamped to [0, 1].
 *
 */
public final class BlendSoftLight implements ImageSegmentation.BlendMode {

	@Override
	public final void blend(float[] cL, float[] cR, float[] result) {
		for(int i = 0; i < 3; i++) {
			// cR=0.5 leaves cL unchanged, and cR=0 gives cL squared.
			result[i] = MathTools.clamp((1 - 2*cR[i]) * cL[i]*cL[i]
										+ 2*cR[i]*cL[i] , 0, 1);
		}
	}
}
