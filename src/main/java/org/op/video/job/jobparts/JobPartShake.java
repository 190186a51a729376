/*
 * Holds the shake-stabilizing settings for video jobs and supplies the smoothed per-frame
 * transforms and the stabilized output size. getTransList smooths the job's analysed frame
 * transforms over a radius that is derived from the frame rate, and caches one list per radius.
 * getAdjustedSize asks a FilterShake for the smallest rectangle and caches the result. Each setter
 * that changes a value clears that cached size.
 */
package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.opencv.track.Trans2DListCalc;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterShake;
import org.op.video.job.Job;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.Size;

public class JobPartShake extends JobPart {

	public static final int DEFAULT_SMOOTH_RADIUS = 50;
	public static String SET_SMOOTH = "SET_SMOOTH";
	public static String SET_SENSITIVITY = "SET_SENSITIVITY";
	public static String SET_ADAPTIVECROP = "SET_ADAPTIVECROP";

	private boolean adaptiveCrop = true;
	/**
	 * A float literal, so the value stored is 0.3f widened to double, not exactly 0.3.
	 */
	private double sensitivity = 0.3f;
	private double smoothNrFrames = 0.938d;

	/**
	 * Keyed by the smoothing radius in frames. It is never cleared, so each radius that has been
	 * used keeps its list.
	 */
	private HashMap<Integer, List<Trans2D>> transCache = new HashMap<>();
	private Size cachedAdjustedSize = null;

	public JobPartShake(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	/**
	 * Computed on first use and kept until a setter, setEnabled or reset sets it back to null.
	 */
	public Size getAdjustedSize() {
		if (cachedAdjustedSize == null) {
			FilterShake filter = new FilterShake(false, this);
			filter.setJob(job);
			filter.setJobPart(this);
			Rectangle rect = filter.getSmallestRectInCutsections();
			cachedAdjustedSize = new Size(rect.width, rect.height);
		}
		return cachedAdjustedSize;
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		// Images get no filter.
		if (!job.isImage()) {
			list.add(new FilterShake(forPreview, this));
		}
		return list;
	}

	public Size getRecommendedSize() {
		try {
			Size adjustedSize = getAdjustedSize();
			if (!(adjustedSize.width <= job.getOriginalSize().width)) {
				return job.getOriginalSize();
			}

			int closest = CommonVideoRes.getClosestCommonWidth((int) adjustedSize.width);
			double aspect = job.getOriginalSize().width / job.getOriginalSize().height;
			return new Size(closest, closest / aspect);
		} catch (Exception e) {
			return job.getOriginalSize();
		}
	}

	public double getSensitivity() {
		return sensitivity;
	}

	public int getShakeSmoothRadius() {
		try {
			double fps = job.getVideoInfo().getVideo().getFrameRate();
			// Frame rate times smoothNrFrames, truncated: 0.938 at 30 fps gives 28. If the frame
			// rate cannot be read, the default radius of 50 is used.
			return (int) (smoothNrFrames * fps);
		} catch (Exception e) {
			return DEFAULT_SMOOTH_RADIUS;
		}
	}

	public double getSmoothNrFrames() {
		return smoothNrFrames;
	}

	public List<Trans2D> getTransList() {
		Integer key = getShakeSmoothRadius();
		if (transCache.get(key) == null) {
			List<Trans2D> originalFrameTrans = job.getAnalysisData().getFrameTransList();
			// Returns null, and caches nothing, until analysis has produced the transforms.
			if (originalFrameTrans == null) {
				return null;
			}
			List<Trans2D> list = new Trans2DListCalc().getSmoothFrameTrans(originalFrameTrans, getShakeSmoothRadius());
			transCache.put(key, list);
		}
		return transCache.get(key);
	}

	public int getZoomSmoothRadius() {
		// Twice the shake radius, e.g. 56 for a radius of 28.
		return 2 * getShakeSmoothRadius();
	}

	public boolean isAdaptiveCrop() {
		return adaptiveCrop;
	}

	@Override
	public boolean needsAnalysis() {
		// Only videos need analysis, and only while either the transform list or the frame number
		// map is missing.
		if (!job.isImage() && (job.getAnalysisData().getFrameTransList() == null
				|| job.getAnalysisData().getFrameNumberMap() == null)) {
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		setEnabled(false);
		cachedAdjustedSize = null;
		setAdaptiveCrop(true);
		setSmoothNrFrames(0.938d);
		// 0.3f matches the initial field exactly, since both are widened from the same float.
		setSensitivity(0.3f);
	}

	public void setAdaptiveCrop(boolean adaptiveCrop) {
		if (adaptiveCrop != this.adaptiveCrop) {
			cachedAdjustedSize = null;
			this.adaptiveCrop = adaptiveCrop;
			job.changed(doUpdateJobThumbnail);
		}
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		// The cached size is cleared only when the flag actually flips.
		if (isEnabled != this.enabled) {
			cachedAdjustedSize = null;
		}
		super.setEnabled(isEnabled);
	}

	public void setSensitivity(double sensitivity) {
		if (sensitivity != this.sensitivity) {
			cachedAdjustedSize = null;
			this.sensitivity = sensitivity;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setSmoothNrFrames(double smoothNrFrames) {
		if (smoothNrFrames != this.smoothNrFrames) {
			cachedAdjustedSize = null;
			this.smoothNrFrames = smoothNrFrames;
			job.changed(doUpdateJobThumbnail);
		}
	}

}
