/*
 * Holds the window and threshold settings used for flicker detection on a job; it adds no filter
 * to rendering, and other code reads its values through the getters.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Job part that defines the detection window and threshold for flicker detection.
 * 
 */

public class JobPartFlicker extends JobPart {

	public final static int DEFAULT_WINDOW = 3;
	public final static int DEFAULT_THRESH = 35;
	
	private int window = DEFAULT_WINDOW;
	private int threshold = DEFAULT_THRESH;
	
	public JobPartFlicker(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}	
	
	@Override
	public List<FilterBase> getFilters(boolean isRealtime, Size fixedJpegOutSize) {
		//there is no filter for flicker removal
		return new ArrayList<FilterBase>();
	}
	
	public int getThreshold() {
		return threshold;
	}

	public int getWindow() {
		return window;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		setEnabled(false);
		// Defaults are restored directly, so only setEnabled(false) can notify the job.
		window = DEFAULT_WINDOW;
		threshold = DEFAULT_THRESH;
	}

	/**
	 * Window and threshold are stored as given, without range checks or job notification.
	 */
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public void setWindow(int window) {
		this.window = window;
	}	
}
