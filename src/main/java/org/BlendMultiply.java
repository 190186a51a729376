package org;

import org.op.opencv.effects.ImageSegmentation;

/**
 * Blend mode multiply. Each color channel of the first color is multiplied
 * with the corresponding color channel of the second color.
 *
 */
public final class BlendMultiply implements ImageSegmentation.BlendMode {

	@Override
	public final void blend(float[] cL, float[] cR, float[] result) {
		// Only the first three channels are written. Each channel is read before it is written, so
		// result may alias an input.
		for(int i = 0; i < 3; i++) result[i] = cL[i] * cR[i];
	}
}
