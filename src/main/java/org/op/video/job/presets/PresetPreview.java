/*
 * Builds a preview of a preset by applying it to a clone of the processor's current job, so the
 * live job stays unchanged, and then rendering the clone through Preview.
 */
package org.op.video.job.presets;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.opencv.core.Mat;

public class PresetPreview {
	public Mat getPresetPreview(final Preset preset, final Image2Process ip2Process, final int maxWidth,
			final int maxHeight) {
		Job oldJob = ip2Process.getJob();
		final Job newJob = (Job) oldJob.clone();
		newJob.setIsImage(ip2Process.getJob().isImage());
		preset.apply(newJob);

		return new Preview().getPreview(newJob, ip2Process, maxWidth, maxHeight);
	}
}
