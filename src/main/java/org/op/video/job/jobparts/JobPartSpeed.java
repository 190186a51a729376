/*
 * Stores a playback speed factor for the job and provides no filter.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartSpeed extends JobPart {

	private double speed = 1;

	public JobPartSpeed(Job job) {
		super(job, false);
	}

	@Override
	public List<FilterBase> getFilters(boolean forPreview, Size decoderSize) {
		return new ArrayList<FilterBase>(); // filter not needed
	}

	public double getSpeed() {
		return speed;
	}

	@Override
	public boolean needsAnalysis() {
		return false;
	}

	@Override
	public void reset() {
		// Set directly, so no change notice is sent for the speed itself.
		speed = 1;
		setEnabled(false);
	}

	public void setSpeed(double speed) {
		this.speed = speed;
		// Always false, so a speed change never asks for a thumbnail update.
		job.changed(false);
	}

}
