/*
 * Groups the fourteen effect parts of one job and acts on them as one unit. Filter lists, analysis
 * checks, reset and disable-all all loop over the fixed array that createParts builds, so the
 * order of that array is the order of the per-frame filters. For videos, multi-frame noise and
 * flicker run through queue processors built by getQueueFilters rather than through the per-frame
 * list. Every constructor must assign all part fields before calling createParts, because the
 * array holds whatever the fields contain at that moment.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.filter.FilterNoiseMultiFrames;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobParts {

	private final JobPartColor color;
	private final JobPartEffect effect;
	private final JobPartFisheye fisheye;
	private final JobPartFlicker flicker;
	private final JobPartNoise noise;
	private final JobPartRotate rotateCrop;
	private final JobPartShake shake;
	private final JobPartSharpen sharpen;
	private final JobPartSpeed speed;
	private final JobPartText text;
	private final JobPartMaskedOverlay maskedOverlay;
	private final JobPartRoundedCorners roundedCorners;
	private final JobPartTiltShift tiltShift;
	private final JobPartWatermark watermark;

	/**
	 * Built once by createParts, so replacing a part later would not be seen by any loop over it.
	 */
	private final JobPart[] allParts;
	/**
	 * Can be swapped through setJob; disableAll, reset and the size and filter queries read
	 * whichever job is current.
	 */
	public Job job;

	private final CutSection cutSection;
	/**
	 * Passed to each part at construction and reported to job.changed by disableAll; the other two
	 * constructors leave it false.
	 */
	private boolean doUpdateJobThumbnail;

	public JobParts(final Job job, final boolean doUpdateJobThumbnail, final CutSection cutSection) {
		super();
		this.job = job;
		this.cutSection = cutSection;
		this.doUpdateJobThumbnail = doUpdateJobThumbnail;

		effect = new JobPartEffect(job, doUpdateJobThumbnail);
		color = new JobPartColor(job, doUpdateJobThumbnail);
		fisheye = new JobPartFisheye(job, doUpdateJobThumbnail);
		// Rotate and masked overlay learn only whether a cut section exists, and speed gets no
		// thumbnail flag.
		rotateCrop = new JobPartRotate(job, doUpdateJobThumbnail, this.cutSection != null);
		noise = new JobPartNoise(job, doUpdateJobThumbnail);
		shake = new JobPartShake(job, doUpdateJobThumbnail);
		sharpen = new JobPartSharpen(job, doUpdateJobThumbnail);
		flicker = new JobPartFlicker(job, doUpdateJobThumbnail);
		watermark = new JobPartWatermark(job, doUpdateJobThumbnail);
		speed = new JobPartSpeed(job);
		maskedOverlay = new JobPartMaskedOverlay(job, this.cutSection != null);
		text = new JobPartText(job, doUpdateJobThumbnail);
		roundedCorners = new JobPartRoundedCorners(job, doUpdateJobThumbnail);
		tiltShift = new JobPartTiltShift(job, doUpdateJobThumbnail);

		// Must come after all part assignments so the array holds the created parts rather than
		// nulls.
		allParts = createParts();
	}

	/**
	 * Takes ready-made parts instead of creating them.
	 */
	public JobParts(final Job job, final JobPartColor color, final JobPartEffect effect,
			final JobPartFisheye fisheye, final JobPartFlicker flicker, final JobPartNoise noise,
			final JobPartRotate rotateCrop, final JobPartShake shake, final JobPartSharpen sharpen,
			final JobPartSpeed speed, final JobPartText text, final JobPartMaskedOverlay maskedOverlay,
			final JobPartRoundedCorners roundedCorners, final JobPartTiltShift tiltShift,
			final JobPartWatermark watermark, final CutSection cutSection) {
		super();
		this.cutSection = cutSection;
		this.job = job;
		this.color = color;
		this.flicker = flicker;
		this.fisheye = fisheye;
		this.rotateCrop = rotateCrop;
		this.noise = noise;
		this.shake = shake;
		this.sharpen = sharpen;
		this.effect = effect;
		this.speed = speed;
		this.text = text;
		this.maskedOverlay = maskedOverlay;
		this.roundedCorners = roundedCorners;
		this.tiltShift = tiltShift;
		this.watermark = watermark;
		allParts = createParts();
	}

	/**
	 * Shares the same part instances as the source rather than copying them. The
	 * doUpdateJobThumbnail flag is not carried over and stays false.
	 */
	public JobParts(final JobParts jobParts) {
		super();
		this.cutSection = jobParts.cutSection;
		this.job = jobParts.job;
		color = jobParts.getColor();
		flicker = jobParts.getFlicker();
		fisheye = jobParts.getFisheye();
		rotateCrop = jobParts.getRotateCrop();
		noise = jobParts.getNoise();
		shake = jobParts.getShake();
		sharpen = jobParts.getSharpen();
		effect = jobParts.getEffect();
		speed = jobParts.getSpeed();
		text = jobParts.getText();
		tiltShift = jobParts.getTiltShift();
		maskedOverlay = jobParts.getMaskedOverlay();
		roundedCorners = jobParts.getRoundedCorners();
		watermark = jobParts.getWatermark();
		allParts = createParts();
	}

	/**
	 * Reports the doUpdateJobThumbnail flag given at construction, while reset always reports
	 * true.
	 */
	public void disableAll() {
		// Switches every part off without resetting its settings, then notifies the job once.
		for (final JobPart part : allParts) {
			part.setEnabled(false);
		}
		job.changed(doUpdateJobThumbnail);
	}

	public JobPartColor getColor() {
		return color;
	}

	public JobPartEffect getEffect() {
		return effect;
	}

	public List<FilterBase> getFilters(final boolean immediatePreview, final Size originalSizeForThumbnail) {
		final List<FilterBase> filters = new ArrayList<>();
		for (final JobPart part : allParts) {
			// For a video outside immediate preview, multi-frame noise is skipped here because
			// getQueueFilters adds FilterNoiseMultiFrames for it instead; images and immediate
			// previews still take the part's own filters.
			if (part instanceof JobPartNoise && !job.isImage() && !immediatePreview
					&& ((JobPartNoise) part).isMultiFrames())
				continue;
			else
				filters.addAll(part.getFilters(immediatePreview, originalSizeForThumbnail));
		}
		return filters;
	}

	public JobPartFisheye getFisheye() {
		return fisheye;
	}

	public JobPartFlicker getFlicker() {
		return flicker;
	}

	public Job getJob() {
		return job;
	}

	private JobPart[] createParts() {
		// This order is the filter order in getFilters, starting with flicker and ending with text
		// and then rounded corners.
		return new JobPart[] { flicker, maskedOverlay, noise, sharpen, shake, fisheye, tiltShift, rotateCrop, color,
				effect, speed, watermark, text, roundedCorners };
	}

	public JobPartMaskedOverlay getMaskedOverlay() {
		return maskedOverlay;
	}

	public JobPartNoise getNoise() {
		return noise;
	}

	/**
	 * Scales the output width up so enough input survives shake and rotate/crop. For example,
	 * original 1920, output 1280 and shake adjusted width 1728 give 1920/1728*2 ≈ 2.22, and
	 * 1280*2.22 ≈ 2844 when rotation is off. Any exception, such as missing output settings, falls
	 * back to the original width.
	 */
	public double getOptimumInputWidth() {
		final double startWidth = job.getOriginalSize().width;

		try {
			final double width = job.getOutputSettings().getOutWidth();
			double scaleFactorShake = 1;
			if (shake.isEnabled())
				scaleFactorShake = startWidth / shake.getAdjustedSize().width * 2;
			double scaleFactorRotate = 1;
			if (rotateCrop.isEnabled())
				scaleFactorRotate = startWidth / rotateCrop.getAdjustedSize().width;
			return width * scaleFactorRotate * scaleFactorShake;
		} catch (final Exception e) {
			return startWidth;
		}
	}

	public List<QueueProcessor> getQueueFilters() {
		final List<QueueProcessor> filters = new ArrayList<>();
		// Images never get queue processors.
		if (job.isImage())
			return filters;

		if (noise.isEnabled() && noise.isMultiFrames()) {
			// Noise is added before flicker, so for videos noise is processed first when both are
			// enabled.
			filters.add(new FilterNoiseMultiFrames(null, noise.getStrength(), noise.getDenoiseDevice()));
		}

		if (flicker.isEnabled())
			filters.add(new FilterFlickerMultiFramesAsync(null));
		return filters;
	}

	public JobPartRotate getRotateCrop() {
		return rotateCrop;
	}

	public JobPartRoundedCorners getRoundedCorners() {
		return roundedCorners;
	}

	public JobPartShake getShake() {
		return shake;
	}

	public JobPartSharpen getSharpen() {
		return sharpen;
	}

	public JobPartSpeed getSpeed() {
		return speed;
	}

	public JobPartText getText() {
		return text;
	}

	public JobPartTiltShift getTiltShift() {
		return tiltShift;
	}

	public JobPartWatermark getWatermark() {
		return watermark;
	}

	/**
	 * Uses the same conditions as getQueueFilters, so it is true exactly when that list would not
	 * be empty.
	 */
	public boolean hasQueueFilters() {
		if (job.isImage())
			return false;
		if (flicker.isEnabled())
			return true;
		return noise.isEnabled() && noise.isMultiFrames();
	}

	public boolean needsAnalysis() {
		// A part counts only when it is both enabled and needs analysis.
		for (final JobPart part : allParts)
			if (part.isEnabled() && part.needsAnalysis())
				return true;
		return false;
	}

	public void reset() {
		for (final JobPart part : allParts)
			part.reset();
		// Unlike disableAll, always passes true, whatever the thumbnail flag is.
		job.changed(true);
	}

	public void setJob(final Job job) {
		this.job = job;
	}

}
