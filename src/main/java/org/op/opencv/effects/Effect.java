package org.op.opencv.effects;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * A named full-frame colour effect on 8-bit BGR frames.
 */
public abstract class Effect {

	/**
	 * Applies the effect at full strength, in place.
	 */
	public abstract void applyFilter(Mat mat);

	/**
	 * Applies the effect in place, mixed with the frame by opacity (0 none, 1 full).
	 */
	public void filter(Mat mat, double opacity) {
		if (opacity <= 0 || CvTools.isEmpty(mat)) {
			return;
		}
		if (opacity >= 1) {
			applyFilter(mat);
			return;
		}
		Mat effect = CvTools.clone(mat);
		applyFilter(effect);
		Core.addWeighted(mat, 1 - opacity, effect, opacity, 0, mat);
		CvTools.release(effect);
	}

	/**
	 * Transforms each pixel with a colour matrix, in place.
	 *
	 * @param bgr rows B, G, R of a 3x4 matrix: three factors for B, G, R and an offset (0..255)
	 */
	protected static void colorMatrix(Mat mat, double[] bgr) {
		Mat m = new Mat(3, 4, CvType.CV_32FC1);
		m.put(0, 0, bgr);
		Core.transform(mat, mat, m);
		m.release();
	}

	/**
	 * Rows of a colour matrix that keeps (1 - desaturate) of each channel, mixes in that share of
	 * the luminance and then scales B, G, R by the gains and adds the offsets.
	 */
	protected static double[] toneMatrix(double desaturate, double[] gainsBgr, double[] offsetsBgr) {
		double[] lum = { 0.114, 0.587, 0.299 };
		double[] m = new double[12];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				double v = desaturate * lum[col] + (row == col ? 1 - desaturate : 0);
				m[row * 4 + col] = v * gainsBgr[row];
			}
			m[row * 4 + 3] = offsetsBgr[row];
		}
		return m;
	}
}
