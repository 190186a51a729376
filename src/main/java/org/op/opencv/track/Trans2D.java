package org.op.opencv.track;

import java.io.Serializable;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * A 2-D rigid transform: translation x, y (pixels) and rotation a (radians). As a matrix it is
 * [cos a, -sin a, x; sin a, cos a, y].
 */
public class Trans2D implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double x;
	private final double y;
	private final double a;

	public Trans2D(double x, double y, double angleRad) {
		this.x = x;
		this.y = y;
		this.a = angleRad;
	}

	/**
	 * Copies t with each part limited to +-limits (e.g. the largest correction allowed by the
	 * stabiliser's sensitivity).
	 */
	public Trans2D(Trans2D t, Trans2D limits) {
		this(limit(t.x, limits.x), limit(t.y, limits.y), limit(t.a, limits.a));
	}

	private static double limit(double v, double max) {
		max = Math.abs(max);
		return Math.max(-max, Math.min(max, v));
	}

	public double getA() {
		return a;
	}

	/**
	 * @return the 2x3 affine matrix (CV_64F); the caller releases it
	 */
	public Mat getMat() {
		Mat mat = new Mat(2, 3, CvType.CV_64FC1);
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		mat.put(0, 0, cos, -sin, x, sin, cos, y);
		return mat;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * @return the inverse transform
	 */
	public Trans2D inv() {
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		return new Trans2D(-(cos * x + sin * y), -(-sin * x + cos * y), -a);
	}
}
