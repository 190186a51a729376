package org.op.opencv.calibration;

import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Lens calibration of a camera: camera matrix for a w x h frame and distortion coefficients.
 */
public class CalibData {

	private final double w, h, fx, fy, cx, cy;

	/**
	 * 1x5 (k1, k2, p1, p2, k3), CV_64F.
	 */
	public Mat distortionCoeffs;

	/**
	 * @param values keys w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3
	 */
	public CalibData(Map<String, Double> values) {
		w = values.get("w");
		h = values.get("h");
		fx = values.get("fx");
		fy = values.get("fy");
		cx = values.get("cx");
		cy = values.get("cy");
		distortionCoeffs = new Mat(1, 5, CvType.CV_64FC1);
		distortionCoeffs.put(0, 0, values.get("k1"), values.get("k2"), values.get("p1"), values.get("p2"),
				values.get("k3"));
	}

	/**
	 * @return the 3x3 camera matrix scaled from the calibration size to frameSize; the caller
	 *         releases it
	 */
	public Mat getScaledCamera(Size frameSize) {
		double sx = frameSize.width / w;
		double sy = frameSize.height / h;
		Mat camera = new Mat(3, 3, CvType.CV_64FC1);
		camera.put(0, 0, fx * sx, 0, cx * sx, 0, fy * sy, cy * sy, 0, 0, 1);
		return camera;
	}
}
