package org.op.video.processor.image;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

/**
 * Last pipeline stage of the video thumbnail strip: hands each frame to the job.
 */
public class QpVideoThumbnailProcessor extends QueueProcessor {

	private final Job job;

	public QpVideoThumbnailProcessor(OrderedQueue inQueue, Job job) {
		super(inQueue);
		this.job = job;
	}

	@Override
	protected Throwable process(QueueElement element) {
		job.addVideoThumbnail(((Image2Process) element).getMat());
		return null;
	}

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
		// A cancelled strip stays unfinished, so the next extraction continues where it stopped.
		if (!isCancelled()) {
			job.setFinishedVideoThumbnails(true);
		}
	}
}
