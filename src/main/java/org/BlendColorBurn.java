package org;

import org.op.opencv.effects.ImageSegmentation;
import org.op.tools.numbers.MathTools;

/**
 * Blend mode computing result = 1 - (1 - cR) / cL per color channel,
 * clamped to [0, 1].
 *
 */
public final class BlendColorBurn implements ImageSegmentation.BlendMode {

	@Override
	public final void blend(float[] cL, float[] cR, float[] result) {

		for(int i = 0; i < 3; i++) {
			// A zero channel in cL makes the quotient infinite, which the clamp pulls to 0 when cR
			// is below 1. Only channels 0–2 are written.
			result[i] = MathTools.clamp(1 - (1 - cR[i]) / cL[i], 0, 1);
		}

	}
}
