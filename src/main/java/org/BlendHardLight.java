package org;

import org.op.opencv.effects.ImageSegmentation;
import org.op.tools.numbers.MathTools;

/**
 * Blend mode hard light.
 * If the channel sum of the first color is below 1.5, use
 *
 * ab = 2*a*b
 *
 * Otherwise
 *
 * ab = 1-2*(1-a)*(1-b)
 *
 * The result is clamped to [0, 1].
 *
 */
public final class BlendHardLight implements ImageSegmentation.BlendMode {

	@Override
	public final void blend(float[] cL, float[] cR, float[] result) {
		// The branch is chosen once, from cL's summed brightness, and then applies to all three
		// channels. Example: cL=(0.6,0.5,0.3) sums to 1.4 and takes the multiply branch.
		if(cL[0] + cL[1] + cL[2] < 1.5f) { //if sum < 1.5
			for(int i = 0; i < 3; i++) {
				result[i] = MathTools.clamp(2 * cL[i] * cR[i], 0, 1);
			}
		}
		else {
			for(int i = 0; i < 3; i++) {
				// Example: cL=0.8, cR=0.5 gives 1-2*0.2*0.5 = 0.8.
				result[i] = MathTools.clamp(1 - (2 * (1 - cL[i]) * (1 - cR[i])), 0, 1);
			}
		}
	}
}
