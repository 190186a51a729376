package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;

/**
 * Runs a chain of {@link QueueProcessor}s. The first cancel, or the first faulty element, cancels
 * every stage and hands its cause to observersCancelCause; the stages then still tell their
 * observersFinished.
 */
public class PipelineProcessor {

	/** Minimum number of elements buffered between two stages (frames are big). */
	private static final int QUEUE_CAPACITY = 4;

	public final List<Delegs.ExceptionObserver> observersCancelCause = new CopyOnWriteArrayList<>();

	private List<QueueProcessor> processors = new ArrayList<>();
	private boolean cancelled = false;

	/** The stages, source first. */
	public void setProcessors(List<QueueProcessor> processors) {
		this.processors = new ArrayList<>(processors);
		for (QueueProcessor p : this.processors) {
			p.pipeline = this;
		}
	}

	/** Bounds the queues between the stages and starts all of them; returns at once. */
	public void begin() {
		for (QueueProcessor producer : processors) {
			for (QueueProcessor p : processors) {
				if (p.getInQueue() == producer.getOutQueue()) {
					producer.outQueueConsumed = true;
					p.getInQueue().setCapacity(Math.max(QUEUE_CAPACITY, p.getNrOfThreads() + 2));
				}
			}
		}
		for (QueueProcessor p : processors) {
			p.begin();
		}
	}

	public void cancel() {
		cancel(null);
	}

	/** Cancels every stage; the first cancel with a non-null cause tells observersCancelCause. */
	public void cancel(Exception cause) {
		synchronized (this) {
			if (cancelled) {
				return;
			}
			cancelled = true;
		}
		// the cause is told before the stages stop, so it is known when their finished observers fire
		if (cause != null) {
			for (Delegs.ExceptionObserver o : observersCancelCause) {
				try {
					o.invoke(cause);
				} catch (Exception e) {
					JavaApplication.log(e);
				}
			}
		}
		for (QueueProcessor p : processors) {
			try {
				p.cancel(cause);
			} catch (Exception e) {
				JavaApplication.log(e);
			}
		}
	}
}
