package org.op.video.filter;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Levels on one 8-bit channel through a lookup table computed in Java.
 */
public class HistogramStretchJavaCompute extends HistogramStretch {

	/**
	 * low becomes 0, high 255, and mid (0..255, between low and high) becomes middle grey through a
	 * gamma curve. Works in place.
	 */
	@Override
	public void adjustLevels(Mat mat, float low, float mid, float high) {
		double range = Math.max(1, high - low);
		// mid's relative position p is mapped to 0.5: p^gamma = 0.5
		double p = Math.min(0.99, Math.max(0.01, (mid - low) / range));
		double gamma = Math.log(0.5) / Math.log(p);
		byte[] table = new byte[256];
		for (int i = 0; i < 256; i++) {
			double v = Math.min(1, Math.max(0, (i - low) / range));
			table[i] = (byte) Math.round(255 * Math.pow(v, gamma));
		}
		Mat lut = new Mat(1, 256, CvType.CV_8UC1);
		lut.put(0, 0, table);
		Core.LUT(mat, lut, mat);
		lut.release();
	}
}
