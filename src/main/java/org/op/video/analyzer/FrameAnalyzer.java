package org.op.video.analyzer;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

/**
 * Pipeline stage that looks at every frame of a video, in order, and puts what it found into the
 * job's analysis data at the end.
 */
public abstract class FrameAnalyzer extends QueueProcessor {

	private boolean addToOut = true;

	protected FrameAnalyzer(OrderedQueue inQueue) {
		super(inQueue);
	}

	/** Looks at one frame */
	protected abstract void analyze(Image2Process i2p);

	/** Puts the results into the job's analysis data */
	public abstract void putResults(Job job);

	/**
	 * @param addToOut whether frames go on to the next stage; the last analyzer releases them
	 */
	public void setAddToOut(boolean addToOut) {
		this.addToOut = addToOut;
	}

	@Override
	protected Throwable process(QueueElement element) {
		Image2Process i2p = (Image2Process) element;
		try {
			analyze(i2p);
		} catch (Exception e) {
			return e;
		}
		if (addToOut) {
			addToOutQueue(i2p);
		} else {
			CvTools.release(i2p.getMat());
		}
		return null;
	}

	/** One thread: frames arrive in order */
	@Override
	protected int getNrOfThreads() {
		return 1;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected void finishProcessing() {
	}
}
