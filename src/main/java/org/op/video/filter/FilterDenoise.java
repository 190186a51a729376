package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

/**
 * Common base of the denoisers. Asynchronous denoisers hand their frames on through
 * FilterNoiseMultiFrames.addToOutQueue themselves.
 */
public abstract class FilterDenoise {

	public static final String COMPUTINGTIME = JavaApplication.getLabel("ctdenoise");

	public abstract void denoise(Image2Process i2pImage);

	public abstract boolean isAsync();

	public abstract void setStrength(double strength);

	/**
	 * Scales a radius meant for the job's original size to the frame's size, at least 1. E.g. 9 on
	 * a 960 px preview of a 1920 px video gives 4.
	 */
	protected int getScaledRadius(int radius, Image2Process i2pImage) {
		try {
			Size originalSize = i2pImage.getJob().getOriginalSize();
			return Math.max(1, (int) (radius * i2pImage.getMat().width() / originalSize.width));
		} catch (Exception e) {
			return radius;
		}
	}
}
