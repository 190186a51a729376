package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterTiltShift;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Holds the tilt-shift settings: the focus center, the angle, the blur strength, the focus band
 * size and a quality flag. A single FilterTiltShift reads them. x, y and size are clamped, and
 * alpha and strength are not.
 */
public class JobPartTiltShift extends JobPart {

	/**
	 * Size limits that setSize enforces.
	 */
	public static final double MIN_SIZE = 0.01;
	public static final double MAX_SIZE = 0.99;
	public static final double DEFAULT_SIZE = 0.33;

	public static final double DEFAULT_ALPHA = 90;
	public static final double DEFAULT_STRENGTH = 30;

	/**
	 * Focus center as fractions of the frame, with 0.5 at the middle.
	 */
	private double x = 0.5;
	private double y = 0.5;

	private double alpha = DEFAULT_ALPHA;
	private double strength = DEFAULT_STRENGTH;

	private boolean hiQuality = false;
	private double size = DEFAULT_SIZE;

	public JobPartTiltShift(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);

	}

	public double getAlpha() {
		return alpha;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		list.add(new FilterTiltShift(this));
		return list;
	}

	public double getSize() {
		return size;
	}

	public double getStrength() {
		return strength;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public boolean isHiQuality() {
		return hiQuality;
	}

	/**
	 * Always false, and setZoom ignores its argument.
	 */
	public boolean isZoom() {
		return false;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	/**
	 * Assigns the fields directly and then sends one change notice, instead of one notice per
	 * setter.
	 */
	@Override
	public void reset() {
		setEnabled(false);
		x = 0.5;
		y = 0.5;
		alpha = DEFAULT_ALPHA;
		strength = DEFAULT_STRENGTH;
		hiQuality = false;
		size = DEFAULT_SIZE;
		job.changed(doUpdateJobThumbnail);
	}

	public void setAlpha(double alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setHiQuality(boolean hiQuality) {
		if (this.hiQuality != hiQuality) {
			this.hiQuality = hiQuality;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setSize(double size) {
		// Clamped to MIN_SIZE through MAX_SIZE, so 0 becomes 0.01 and 1 becomes 0.99.
		size = MathTools.clamp(size, MIN_SIZE, MAX_SIZE);
		if (this.size != size) {
			this.size = size;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setStrength(double strength) {
		if (this.strength != strength) {
			this.strength = strength;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setX(double x) {
		// Clamped to the range 0 to 1, and a value that clamps to the current x is ignored.
		x = MathTools.clamp(x, 0, 1);
		if (x != this.x) {
			this.x = x;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setY(double y) {
		// Clamped to the range 0 to 1, and a value that clamps to the current y is ignored.
		y = MathTools.clamp(y, 0, 1);
		if (y != this.y) {
			this.y = y;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setZoom(boolean zoom) {
	}

}
