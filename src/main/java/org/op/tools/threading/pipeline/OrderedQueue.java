package org.op.tools.threading.pipeline;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Queue between two pipeline stages. Elements are handed out in index order starting at 0: an
 * element waits until all lower indexes have been taken, unless adding has finished, after which
 * the rest comes out lowest index first. With a capacity, add blocks while the queue is full, but
 * always accepts the element with the next index expected, so ordered hand-out cannot deadlock.
 */
public class OrderedQueue {

	private final PriorityQueue<QueueElement> elements = new PriorityQueue<>(Comparator.comparingInt(QueueElement::getIndex));
	private int nextIndex = 0;
	private int capacity = Integer.MAX_VALUE;
	private boolean finished = false;
	private boolean cancelled = false;

	/** Adds the element, blocking while the queue is full; false once cancelled. */
	public synchronized boolean add(QueueElement element) {
		try {
			while (!cancelled && elements.size() >= capacity && element.getIndex() > nextIndex) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (cancelled) {
			return false;
		}
		elements.add(element);
		notifyAll();
		return true;
	}

	/**
	 * Takes the next element in index order, waiting for it; null when cancelled, or when adding has
	 * finished and the queue is empty.
	 */
	public synchronized QueueElement take() {
		try {
			while (!cancelled) {
				QueueElement head = elements.peek();
				if (head != null && (head.getIndex() <= nextIndex || finished)) {
					elements.poll();
					nextIndex = Math.max(nextIndex, head.getIndex() + 1);
					notifyAll();
					return head;
				}
				if (head == null && finished) {
					return null;
				}
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** No more elements will be added; the rest can still be taken. */
	public synchronized void setFinished() {
		finished = true;
		notifyAll();
	}

	/** Ends adding and taking at once: waiting calls return. */
	public synchronized void cancel() {
		cancelled = true;
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
		notifyAll();
	}
}
