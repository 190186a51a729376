/*
 * Holds the rotate, flip and crop settings for a job and works out the frame size they produce.
 * calcSize rotates the job's original size and, if asked, scales it by the crop fractions;
 * getAdjustedSize, getRecommendedSize and getRotCropRectCoordinates all build on it. The crop
 * rectangle is stored as fractions of the rotated frame, and with the aspect lock on,
 * adjustCropToAspect reshapes it after any change to the crop, the ratio or the lock. Each setter
 * that changes a value calls job.changed, and setAngle and setCropRect make their change inside
 * adjustSizeAffectingSetting.
 */
package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.SizeAffectingJobPart;
import org.op.opencv.track.Trans2D;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterRotate;
import org.op.video.job.Job;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.Size;

public class JobPartRotate extends SizeAffectingJobPart {

	/**
	 * Fractions of the rotated, uncropped frame; setCropRect keeps x+w and y+h within 1.
	 */
	private final Rectangle4d cropRect = new Rectangle4d(0, 0, 1, 1); // x, y, width, height
	private double angle = 0;
	private boolean flipV = false;
	private boolean flipH = false;

	/**
	 * With the lock on, the crop's pixel aspect is held at aspectW:aspectH; the two ints may be
	 * raw pixel sizes such as 1920 and 1080.
	 */
	private boolean aspectRatioLocked = false;
	private int aspectW = 1;
	private int aspectH = 1;

	/**
	 * Set once the aspect has been taken from the job's original size, so setOriginalSize does not
	 * do it again.
	 */
	private boolean originalSizeSet = false;

	public JobPartRotate(Job job, boolean doUpdateJobThumbnail, boolean suppressSizeNotify) {
		super(job, doUpdateJobThumbnail, suppressSizeNotify);
	}

	/**
	 * With the aspect locked, sets the crop height so the crop's pixel aspect equals
	 * aspectW:aspectH. If that height would pass the bottom edge, the height is capped and the
	 * width shrunk. Example: ratio and rotated frame's aspect both 16/9, w=0.5, y=0.6: h would be
	 * 0.5, but 0.6+0.5 > 1, so h=0.4 and w=0.4.
	 */
	private void adjustCropToAspect() {
		if (!aspectRatioLocked) {
			return;
		}
		if (job.getOriginalSize() == null) {
			return;
		}
		double ratio = (double) aspectW / (double) aspectH;
		// The crop fractions apply to the rotated frame, so its aspect is the one to match.
		Size rotated = calcSize(false);
		double oriAspect = rotated.width / rotated.height;

		// Solves (w*rotated.width)/(h*rotated.height) = ratio for h.
		double newHeight = cropRect.w / ratio * oriAspect;
		if (cropRect.y + newHeight <= 1) {
			cropRect.h = newHeight;
			return;
		}

		// height does not fit, shrink the width instead
		cropRect.h = 1 - cropRect.y;
		cropRect.w = (cropRect.h * ratio) / oriAspect;
	}

	/**
	 * Width over height of the rotated and cropped size.
	 */
	public double getAdjustedAspect() {
		Size size = getAdjustedSize();
		return size.width / size.height;
	}

	@Override
	public Size getAdjustedSize() {
		return calcSize(true);
	}

	/**
	 * Needs job.getOriginalSize() to be non-null. Angles that is180 matches, including 0, keep the
	 * original size.
	 */
	private Size calcSize(boolean applyCrop) {
		double osw = job.getOriginalSize().width;
		double osh = job.getOriginalSize().height;
		Size newSize = new Size(osw, osh);

		if (is90()) {
			// Images swap width and height. Videos swap only when portrait, so 1080x1920 becomes
			// 1920x1080 and 1920x1080 stays as it is.
			if (job.isImage()) {
				newSize = new Size(newSize.height, newSize.width);
			} else {
				if (osw < osh) {
					newSize = new Size(newSize.height, newSize.width);
				} else {
					newSize = new Size(newSize.width, newSize.height);
				}
			}
		} else if (!is180()) {
			FilterRotate filter = new FilterRotate(this);
			// Degrees to radians, so 45 becomes PI/4; other angles use the rectangle that
			// FilterRotate.calcRect returns.
			Rectangle rect = filter.calcRect(osw, osh, new Trans2D(0, 0, angle / 180 * Math.PI), true);
			newSize = new Size(rect.width, rect.height);
		}

		// A full crop of w=1, h=1 leaves the size unchanged, and w=0.5 halves the width.
		if (applyCrop) {
			double w = newSize.width * cropRect.w;
			double h = newSize.height * cropRect.h;
			newSize = new Size(w, h);
		}

		return newSize;
	}

	public double getAngle() {
		return angle;
	}

	public int getAspectH() {
		return aspectH;
	}

	public int getAspectW() {
		return aspectW;
	}

	/**
	 * Returns the field itself, so edits made through it skip the clamping, aspect fitting and
	 * change notice in setCropRect.
	 */
	public Rectangle4d getCropRect() {
		return cropRect;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		list.add(new FilterRotate(this));
		return list;
	}

	public double getOriginalAspect() {
		return job.getOriginalAspectRatio();
	}

	/**
	 * Falls back to the original size if the cropped width is larger than the original width, is
	 * NaN, or any step throws. Images get the exact cropped size. For videos the width is snapped
	 * to a common width and the height comes from the original aspect: a snapped width of 1280
	 * with a 1920x1080 source gives 1280x720.
	 */
	public Size getRecommendedSize() {
		try {
			Size adjustedSize = getAdjustedSize();
			if (!(adjustedSize.width <= job.getOriginalSize().width)) {
				return job.getOriginalSize();
			}

			if (job.isImage()) {
				return adjustedSize;
			}

			int closest = CommonVideoRes.getClosestCommonWidth((int) adjustedSize.width);
			double aspect = job.getOriginalSize().width / job.getOriginalSize().height;
			return new Size(closest, closest / aspect);
		} catch (Exception e) {
			return job.getOriginalSize();
		}
	}

