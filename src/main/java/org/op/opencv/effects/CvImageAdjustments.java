package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Colour adjustments on 8-bit BGR frames, done with OpenCV operations. All work in place.
 */
public class CvImageAdjustments {

	/**
	 * White balance: moves the Lab b channel by temp (positive = warmer, yellow) and the a channel
	 * by tint (positive = magenta), in the units WhiteBalanceCalculator returns.
	 */
	public void colorTemp(Mat mat, int temp, int tint) {
		if (temp == 0 && tint == 0) {
			return;
		}
		Mat lab = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2Lab);
		Core.add(lab, new Scalar(0, tint, temp), lab);
		Mat bgr = CvTools.convertColorMode(lab, Imgproc.COLOR_Lab2BGR);
		bgr.copyTo(mat);
		CvTools.release(lab);
		CvTools.release(bgr);
	}

	/**
	 * Exposure in stops: each channel is multiplied by 2^ev (ev -4..4, 0 = no change).
	 */
	public void exposure(Mat mat, double ev) {
		if (ev == 0) {
			return;
		}
		double f = Math.pow(2, ev);
		Core.multiply(mat, new Scalar(f, f, f), mat);
	}

	/**
	 * Darkens the frame outside a centred ellipse of the given size; at the ellipse and beyond the
	 * frame is darkened by strength (0..1).
	 */
	public void vignette(Mat mat, double strength, Size ellipseSize) {
		if (strength == 0) {
			return;
		}
		int w = mat.width();
		int h = mat.height();
		double rx = ellipseSize.width / 2;
		double ry = ellipseSize.height / 2;
		float[] row = new float[w];
		Mat factor = new Mat(h, w, CvType.CV_32FC1);
		for (int y = 0; y < h; y++) {
			double dy = (y + 0.5 - h / 2.0) / ry;
			for (int x = 0; x < w; x++) {
				double dx = (x + 0.5 - w / 2.0) / rx;
				// no darkening inside 40% of the ellipse, then a smooth fall-off to the edge
				double v = Math.min(1, Math.max(0, (Math.sqrt(dx * dx + dy * dy) - 0.4) / 0.6));
				row[x] = (float) (1 - strength * v * v * (3 - 2 * v));
			}
			factor.put(y, 0, row);
		}
		multiplyPerPixel(mat, factor);
		factor.release();
	}

	/**
	 * Multiplies every channel of each pixel by a 1-channel float factor, in place.
	 */
	static void multiplyPerPixel(Mat mat, Mat factor) {
		List<Mat> f = new ArrayList<>();
		for (int i = 0; i < mat.channels(); i++) {
			f.add(factor);
		}
		Mat factors = new Mat();
		Core.merge(f, factors);
		Mat tmp = new Mat();
		mat.convertTo(tmp, CvType.CV_32FC(mat.channels()));
		Core.multiply(tmp, factors, tmp);
		tmp.convertTo(mat, mat.type());
		tmp.release();
		factors.release();
	}
}
