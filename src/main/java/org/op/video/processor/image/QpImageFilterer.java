/*
 * Runs a job's filters over each frame as one stage of a threaded queue pipeline. The inherited
 * worker threads call process for each queued element, and process runs filter and then forwards
 * the frame to the out queue. If a filter throws, process returns the exception and does not
 * forward the frame, so that frame goes no further. The filter list is shared by every worker
 * thread, so one filter instance may be handed frames from several threads when nrOfThreads is
 * above one.
 */
package org.op.video.processor.image;

import java.util.List;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.processor.Image2Process;

/**
 * Pipeline stage running the job's filters on each frame.
 */
public class QpImageFilterer extends QueueProcessor {

	private final int nrOfThreads;
	private final List<FilterBase> filters;

	public QpImageFilterer(OrderedQueue inQueue, int nrOfThreads, List<FilterBase> filters) {
		super(inQueue);
		this.nrOfThreads = nrOfThreads;
		this.filters = filters;
	}

	/** Runs every filter on the frame, in list order, recording each filter's computing time */
	public void filter(Image2Process i2p) {
		for (FilterBase filter : filters) {
			long start = System.currentTimeMillis();
			filter.process(i2p);
			// The time is measured on this thread around a single process call and stored under
			// the key the filter reports, so each entry covers only that filter's own run.
			i2p.setComputingTime(filter.getComputingTimeProcess(), System.currentTimeMillis() - start);
		}
	}

	@Override
	protected Throwable process(QueueElement element) {
		try {
			filter((Image2Process) element);
		} catch (Exception e) {
			// The exception is handed to the base class, and the frame is not added to the out
			// queue.
			return e;
		}
		addToOutQueue(element);
		return null;
	}

	@Override
	protected int getNrOfThreads() {
		return nrOfThreads;
	}

	@Override
	protected String getThreadPoolName() {
		return getClass().getName();
	}

	@Override
	protected void finishProcessing() {
	}
}
