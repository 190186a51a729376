package org.op.tools.threading.pipeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;

/**
 * A pipeline stage: takes elements from its in-queue in index order, processes them on
 * getNrOfThreads() workers and adds results to its out-queue. Without an in-queue it is a source:
 * process(null) runs once. When the in-queue is finished and drained (or on cancel) the stage sets
 * isInQueueProcessed, calls finishProcessing(), marks its out-queue finished and tells
 * observersFinished.
 */
public abstract class QueueProcessor {

	public final List<Delegs.VoidObserver> observersFinished = new CopyOnWriteArrayList<>();
	public final List<Delegs.IntObserver> observersProgress = new CopyOnWriteArrayList<>();

	/** Set by {@link PipelineProcessor#setProcessors(List)}. */
	protected PipelineProcessor pipeline;
	protected volatile boolean isInQueueProcessed = false;
	/** Elements processed without error. */
	protected volatile int progressCounter = 0;

	private volatile OrderedQueue inQueue;
	private final OrderedQueue outQueue = new OrderedQueue();
	private volatile boolean cancelled = false;
	private final AtomicInteger runningWorkers = new AtomicInteger();
	private final AtomicInteger taken = new AtomicInteger();
	private final AtomicInteger added = new AtomicInteger();
	/** Set by the pipeline when a stage of it takes from this out-queue. */
	volatile boolean outQueueConsumed = false;
	private final Object progressLock = new Object();

	/** @param inQueue the queue to take elements from; null for a source (or set later) */
	protected QueueProcessor(OrderedQueue inQueue) {
		this.inQueue = inQueue;
	}

	/** Processes one element (null for a source); returns null when OK, otherwise the fault. */
	protected abstract Throwable process(QueueElement element);

	protected abstract int getNrOfThreads();

	protected abstract String getThreadPoolName();

	/** Called once after the last element (also after a cancel), before the out-queue is finished. */
	protected abstract void finishProcessing();

	public void setInQueue(OrderedQueue inQueue) {
		this.inQueue = inQueue;
	}

	OrderedQueue getInQueue() {
		return inQueue;
	}

	public OrderedQueue getOutQueue() {
		return outQueue;
	}

	/** Starts the workers and returns at once. */
	public void begin() {
		final OrderedQueue in = inQueue;
		int threads = in == null ? 1 : Math.max(1, getNrOfThreads());
		runningWorkers.set(threads);
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (in == null) {
							if (!cancelled) {
								processElement(null);
							}
						} else {
							while (!cancelled) {
								QueueElement element = in.take();
								if (element == null) {
									// a cancelled in-queue breaks the chain: this stage is cancelled too
									if (in.isCancelled()) {
										cancel();
									}
									break;
								}
								taken.incrementAndGet();
								processElement(element);
							}
						}
					} finally {
						if (runningWorkers.decrementAndGet() == 0) {
							finish();
						}
					}
				}
			}, getThreadPoolName() + "-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	private void processElement(QueueElement element) {
		Throwable fault;
		try {
			fault = process(element);
		} catch (Throwable t) {
			fault = t;
		}
		if (fault != null) {
			triggerException(fault instanceof Exception ? (Exception) fault : new Exception(fault));
		} else {
			synchronized (progressLock) {
				progressCounter++;
			}
			triggerProgress();
		}
	}

	private void finish() {
		isInQueueProcessed = true;
		try {
			finishProcessing();
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		// Asynchronous stages (the multi-frame denoisers) hand elements on after process() returned:
		// unless this is a sink or finished its out-queue itself (the reader), the out-queue stays
		// open until every element taken came out.
		while (!cancelled && (outQueueConsumed || added.get() > 0) && !outQueue.isFinished() && added.get() < taken.get()) {
			ThreadTools.sleep();
		}
		finishedAdding();
		for (Delegs.VoidObserver o : observersFinished) {
			try {
				o.invoke();
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		}
	}

	/** Marks the out-queue finished (idempotent). */
	protected void finishedAdding() {
		outQueue.setFinished();
	}

	/** Adds an element for the next stage (from any thread); false once cancelled. */
	public boolean addToOutQueue(QueueElement element) {
		if (cancelled || !outQueue.add(element)) {
			return false;
		}
		added.incrementAndGet();
		return true;
	}

	public void cancel() {
		cancel(null);
	}

	/** Cancels this stage only: its queues stop, waiting workers return. */
	public void cancel(Exception e) {
		cancelled = true;
		outQueue.cancel();
		OrderedQueue in = inQueue;
		if (in != null) {
			in.cancel();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Whether a fault of process() cancels the pipeline (otherwise it is logged). */
	protected boolean isThrowExceptionOnFaultyProcess() {
		return true;
	}

	/** Called after each element processed without error. */
	protected void triggerProgress() {
		for (Delegs.IntObserver o : observersProgress) {
			o.invoke(progressCounter);
		}
	}

	/**
	 * Reports a fault (also from other threads): cancels the pipeline (or this stage without one) with
	 * it as cause, unless isThrowExceptionOnFaultyProcess() is false. Faults after a cancel are ignored.
	 */
	protected void triggerException(Exception e) {
		if (cancelled) {
			return;
		}
		if (!isThrowExceptionOnFaultyProcess()) {
			JavaApplication.log(e);
		} else if (pipeline != null) {
			pipeline.cancel(e);
		} else {
			cancel(e);
		}
	}
}
