/*
 * Decides how many times each input frame is written, so the output frame count matches the target
 * when speed or merging changes the duration or frame rate. The ratio of output to input frames is
 * split into a whole count per frame and a fraction. The fractions add up across calls on one
 * instance, and each time the sum reaches one the frame gets an extra copy. One instance should
 * therefore see a stream's frames in order.
 */
package org.op.video.processor.ffmpeg;

import org.op.video.processor.Image2Process;

public class VideoFrameMultiplier {

	private double	fractionAccum	= 0;
	private boolean	started			= false;

	public void calcOutputMultiplier(Image2Process image2process) {
		// With speed off on both the frame's parts and the job, and no merger job on the cut
		// section, each frame is written exactly once.
		if (!image2process.getJobParts().getSpeed().isEnabled() && (!image2process.getJob().getJobParts().getSpeed().isEnabled())
				&& (image2process.getCutSection() == null || image2process.getCutSection().getMergerJob() == null)) {
			image2process.setOutputMultiplyCount(1);
			return;
		}

		double in = calcDuration(image2process, false) * calcFps(image2process, false);
		double out = calcDuration(image2process, true) * calcFps(image2process, true);
		double out2in = out / in;
		// Example: 100 input and 150 output frames give out2in 1.5, count 1 and fraction 0.5, so
		// every second frame gets a second copy. A ratio of 0.5 gives count 0, so a frame is
		// dropped until the accumulator reaches one.
		int count = (int) out2in;

		image2process.setOutputMultiplyCount(count);
		if (count > 0) {
			started = true;
		}

		double fraction = out2in - count;
		this.fractionAccum = this.fractionAccum + fraction;
		// Until some frame has had a nonzero count, an out2in below 0.1 still yields one copy, so
		// output does not start empty.
		if (!started && fraction < 0.1d) {
			image2process.setOutputMultiplyCount(1);
			started = true;
			return;
		}

		if (this.fractionAccum >= 1) {
			this.fractionAccum = this.fractionAccum - 1;
			image2process.setOutputMultiplyCount(image2process.getOutputMultiplyCount() + 1);
			started = true;
		}
	}

	private static double calcDuration(Image2Process image2process, boolean applyOutput) {
		if (image2process.getCutSection() == null) {
			return image2process.getJob().getDurationMs(false, applyOutput);
		}
		return image2process.getCutSection().getDurationMs(applyOutput);
	}

	private static double calcFps(Image2Process image2process, boolean applyOutputFps) {
		if (!applyOutputFps) {
			return image2process.getJob().getFps();
		}
		if (image2process.getCutSection() != null && image2process.getCutSection().getMergerJob() != null) {
			return image2process.getCutSection().getMergerJob().getOutputSettings().getOutFps();
		}
		if (image2process.getJob().getJobParts().getSpeed().isEnabled()) {
			return image2process.getJob().getOutputSettings().getOutFps();
		}
		return image2process.getJob().getFps();
	}

}
