/*
 * Runs the unsharp mask from CvTools on each frame at the part's strength. Disabled parts and
 * empty frames are left untouched.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPartSharpen;
import org.op.video.processor.Image2Process;

/**
 * Sharpens the frame with an unsharp mask of the part's strength.
 */
public class FilterSharpen extends FilterBase {

	private static final String computingTimeLabel = JavaApplication.getLabel("ctsharpen");

	public FilterSharpen(JobPartSharpen jobPart) {
		super(jobPart);
	}

	@Override
	public String getComputingTimeProcess() {
		return computingTimeLabel;
	}

	@Override
	public void process(Image2Process image2Process) {
		JobPartSharpen sharpen = image2Process.getJobParts().getSharpen();
		if (!sharpen.isEnabled() || CvTools.isEmpty(image2Process.getMat())) {
			return;
		}
		// The sharpened result replaces the frame's Mat through setMat rather than being copied
		// into the existing one.
		image2Process.setMat(CvTools.sharpenUSM(image2Process.getMat(), sharpen.getStrength()));
	}
}
