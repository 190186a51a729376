package org.op.tools.threading;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Processes added data items on the named pool of {@link NpThreadPool}.
 */
public abstract class ThreadedProcessor {

	private final AtomicInteger pending = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();

	/** Processes one item; false if it failed. */
	protected abstract boolean doProcess(Object data);

	protected String getThreadPoolName() {
		return getClass().getName();
	}

	protected int getThreadPoolSize() {
		return 1;
	}

	/** Queues the item for doProcess on the pool. */
	public void add(final Object data) {
		pending.incrementAndGet();
		NpThreadPool.getInstance().getExecutor(getThreadPoolName(), getThreadPoolSize()).execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!doProcess(data)) {
						failed.incrementAndGet();
					}
				} finally {
					pending.decrementAndGet();
				}
			}
		});
	}

	/** True while added items are not yet processed. */
	public boolean isBusy() {
		return pending.get() > 0;
	}

	public int getFailedCount() {
		return failed.get();
	}

	public void reset() {
		failed.set(0);
	}
}
