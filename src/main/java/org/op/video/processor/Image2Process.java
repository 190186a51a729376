package org.op.video.processor;

import java.util.HashMap;
import java.util.Map;

import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;

/**
 * One frame in the pipeline: its Mat, the job and cut section it belongs to, its position, how
 * often it is written, meta data passed between stages and the computing times of the stages.
 */
public class Image2Process implements QueueElement {

	private int index;
	private final int frameIndex;
	private Mat mat;
	private final Job job;
	private CutSection cutSection;
	private int outputMultiplyCount = 1;
	private final Map<String, Object> meta = new HashMap<>();
	private final Map<String, Long> computingTimes = new HashMap<>();

	/**
	 * @param index position in the stream, the order in which the stages hand the frame on
	 * @param frameIndex position of the frame in the job's video
	 */
	public Image2Process(int index, int frameIndex, Mat mat, Job job, CutSection cutSection) {
		this.index = index;
		this.frameIndex = frameIndex;
		this.mat = mat;
		this.job = job;
		this.cutSection = cutSection;
	}

	public Image2Process(int index, int frameIndex, Mat mat, Job job) {
		this(index, frameIndex, mat, job, null);
	}

	/** Computing time per stage label in ms; times of a label add up */
	public Map<String, Long> getComputingTimes() {
		return computingTimes;
	}

	public CutSection getCutSection() {
		return cutSection;
	}

	/** The frame */
	@Override
	public Object getElement() {
		return mat;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public Job getJob() {
		return job;
	}

	/** The cut section's merged parts, or the job's parts outside cut sections */
	public JobParts getJobParts() {
		return cutSection != null ? cutSection.getMergedJobParts() : job.getJobParts();
	}

	public Mat getMat() {
		return mat;
	}

	/** The meta map itself: stages read and put entries directly */
	public Map<String, Object> getMeta() {
		return meta;
	}

	public Object getMeta(String key) {
		return meta.get(key);
	}

	/** How often the frame is written: 1 normally, more or 0 where speed or merging demand it */
	public int getOutputMultiplyCount() {
		return outputMultiplyCount;
	}

	public synchronized void setComputingTime(String label, long ms) {
		Long before = computingTimes.get(label);
		computingTimes.put(label, before == null ? ms : before + ms);
	}

	/** Takes the enabled cut section of the job at this frame */
	public void setCutSectionFromJob() {
		cutSection = job.getCutSections().getEnabledCutSectionAtFrameIndex(frameIndex);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setMat(Mat mat) {
		this.mat = mat;
	}

	public void setMeta(String key, Object value) {
		meta.put(key, value);
	}

	public void setOutputMultiplyCount(int outputMultiplyCount) {
		this.outputMultiplyCount = outputMultiplyCount;
	}
}
