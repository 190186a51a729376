package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.track.Trans2D;
import org.op.video.job.jobparts.JobPart;

/**
 * Base of the filters that move or turn the frame and crop away the borders this uncovers.
 */
public abstract class FilterTrans2D extends FilterBase {

	public FilterTrans2D(JobPart jobPart) {
		super(jobPart);
	}

	/**
	 * The largest axis-aligned rectangle, centred in the frame, that lies inside the frame after
	 * it was turned by t's angle about its centre and moved by t's x and y.
	 *
	 * @param keepAspect whether the rectangle keeps the frame's aspect ratio; otherwise its width
	 *            is widened as far as the turned frame allows
	 * @return the rectangle in frame pixels
	 */
	public Rectangle calcRect(double frameW, double frameH, Trans2D t, boolean keepAspect) {
		double sy = maxScale(frameW, frameH, t, -1);
		double sx = keepAspect ? sy : maxScale(frameW, frameH, t, sy);
		int w = (int) Math.floor(sx * frameW);
		int h = (int) Math.floor(sy * frameH);
		return new Rectangle((int) Math.ceil((frameW - w) / 2), (int) Math.ceil((frameH - h) / 2), w, h);
	}

	/**
	 * Largest scale s (0..1) of a centred frame-sized rectangle whose corners, mapped back through
	 * t, stay inside the frame. With fixedSy >= 0 only the width is scaled, the height scale being
	 * fixedSy.
	 */
	private static double maxScale(double frameW, double frameH, Trans2D t, double fixedSy) {
		double cos = Math.cos(t.getA());
		double sin = Math.sin(t.getA());
		// offset of the rectangle centre in the untransformed frame: R^T * (-t)
		double ox = -(cos * t.getX() + sin * t.getY());
		double oy = -(-sin * t.getX() + cos * t.getY());
		double s = 1;
		for (int cx = -1; cx <= 1; cx += 2) {
			for (int cy = -1; cy <= 1; cy += 2) {
				double dx = cx * frameW / 2;
				double dy = cy * frameH / 2;
				// corner = c + o + R^T * (s * dx, sy * dy); with a fixed sy that part is constant
				double fixX = ox, fixY = oy, varX, varY;
				if (fixedSy >= 0) {
					fixX += sin * fixedSy * dy;
					fixY += cos * fixedSy * dy;
					varX = cos * dx;
					varY = -sin * dx;
				} else {
					varX = cos * dx + sin * dy;
					varY = -sin * dx + cos * dy;
				}
				s = Math.min(s, bound(fixX, varX, frameW / 2));
				s = Math.min(s, bound(fixY, varY, frameH / 2));
			}
		}
		return Math.max(0, s);
	}

	/**
	 * Largest s with |fix + s * var| <= half.
	 */
	private static double bound(double fix, double var, double half) {
		if (Math.abs(var) < 1e-12) {
			return Math.abs(fix) <= half ? 1 : 0;
		}
		return var > 0 ? (half - fix) / var : (-half - fix) / var;
	}

	/**
	 * Shrinks the rectangle about its centre to the frame's aspect ratio.
	 */
	protected Rectangle fixAspectRatio(double frameW, double frameH, Rectangle r) {
		double aspect = frameW / frameH;
		double w = r.width;
		double h = r.height;
		if (w / h > aspect) {
			w = h * aspect;
		} else {
			h = w / aspect;
		}
		int x = (int) Math.round(r.x + (r.width - w) / 2);
		int y = (int) Math.round(r.y + (r.height - h) / 2);
		return new Rectangle(x, y, (int) w, (int) h);
	}
}
