/*
 * Describes one frame range of a job, from startFrame to endFrame; it can be switched off and can
 * carry its own effect settings. Its own JobParts stay apart from the job's until
 * mergeOwnJobPartsWithJob is set. Then getMergedJobParts takes, part by part, this section's part
 * where it is enabled and the job's part otherwise. The enabled, range and merge-flag setters call
 * job.changed, and the range setters first notify obsEndStartChanged. Millisecond times come from
 * QpVideoFramesReaderBase frame timestamps, and durations can be divided by the active speed.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.job.jobparts.JobPartSharpen;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;

public class CutSection {
	private boolean						enabled					= true;
	private int							startFrame				= 0;
	private int							endFrame				= 0;

	/**
	 * When false, getMergedJobParts and getOutSpeed ignore this section's own parts entirely.
	 */
	private boolean						mergeOwnJobPartsWithJob	= false;

	/**
	 * Created once in the constructor with this section passed in; the final field keeps the same
	 * instance for the section's lifetime.
	 */
	private final JobParts				jobParts;

	/**
	 * Each observer is invoked with no arguments after every setStartFrame or setEndFrame, even
	 * when clamping left the value unchanged; null entries are skipped.
	 */
	public List<Delegs.VoidObserver>	obsEndStartChanged		= new ArrayList<>();
	private Job							job						= null;
	private Job							mergerJob				= null;

	/**
	 * A new section spans the whole job: it starts at 0 and ends at the job's frame count.
	 */
	public CutSection(Job job) {
		this.job = job;
		this.jobParts = new JobParts(this.job, false, this);
		startFrame = 0;
		endFrame = job.getFramesCount();
	}

	/**
	 * Example: start 10 and end 110 give 100.
	 */
	public int getDurationFrames() {
		return getEndFrame() - getStartFrame();
	}

	/**
	 * Images report a fixed length from the output settings, whatever their range or speed. For
	 * video, the section's own speed applies when merging is on and its speed part is enabled.
	 * Otherwise the job's speed applies if enabled, and failing both the speed is 1. Example: 0 to
	 * 10,000 ms at speed 2 gives 5,000 ms.
	 */
	public long getDurationMs(boolean multiplyWithOutSpeed) {

		if (job.isImage()) {
			double imageOutputAsVideoDurationS = job.getOutputSettings().getImageOutputAsVideoDurationS();
			return (long) (imageOutputAsVideoDurationS * 1000.0f);
		}

		double speed = 1;
		if (multiplyWithOutSpeed) {
			if (isMergeOwnJobPartsWithJob() && jobParts.getSpeed().isEnabled()) {
				speed = jobParts.getSpeed().getSpeed();
			} else if (job.getJobParts().getSpeed().isEnabled()) {
				speed = job.getJobParts().getSpeed().getSpeed();
			}
		}

		return (long) (((double) getEndMs() - getStartMs()) / speed);
	}

	public int getEndFrame() {
		return endFrame;
	}

	/**
	 * Offsets by one frame, unlike getStartMs, so getDurationMs measures from startFrame to the
	 * timestamp just after endFrame.
	 */
	public long getEndMs() {
		return QpVideoFramesReaderBase.getMsTimeStamp(endFrame + 1, job);
	}

	public Job getJob() {
		return job;
	}

	/**
	 * Before returning, copies the job's fisheye camera and its noise and flicker settings into
	 * this section's parts, so they follow the job on every call. Each copy is tried on its own,
	 * so one failure is logged without stopping the others.
	 */
	public JobParts getJobParts() {
		try {
			this.jobParts.getFisheye().setCamera(this.job.getJobParts().getFisheye().getCamera(), false);
		} catch (Exception e) {
			JavaApplication.log(e);
		}

		try {
			JobPartNoise noiseTo = this.jobParts.getNoise();
			JobPartNoise noiseFrom = this.job.getJobParts().getNoise();
			noiseTo.setDenoiseDevice(noiseFrom.getDenoiseDevice(), false);
			noiseTo.setEnabled(noiseFrom.isEnabled());
			noiseTo.setStrength(noiseFrom.getStrength());
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		try {
			JobPartFlicker flickTo = this.jobParts.getFlicker();
			JobPartFlicker flickFrom = this.job.getJobParts().getFlicker();
			flickTo.setEnabled(flickFrom.isEnabled());
			flickTo.setWindow(flickFrom.getWindow());
			flickTo.setThreshold(flickFrom.getThreshold());
		} catch (Exception e) {
			JavaApplication.log(e);
		}

		return jobParts;
	}

	/**
	 * combines the job's parts with the parts enabled in this cutSection
	 *
	 * @return JobParts
	 */
	public JobParts getMergedJobParts() {
		// With the section disabled or merging off, the job's own parts are returned as they are.
		// Example: if only this section's text part is enabled, the result uses its text and the
		// job's other thirteen parts.
		if (isEnabled() && isMergeOwnJobPartsWithJob()) {
			JobPartColor color = job.getJobParts().getColor();
			if (isMergeOwnJobPartsWithJob() && jobParts.getColor().isEnabled()) {
				color = jobParts.getColor();
			}

			JobPartEffect effect = job.getJobParts().getEffect();
			if (isMergeOwnJobPartsWithJob() && jobParts.getEffect().isEnabled()) {
				effect = jobParts.getEffect();
			}

			JobPartFisheye fisheye = job.getJobParts().getFisheye();
			if (isMergeOwnJobPartsWithJob() && jobParts.getFisheye().isEnabled()) {
				fisheye = jobParts.getFisheye();
			}

			JobPartFlicker flicker = job.getJobParts().getFlicker();
			if (isMergeOwnJobPartsWithJob() && jobParts.getFlicker().isEnabled()) {
				flicker = jobParts.getFlicker();
			}

			JobPartNoise noise = job.getJobParts().getNoise();
			if (isMergeOwnJobPartsWithJob() && jobParts.getNoise().isEnabled()) {
				noise = jobParts.getNoise();
			}

			JobPartRotate rotate = job.getJobParts().getRotateCrop();
			if (isMergeOwnJobPartsWithJob() && jobParts.getRotateCrop().isEnabled()) {
				rotate = jobParts.getRotateCrop();
			}

			JobPartShake shake = job.getJobParts().getShake();
			if (isMergeOwnJobPartsWithJob() && jobParts.getShake().isEnabled()) {
				shake = jobParts.getShake();
			}

			JobPartSharpen sharpen = job.getJobParts().getSharpen();
			if (isMergeOwnJobPartsWithJob() && jobParts.getSharpen().isEnabled()) {
				sharpen = jobParts.getSharpen();
			}

			JobPartSpeed speed = job.getJobParts().getSpeed();
			if (isMergeOwnJobPartsWithJob() && jobParts.getSpeed().isEnabled()) {
				speed = jobParts.getSpeed();
			}

			JobPartText text = job.getJobParts().getText();
			if (isMergeOwnJobPartsWithJob() && jobParts.getText().isEnabled()) {
				text = jobParts.getText();
			}

			JobPartMaskedOverlay maskedOverlay = job.getJobParts().getMaskedOverlay();
			if (isMergeOwnJobPartsWithJob() && jobParts.getMaskedOverlay().isEnabled()) {
				maskedOverlay = jobParts.getMaskedOverlay();
			}

			JobPartRoundedCorners roundedCorners = job.getJobParts().getRoundedCorners();
			if (isMergeOwnJobPartsWithJob() && jobParts.getRoundedCorners().isEnabled()) {
				roundedCorners = jobParts.getRoundedCorners();
			}

			JobPartTiltShift tiltShift = job.getJobParts().getTiltShift();
			if (isMergeOwnJobPartsWithJob() && jobParts.getTiltShift().isEnabled()) {
				tiltShift = jobParts.getTiltShift();
			}

			JobPartWatermark watermark = job.getJobParts().getWatermark();
			if (isMergeOwnJobPartsWithJob() && jobParts.getWatermark().isEnabled()) {
				watermark = jobParts.getWatermark();
			}

			// A new JobParts is built on each call from the chosen part objects, with this section
			// passed in.
			return new JobParts(job, color, effect, fisheye, flicker, noise, rotate, shake, sharpen, speed, text, maskedOverlay, roundedCorners, tiltShift, watermark,
					this);
		}

		return job.getJobParts();
	}

	public Job getMergerJob() {
		return mergerJob;
	}

	/**
	 * Unlike getDurationMs, ignores the job's speed: only this section's own enabled speed counts
	 * when merging is on, otherwise 1.
	 */
	public double getOutSpeed() {
		if (mergeOwnJobPartsWithJob && jobParts.getSpeed().isEnabled()) {
			return jobParts.getSpeed().getSpeed();
		} else {
			return 1;
		}
	}

	public int getStartFrame() {
		return startFrame;
	}

	public long getStartMs() {
		return QpVideoFramesReaderBase.getMsTimeStamp(startFrame, job);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMergeOwnJobPartsWithJob() {
		return mergeOwnJobPartsWithJob;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		job.changed(false);
	}

	/**
	 * Clamped to the job's frame count: 500 on a 300-frame job stores 300. Smaller values,
	 * including ones below startFrame, are kept.
	 */
	public void setEndFrame(int endFrame) {
		int maxFrames = job.getFramesCount();
		this.endFrame = Math.min(endFrame, maxFrames);
		notifyStartEndChanged();
		job.changed(false);
	}

	/**
	 * Only rebinds the job. jobParts keeps the job it was built with, and endFrame is not clamped
	 * again.
	 */
	public void setJob(Job job) {
		this.job = job;
	}

	public void setMergeOwnJobPartsWithJob(boolean mergeOwnJobParts) {
		this.mergeOwnJobPartsWithJob = mergeOwnJobParts;
		job.changed(false);
	}

	public void setMergerJob(Job mergerJob) {
		this.mergerJob = mergerJob;
	}

	/**
	 * Negative starts become 0. No upper bound is applied, so the start may pass endFrame.
	 */
	public void setStartFrame(int startFrame) {
		this.startFrame = Math.max(startFrame, 0);
		notifyStartEndChanged();
		job.changed(false);
	}

	private void notifyStartEndChanged() {
		for (Delegs.VoidObserver o : obsEndStartChanged) {
			if (o != null) {
				o.invoke();
			}
		}
	}
}
