package org.op.opencv.effects;

import java.awt.Color;
import java.util.Arrays;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Shadow and highlight adjustments on 8-bit BGR frames, in place. Strengths are 0..100; 0 leaves
 * the frame alone. Shadows and highlights are told apart by the local (blurred) brightness.
 */
public class ImageAdjustments {

	/**
	 * Brightens dark areas by shadowRecovery and darkens bright areas by highlightRecovery.
	 */
	public void shadowsHighLightsRecovery(Mat mat, int shadowRecovery, int highlightRecovery) {
		if (shadowRecovery == 0 && highlightRecovery == 0) {
			return;
		}
		Mat lum = localLuminance(mat);
		Mat img = new Mat();
		mat.convertTo(img, CvType.CV_32FC3, 1 / 255.0);
		Mat weight = new Mat();
		Mat delta = new Mat();
		if (shadowRecovery != 0) {
			// img += s * (1 - lum)^2 * (1 - img) / 2
			lum.convertTo(weight, CvType.CV_32FC1, -1, 1);
			Core.multiply(weight, weight, weight, 0.5 * shadowRecovery / 100.0);
			img.convertTo(delta, CvType.CV_32FC3, -1, 1);
			multiplyAdd(img, delta, weight, 1);
		}
		if (highlightRecovery != 0) {
			// img -= h * lum^2 * img / 2
			Core.multiply(lum, lum, weight, 0.5 * highlightRecovery / 100.0);
			img.copyTo(delta);
			multiplyAdd(img, delta, weight, -1);
		}
		img.convertTo(mat, mat.type(), 255);
		CvTools.release(Arrays.asList(lum, img, weight, delta));
	}

	/**
	 * Tints dark areas with shadowColor and bright areas with highlightColor; only the colours'
	 * hue is added, not their brightness.
	 */
	public void shadowsHighLightsColor(Mat mat, int shadowStrength, Color shadowColor, int highlightStrength,
			Color highlightColor) {
		if (shadowStrength == 0 && highlightStrength == 0) {
			return;
		}
		Mat lum = localLuminance(mat);
		Mat img = new Mat();
		mat.convertTo(img, CvType.CV_32FC3, 1 / 255.0);
		Mat weight = new Mat();
		if (shadowStrength != 0) {
			lum.convertTo(weight, CvType.CV_32FC1, -1, 1);
			Core.multiply(weight, weight, weight);
			addTint(img, weight, shadowColor, shadowStrength / 100.0);
		}
		if (highlightStrength != 0) {
			Core.multiply(lum, lum, weight);
			addTint(img, weight, highlightColor, highlightStrength / 100.0);
		}
		img.convertTo(mat, mat.type(), 255);
		CvTools.release(Arrays.asList(lum, img, weight));
	}

	/**
	 * img += sign * delta * weight (weight 1 channel); delta is changed
	 */
	private static void multiplyAdd(Mat img, Mat delta, Mat weight, int sign) {
		Mat w3 = merge3(weight);
		Core.multiply(delta, w3, delta);
		Core.scaleAdd(delta, sign, img, img);
		w3.release();
	}

	/**
	 * img += weight * strength * (colour - its luminance)
	 */
	private static void addTint(Mat img, Mat weight, Color color, double strength) {
		double r = color.getRed() / 255.0, g = color.getGreen() / 255.0, b = color.getBlue() / 255.0;
		double l = 0.299 * r + 0.587 * g + 0.114 * b;
		Mat tint = merge3(weight);
		Core.multiply(tint, new Scalar((b - l) * strength, (g - l) * strength, (r - l) * strength), tint);
		Core.add(img, tint, img);
		tint.release();
	}

	/**
	 * Grey level 0..1 (CV_32F), blurred so that small details keep their contrast.
	 */
	private static Mat localLuminance(Mat mat) {
		Mat grey = CvTools.convertColorMode(mat, Imgproc.COLOR_BGR2GRAY);
		Mat lum = new Mat();
		grey.convertTo(lum, CvType.CV_32FC1, 1 / 255.0);
		Imgproc.GaussianBlur(lum, lum, new Size(0, 0), Math.max(1, Math.max(mat.width(), mat.height()) / 100.0));
		CvTools.release(grey);
		return lum;
	}

	private static Mat merge3(Mat m) {
		Mat out = new Mat();
		Core.merge(Arrays.asList(m, m, m), out);
		return out;
	}
}
