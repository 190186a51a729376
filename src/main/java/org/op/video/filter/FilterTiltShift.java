package org.op.video.filter;

import java.util.Arrays;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Tilt-shift: keeps a band through (x, y) at angle alpha sharp and blurs the frame more the
 * farther it is from the band.
 */
public class FilterTiltShift extends FilterBase {

	private static final String computingTimeLabel = JavaApplication.getLabel("cttiltshift");

	public FilterTiltShift(JobPartTiltShift jobPart) {
		super(jobPart);
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {
		JobPartTiltShift part = image2Process.getJobParts().getTiltShift();
		Mat mat = image2Process.getMat();
		if (!part.isEnabled() || CvTools.isEmpty(mat) || part.getStrength() <= 0) {
			return;
		}
		int w = mat.width();
		int h = mat.height();
		// strength 30 on a 1920 px frame gives a blur sigma of about 23 px
		double sigma = part.getStrength() * 0.0004 * Math.max(w, h);

		Mat blurred = CvTools.createMat();
		Mat base = mat;
		if (part.isHiQuality()) {
			// a half-strength blur nearer the band gives a smoother transition
			Imgproc.GaussianBlur(mat, blurred, new Size(0, 0), sigma / 2);
			Mat inner = createMask(w, h, part, true);
			base = blend(mat, blurred, inner);
			CvTools.release(inner);
		}
		Imgproc.GaussianBlur(mat, blurred, new Size(0, 0), sigma);
		Mat mask = createMask(w, h, part, false);
		Mat result = blend(base, blurred, mask);
		if (base != mat) {
			CvTools.release(base);
		}
		CvTools.release(blurred);
		CvTools.release(mask);
		image2Process.setMat(result);
	}

	/**
	 * Blur weight per pixel (CV_32FC1, 0 in the band, 1 far from it). The band is size times the
	 * frame height wide; outside it the weight rises over another band width.
	 */
	private static Mat createMask(int w, int h, JobPartTiltShift part, boolean half) {
		double angle = Math.toRadians(part.getAlpha() - 90);
		// unit normal of the band's centre line; alpha 90 gives a horizontal band
		double nx = -Math.sin(angle);
		double ny = Math.cos(angle);
		double cx = part.getX() * w;
		double cy = part.getY() * h;
		double halfBand = part.getSize() * h / 2;
		double ramp = Math.max(1, part.getSize() * h) * (half ? 0.5 : 1);
		Mat mask = new Mat(h, w, CvType.CV_32FC1);
		float[] row = new float[w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double d = Math.abs((x - cx) * nx + (y - cy) * ny);
				double v = Math.min(1, Math.max(0, (d - halfBand) / ramp));
				row[x] = (float) (v * v * (3 - 2 * v));
			}
			mask.put(y, 0, row);
		}
		return mask;
	}

	/**
	 * sharp * (1 - mask) + blurred * mask
	 */
	private static Mat blend(Mat sharp, Mat blurred, Mat mask) {
		Mat m3 = CvTools.createMat();
		Core.merge(Arrays.asList(mask, mask, mask), m3);
		Mat a = CvTools.createMat();
		Mat b = CvTools.createMat();
		sharp.convertTo(a, CvType.CV_32FC3);
		blurred.convertTo(b, CvType.CV_32FC3);
		Core.subtract(b, a, b);
		Core.multiply(b, m3, b);
		Core.add(a, b, a);
		Mat result = CvTools.createMat();
		a.convertTo(result, sharp.type());
		CvTools.release(a);
		CvTools.release(b);
		CvTools.release(m3);
		return result;
	}
}
