/*
 * Stores one sharpen strength, 1.75 by default, and produces a single FilterSharpen that reads it.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterSharpen;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartSharpen extends JobPart {

	private double strength = 1.75;

	public JobPartSharpen(Job job, boolean doUpdateJobThumbnail) {
		super(job, doUpdateJobThumbnail);
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		List<FilterBase> list = new ArrayList<FilterBase>();
		list.add(new FilterSharpen(this));
		return list;
	}

	public double getStrength() {
		return strength;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		setEnabled(false);
		setStrength(1.75);
	}

	/**
	 * Not clamped, and the job is notified even when the value is unchanged.
	 */
	public void setStrength(double strength) {
		this.strength = strength;
		job.changed(doUpdateJobThumbnail);
	}
}
