package org;

import org.op.opencv.effects.ImageSegmentation;

/**
 * Blend mode that takes the second color unchanged as the result.
 *
 */
public final class BlendNormal implements ImageSegmentation.BlendMode {

	@Override
	public final void blend(float[] cL, float[] cR, float[] result) {
		// Only channels 0–2 are copied, and entries past them in result keep their values.
		for(int i = 0; i < 3; i++) result[i] = cR[i];
	}
}
