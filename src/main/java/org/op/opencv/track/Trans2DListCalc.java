package org.op.opencv.track;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths a camera path. The input holds, per frame, the motion from the previous frame (dx, dy,
 * da); the camera path is their running sum.
 */
public class Trans2DListCalc {

	/**
	 * @param frameTrans motion of each frame relative to the previous one
	 * @param smoothRadius frames on each side used for the moving average of the path
	 * @return per frame the shake: camera path minus smoothed path. Its inverse stabilises the
	 *         frame.
	 */
	public List<Trans2D> getSmoothFrameTrans(List<Trans2D> frameTrans, int smoothRadius) {
		int n = frameTrans.size();
		double[] px = new double[n];
		double[] py = new double[n];
		double[] pa = new double[n];
		double x = 0, y = 0, a = 0;
		for (int i = 0; i < n; i++) {
			Trans2D t = frameTrans.get(i);
			if (t != null) {
				x += t.getX();
				y += t.getY();
				a += t.getA();
			}
			px[i] = x;
			py[i] = y;
			pa[i] = a;
		}

		List<Trans2D> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			double sx = 0, sy = 0, sa = 0;
			int count = 0;
			for (int j = Math.max(0, i - smoothRadius); j <= Math.min(n - 1, i + smoothRadius); j++) {
				sx += px[j];
				sy += py[j];
				sa += pa[j];
				count++;
			}
			list.add(new Trans2D(px[i] - sx / count, py[i] - sy / count, pa[i] - sa / count));
		}
		return list;
	}
}