	/**
	 * Combines the x,y offset from FilterRotate.calcRect with the crop fractions applied to the
	 * uncropped rotated size.
	 */
	public Rectangle getRotCropRectCoordinates() {
		double osw = job.getOriginalSize().width;
		double osh = job.getOriginalSize().height;
		FilterRotate filter = new FilterRotate(this);
		Rectangle rect = filter.calcRect(osw, osh, new Trans2D(0, 0, angle / 180 * Math.PI), true);

		// crop rect
		Size size = calcSize(false);
		// Each term is truncated to int separately.
		int x = (int) rect.x + (int) (size.width * cropRect.x);
		int y = (int) rect.y + (int) (size.height * cropRect.y);
		int w = (int) (size.width * cropRect.w);
		int h = (int) (size.height * cropRect.h);

		return new Rectangle(x, y, w, h);
	}

	/**
	 * Locks the aspect for videos only. If reading the original size throws, the ratio falls back
	 * to 1:1.
	 */
	public void initAspect() {
		aspectRatioLocked = !job.isImage();
		try {
			setAspectFromJobOriginalSize(job);
		} catch (Exception e) {
			aspectW = 1;
			aspectH = 1;
		}
	}

	/**
	 * Also true for 0, so it matches every angle that leaves the width and height unchanged.
	 */
	public boolean is180() {
		if (MathTools.equals(angle, 0) || MathTools.equals(angle, 180) || MathTools.equals(angle, -180)) {
			return true;
		}
		return false;
	}

	public boolean is90() {
		if (MathTools.equals(angle, 90) || MathTools.equals(angle, -90) || MathTools.equals(angle, 270)) {
			return true;
		}
		return false;
	}

	public boolean isAspectRatioLocked() {
		return aspectRatioLocked;
	}

	/**
	 * Compares with an absolute tolerance of 0.01 in width/height.
	 */
	public boolean isDesiredAspectDifferentFromOriginal() {
		double diff = Math.abs(getAdjustedAspect() - getOriginalAspect());
		if (diff > 0.01) {
			return true;
		}
		return false;
	}

	public boolean isFlipH() {
		return flipH;
	}

	public boolean isFlipV() {
		return flipV;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		setEnabled(false);
		Rectangle4d identity = new Rectangle4d(0, 0, 1, 1);
		setCropRect(identity);
		setAngle(0);
		setFlipH(false);
		setFlipV(false);
	}

	public void setAngle(double ang) {
		if (angle != ang) {
			// The angle is assigned only inside adjustSizeAffectingSetting.
			adjustSizeAffectingSetting(() -> {
				angle = ang;
			});
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setAspect(int w, int h) {
		if (h != aspectH || w != aspectW) {
			aspectW = w;
			aspectH = h;
			// Runs after both fields are stored, because adjustCropToAspect reads them.
			adjustCropToAspect();
			job.changed(doUpdateJobThumbnail);
		}
	}

	protected void setAspectFromJobOriginalSize(Job job) {
		// A 1920x1080 source gives aspectW=1920 and aspectH=1080, not a reduced 16:9. The crop is
		// not refitted here.
		aspectH = (int) job.getOriginalSize().height;
		aspectW = (int) job.getOriginalSize().width;
		aspectRatioLocked = !job.isImage();
		originalSizeSet = true;
		job.changed(doUpdateJobThumbnail);
	}

	public void setAspectRatioLocked(boolean aspectLocked) {
		if (aspectLocked != aspectRatioLocked) {
			aspectRatioLocked = aspectLocked;
			adjustCropToAspect();
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setCropRect(Rectangle4d rect) {
		// Clamps the caller's object in place. x and y are clamped first so that w and h can be
		// limited to what remains, e.g. x=0.8 caps w at 0.2.
		rect.x = MathTools.clamp(rect.x, 0, 1);
		rect.y = MathTools.clamp(rect.y, 0, 1);
		rect.w = MathTools.clamp(rect.w, 0, 1 - rect.x);
		rect.h = MathTools.clamp(rect.h, 0, 1 - rect.y);
		// Compares the clamped values, so a rect that clamps to the current crop causes no notice.
		if (rect.x != cropRect.x || rect.y != cropRect.y || rect.h != cropRect.h || rect.w != cropRect.w) {
			adjustSizeAffectingSetting(() -> {
				cropRect.x = rect.x;
				cropRect.y = rect.y;
				cropRect.w = rect.w;
				cropRect.h = rect.h;
				// Can then change h, or both h and w, so the stored crop may differ from the rect
				// that was passed in.
				adjustCropToAspect();
			});
			job.changed(doUpdateJobThumbnail);
		}
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
	}

	public void setFlipH(boolean flipH) {
		this.flipH = flipH;
		job.changed(doUpdateJobThumbnail);
	}

	public void setFlipV(boolean flipV) {
		this.flipV = flipV;
		job.changed(doUpdateJobThumbnail);
	}

	/**
	 * Does nothing once the aspect has been taken from the original size, whether by an earlier
	 * call or by initAspect.
	 */
	public void setOriginalSize() {
		if (!originalSizeSet) {
			setAspectFromJobOriginalSize(job);
		}
	}

}
